package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;

import org.eclipse.core.runtime.Plugin;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoUtils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.integrity.Binding;
import ru.telronor.bclient.integrity.SelfCheck;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/** Первый запуск без экрана: что ApplicationWorkbenchAdvisor.preStartup делает до входа и проверки лицензии. */
public class StartTest {

	/** BcPlugin, чей бандл отдает файлы главного бандла (cs.dat, cert/bankcert, version, bankinfo.properties) из class path. */
	private static void plugin() throws Exception {
		BcPlugin p = new BcPlugin() {
			@Override
			public boolean isDebugging() {
				return false;
			}
		};
		ClassLoader cl = StartTest.class.getClassLoader();
		Field f = Plugin.class.getDeclaredField("bundle");
		f.setAccessible(true);
		f.set(p, Proxy.newProxyInstance(cl, new Class<?>[] { Bundle.class }, (x, m, a) -> "getEntry".equals(m.getName())
				? cl.getResource((String) a[0]) : m.getReturnType() == Version.class ? Version.emptyVersion : null));
	}

	@Test
	public void firstStartUpToTheLicenceCheck() throws Exception {
		plugin();
		new SelfCheck().doChecks(); // список cs.dat подписан ключом банка из cert/bankcert
		Activities activities = new Activities();
		assertEquals(1, activities.getVersionInfo().getMajorVersion());
		TestSupport.openDb();
		Activities.Bank bank = activities.loadDefaultBankInfo();
		assertEquals("ТЕСТОВЫЙ БАНК (ЗАГЛУШКА)", bank.getName()); // Properties.load читает ISO-8859-1: кириллица - \\uXXXX
		activities.applyBankSprUpdateToDB(new Activities.Bank[] { bank }, true);
		assertEquals(bank.getName(), BanksDictProvider.getProvider().getBanksDictByBic(bank.getBic()).getName());
		assertNull(new Binding().getKeyFile()); // нет hw.key: окно лицензии, а без ключа от банка - выход
	}

	/** Запрос нового ключа из окна входа (SendRequestPage) уходит в банк и с машины, у адреса которой нет MAC. */
	@Test
	public void newKeyRequestBeforeLoginReachesTheBank() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		BankServer.main(new String[] { String.valueOf(port) });
		plugin();
		CryptoUtils utils = new CryptoUtils();
		KeyPair kp = utils.generateKeyPair();
		String request = utils.createCertificateRequest(kp, "C=RU, O=ООО Ромашка, CN=bclientYOBank/ИНН=1215000012", true);
		AuthenticationData auth = AuthenticationDataFactory.newRandomAuthenticationData(CryptoModuleBcFactory.getInstance(), kp.getPrivate());
		auth.setKeySerialNumber("");
		auth.setHwIdentCode("");
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");
		exch.sendKey(auth, "romashka", Utils.md5("pass"), "1", request, "1", "", "");
		assertTrue(exch.getKey(auth, "romashka", Utils.md5("pass"), "1", "", "").contains("CERTIFICATE"));
	}
}
