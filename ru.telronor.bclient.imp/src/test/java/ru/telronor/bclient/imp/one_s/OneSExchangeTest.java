/*
 * Tests the 1C exchange code against a real Derby database created in a temporary folder outside
 * OSGi. Setup starts the database plug-in with proxy OSGi objects, creates the database and stores
 * one bank that the parser can resolve by BIC. It then installs an import plug-in instance with
 * in-memory settings. One test parses a handwritten import file that mixes a good order, a bad
 * order and a wrong document type. The other exports an extract with ExportToFile and parses the
 * written file back with the same Parser.
 */
package ru.telronor.bclient.imp.one_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.Database;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;

/** Обмен с 1С: разбор файла импорта платежных поручений и выгрузка выписки, которую разбор читает обратно. */
public class OneSExchangeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createDatabase() throws Exception {
		// Sends the Derby log into the temporary folder rather than the working directory.
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		// вне OSGi бандл БД отдает db/createdb_derby.sql из class path
		ClassLoader cl = OneSExchangeTest.class.getClassLoader();
		// The Bundle proxy answers getEntry from the class path and returns null for every other
		// method.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(cl, new Class<?>[] { Bundle.class },
				(p, m, a) -> "getEntry".equals(m.getName()) ? cl.getResource((String) a[0]) : null);
		// The context proxy returns that bundle for every method call.
		new ru.telronor.bclient.db.Activator().start((BundleContext) Proxy.newProxyInstance(cl,
				new Class<?>[] { BundleContext.class }, (p, m, a) -> bundle));
		String path = new File(tmp.getRoot(), "db").getPath();
		// The database is created at the path before the connection is pointed at it.
		Database.createDatabaseAtPath(path);
		Database.getDatabase().setDbPath(path);
		BanksDict bank = new BanksDict();
		// The import file gives this BIC with a leading zero, 044525999, and the parser is
		// expected to match it to this entry.
		bank.setBic(44525999);
		bank.setName("АО Тестбанк");
		bank.setCorrAccount(new Account("30101810000000000999"));
		bank.setActive(true);
		BanksDictProvider.getProvider().save(bank);
		// настройки экспорта: все поля под своими стандартными именами
		new Activator() {
			private final IPreferenceStore store = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};
	}

	@AfterClass
	public static void closeDatabase() throws Exception {
		Database.getDatabase().disconnect();
	}

	private static final Charset WINDOWS = Charset.forName("windows-1251");

	private static File write(String text) throws Exception {
		// Each call makes a new file, so the tests share no data.
		File file = tmp.newFile();
		// 1С пишет файл в кодировке Windows, которую объявляет его заголовок
		try (FileWriter w = new FileWriter(file, WINDOWS)) {
			w.write(text);
		}
		return file;
	}

	@Test
	public void importKeepsGoodOrdersAndReportsBadOnes() throws Exception {
		// Three sections: the first is complete; the second has the sum 1 500,00 with a space and
		// a comma and a five-digit payer INN; the third is a payment demand, not an order.
		File file = write("1CClientBankExchange\nВерсияФормата=1.01\nКодировка=Windows\n"
				+ "СекцияДокумент=Платежное поручение\nНомер=15\nДата=17.01.2024\nСумма=1500.50\n"
				+ "ПлательщикСчет=40702810000000000001\nПлательщикИНН=7701234567\nПлательщик1=ООО Ромашка\n"
				+ "ПлательщикБИК=044525999\nПолучательСчет=40702810000000000002\nПолучательИНН=7707654321\n"
				+ "Получатель1=ООО Лютик\nПолучательБИК=044525111\nПолучательКорсчет=30101810000000000111\n"
				+ "НазначениеПлатежа=Оплата по счету 7\nОчередность=5\nВидПлатежа=Электронно\nКонецДокумента\n"
				+ "СекцияДокумент=Платежное поручение\nНомер=16\nСумма=1 500,00\nПлательщикИНН=12345\nКонецДокумента\n"
				+ "СекцияДокумент=Платежное требование\nНомер=17\nСумма=10.00\nКонецДокумента\nКонецФайла\n");
		Parser parser = new Parser();
		parser.parseFileLenient(file.getPath());

		// Only the first section becomes a document; the other two end up as warnings.
		assertEquals(1, parser.getParseResultList().size());
		Ed101 doc = (Ed101) parser.getParseResultList().iterator().next();
		assertEquals(15, doc.getAccDoc().getDocNo());
		assertEquals(1500.5, doc.getSum(), 0);
		assertEquals("ООО Ромашка", doc.getPayer().getName());
		assertEquals("ООО Лютик", doc.getPayee().getName());
		// The payment kind written as Электронно is expected to come back as code 3.
		assertEquals(3, doc.getPaytKind());
		// банк плательщика взят из справочника, банка получателя в справочнике нет
		assertEquals("АО Тестбанк", doc.getPayer().getBank().getName());
		assertEquals("30101810000000000999", doc.getPayer().getBank().getCorrAccount().getNumber());
		assertEquals(44525111, doc.getPayee().getBank().getBic());
		assertEquals("30101810000000000111", doc.getPayee().getBank().getCorrAccount().getNumber());

		// Each warning text starts with a space, and the second section's two messages are joined
		// into one string.
		Collection<String> warnings = new ArrayList<String>(parser.getWarning().values());
		assertEquals(2, warnings.size());
		assertTrue(warnings.toString(), warnings.contains(" Неверная сумма документа Неверный ИНН плательщика"));
		assertTrue(warnings.toString(), warnings.contains(" Неверный тип документа"));
	}

	@Test
	public void exportedOutgoingDocsReadBackAsOrders() throws Exception {
		String acc = "40702810000000000001";
		// Outgoing document: its payer account is the extract account, and its payer bank is given
		// only by BIC.
		Transaction out = new Transaction();
		out.getAccDoc().setDocNo(21);
		out.getAccDoc().setDocDate(new Date());
		out.setDocTypeCode(1);
		out.setSum(1234.5);
		out.setPriority(5);
		out.setPurpose("Оплата\r\nпо договору 3");
		out.getPayer().setName("ООО Ромашка");
		out.getPayer().setPersonalAcc(new Account(acc));
		out.getPayer().setInn("7701234567");
		out.getPayer().getBank().setBic(44525999);
		out.getPayee().setName("ООО Лютик");
		out.getPayee().setInn("7707654321");
		out.getPayee().setPersonalAcc(new Account("40702810000000000002"));
		// Incoming document: the extract account is its payee account, and it is left out of the
		// file.
		Transaction in = new Transaction();
		in.setDocTypeCode(1);
		in.getPayee().setPersonalAcc(new Account(acc));
		Extract extract = new Extract();
		extract.setAccount(acc);
		extract.setSaldo(new Saldo());
		extract.setTransactions(new Transaction[] { out, in });
		File file = tmp.newFile();

		// The second slot of the array is null, and Save must still return true.
		assertTrue(new ExportToFile().Save(file.getPath(), new Extract[] { extract, null }, new Date(), new Date(), acc,
				false, true, extract));

		String text = new String(Files.readAllBytes(file.toPath()), WINDOWS);
		assertTrue(text, text.contains("Кодировка=Windows") && text.contains("Получатель1=ООО Лютик"));
		Parser parser = new Parser();
		parser.parseFileLenient(file.getPath());
		// only the outgoing document is written, and the parser takes it without warnings
		assertTrue(parser.getWarning().toString(), parser.getWarning().isEmpty());
		assertEquals(1, parser.getParseResultList().size());
		Ed101 doc = (Ed101) parser.getParseResultList().iterator().next();
		assertEquals(21, doc.getAccDoc().getDocNo());
		assertEquals(1234.5, doc.getSum(), 0);
		assertEquals("ООО Лютик", doc.getPayee().getName());
		// The payer bank name was never set on the transaction; it comes from the seeded bank
		// found by BIC.
		assertEquals("АО Тестбанк", doc.getPayer().getBank().getName());
		// The CR LF in the purpose is dropped on the round trip, so the two words are joined
		// without a space.
		assertEquals("Оплатапо договору 3", doc.getPurpose());
	}
}
