package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.editors.BanksDictEditorFilter;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/** Справочник банков: загрузка из файла, обновление из банка при обмене, поиск в окне справочника. */
public class BanksDictTest {

	private static int found(Object[] banks, String filter) {
		BanksDictEditorFilter f = new BanksDictEditorFilter(filter);
		int n = 0;
		for (Object b : banks)
			n += f.select(null, null, b) ? 1 : 0;
		return n;
	}

	@Test
	public void fileLoadThenBankUpdateThenSearch() throws Exception {
		TestSupport.openDb();
		Activities activities = new Activities();
		BanksDictProvider provider = BanksDictProvider.getProvider();
		// ImportBankDictSpr: bankfull.sprgz заменяет справочник тем, что вернул loadBankSprUpdateFile
		activities.applyBankSprUpdateToDB(activities.loadBankSprUpdateFile(new File("bankfull.sprgz")), true);
		assertEquals(1, provider.populate(true).length);
		// пустое обновление (applyBankSprUpdateToDB2) справочник не трогает, даже полное
		activities.applyBankSprUpdateToDB2(java.util.Collections.<BankLoad>emptyList(), true);
		assertEquals(1, provider.populate(true).length);

		// ServerSyncHandler: изменения после даты нашего справочника - с банка-заглушки
		int port = SettingsTest.freePort();
		BankServer.main(new String[] { String.valueOf(port) });
		BcPlugin plugin = SettingsTest.plugin(new PreferenceStore());
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");
		exch.startSession();
		List<BankLoad> banks = exch.getSprUpdate2(AuthenticationDataFactory.newRandomAuthenticationData(
				plugin.getCryptoModule(), plugin.getPrivateKey()), "banks", provider.getLastUpdateDate());
		activities.applyBankSprUpdateToDB2(banks, false);
		Object[] active = provider.populate(true); // закрытый банк в окне не виден
		assertEquals(3, active.length);
		assertEquals("ТЕСТОВЫЙ БАНК (ЗАГЛУШКА)", provider.getBanksDictByBic(42202906).getName());

		// строка поиска: часть наименования без учета регистра или начало БИК (нули впереди не мешают)
		assertEquals(1, found(active, "второй"));
		assertEquals(2, found(active, "04999900"));
		assertEquals(3, found(active, ""));
	}
}
