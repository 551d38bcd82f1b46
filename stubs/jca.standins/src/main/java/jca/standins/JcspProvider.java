/*
 * Stand-in for CryptoPro's JCSP provider (its installation adds it to the JRE's provider list),
 * holding what JcspCryptoModule asks of it:
 * - KeyStore "FileStore" (openKeyStores lists every KeyStore service of "JCSP"), the PKCS#12 file
 *   ~/.bclient-stubs/jcsp.p12 (properties bclient.stub.jcsp.file and bclient.stub.jcsp.password,
 *   default password "standin"; see Pkcs12FileStore). The program makes no keys there; fill it as
 *   the vendor's tools would, e.g.: keytool -genkeypair -storetype PKCS12 -keystore
 *   ~/.bclient-stubs/jcsp.p12 -storepass standin -alias user -keyalg RSA -sigalg SHA256withRSA
 *   -dname "CN=User" -ext KeyUsage=digitalSignature -validity 365
 * - NO GOST HERE: the keys and certificates are RSA. The store hands them out under the key name
 *   "GOST3410_2012_256", so JcspCryptoModule.getSignAlgName picks
 *   "GOST3411_2012_256withGOST3410DH_2012_256", and that Signature is the JDK's SHA256withRSA.
 */
package jca.standins;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

public class JcspProvider extends Provider {

	private static final long serialVersionUID = 1L;
	static final String KEY_ALG = "GOST3410_2012_256";

	public JcspProvider() {
		super("JCSP", "1.0", "JCSP stand-in: RSA keys in a PKCS#12 file under GOST names");
		put("KeyStore.FileStore", FileStore.class.getName());
		put("Signature.GOST3411_2012_256withGOST3410DH_2012_256", Sign256.class.getName());
	}

	public static class FileStore extends Pkcs12FileStore {
		public FileStore() {
			super("bclient.stub.jcsp", "jcsp.p12");
		}

		public Key engineGetKey(String a, char[] p) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			Key k = super.engineGetKey(a, p);
			return k instanceof PrivateKey ? new Priv(k) : k;
		}

		public Certificate engineGetCertificate(String a) {
			return wrap(super.engineGetCertificate(a));
		}

		public Certificate[] engineGetCertificateChain(String a) {
			Certificate[] c = super.engineGetCertificateChain(a);
			for (int i = 0; c != null && i < c.length; i++)
				c[i] = wrap(c[i]);
			return c;
		}

		private static Certificate wrap(Certificate c) {
			return c instanceof X509Certificate ? new Cert((X509Certificate) c) : c;
		}
	}

	/** "GOST3411_2012_256withGOST3410DH_2012_256" of the stand-in: SHA256withRSA. */
	public static class Sign256 extends SignatureSpi {
		private final Signature s;

		public Sign256() throws NoSuchAlgorithmException {
			s = Signature.getInstance("SHA256withRSA");
		}

		protected void engineInitVerify(PublicKey k) throws InvalidKeyException { s.initVerify((PublicKey) unwrap(k)); }
		protected void engineInitSign(PrivateKey k) throws InvalidKeyException { s.initSign((PrivateKey) unwrap(k)); }
		protected void engineUpdate(byte b) throws SignatureException { s.update(b); }
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { s.update(b, off, len); }
		protected byte[] engineSign() throws SignatureException { return s.sign(); }
		protected boolean engineVerify(byte[] sig) throws SignatureException { return s.verify(sig); }
		@Deprecated protected void engineSetParameter(String p, Object v) { throw new UnsupportedOperationException(); }
		@Deprecated protected Object engineGetParameter(String p) { throw new UnsupportedOperationException(); }
	}

	static Key unwrap(Key k) {
		return k instanceof Named ? ((Named) k).k : k;
	}

	/** An RSA key under the stand-in's GOST key name. */
	static class Named implements Key {
		private static final long serialVersionUID = 1L;
		final Key k;
		Named(Key k) { this.k = k; }
		public String getAlgorithm() { return KEY_ALG; }
		public String getFormat() { return k.getFormat(); }
		public byte[] getEncoded() { return k.getEncoded(); }
	}

	static class Priv extends Named implements PrivateKey {
		private static final long serialVersionUID = 1L;
		Priv(Key k) { super(k); }
	}

	static class Pub extends Named implements PublicKey {
		private static final long serialVersionUID = 1L;
		Pub(Key k) { super(k); }
	}

	/** A stored certificate whose public key carries the stand-in's GOST key name. */
	static class Cert extends X509Certificate {
		private static final long serialVersionUID = 1L;
		private final X509Certificate c;
		Cert(X509Certificate c) { this.c = c; }
		public PublicKey getPublicKey() { return new Pub(c.getPublicKey()); }
		public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return c.getEncoded(); }
		public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { c.verify((PublicKey) unwrap(k)); }
		public void verify(PublicKey k, String p) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { c.verify((PublicKey) unwrap(k), p); }
		public String toString() { return c.toString(); }
		public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { c.checkValidity(); }
		public void checkValidity(Date d) throws CertificateExpiredException, CertificateNotYetValidException { c.checkValidity(d); }
		public int getVersion() { return c.getVersion(); }
		public BigInteger getSerialNumber() { return c.getSerialNumber(); }
		public Principal getIssuerDN() { return c.getIssuerDN(); }
		public Principal getSubjectDN() { return c.getSubjectDN(); }
		public Date getNotBefore() { return c.getNotBefore(); }
		public Date getNotAfter() { return c.getNotAfter(); }
		public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return c.getTBSCertificate(); }
		public byte[] getSignature() { return c.getSignature(); }
		public String getSigAlgName() { return c.getSigAlgName(); }
		public String getSigAlgOID() { return c.getSigAlgOID(); }
		public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
		public boolean[] getIssuerUniqueID() { return c.getIssuerUniqueID(); }
		public boolean[] getSubjectUniqueID() { return c.getSubjectUniqueID(); }
		public boolean[] getKeyUsage() { return c.getKeyUsage(); }
		public int getBasicConstraints() { return c.getBasicConstraints(); }
		public boolean hasUnsupportedCriticalExtension() { return c.hasUnsupportedCriticalExtension(); }
		public Set<String> getCriticalExtensionOIDs() { return c.getCriticalExtensionOIDs(); }
		public Set<String> getNonCriticalExtensionOIDs() { return c.getNonCriticalExtensionOIDs(); }
		public byte[] getExtensionValue(String oid) { return c.getExtensionValue(oid); }
	}
}
