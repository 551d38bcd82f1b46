package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.dialogs.PickWorkspaceDialog;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/** Настройки, которые читает код: сетевые (строка подключения, прокси) и выбор информационной базы при запуске. */
public class SettingsTest {
	private static final File PREFS;

	static { // java.util.prefs пользователя - во временной папке, а не в ~/.java
		try {
			PREFS = Files.createTempDirectory("prefs").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("java.util.prefs.userRoot", PREFS.getPath());
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** BcPlugin с настройками в памяти, бандлом (версия, файлы из class path) и ключом входа. */
	static BcPlugin plugin(final IPreferenceStore store) throws Exception {
		BcPlugin p = new BcPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
		ClassLoader cl = SettingsTest.class.getClassLoader();
		Field f = Plugin.class.getDeclaredField("bundle");
		f.setAccessible(true);
		f.set(p, Proxy.newProxyInstance(cl, new Class<?>[] { Bundle.class }, (x, m, a) -> "getEntry".equals(m.getName())
				? cl.getResource((String) a[0]) : m.getReturnType() == Version.class ? Version.emptyVersion : null));
		p.setCryptoModule(CryptoModuleBcFactory.getInstance());
		p.setPrivateKey(TestSupport.rsa().getPrivate());
		p.setBindingCode("");
		p.setKeyOwnerID("");
		p.setMac("");
		return p;
	}

	/** Ручная строка подключения и прокси из сетевых настроек - то, через что NetworkExchangeHelper ведет обмен. */
	@Test
	public void exchangeGoesToTheServerAndProxyOfTheSettings() throws Exception {
		int port = freePort();
		BankServer.main(new String[] { String.valueOf(port) });
		PreferenceStore store = new PreferenceStore();
		plugin(store);
		store.setValue("service_autosettings", false);
		store.setValue("service_url_default", "http://127.0.0.1:" + port + "/services/exchange3");
		store.setValue("proxy_enable", true);
		store.setValue("proxy_host", "127.0.0.1");
		store.setValue("proxy_port", freePort()); // прокси не отвечает
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		NetworkExchangeHelper helper = new NetworkExchangeHelper();
		try {
			helper.establishVerifiedServiceSession(exch);
			fail("обмен прошел мимо прокси из настроек");
		} catch (Exception e) {
			// соединение с прокси отвергнуто
		}
		store.setValue("proxy_enable", false);
		helper.establishVerifiedServiceSession(exch); // тот же адрес банка без прокси
	}

	/**
	 * Галочка «Предлагать при входе выбор клиента» (DatabasePreferencePage) запоминает текущую базу: при следующем
	 * запуске Application показывает PickWorkspaceDialog. Несуществующий каталог не запоминается.
	 */
	@Test
	public void chosenWorkspaceIsRememberedForTheNextStart() throws Exception {
		File ws = Files.createTempDirectory("ws").toFile();
		assertFalse(PickWorkspaceDialog.saveAndCheckFirstWorkspace(new File(ws, "нет").getPath(), "ООО Ромашка"));
		assertEquals(null, PickWorkspaceDialog.getLastSetWorkspaceDirectory());
		assertTrue(PickWorkspaceDialog.saveAndCheckFirstWorkspace(ws.getPath(), "ООО Ромашка"));
		assertEquals(ws.getPath(), PickWorkspaceDialog.getLastSetWorkspaceDirectory());
		assertFalse(PickWorkspaceDialog.isRememberWorkspace()); // не «запомнить молча», а предложить выбор
		assertTrue(new File(ws, PickWorkspaceDialog.WS_IDENTIFIER).exists());
		Preferences.userNodeForPackage(PickWorkspaceDialog.class).flush();
		assertTrue(new File(PREFS, ".java/.userPrefs/ru/telronor/bclient/dialogs/prefs.xml").exists());
	}
}
