/*
 * Eclipse plug-in activator that also holds the client's session state for the whole process:
 * crypto module, key store, current, new and old private keys with their identifiers, key owner
 * data, binding code, crypto provider, certificates, user OID and MAC. Other classes reach it
 * through the static getDefault, which the constructor sets and stop clears, so callers need the
 * bundle to be live. The signed-document store under the state location and the bank certificate
 * read from the bundle are created on first request and then cached in fields. start opens a
 * tracker for the proxy service, getProxyService reads from it, and stop closes it.
 */
package ru.telronor.bclient;

import java.io.InputStream;
import java.security.cert.X509Certificate;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.model.CryptoProvider;

/**
 * The activator class controls the plug-in life cycle
 */
@SuppressWarnings("rawtypes")
public class BcPlugin extends AbstractUIPlugin {

	/**
	 * Assigned by the constructor and set to null in stop. The static helpers below dereference it
	 * directly, so calling them after stop throws NullPointerException.
	 */
	private static BcPlugin plugin;

	private ICryptoModule cryptoModule;
	private Object userKeyStore;
	private Object privateKey;
	private SignDocStore sigDocStore;
	private String keyOwnerID;
	private String keyOwnerName;
	private String keyAlias;
	private String bindingCode;
	private Object bankCert;
	private ServiceTracker tracker; 
	private CryptoProvider provider;
	private X509Certificate sendX509;
	private String userOid;
	private String mac = ""; // "" when the host address has no MAC (e.g. loopback)
	public String getUserOid() {
		return userOid;
	}

	public void setUserOid(String userId) {
		this.userOid = userId;
	}

	/**
	 * Slots for two new and two old private keys; each stays null until its setter is called.
	 */
	private Object newPrivateKey1 = null;
	private Object newPrivateKey2 = null;
	
	private Object oldPrivateKey1 = null;
	private Object oldPrivateKey2 = null;
	
	public Object getOldPrivateKey1() {
		return oldPrivateKey1;
	}

	public void setOldPrivateKey1(Object oldPrivateKey1) {
		this.oldPrivateKey1 = oldPrivateKey1;
	}

	public Object getOldPrivateKey2() {
		return oldPrivateKey2;
	}

	public void setOldPrivateKey2(Object oldPrivateKey2) {
		this.oldPrivateKey2 = oldPrivateKey2;
	}

	// идентификаторы ключей
	private String newKeyId1 = "";
	private String newKeyId2 = "";
	
	/**
	 * Old key identifiers default to empty strings rather than null, like the new ones above.
	 */
	private String keyIdOld1 = "";
	private String keyIdOld2 = "";	
	
	public static final String DOC_SIGNER_KEYALIAS = "signer";
	public static final String DOC_SIGNER_KEYUSAGE = "digitalSignature";

	public String getKeyIdOld1() {
		return keyIdOld1;
	}

	public void setKeyIdOld1(String keyIdOld1) {
		this.keyIdOld1 = keyIdOld1;
	}

	public String getKeyIdOld2() {
		return keyIdOld2;
	}

	public void setKeyIdOld2(String keyIdOld2) {
		this.keyIdOld2 = keyIdOld2;
	}

	public Object getNewPrivateKey1() {
		return newPrivateKey1;
	}

	public void setNewPrivateKey1(Object newPrivateKey1) {
		this.newPrivateKey1 = newPrivateKey1;
	}

	public Object getNewPrivateKey2() {
		return newPrivateKey2;
	}

	public void setNewPrivateKey2(Object newPrivateKey2) {
		this.newPrivateKey2 = newPrivateKey2;
	}

	public String getNewKeyId1() {
		return newKeyId1;
	}

	public void setNewKeyId1(String newKeyId1) {
		this.newKeyId1 = newKeyId1;
	}

	public String getNewKeyId2() {
		return newKeyId2;
	}

	public void setNewKeyId2(String newKeyId2) {
		this.newKeyId2 = newKeyId2;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyOwnerID() {
		return keyOwnerID;
	}

	public String getKeyOwnerName() {
		return keyOwnerName;
	}

	public void setKeyOwnerID(String keyOwnerID) {
		this.keyOwnerID = keyOwnerID;
	}

	public void setKeyOwnerName(String keyOwnerName) {
		this.keyOwnerName = keyOwnerName;
	}

	/**
	 * The constructor
	 */
	public BcPlugin() {
		// The framework instantiates the activator, and this assignment makes getDefault usable
		// from construction on, before start runs.
		plugin = this;
	}

	public void setUserKeyStore(Object userKeyStore) {
		this.userKeyStore = userKeyStore;
	}

	public Object getUserKeyStore() {
		return userKeyStore;
	}

	/**
	 * Returns the shared instance
	 */
	public static BcPlugin getDefault() {
		return plugin;
	}

	/**
	 * True only when the plugin runs in debug mode and the option's value equals "true" ignoring
	 * case. "TRUE" enables tracing, while a missing option (null) does not.
	 */
	public static boolean isDebugging(String trace) {
		if (BcPlugin.getDefault().isDebugging()
				&& "true".equalsIgnoreCase(Platform
						.getDebugOption(trace)))
			return true;
		return false;
	}

	/**
	 * Returns null when debugging is off, whatever the option's value, which is the same result as
	 * an absent option.
	 */
	public static String getDebugOption(String optionName) {
		if (BcPlugin.getDefault().isDebugging()) {
			return Platform.getDebugOption(optionName);
		}
		return null;
	}

	/**
	 * In debug mode the message goes to standard output and the stack trace to standard error;
	 * either argument may be null and is then skipped.
	 */
	public static void trace(String msg, Throwable x) {
		if (BcPlugin.getDefault().isDebugging()) {
			if (msg != null)
				System.out.println(msg);
			if (x != null)
				x.printStackTrace();
		}
	}

	public ICryptoModule getCryptoModule() {
		return cryptoModule;
	}

	public void setCryptoModule(ICryptoModule cryptoModule) {
		this.cryptoModule = cryptoModule;
	}

	public Object getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(Object privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Points to the "signed" subdirectory of the plugin state location, in the operating system's
	 * path form.
	 */
	private String getSignedDocStorePath() {
		IPath pluginWorkPath = BcPlugin.getDefault().getStateLocation();
		return pluginWorkPath.append("signed/").toOSString();
	}

	/**
	 * Built on the first call and reused on every later call.
	 */
	public SignDocStore getSigDocStore() {
		if (sigDocStore == null)
			sigDocStore = new SignDocStore(getSignedDocStorePath());

		return sigDocStore;
	}

	public String getBindingCode() {
		return bindingCode;
	}

	public void setBindingCode(String bindingCode) {
		this.bindingCode = bindingCode;
	}

	/**
	 * Reads "cert/bankcert" from the bundle without path-argument substitution and parses it with
	 * the module from CryptoModuleBcFactory, not the session cryptoModule field. The value is
	 * cached only on success, so a failed load is retried on the next call.
	 */
	public Object getBankCert() throws ApplicationException {
		if (bankCert == null) {
			ICryptoModule cryptoModule = CryptoModuleBcFactory.getInstance();
			try {
				InputStream bankcertStream = FileLocator.openStream(
						BcPlugin.getDefault().getBundle(),
						new Path("cert/bankcert"), false);

				if (bankcertStream == null) {
					throw new ApplicationException(
							"Отсутствует сертификат банка");
				}

				// The inner finally closes the stream whether parsing succeeds or throws.
				try {
					this.bankCert = cryptoModule.getCertificate(bankcertStream);
				} finally {
					bankcertStream.close();
				}
			} catch (Exception e) {
				// Any Exception raised while opening or parsing ends up here and is replaced by
				// this generic message; the original exception is not attached as a cause.
				throw new ApplicationException(
						"Ошибка загрузки сертификата банка");
			}
		}
		return bankCert;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		// Tracks IProxyService registrations through the bundle's own context. The tracker must be
		// open before getProxyService is called.
		tracker =new ServiceTracker(getBundle().getBundleContext(), IProxyService.class.getName(), null);
		tracker.open();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the tracker and superclass shut down, so getDefault returns null during
		// and after stop.
		plugin = null;

		tracker.close();
		super.stop(context);
	}

	/**
	 * Returns the tracked service, or null when none is registered; throws NullPointerException if
	 * start has not run.
	 */
	public IProxyService getProxyService() {
		return (IProxyService) tracker.getService();
	}

	/**
	 * The bundle version in major.minor.micro form, plus a qualifier when present.
	 */
	public String getVersionInfo() {
		return plugin.getBundle().getVersion().toString();
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	public void setProvider(CryptoProvider provider) {
		this.provider = provider;
	}

	public X509Certificate getSendX509() {
		return sendX509;
	}

	public void setSendX509(X509Certificate sendX509) {
		this.sendX509 = sendX509;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
