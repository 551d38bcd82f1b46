/*
 * Fills compiled JasperReports templates from the classpath with model beans and parameter maps,
 * then checks page counts and printed text without any viewer. Each test builds beans, calls fill
 * to load and fill a template, and passes the result to text, which flattens every page into
 * searchable lines. bank supplies the bank parameters that several templates share; each call
 * returns a new map, so tests can add keys to it freely.
 */
package ru.telronor.bclient.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.junit.Test;

import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementDic;
import ru.telronor.bclient.model.StatementDicField;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.model.ZpRecepient;

/** Fills the built reports/NAME.jasper the way ReportImpl does, without opening the viewer. */
public class ReportTemplatesTest {

	/**
	 * Asserting the stream first makes a missing template fail with its name instead of a
	 * NullPointerException inside the fill. The finally block closes the stream even when filling
	 * throws. Each bean in the list becomes one data-source record.
	 */
	private static JasperPrint fill(String name, List<Object> beans, Map<String, Object> params) throws Exception {
		InputStream is = ReportTemplatesTest.class.getResourceAsStream("/reports/" + name + ".jasper");
		assertNotNull("нет шаблона " + name, is);
		try {
			return JasperFillManager.fillReport(is, params, new JRBeanCollectionDataSource(beans));
		} finally {
			is.close();
		}
	}

	/**
	 * Joins the text of every page in page order, one line per text element. Tests only check
	 * substrings, so the order between elements does not affect them.
	 */
	private static String text(JasperPrint print) {
		StringBuilder sb = new StringBuilder();
		for (JRPrintPage page : print.getPages())
			collect(page.getElements(), sb);
		return sb.toString();
	}

	/**
	 * Recurses into frames because text nested in a frame is not in the page's top-level element
	 * list. Any other element kind adds nothing.
	 */
	private static void collect(List<JRPrintElement> elements, StringBuilder sb) {
		for (JRPrintElement e : elements) {
			if (e instanceof JRPrintText)
				sb.append(((JRPrintText) e).getFullText()).append('\n');
			else if (e instanceof JRPrintFrame)
				collect(((JRPrintFrame) e).getElements(), sb);
		}
	}

	/**
	 * BankBic is stored as a Long, not a String.
	 */
	private static Map<String, Object> bank() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("BankName", "АО Тестбанк");
		map.put("BankBic", 44525999L);
		map.put("BankAccount", "30101810000000000999");
		return map;
	}

	@Test
	public void templateForEveryPrintedName() {
		// Only checks that each template resource exists. Nothing is filled here.
		for (String name : Arrays.asList("Ed101", "Ticket", "Transaction", "Extract", "Extracts", "ZpFile",
				"Statement1", "Statement2", "Cash1", "Cash2", "Credit1", "Credit2"))
			assertNotNull(name, ReportTemplatesTest.class.getResource("/reports/" + name + ".jasper"));
	}

	/**
	 * Two documents with sums 100.5 and 201.0 must give exactly two pages, one per document. The
	 * ticket text must show document number 1.
	 */
	@Test
	public void paymentOrderPerPageAndTicket() throws Exception {
		List<Object> docs = new ArrayList<Object>();
		for (int i = 1; i <= 2; i++) {
			Ed101 doc = new Ed101();
			doc.getAccDoc().setDocNo(i);
			doc.setSum(100.5 * i);
			doc.getPayer().setName("ООО Плательщик " + i);
			doc.getPayee().setName("ИП Получатель");
			doc.setPurpose("Оплата по счету");
			doc.setStatus("новый");
			doc.setStatusTime(new Date());
			docs.add(doc);
		}
		JasperPrint order = fill("Ed101", docs, bank());
		assertEquals(2, order.getPages().size());
		assertTrue(text(order).contains("Плательщик: ООО Плательщик 2"));
		assertTrue(text(fill("Ticket", docs, bank())).contains("Платежное поручение № 1"));
	}

	/**
	 * The outgoing transaction has a payer account and a payee name, and the incoming one only a
	 * payer name. The parameters balance: 1000 + 500 credit - 300 debit = 1200.
	 */
	@Test
	public void extractShowsOtherSide() throws Exception {
		Transaction out = new Transaction();
		out.getPayer().setPersonalAcc(new Account("40702810000000000001"));
		out.getPayee().setName("Поставщик");
		out.setSum(300);
		Transaction in = new Transaction();
		in.getPayer().setName("Покупатель");
		in.setSum(500);
		Map<String, Object> map = bank();
		map.put("account", "40702810000000000001");
		map.put("date", new Date());
		map.put("inSum", 1000.0);
		map.put("outSum", 1200.0);
		map.put("debitTurn", 300.0);
		map.put("creditTurn", 500.0);
		String text = text(fill("Extract", new ArrayList<Object>(Arrays.asList(out, in)), map));
		// the other side of each transaction: the payee of the debit, the payer of the credit
		assertTrue(text, text.contains("Поставщик") && text.contains("Покупатель"));
	}

	/**
	 * Two recipients must fit on one page. The second account is the prefix plus "2", which gives
	 * the 20-digit 40817810000000000002 the assertion looks for. summa is 2 × 1000.
	 */
	@Test
	public void salaryRegister() throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (int i = 1; i <= 2; i++) {
			ZpRecepient r = new ZpRecepient();
			r.setNumber(i);
			r.setLastName("Иванов");
			r.setFirstName("Петр");
			r.setPersonalAcc(new Account("4081781000000000000" + i));
			r.setSum(1000);
			list.add(r);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("summa", 2000.0);
		map.put("spellSum", "Две тысячи рублей 00 копеек");
		map.put("nameOrg", "ООО Работодатель");
		JasperPrint print = fill("ZpFile", list, map);
		assertEquals(1, print.getPages().size());
		assertTrue(text(print).contains("40817810000000000002"));
	}

	/** Field values come from the caller's map under the dictionary field id, as the editors put them. */
	@Test
	public void statementPrintsFieldsFromMap() throws Exception {
		// The field stores 20240131, but the map key "7" (the dictionary field id as a string)
		// holds 31.01.2024. The assertion expects the map value, so it shows which source the
		// template prints.
		StatementDic dic = new StatementDic();
		dic.setId(2);
		dic.setName("Заявление на закрытие счета");
		Statement st = new Statement();
		st.setStatementDic(dic);
		st.setStatus("новый");
		StatementDicField dicField = new StatementDicField();
		dicField.setId(7);
		dicField.setFieldName("Дата закрытия");
		StatementField field = new StatementField();
		field.setDicField(dicField);
		field.setFieldValue("20240131");
		st.setFields(Arrays.asList(field));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("7", "31.01.2024");
		map.put("Comment", "");
		String text = text(fill("Statement2", new ArrayList<Object>(Arrays.asList(st)), map));
		assertTrue(text, text.contains("Заявление на закрытие счета") && text.contains("Дата закрытия: 31.01.2024"));
	}

	/** MessageEditor prints the selected letters with "Message" and an empty map. */
	@Test
	public void letterPrintsItsHeadBodyAttachmentAndSignature() throws Exception {
		// The expected text joins the letter status with the second argument of the Sign
		// constructor. It also checks the subject, body and attachment name.
		Letter let = new Letter();
		let.setLetDate(new Date());
		let.setRecipient("Операционный отдел");
		let.setSubject("Справка");
		let.setBody("Прошу выдать справку");
		let.setSendFileName("scan.pdf");
		let.setStatus("подписан");
		let.setSign(new Sign("1", "01A2", new Date(), new byte[] { 1 }));
		String text = text(fill("Message", new ArrayList<Object>(Arrays.asList(let)), new HashMap<String, Object>()));
		assertTrue(text, text.contains("Тема: Справка") && text.contains("Прошу выдать справку")
				&& text.contains("Прикрепленный файл: scan.pdf") && text.contains("подписан ЭЦП 01A2"));
	}
}
