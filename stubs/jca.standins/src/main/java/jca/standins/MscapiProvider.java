/*
 * Stand-in for the JDK's SunMSCAPI provider (Windows only, where the JDK registers it itself):
 * only its KeyStore "Windows-MY", the current user's certificate store, here the PKCS#12 file
 * ~/.bclient-stubs/windows-my.p12 (properties bclient.stub.mscapi.file and
 * bclient.stub.mscapi.password, default password "standin"; see Pkcs12FileStore).
 * No Signature service: the keys are plain RSA keys, which the JDK's SHA1withRSA takes.
 */
package jca.standins;

import java.security.Provider;

public class MscapiProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public MscapiProvider() {
		super("SunMSCAPI", "1.0", "Windows-MY stand-in over a PKCS#12 file");
		put("KeyStore.Windows-MY", WindowsMy.class.getName());
	}

	public static class WindowsMy extends Pkcs12FileStore {
		public WindowsMy() {
			super("bclient.stub.mscapi", "windows-my.p12");
		}
	}
}
