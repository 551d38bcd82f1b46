// Stand-in for the bank's certification centre: a CA key made at the stand-in's first start issues
// certificates for the PKCS#10 requests clients send (sendKey/getKey). It is not the bank key that
// signs licence keys; that private key exists nowhere, so no hw.key can be made here.
package ru.telronor.bclient.bankserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

final class BankCa {
	private static final String ALIAS = "ca", SIG = "SHA256WithRSAEncryption";
	private static final long YEAR = 365L * 24 * 3600 * 1000;
	private final PrivateKey key;
	private final X509Certificate cert;

	/** Loads ca.p12 from the data folder, or makes the CA key and certificate (kept there when a folder is given). */
	BankCa(File dir) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		char[] pw = System.getProperty("bank.caPassword", "bank").toCharArray();
		File f = dir == null ? null : new File(dir, "ca.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (f != null && f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				ks.load(in, pw);
			}
			key = (PrivateKey) ks.getKey(ALIAS, pw);
			cert = (X509Certificate) ks.getCertificate(ALIAS);
			return;
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Principal dn = new X500Principal("CN=Bank stand-in CA 127.0.0.1, O=Bank stand-in, C=RU");
		X509V3CertificateGenerator cg = generator(BigInteger.ONE, dn, 10 * YEAR);
		cg.setPublicKey(kp.getPublic());
		cg.setSubjectDN(dn);
		cg.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		cg.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		key = kp.getPrivate();
		cert = cg.generate(key, "BC");
		if (f != null) {
			ks.load(null, pw);
			ks.setKeyEntry(ALIAS, key, pw, new Certificate[] { cert });
			try (OutputStream out = new FileOutputStream(f)) {
				ks.store(out, pw);
			}
			Files.write(new File(dir, "ca.pem").toPath(), pem(cert).getBytes(StandardCharsets.US_ASCII));
		}
	}

	private X509V3CertificateGenerator generator(BigInteger serial, X500Principal issuer, long valid) {
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		cg.setSerialNumber(serial);
		cg.setIssuerDN(issuer);
		cg.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		cg.setNotAfter(new Date(System.currentTimeMillis() + valid));
		cg.setSignatureAlgorithm(SIG);
		return cg;
	}

	/**
	 * The request as clients send it: PEM text, or (KeysEditor) that text in base64. Throws when it
	 * does not parse or its self-signature does not verify.
	 */
	static PKCS10CertificationRequest request(String text) throws Exception {
		String pem = text.trim().startsWith("-----BEGIN") ? text
				: new String(Base64.getMimeDecoder().decode(text), StandardCharsets.US_ASCII);
		Object o = new PEMReader(new StringReader(pem)).readObject();
		if (!(o instanceof PKCS10CertificationRequest))
			throw new IllegalArgumentException("это не запрос на сертификат PKCS#10");
		PKCS10CertificationRequest r = (PKCS10CertificationRequest) o;
		if (!r.verify("BC"))
			throw new IllegalArgumentException("подпись запроса не верна");
		return r;
	}

	/** Issues a one-year certificate for the request, with the extensions it asks for; PEM text. */
	String issue(PKCS10CertificationRequest r, BigInteger serial) throws Exception {
		X509V3CertificateGenerator cg = generator(serial, cert.getSubjectX500Principal(), YEAR);
		cg.setSubjectDN(new X500Principal(r.getCertificationRequestInfo().getSubject().getEncoded()));
		cg.setPublicKey(r.getPublicKey("BC"));
		ASN1Set attrs = r.getCertificationRequestInfo().getAttributes();
		for (int i = 0; attrs != null && i < attrs.size(); i++) {
			Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
			if (!a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
				continue;
			X509Extensions ext = X509Extensions.getInstance(a.getAttrValues().getObjectAt(0));
			for (ASN1ObjectIdentifier oid : ext.getExtensionOIDs()) {
				X509Extension e = ext.getExtension(oid);
				cg.addExtension(oid, e.isCritical(), e.getValue().getOctets());
			}
		}
		return pem(cg.generate(key, "BC"));
	}

	X509Certificate certificate() {
		return cert;
	}

	static String pem(Object o) throws Exception {
		StringWriter w = new StringWriter();
		try (PEMWriter p = new PEMWriter(w)) {
			p.writeObject(o);
		}
		return w.toString();
	}

	static X509Certificate parse(byte[] der) throws Exception {
		return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}
}
