/*
 * Lazily creates and then keeps returning a single Pkcs12CryptoModule; synchronization makes
 * concurrent first calls create just one.
 */
package ru.telronor.bclient.crypto;

public class CryptoModuleBcFactory {
	
	private static ICryptoModule module;
	
	public static synchronized ICryptoModule getInstance()
	{
		if (module == null)
		{
			module = new Pkcs12CryptoModule();
			System.out.println("module is null, create new");
		}
		return module;
	}
}
