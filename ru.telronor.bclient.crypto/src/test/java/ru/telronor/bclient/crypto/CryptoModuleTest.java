/*
 * Runs the crypto modules through the key wizard and login calls. Each test makes a key pair and a
 * PEM certification request, has the shared bank key pair issue a certificate, and saves key and
 * certificate. It then opens the store, reads aliases and key usage, and signs and verifies. The
 * BC module works on .p12 files. The MSCAPI and JCSP modules use the MscapiProvider and
 * JcspProvider classes, which keep their stores in files named by system properties under the
 * per-test temporary folder.
 */
package ru.telronor.bclient.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import jca.standins.JcspProvider;
import jca.standins.MscapiProvider;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.KeysInfo;

public class CryptoModuleTest {

	/**
	 * Subject for requests and certificates; the CN packs further fields after slashes.
	 */
	private static final String DN = "C=RU,ST=Москва,L=Москва,O=ООО Ромашка,CN=bclientYOBank/ИНН=7700000000/bindingCode=1";
	private static final byte[] DATA = "Платёжное поручение №1".getBytes(StandardCharsets.UTF_8);
	/**
	 * Set when the class loads, so the BC provider is present before issue() signs with "BC".
	 */
	private static final ICryptoModule BC = CryptoModuleBcFactory.getInstance(); // registers BC, as the wizard does
	private static KeyPair bank;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final CryptoUtils utils = new CryptoUtils();

	@Before
	public void standIns() throws Exception {
		// What the stand-in bundle's activator does in the product
		Security.addProvider(new MscapiProvider());
		// Security.addProvider leaves the list unchanged when a provider of that name is already
		// installed, so running this before each test adds each provider only once.
		Security.addProvider(new JcspProvider());
		// Each test gets a fresh TemporaryFolder, so both store files start empty; the one-entry
		// assertions depend on this.
		System.setProperty("bclient.stub.mscapi.file", tmp.getRoot() + "/windows-my.p12");
		System.setProperty("bclient.stub.jcsp.file", tmp.getRoot() + "/jcsp.p12");
		if (bank == null)
			bank = utils.generateKeyPair();
	}

	/** The wizard's request: PEM text, signed by the new key, signer right only when asked. */
	private PKCS10CertificationRequest request(KeyPair kp, boolean signer) throws Exception {
		String pem = utils.createCertificateRequest(kp, DN, signer);
		// createCertificateRequest returns PEM text; parsing it back and calling verify shows the
		// request was signed by the matching private key.
		PKCS10CertificationRequest req = (PKCS10CertificationRequest) new PEMReader(new StringReader(pem)).readObject();
		assertTrue(req.verify());
		assertEquals(kp.getPublic(), req.getPublicKey());
		ASN1Set attrs = req.getCertificationRequestInfo().getAttributes();
		// Attributes appear only in a signer's request; a work key's request has none.
		assertEquals(signer, attrs != null && attrs.size() > 0);
		if (signer) {
			Attribute a = Attribute.getInstance(attrs.getObjectAt(0));
			assertEquals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, a.getAttrType());
			X509Extension ku = X509Extensions.getInstance(a.getAttrValues().getObjectAt(0)).getExtension(X509Extensions.KeyUsage);
			// The signer request asks for digitalSignature together with dataEncipherment, inside
			// a single extensionRequest attribute.
			assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.dataEncipherment), X509Extension.convertValueToObject(ku));
		}
		return req;
	}

	/** The bank's answer to a request: a certificate for its key and name. */
	private static X509Certificate issue(PublicKey key, X509Name subject, boolean signer) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// nanoTime gives distinct serial numbers to certificates issued within one run.
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setIssuerDN(new X509Name("CN=Test Bank CA"));
		g.setSubjectDN(subject);
		// Starts a minute in the past, so the certificate is already valid when it is used
		// straight away.
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA256withRSA");
		// Signer certificates get digitalSignature and work certificates keyEncipherment;
		// getKeyUsage later reads this back.
		g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(signer ? KeyUsage.digitalSignature : KeyUsage.keyEncipherment));
		return g.generate(bank.getPrivate(), "BC");
	}

	/** New key through the wizard's calls (mode 1): key pair, request, certificate from PEM, .p12 file. */
	private String newKeyFile(boolean signer) throws Exception {
		KeyPair kp = utils.generateKeyPair();
		PKCS10CertificationRequest req = request(kp, signer);
		File pem = tmp.newFile();
		try (PEMWriter w = new PEMWriter(new FileWriter(pem))) {
			// The certificate goes through a PEM file because the wizard loads it with
			// readCertFromFile.
			w.writeObject(issue(req.getPublicKey(), req.getCertificationRequestInfo().getSubject(), signer));
		}
		String fn = tmp.getRoot() + "/Key1.p12";
		// Mode 1 writes a password-protected .p12 at fn; the last argument is null in this mode.
		assertTrue(CryptoUtils.saveKeyAndCert(kp.getPrivate(), utils.readCertFromFile(pem), "secret1".toCharArray(), fn, 1, null));
		return fn;
	}

	/**
	 * Signs DATA with the alias's private key and verifies it with the public key from the alias's
	 * certificate; the second check shows another document fails against the same signature.
	 */
	private static void signAndVerify(ICryptoModule cm, Object ks, String alias) throws Exception {
		Object key = cm.getPrivateKeyOfKeyStore(ks, alias);
		byte[] sign = cm.getDataSignature(DATA, key);
		Object pub = cm.getPublicKeyFromCert(((KeyStore) ks).getCertificate(alias));
		assertTrue(cm.verifyDataSignature(DATA, sign, pub));
		assertFalse(cm.verifyDataSignature("Платёжное поручение №2".getBytes(StandardCharsets.UTF_8), sign, pub));
	}

	@Test
	public void newSignerKeyLogsInAndSigns() throws Exception {
		Object ks = BC.openKeyStore(newKeyFile(true), "secret1");
		String alias = BC.getKeysAliases(ks)[0];
		// The saved alias follows the key usage: "signer" here, and "private" for a work key.
		assertEquals("signer", alias);
		assertTrue(BC.getKeyUsage(ks, alias).contains("digitalSignature"));
		signAndVerify(BC, ks, alias);
		// getUserKeyPair takes the password again and returns null for an unknown alias instead of
		// throwing.
		Object pair = BC.getUserKeyPair(ks, alias, "secret1");
		byte[] sign = BC.getDataSignature(DATA, BC.getPrivateKeyOfKeyPair(pair));
		assertTrue(BC.verifyDataSignature(DATA, sign, BC.getPublicKeyOfKeyPair(pair)));
		assertNull(BC.getUserKeyPair(ks, "nosuch", "secret1"));
	}

	@Test
	public void workKeyFileAndItsLoginErrors() throws Exception {
		String fn = newKeyFile(false);
		Object ks = BC.openKeyStore(fn, "secret1");
		assertEquals("private", BC.getKeysAliases(ks)[0]);
		assertFalse(BC.getKeyUsage(ks, "private").contains("digitalSignature"));
		// Application.login tells these two apart by their messages
		try {
			BC.openKeyStore(fn, "wrong");
			fail();
		} catch (CryptoModuleException e) {
			// The message is passed as the assertion text, so a failure shows what was actually
			// thrown.
			assertTrue(e.getMessage(), e.getMessage().contains("wrong password or corrupted file"));
		}
		try {
			BC.openKeyStore(tmp.getRoot() + "/none.p12", "secret1");
			fail();
		} catch (CryptoModuleException e) {
			// A missing file is reported with its own message, which login tells apart from a bad
			// password.
			assertTrue(e.getMessage().startsWith("Ключевой файл не найден"));
		}
	}

	@Test
	public void mscapiStoreTakesWizardKeyForLoginAndSigning() throws Exception {
		KeyPair kp = utils.generateKeyPair();
		// Here the certificate is issued directly for DN without a PEM file; saveKeyAndCert in
		// mode 3 then puts it in the MSCAPI store with a null file name.
		X509Certificate cert = issue(request(kp, true).getPublicKey(), new X509Name(DN), true);
		// wizard mode 2 saves into the Windows store
		assertTrue(CryptoUtils.saveKeyAndCert(kp.getPrivate(), cert, "x".toCharArray(), null, 3, "pass".toCharArray()));
		ICryptoModule cm = CryptoModuleFactory.getInstance(CryptoProvider.MSCAPI);
		// Opening with a null name lists the whole store; the reported type "Windows-MY" is then
		// the name used to open it for signing.
		List<KeysInfo> infos = cm.getKeysInfo(cm.openKeyStore(null, null));
		assertEquals(1, infos.size());
		assertEquals("Windows-MY", infos.get(0).getType());
		signAndVerify(cm, cm.openKeyStore(infos.get(0).getType(), null), infos.get(0).getAlias());
	}

	@Test
	public void jcspStoreKeySignsUnderGostName() throws Exception {
		KeyPair kp = utils.generateKeyPair();
		// The key is put straight into a JCSP FileStore, with no certification request.
		KeyStore store = KeyStore.getInstance("FileStore", "JCSP"); // filled as the vendor's tools would
		store.load(null);
		store.setKeyEntry("user", kp.getPrivate(), null, new Certificate[] { issue(kp.getPublic(), new X509Name(DN), true) });
		ICryptoModule cm = CryptoModuleFactory.getInstance(CryptoProvider.JCSP);
		// openKeyStores gathers every JCSP store; the fresh folder holds exactly the one key.
		List<KeysInfo> infos = cm.getKeysInfo(cm.openKeyStores());
		assertEquals(1, infos.size());
		Object ks = cm.openKeyStore(infos.get(0).getType(), null);
		String alias = infos.get(0).getAlias();
		// The signature algorithm name is chosen from the private key; a JCSP key gets the GOST
		// 2012 256-bit name.
		assertEquals("GOST3411_2012_256withGOST3410DH_2012_256", cm.getSignAlgName(cm.getPrivateKeyOfKeyStore(ks, alias)));
		signAndVerify(cm, ks, alias);
		// An empty password is accepted for JCSP stores.
		assertNotNull(cm.getUserKeyPair(ks, alias, ""));
		assertNull(cm.getUserKeyPair(ks, "nosuch", ""));
	}
}
