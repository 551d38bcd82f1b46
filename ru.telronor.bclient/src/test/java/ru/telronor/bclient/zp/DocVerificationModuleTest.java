/*
 * Checks salary-register verification. A register dated today whose one recipient has an account
 * with a valid key passes. A register 20 days old, with a zero sum, a wrong account key and a
 * short account, gives a date warning first and then one error per recipient, in recipient order.
 * Accounts get their key for the bank BIC preset as client_bankbic, which is why the plugin is
 * created before each test.
 */
package ru.telronor.bclient.zp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.telronor.bclient.TestSupport;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.verification.DocVerificationResult;

public class DocVerificationModuleTest {
	@Before
	public void plugin() throws Exception {
		TestSupport.plugin(TestSupport.rsa()); // банк ведомостей - client_bankbic 042202906
	}

	private static ZpRecepient recepient(String acc, double sum) {
		ZpRecepient r = new ZpRecepient();
		r.setPersonalAcc(new Account(acc));
		r.setSum(sum);
		return r;
	}

	private static ZpDoc doc(int daysAgo, ZpRecepient... recepients) {
		ZpDoc doc = new ZpDoc();
		Calendar c = Calendar.getInstance();
		// The date moves back whole days from now and keeps the time of day.
		c.add(Calendar.DATE, -daysAgo);
		doc.setDt(c.getTime());
		doc.setRecepients(new ArrayList<ZpRecepient>(java.util.Arrays.asList(recepients)));
		return doc;
	}

	@Test
	public void goodRegisterPasses() {
		String acc = Utils.CheckAccount(42202906L, "40817810000000000001");
		assertTrue(new DocVerificationModule().checkDocument(doc(0, recepient(acc, 12000))).isEmpty());
	}

	@Test
	public void badRecepientsAndOldDate() {
		String acc = Utils.CheckAccount(42202906L, "40817810000000000001");
		// The digit at index 8 becomes the next digit, with 9 wrapping to 0 (4 becomes 5), so it
		// no longer matches the key CheckAccount computed.
		String wrongKey = acc.substring(0, 8) + (char) ('0' + (acc.charAt(8) - '0' + 1) % 10) + acc.substring(9);
		List<DocVerificationResult> r = new DocVerificationModule().checkDocument(
				doc(20, recepient(acc, 0), recepient(wrongKey, 100), recepient("123", 100)));
		// Results come in a fixed order: the date warning, then one error for each recipient as
		// listed.
		assertEquals(4, r.size());
		assertFalse(r.get(0).isError()); // устаревшая дата - предупреждение
		assertEquals("Документ возможно устарел", r.get(0).getDescription());
		assertEquals("Сумма 0.0", r.get(1).getFieldName());
		assertTrue(r.get(2).getDescription().startsWith("Неверный ключ счета"));
		assertEquals("Неверная длина счета", r.get(3).getDescription());
	}
}
