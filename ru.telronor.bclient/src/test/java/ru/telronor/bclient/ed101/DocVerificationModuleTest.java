/*
 * Checks payment-order verification against one valid order and two broken ones. Before the tests,
 * the bank with BIC 042202906 is saved into the bank dictionary, so orders whose payer and payee
 * use that bank pass the bank checks. The accounts get their control key from Utils.CheckAccount.
 * Each test compares the set of field names of results marked as errors, so the order of results
 * and any warnings do not matter unless the count is asserted.
 */
package ru.telronor.bclient.ed101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.telronor.bclient.TestSupport;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.verification.DocVerificationResult;

public class DocVerificationModuleTest {
	/**
	 * The same value as the client_bankbic preset in TestSupport, held as a number without its
	 * leading zero.
	 */
	private static final long BIC = 42202906L;
	private static final String CORR = "30101810845372202906";

	@BeforeClass
	public static void bankInDictionary() throws Exception {
		// The dictionary provider needs the database, so the database is opened first.
		TestSupport.openDb();
		BanksDict bank = new BanksDict();
		bank.setBic(BIC);
		bank.setName("Тестовый банк");
		bank.setCorrAccount(new Account(CORR));
		bank.setActive(true);
		bank.setModified(new Date());
		BanksDictProvider.getProvider().save(bank);
	}

	private static void fill(Customer c, String name, String acc) {
		c.setName(name);
		c.setInn("7707083893");
		c.setKpp("770701001");
		// CheckAccount gives back the account with its control digit computed for this BIC, so the
		// literal numbers passed in need not carry a valid key.
		c.setPersonalAcc(new Account(Utils.CheckAccount(BIC, acc)));
		c.getBank().setBic(BIC);
		c.getBank().setCorrAccount(new Account(CORR));
	}

	private static Ed101 goodDoc() {
		Ed101 doc = new Ed101();
		doc.setOid("test-1");
		doc.getAccDoc().setDocNo(1);
		doc.getAccDoc().setDocDate(Utils.stripTimeFromDate(new Date()));
		fill(doc.getPayer(), "ООО \"Ромашка\"", "40702810000000000001");
		fill(doc.getPayee(), "ИП Иванов", "40802810000000000002");
		doc.setSum(1500.5);
		doc.setPurpose("Оплата по счету 15");
		doc.setPriority(5);
		return doc;
	}

	private static Set<String> errors(List<DocVerificationResult> results) {
		Set<String> fields = new TreeSet<String>();
		for (DocVerificationResult r : results)
			if (r.isError())
				fields.add(r.getFieldName().trim());
		return fields;
	}

	@Test
	public void goodOrderPasses() {
		List<DocVerificationResult> results = new DocVerificationModule().checkDocument(goodDoc());
		assertTrue(results.toString(), results.isEmpty());
	}

	@Test
	public void badOrderReportsEachRule() {
		// Each change below breaks a single rule, and the expected set names one field for each
		// change. For example, the payee gets the payer's own account, and the payer's bank gets a
		// correspondent account other than the dictionary's.
		Ed101 doc = goodDoc();
		doc.getPayer().setInn("12345");
		doc.getPayer().setKpp("001234567");
		doc.getPayee().setPersonalAcc(new Account(doc.getPayer().getPersonalAcc().getNumber()));
		doc.getPayer().getBank().setCorrAccount(new Account("30101810000000000999"));
		doc.setSum(0);
		doc.setPurpose(" ");
		doc.setPriority(6);
		doc.setKoduin("12345678901234567890123456");
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("ИНН плательщика", "КПП плательщика",
				"Корреспондентский счет банка плательщика", "Счета плательщика и получателя", "Сумма",
				"Назначение платежа", "Значение очередности", "Уникальный идентификатор платежа")),
				errors(new DocVerificationModule().checkDocument(doc)));

		// Second case: the payee's bank gets a BIC that was never saved to the dictionary. The
		// payee account's digit at index 8 is changed so it no longer matches the key CheckAccount
		// computed: 9 becomes 0 and any other digit becomes 9, so 3 becomes 9.
		Ed101 keyAndBank = goodDoc();
		String acc = Utils.CheckAccount(44525225L, "40802810000000000002");
		keyAndBank.getPayee().setPersonalAcc(new Account(acc.substring(0, 8) + (acc.charAt(8) == '9' ? '0' : '9') + acc.substring(9)));
		keyAndBank.getPayee().getBank().setBic(44525225L);
		List<DocVerificationResult> results = new DocVerificationModule().checkDocument(keyAndBank);
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("Счет получателя")), errors(results));
		assertEquals(2, results.size()); // и предупреждение: БИК не найден в справочнике
	}
}
