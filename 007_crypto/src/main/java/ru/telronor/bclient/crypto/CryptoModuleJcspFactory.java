package ru.telronor.bclient.crypto;

public class CryptoModuleJcspFactory {
	
	private static ICryptoModule module;
	
	public static ICryptoModule getInstance()
	{
		return module;
	}
}
