/*
 * Stand-in store for the Windows certificate store and CryptoPro's key stores (see MscapiProvider,
 * JcspProvider): a KeyStoreSpi over a PKCS#12 file, delegating to the JDK's PKCS12 store.
 * File: system property <prefix>.file, default ~/.bclient-stubs/<name>.
 * Password: system property <prefix>.password, default "standin" (the fixed stand-in password).
 * As in the Windows store, load(null) opens the store and the passwords callers pass to load,
 * getKey and setKeyEntry are not used: every entry is kept under the file password.
 * setKeyEntry, setCertificateEntry, deleteEntry and store write the file at once.
 */
package jca.standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class Pkcs12FileStore extends KeyStoreSpi {

	private final File file;
	private final char[] pass;
	private final KeyStoreSpi d;

	protected Pkcs12FileStore(String prefix, String name) {
		file = new File(System.getProperty(prefix + ".file", System.getProperty("user.home") + "/.bclient-stubs/" + name));
		pass = System.getProperty(prefix + ".password", "standin").toCharArray();
		try {
			d = (KeyStoreSpi) Security.getProvider("SUN").getService("KeyStore", "PKCS12").newInstance(null);
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	public void engineLoad(InputStream in, char[] p) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (!file.exists()) {
			d.engineLoad(null, null);
			return;
		}
		try (InputStream f = new FileInputStream(file)) {
			d.engineLoad(f, pass);
		}
	}

	public void engineStore(OutputStream out, char[] p) throws IOException, NoSuchAlgorithmException, CertificateException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream f = new FileOutputStream(file)) {
			d.engineStore(f, pass);
		}
	}

	private void save() throws KeyStoreException {
		try {
			engineStore(null, null);
		} catch (Exception e) {
			throw new KeyStoreException(e);
		}
	}

	public Key engineGetKey(String a, char[] p) throws NoSuchAlgorithmException, UnrecoverableKeyException { return d.engineGetKey(a, pass); }
	public Certificate[] engineGetCertificateChain(String a) { return d.engineGetCertificateChain(a); }
	public Certificate engineGetCertificate(String a) { return d.engineGetCertificate(a); }
	public Date engineGetCreationDate(String a) { return d.engineGetCreationDate(a); }
	public Enumeration<String> engineAliases() { return d.engineAliases(); }
	public boolean engineContainsAlias(String a) { return d.engineContainsAlias(a); }
	public int engineSize() { return d.engineSize(); }
	public boolean engineIsKeyEntry(String a) { return d.engineIsKeyEntry(a); }
	public boolean engineIsCertificateEntry(String a) { return d.engineIsCertificateEntry(a); }
	public String engineGetCertificateAlias(Certificate c) { return d.engineGetCertificateAlias(c); }

	public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] chain) throws KeyStoreException {
		d.engineSetKeyEntry(a, k, pass, chain);
		save();
	}

	public void engineSetKeyEntry(String a, byte[] k, Certificate[] chain) throws KeyStoreException {
		d.engineSetKeyEntry(a, k, chain);
		save();
	}

	public void engineSetCertificateEntry(String a, Certificate c) throws KeyStoreException {
		d.engineSetCertificateEntry(a, c);
		save();
	}

	public void engineDeleteEntry(String a) throws KeyStoreException {
		d.engineDeleteEntry(a);
		save();
	}
}
