/*
 * Registers the stand-in providers MscapiProvider (SunMSCAPI, which the JDK itself registers on
 * Windows) and JcspProvider (JCSP, which CryptoPro's installation adds to the JRE). A provider of
 * the same name that is already installed stays; stop removes only this bundle's providers.
 */
package jca.standins;

import java.security.Provider;
import java.security.Security;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) {
		Security.addProvider(new MscapiProvider());
		Security.addProvider(new JcspProvider());
	}

	public void stop(BundleContext context) {
		for (Provider p : Security.getProviders())
			if (p.getClass().getClassLoader() == getClass().getClassLoader())
				Security.removeProvider(p.getName());
	}
}
