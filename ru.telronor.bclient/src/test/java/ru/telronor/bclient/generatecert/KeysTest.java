/*
 * Runs key and certificate exchanges against the bank server, started in-process on a free
 * loopback port. issue sends a certificate request with sendKey, fetches the bank's answer with
 * getKey, writes it to a temporary file and reads it back as a certificate. One test renews a key
 * kept in a PKCS#12 file: the new request is signed with the old key, the file is replaced, and
 * the old key is kept beside it. The other test registers an issued certificate with
 * sendCertificate. Both go through the one static exchange set up for the class.
 */
package ru.telronor.bclient.generatecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoModuleException;
import ru.telronor.bclient.crypto.CryptoUtils;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/** Ключи через банк-заглушку: обновление ключа в KeysEditor и регистрация сертификата КриптоПро (мастер, режим 3). */
public class KeysTest {
	private static final String DN = "C=RU, O=ООО Ромашка, CN=bclientYOBank/ИНН=1215000010";
	/**
	 * sendKey and getKey must get the same login and hashed password, because the bank returns a
	 * certificate only to the pair that sent the request.
	 */
	private static final String USER = "SERVICE_USER", PASS = Utils.md5("SERVICE_PASSWORD"); // как в KeysEditor
	private static final ICryptoModule CM = CryptoModuleBcFactory.getInstance();
	private static IExchange exch;
	private final CryptoUtils utils = new CryptoUtils();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void bank() throws Exception {
		int port;
		// Port 0 lets the system choose a free port. The socket is closed at once so the server
		// started next can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		BankServer.main(new String[] { String.valueOf(port) });
		exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");
	}

	/** Данные сессии, подписанные ключом, из AuthenticationDataFactory. */
	private static AuthenticationData auth(Object key) throws Exception {
		// A new plugin is built for every call, and its binding code and empty key owner id and
		// MAC are set before the authentication data is made.
		BcPlugin plugin = new BcPlugin() {
			@Override
			public String getVersionInfo() {
				return "1.0.0";
			}
		};
		plugin.setBindingCode("1111-2222-3333-4444");
		plugin.setKeyOwnerID("");
		plugin.setMac("");
		return AuthenticationDataFactory.newRandomAuthenticationData(CM, key);
	}

	/** Запрос на сертификат (sendKey) и ответ банка (getKey), прочитанный как в мастере и KeysEditor. */
	private X509Certificate issue(Object key, String keyId, String request, String sign, Object signKey, String signKeyId) throws Exception {
		// getKey takes the same key id. When signKey is given, it also gets the key id signed with
		// that key and base64-encoded; otherwise it gets an empty string.
		exch.sendKey(auth(key), USER, PASS, keyId, request, "1", sign, signKeyId);
		// The file comes from the TemporaryFolder rule, so it is removed after each test.
		File pem = tmp.newFile();
		Files.writeString(pem.toPath(), exch.getKey(auth(key), USER, PASS, keyId,
				signKey == null ? "" : Utils.base64encode(CM.getDataSignature(keyId.getBytes(), signKey)), signKeyId));
		return utils.readCertFromFile(pem);
	}

	@Test
	public void keysEditorRenewsTheKeyFileThroughTheBank() throws Exception {
		KeyPair first = utils.generateKeyPair();
		// The rule's folder also receives Key1_old.p12 when this file is renewed.
		String file = tmp.getRoot() + "/Key1.p12";
		// First issue: a plain request with no signature and no signing key.
		X509Certificate cert = issue(first.getPrivate(), "1", utils.createCertificateRequest(first, DN, true), "", null, "");
		assertTrue(CryptoUtils.saveKeyAndCert(first.getPrivate(), cert, "old-pass".toCharArray(), file, 1, null));
		// KeysEditor: старый ключ из файла, запрос в base64 с подписью старым ключом, новый файл на месте старого
		Object pair = CM.getUserKeyPair(CM.openKeyStore(file, "old-pass"), "signer", "old-pass");
		// The old private key signs the new request and, inside issue, the key id sent to getKey.
		// The pair's key owner id goes along as the signing key's id.
		Object old = CM.getPrivateKeyOfKeyPair(pair);
		KeyPair next = utils.generateKeyPair();
		// The request travels base64-encoded, but its signature is made over the raw request text,
		// not over the base64 form.
		String request = utils.createCertificateRequest(next, DN, true);
		cert = issue(old, "2", Utils.base64encode(request.getBytes()), Utils.base64encode(CM.getDataSignature(request.getBytes(), old)),
				old, CM.getKeyOwnerID(pair));
		// The issued certificate must carry the new public key, not the old one.
		assertEquals(next.getPublic(), cert.getPublicKey());
		assertTrue(CryptoUtils.saveKeyAndCert(next.getPrivate(), cert, "new-pass".toCharArray(), file, 1, null));
		// Saving to the same path with a new password replaces the file, which now opens with
		// new-pass under alias signer.
		assertEquals(cert, ((KeyStore) CM.openKeyStore(file, "new-pass")).getCertificate("signer"));
		// прежний ключ остается рядом, под прежним паролем
		KeyStore kept = (KeyStore) CM.openKeyStore(tmp.getRoot() + "/Key1_old.p12", "old-pass");
		assertEquals(first.getPublic(), kept.getCertificate("signer").getPublicKey());
		// Only CryptoModuleException counts as the expected refusal; any other exception fails the
		// test.
		try {
			CM.openKeyStore(file, "old-pass");
			fail();
		} catch (CryptoModuleException e) {
		}
	}

	/** Режим 3 мастера (КриптоПро): страницы типа ключа в нем нет, сертификат из хранилища уходит в банк. */
	@Test
	public void jcspCertificateIsRegistered() throws Exception {
		KeyPair kp = utils.generateKeyPair();
		PrivateKey key = kp.getPrivate();
		// The DER bytes of a certificate the bank has just issued are registered under key id 4,
		// with another login and password. The certificate type from TypeKeyPage is sent as a
		// decimal string. The call's result is not checked, so the test fails only if the call
		// throws.
		byte[] cert = issue(key, "3", utils.createCertificateRequest(kp, DN, true), "", null, "").getEncoded();
		exch.sendCertificate(auth(key), "romashka", Utils.md5("pass"), "4", cert, Integer.toString(new TypeKeyPage(0).getTypeCert()), "", "");
	}
}
