/*
 * Tests the document providers for statements, cash orders, credit applications, salary registers,
 * account extracts, bank completion info and status times. Each test builds a document on a type
 * from the seeded dictionaries and saves it. Where the update path matters, it changes the
 * document and saves it again. It then reads the document back through the provider's queries and
 * deletes it, checking that nested fields, recipients and signatures are stored and removed with
 * their document. Status queries take WEEK_AGO as their lower time bound, so documents created
 * during a test fall inside it.
 */
package ru.telronor.bclient.db;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashField;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditDic;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.ObjectValue;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpHead;
import ru.telronor.bclient.model.ZpRecepient;

public class DocsTest extends DbTestBase {

	/**
	 * Seven days of 86400000 ms each, 604800000 ms before the moment the class is loaded.
	 */
	static final Date WEEK_AGO = new Date(System.currentTimeMillis() - 7 * 86400000L);

	/**
	 * A signature for the given document oid with a fixed three-byte value that the tests compare
	 * after reading back.
	 */
	static Sign sign(String docOid) {
		Sign s = new Sign(docOid, "CN=Иванов", new Date(), new byte[] { 1, 2, 3 });
		s.setAlgName("SHA1withRSA");
		return s;
	}

	@Test
	public void statementIsSavedSignedSentAndDeleted() throws Exception {
		StatementDicProvider dics = StatementDicProvider.getProvider();
		StatementProvider provider = StatementProvider.getProvider();
		assertEquals(2, dics.populate(true).length);
		Statement doc = new Statement();
		doc.setStatementDic(dics.getStatementDicById(1));
		StatementField field = new StatementField();
		// Index 2 picks the third field of type 1, which the read-back check expects to be named
		// Причина закрытия.
		field.setDicField(dics.populateFields(1).get(2));
		field.setFieldValue("Иванов");
		doc.setFields(new ArrayList<>(Arrays.asList(field)));
		doc.setStatus("новый");
		doc.setCreated(new Date());
		doc.setVerificationStatus(VerificationStatus.OK);
		String oid = provider.save(doc);
		// The field value, the signature and the status all change after the first save, so the
		// second save must update the stored fields and attach the signature to the existing
		// document.
		field.setFieldValue("Петров");
		doc.setSign(sign(oid));
		doc.setStatus("подписан");
		provider.save(doc);
		Statement stored = (Statement) provider.getDocsToSend().iterator().next();
		assertEquals("Петров", stored.getFields().get(0).getFieldValue());
		assertEquals("Причина закрытия", stored.getFields().get(0).getDicField().getFieldName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, stored.getSign().getSignature());
		stored.setStatus("доставлен");
		provider.saveStatus(stored);
		// After saveStatus, the same document is expected among the incomplete ones.
		assertEquals(oid, ((Statement) provider.getIncompleteDocs().iterator().next()).getOid());
		provider.delete(stored);
		assertTrue(provider.getDocsWithStatus("", WEEK_AGO).isEmpty());
		// Fields looked up for the deleted document must be gone as well.
		assertTrue(provider.populateFields(stored).isEmpty());
	}

	@Test
	public void cashOrderTakesTheFormOfTypeOne() throws Exception {
		CashDicProvider dics = CashDicProvider.getProvider();
		CashProvider provider = CashProvider.getProvider();
		Cash doc = new Cash();
		doc.setCashDic(dics.getCashDicById(1));
		CashField field = new CashField();
		field.setDicField(dics.populateFields(1).get(0));
		field.setFieldValue("Заявка на наличные");
		doc.setFields(new ArrayList<>(Arrays.asList(field)));
		doc.setStatus("новый");
		doc.setCreated(new Date());
		doc.setVerificationStatus(VerificationStatus.NOT_VERIFIED);
		doc.setComment("касса");
		provider.save(doc);
		List<Cash> list = provider.getDocsWithStatus("новый", WEEK_AGO);
		assertEquals(1, list.size());
		assertEquals("касса", list.get(0).getComment());
		assertEquals("Подразделение банка", list.get(0).getFields().get(0).getDicField().getFieldName());
		assertEquals(5, dics.populateFields(1).size()); // CashEditor shows fields 1-5 in its columns
		provider.delete(list.get(0));
		assertTrue(provider.getDocsWithStatus("", WEEK_AGO).isEmpty());
	}

	@Test
	public void urgentCommitmentUsesTheSeededCreditType() throws Exception {
		CreditDicProvider dics = CreditDicProvider.getProvider();
		CreditProvider provider = CreditProvider.getProvider();
		// Type 2 is inactive, but it can still be loaded by id and used for a new document.
		CreditDic dic = dics.getCreditDicById(2);
		assertFalse(dic.isActive());
		assertEquals(13, dics.populateFields(2).size());
		Credit doc = new Credit();
		// The caller sets the oid here, and save is expected to return that same oid instead of
		// creating another.
		doc.setOid("6f1c3c1e-0000-4000-8000-000000000001");
		doc.setCreditDic(dic);
		doc.setStatus("новый");
		doc.setCreated(new Date());
		doc.setVerificationStatus(VerificationStatus.OK);
		// The field definition is looked up by its own id, 104, not by its position within the
		// type.
		doc.setFields(new ArrayList<>(Arrays.asList(new CreditField("x", "100000", dics.populateField(104)))));
		assertEquals(doc.getOid(), provider.save(doc));
		Credit stored = provider.getDocsWithStatus("новый", WEEK_AGO).get(0);
		assertEquals(2, stored.getCreditDic().getId());
		assertEquals("Сумма срочного обязательства, руб.", stored.getFields().get(0).getDicField().getFieldName());
		assertEquals("100000", stored.getFields().get(0).getFieldValue());
		provider.delete(stored);
		assertTrue(provider.getDocsWithStatus("", WEEK_AGO).isEmpty());
	}

	@Test
	public void salaryRegisterWithRecipients() throws Exception {
		ZpProvider provider = ZpProvider.getProvider();
		ZpDoc doc = new ZpDoc();
		doc.setDt(new Date());
		doc.setStatus("новый");
		doc.setVerificationStatus(VerificationStatus.NOT_VERIFIED);
		ZpHead head = new ZpHead();
		head.setOrganization("ООО Один");
		doc.setHead(head);
		provider.save(doc);
		for (int i = 0; i < 2; i++) {
			ZpRecepient r = new ZpRecepient();
			r.setNumber(i + 1);
			r.setPersonalAcc(new Account(Utils.CheckAccount(42202906, "40817810000000000001")));
			// The first recipient gets 1000.5 × 1 = 1000.5 and the second gets 1000.5 × 0 = 0.
			r.setSum(1000.5 * (1 - i));
			r.setLastName("Иванов");
			provider.saveZpRecepient(doc.getOid(), r);
		}
		ZpDoc stored = provider.getZpFiles(true).get(0);
		assertEquals("ООО Один", stored.getHead().getOrganization());
		assertEquals(VerificationStatus.OK, stored.getRecepients().get(0).getVerificationStatus());
		// Recipient 1 verifies OK, yet the register as a whole is expected to read ERROR, both
		// from getZpFiles and from the status query.
		assertEquals(VerificationStatus.ERROR, stored.getVerificationStatus());
		assertEquals(VerificationStatus.ERROR, provider.getDocsWithStatus("новый").get(0).getVerificationStatus());
		// The second, zero-sum recipient is removed before the register is signed and saved again
		// with status OK.
		provider.deleteZpRecepient(stored.getRecepients().get(1));
		stored.setSign(sign(stored.getOid()));
		stored.setStatus("подписан");
		stored.setVerificationStatus(VerificationStatus.OK);
		provider.save(stored);
		ZpDoc signed = provider.getDocsWithStatus("подписан").get(0);
		assertEquals(1, signed.getRecepients().size());
		assertNotNull(signed.getSign());
		assertEquals(VerificationStatus.OK, provider.getZpFile(stored.getOid()).getVerificationStatus());
		// Deleting the register must remove its recipients too, as the last check shows.
		provider.delete(signed);
		assertTrue(provider.getZpFiles(true).isEmpty());
		assertTrue(provider.getRecepients(stored.getOid()).isEmpty());
	}

	/**
	 * Builds a one-day extract on a fixed account with an opening balance of 100 and a closing
	 * balance of 100 minus the number of sums, so two sums give 98 and three give 97. Each sum
	 * becomes one transaction.
	 */
	static Extract extract(Date day, double... sums) {
		Extract e = new Extract();
		e.setDate(day);
		e.setAccount("40702810000000000001");
		Saldo s = new Saldo();
		s.setDate(day);
		s.setAccount(e.getAccount());
		s.setInSum(100);
		s.setOutSum(100 - sums.length);
		s.setTm(new Date());
		e.setSaldo(s);
		Transaction[] trans = new Transaction[sums.length];
		for (int i = 0; i < sums.length; i++) {
			trans[i] = new Transaction();
			trans[i].setSum(sums[i]);
			trans[i].getPayee().setName("Получатель " + i);
		}
		e.setTransactions(trans);
		return e;
	}

	@Test
	public void extractsAreReplacedPerDayAndReadForPeriod() throws Exception {
		ExtractProvider provider = ExtractProvider.getProvider();
		Date day1 = java.sql.Date.valueOf("2024-03-01"), day2 = java.sql.Date.valueOf("2024-03-04");
		provider.save(extract(day1, 5, 1));
		provider.save(extract(day1, 7, 3, 2));
		provider.save(extract(day2, 4));
		provider.setAccount("40702810000000000001");
		provider.setDate(day1);
		Extract e = (Extract) provider.populate(true)[0];
		// A closing balance of 97 and three transactions show that the second day1 extract
		// replaced the first rather than being merged with it.
		assertEquals(97, e.getSaldo().getOutSum(), 0);
		assertEquals(3, e.getTransactions().length);
		// The first transaction has sum 2, the last one given, so transactions do not come back in
		// save order.
		assertEquals(2, e.getTransactions()[0].getSum(), 0);
		provider.setDtIn(day1);
		provider.setDtOut(day2);
		Extract period = (Extract) provider.populateForPeriod(true)[0];
		// From day1 to day2, the 3 transactions of day1 and the 1 of day2 combine into 4.
		assertEquals(4, period.getTransactions().length);
		assertEquals(99, period.getSaldo().getOutSum(), 0); // the closing balance is the last day's
		assertEquals(Arrays.asList("40702810000000000001"), provider.getAvailableAccounts());
		assertEquals(day2.getTime(), provider.getActualSaldoFromDate(e.getAccount()).getDate().getTime());
		// One saldo row for each of the two days from day1 on.
		assertEquals(2, provider.getSaldoFromDate(day1, null).size());
		provider.setDtOut(java.sql.Date.valueOf("2024-02-01"));
		// An end date before the start date makes the period query throw.
		assertThrows(DatabaseException.class, () -> provider.populateForPeriod(true));
		provider.setAccount("");
		assertThrows(DatabaseException.class, () -> provider.populate(true));
	}

	@Test
	public void completeInfoAndStatusTimesAreKeptOncePerDocument() throws Exception {
		AllDocProvider info = AllDocProvider.getProvider();
		DocCompleteInfo ci = new DocCompleteInfo();
		ci.setOperatorName("Оператор");
		info.saveDocCompleteInfo("doc-1", ci); // документ банком еще не исполнен: времени нет
		// Saved before any completion time is set, the info reads back with a null time.
		assertNull(info.getDocCompleteInfo("doc-1").getCompleteTime());
		ci.setCompleteTime(new Date());
		ci.setOperatorCode(7);
		// Saving again under the same document oid overwrites the earlier record, so operator code
		// 7 is read back.
		info.saveDocCompleteInfo("doc-1", ci);
		assertEquals(7, info.getDocCompleteInfo("doc-1").getOperatorCode());
		info.delete("doc-1");
		assertNull(info.getDocCompleteInfo("doc-1"));

		ObjectValueProvider values = ObjectValueProvider.getProvider();
		// Two values share the object and the name; only one is kept, holding the value saved
		// last.
		for (String time : new String[] { "01.03.2024 10:00:00", "02.03.2024 11:00:00" }) {
			ObjectValue v = new ObjectValue();
			v.setObjOid("doc-1");
			v.setName("подписан");
			v.setValue(time);
			values.prepareAndSave(v);
		}
		assertEquals(1, values.getValueByObjOid("doc-1").length);
		assertEquals("02.03.2024 11:00:00", ((ObjectValue) values.getValueByObjOidAndName("doc-1", "подписан")).getValue());
		assertTrue(values.isStored(new Object[] { "doc-1" }));
	}
}
