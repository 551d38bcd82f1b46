/*
 * Drives the bank directory end to end against the test database. First two gzipped files are
 * applied, one as an incremental update and one as a full update, and an empty file and an empty
 * update are checked. Then a stub bank server on a free local port supplies changes made after the
 * directory's last update date. Finally the directory window's filter runs over the active banks.
 * Each stage asserts counts that depend on what the previous stage left in the same database, so
 * the steps must keep this order.
 */
package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.editors.BanksDictEditorFilter;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/** Справочник банков: загрузка из файла, обновление из банка при обмене, поиск в окне справочника. */
public class BanksDictTest {

	/**
	 * Counts how many elements the directory filter accepts for a search string. The viewer and
	 * parent arguments are null because no table viewer exists here.
	 */
	private static int found(Object[] banks, String filter) {
		BanksDictEditorFilter f = new BanksDictEditorFilter(filter);
		int n = 0;
		for (Object b : banks)
			n += f.select(null, null, b) ? 1 : 0;
		return n;
	}

	/** Файл подгрузки: gzip текста UTF-8, банк в строке "БИК;корр. счет;наименование;действует;изменен". */
	private static File sprgz(String name, String text) throws Exception {
		// Each call makes a new temporary directory, so the two files both named bankdiff.sprgz
		// never overwrite each other.
		File file = new File(Files.createTempDirectory("spr").toFile(), name);
		// Closing the gzip stream at the end of the try block writes the gzip trailer, and the
		// file is read only after that.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	@Test
	public void fileLoadThenBankUpdateThenSearch() throws Exception {
		TestSupport.openDb();
		Activities activities = new Activities();
		BanksDictProvider provider = BanksDictProvider.getProvider();
		// ImportBankDictSpr: bankdiff.sprgz добавляет банки файла, bankfull.sprgz заменяет ими справочник
		activities.applyBankSprUpdateToDB(activities.loadBankSprUpdateFile(sprgz("bankdiff.sprgz",
				"045004641;30101810500000000641;СИБИРСКИЙ ТЕСТ-БАНК;1;05.05.2023 10:00:00\n"
						+ "044525111;30101810000000000111;МОСКОВСКИЙ ТЕСТ-БАНК;1;01.06.2023 09:30:00\n")), false);
		// BIC 045004641 is looked up as the int 45004641, because the lookup takes a number and
		// the leading zero is dropped.
		assertEquals("СИБИРСКИЙ ТЕСТ-БАНК", provider.getBanksDictByBic(45004641).getName());
		assertEquals("30101810000000000111", provider.getBanksDictByBic(44525111).getCorrAccount().getNumber());
		// The full update (true) replaces the directory: the Siberian bank from the first file is
		// gone afterwards, the blank line between records is accepted, and the bank flagged 0 is
		// stored as inactive.
		activities.applyBankSprUpdateToDB(activities.loadBankSprUpdateFile(sprgz("bankfull.sprgz",
				"044525111;30101810000000000111;МОСКОВСКИЙ ТЕСТ-БАНК;1;01.06.2023 09:30:00\n\n"
						+ "044525222;30101810000000000222;ЗАКРЫТЫЙ ТЕСТ-БАНК;0;02.06.2023 09:30:00\n")), true);
		// populate(true) returns active banks only. Of the two banks in the full file, only the
		// one flagged 1 counts.
		assertEquals(1, provider.populate(true).length); // только действующие
		assertFalse(provider.getBanksDictByBic(44525222).isActive());
		assertNull(provider.getBanksDictByBic(45004641));
		try {
			// A file whose only line is a comment holds no banks, so loading it must throw
			// ApplicationException with exactly this message.
			activities.loadBankSprUpdateFile(sprgz("bankdiff.sprgz", "# нет банков\n"));
			fail();
		} catch (ApplicationException e) {
			assertEquals("Файл подгрузки справочника не содержит данных", e.getMessage());
		}
		// пустое обновление (applyBankLoadUpdateToDB) справочник не трогает, даже полное
		activities.applyBankLoadUpdateToDB(java.util.Collections.<BankLoad>emptyList(), true);
		assertEquals(1, provider.populate(true).length);

		// ServerSyncHandler: изменения после даты нашего справочника - с банка-заглушки
		int port = SettingsTest.freePort();
		BankServer.main(new String[] { String.valueOf(port) });
		// The plugin stub, with an empty in-memory preference store, supplies the crypto module
		// and private key that sign the request below.
		BcPlugin plugin = SettingsTest.plugin(new PreferenceStore());
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");
		exch.startSession();
		// The request carries random authentication data signed with the plugin's key. Its cut-off
		// date is the last update date of the directory as the file updates left it.
		List<BankLoad> banks = exch.getBankSprUpdate(AuthenticationDataFactory.newRandomAuthenticationData(
				plugin.getCryptoModule(), plugin.getPrivateKey()), "banks", provider.getLastUpdateDate());
		// Applied as incremental (false), so the active bank from the full file stays and the
		// stub's banks are added, giving the four active banks checked next.
		activities.applyBankLoadUpdateToDB(banks, false);
		Object[] active = provider.populate(true); // закрытые банки в окне не видны
		assertEquals(4, active.length);
		assertEquals("ТЕСТОВЫЙ БАНК (ЗАГЛУШКА)", provider.getBanksDictByBic(42202906).getName());

		// строка поиска: часть наименования без учета регистра или начало БИК (нули впереди не мешают)
		assertEquals(1, found(active, "второй"));
		assertEquals(2, found(active, "04999900"));
		// An empty search string matches every active bank, here all four.
		assertEquals(4, found(active, ""));
	}
}
