/*
 * Lazily creates one MscapiCryptoModule and returns that same instance on every call, with
 * synchronization guarding the first creation.
 */
package ru.telronor.bclient.crypto;

public class CryptoModuleMscapiFactory {
	
	private static ICryptoModule module;
	
	public static synchronized ICryptoModule getInstance()
	{
		if (module == null)
			module = new MscapiCryptoModule();
		
		return module;
	}
}
