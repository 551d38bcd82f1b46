/*
 * Maps a CryptoProvider value to the shared module of the matching per-provider factory.
 */
package ru.telronor.bclient.crypto;

import ru.telronor.bclient.model.CryptoProvider;

public class CryptoModuleFactory {

	private static ICryptoModule module;
	
	public static synchronized ICryptoModule getInstance(CryptoProvider provider)
	{
		// The result sits in a static field, so a provider matching none of the three checks,
		// including null, gets the module from the previous call, or null if none was ever chosen.
		if (provider == CryptoProvider.BC)
			module = CryptoModuleBcFactory.getInstance();
		
		if (provider == CryptoProvider.MSCAPI)
			module = CryptoModuleMscapiFactory.getInstance();

		if (provider == CryptoProvider.JCSP)
			module = CryptoModuleJcspFactory.getInstance();
		
		return module;
	}
}
