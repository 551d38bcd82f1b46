/*
 * Holds one JcspCryptoModule, created on the first getInstance call and shared by every later
 * caller.
 */
package ru.telronor.bclient.crypto;

public class CryptoModuleJcspFactory {
	
	private static ICryptoModule module;
	
	/**
	 * Synchronized so two concurrent first calls cannot each create a module.
	 */
	public static synchronized ICryptoModule getInstance()
	{
		if (module == null)
			module = new JcspCryptoModule();
		return module;
	}
}
