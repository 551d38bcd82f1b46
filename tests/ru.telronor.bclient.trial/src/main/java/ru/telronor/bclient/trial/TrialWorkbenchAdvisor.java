package ru.telronor.bclient.trial;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;

import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.ApplicationWorkbenchAdvisor;
import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoUtils;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.integrity.Binding;
import ru.telronor.bclient.model.DocTypeModel;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/**
 * Does the real start-up work of ApplicationWorkbenchAdvisor (its setUp: self-check, CA file,
 * registrations, database, bank dictionary, login), leaves out the licence check that follows it in
 * the real preStartup and goes on as if it had passed. For tests and tries only.
 * -Dbclient.trial.key=FILE, -Dbclient.trial.pass=PASSWORD: a test key, made in FILE when missing
 * the way the new-key wizard makes one, preset in the login dialog (to log in and to sign).
 * -Dbclient.trial.selftest=RESULT: see SelfTest.
 */
public class TrialWorkbenchAdvisor extends ApplicationWorkbenchAdvisor {

	private SelfTest selfTest;

	@Override
	public void preStartup() {
		ApplicationImages.getApplicationImages();
		IPreferenceStore prefs = BcPlugin.getDefault().getPreferenceStore();
		try {
			String key = System.getProperty("bclient.trial.key");
			String pass = System.getProperty("bclient.trial.pass", "");
			if (key != null) {
				if (!new File(key).exists())
					makeTestKey(key, pass);
				prefs.setValue("prefs_keystore_path", key);
				prefs.setValue("prefs_signer_keystore_path", key);
			}
			String result = System.getProperty("bclient.trial.selftest");
			if (result != null)
				selfTest = new SelfTest(new File(result), pass);
			setUp();
			// here the real preStartup checks the licence (Binding, hw.key); this start goes on as if it passed
			DocTypeModel.getModel(
					prefs.getBoolean("not_access_ed101"),
					prefs.getBoolean("not_access_extract"),
					prefs.getBoolean("not_access_message"),
					prefs.getBoolean("not_access_spr"),
					prefs.getBoolean("not_access_zpdoc"));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			System.exit(5);
		}
	}

	@Override
	public void postStartup() {
		if (selfTest != null)
			selfTest.openTree();
	}

	/** A signing key made as SendRequestPage makes one: request to the bank, certificate back, PKCS#12 file. */
	private static void makeTestKey(String file, String pass) throws Exception {
		CryptoUtils utils = new CryptoUtils();
		ICryptoModule cm = CryptoModuleBcFactory.getInstance();
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl(BcPlugin.getDefault().getPreferenceStore().getString("service_url_default"));
		String dn = "C=RU, ST=Москва, L=Москва, O=ООО Проба, CN=bclientYOBank/ИНН=7701234567/" + UUID.randomUUID()
				+ "/bindingCode=" + new Binding().getBindingCode();
		KeyPair kp = utils.generateKeyPair();
		String keyId = Long.toString(new Date().getTime());
		exch.sendKey(auth(cm, kp), "trial", Utils.md5(pass), keyId, utils.createCertificateRequest(kp, dn, true), "1", "", "");
		File pem = new File(file + ".pem");
		Files.writeString(pem.toPath(), exch.getKey(auth(cm, kp), "trial", Utils.md5(pass), keyId, "", ""));
		X509Certificate cert = utils.readCertFromFile(pem);
		pem.delete();
		if (!CryptoUtils.saveKeyAndCert(kp.getPrivate(), cert, pass.toCharArray(), file, 1, null))
			throw new IOException("Ключ не сохранен: " + file);
	}

	private static AuthenticationData auth(ICryptoModule cm, KeyPair kp) throws Exception {
		AuthenticationData ad = AuthenticationDataFactory.newRandomAuthenticationData(cm, kp.getPrivate());
		ad.setKeySerialNumber("");
		ad.setHwIdentCode("");
		return ad;
	}
}
