/*
 * Covers the Utils helpers: account control key, sums in bank and spelled-out form, date formats
 * and week bounds, text validation, digests and encodings, owner names, and file names that do not
 * overwrite.
 */
package ru.telronor.bclient.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void accountKeyIsComputedForTheBic() {
		// 906 + 40817810 + 0 + 00000000001, weights 7,1,3: sum 49, key 9*3 % 10 = 7
		assertEquals("40817810700000000001", Utils.CheckAccount(42202906L, "40817810500000000001"));
		// An account that already carries the right key comes back unchanged.
		assertEquals("40817810700000000001", Utils.CheckAccount(42202906L, "40817810700000000001"));
		// Anything other than 20 digits is returned as given, with no key computed.
		assertEquals("123", Utils.CheckAccount(42202906L, "123"));
	}

	@Test
	public void sumsAreWrittenInWordsAndBankForm() {
		// 1000.5 rounds to 100050 kopecks: 1000 rubles, then 50 padded to two digits.
		assertEquals("1000-50", Utils.getBankSumStr(1000.5));
		assertEquals("0-07", Utils.getBankSumStr(0.07));
		// 1221 splits into the thousands group 1 (feminine "одна", form "тысяча") and the group
		// 221; 221 ends in 1 but not 11, so it takes "рубль".
		assertEquals("Одна тысяча двести двадцать один рубль 05 копеек", Utils.spellSum(1221.05));
		// The groups are 2, 300 and 12; 12 goes through the teen branch and takes "рублей".
		assertEquals("Два миллиона триста тысяч двенадцать рублей 00 копеек", Utils.spellSum(2300012));
		// rub is 0, so "ноль" is written, followed by the plural ruble form; 1 kopeck takes
		// "копейка".
		assertEquals("Ноль рублей 01 копейка", Utils.spellSum(0.01));
		// 22 thousands end in 2, giving feminine "две" and "тысячи"; 44 kopecks take "копейки".
		assertEquals("Двадцать две тысячи четыре рубля 44 копейки", Utils.spellSum(22004.44));
	}

	@Test
	public void datesRoundTripThroughTheirFormats() throws Exception {
		// Built in the default time zone, the same one SimpleDateFormat in Utils uses, so the
		// round trips match exactly.
		Date d = new GregorianCalendar(2024, Calendar.MARCH, 7, 13, 45, 10).getTime();
		assertEquals("07.03.2024", Utils.dateToString(d));
		assertEquals("07.03.2024 13:45:10", Utils.dateTimeToString(d));
		assertEquals(d, Utils.stringToDate(Utils.dateTimeToString(d)));
		// DateToString also writes the time, but stringToShortDate reads only the dd.MM.yyyy
		// prefix, so the result is midnight of that day.
		assertEquals(Utils.stripTimeFromDate(d), Utils.stringToShortDate(Utils.DateToString(d)));
		assertEquals("07.03.2024", Utils.getFormatedDate(Utils.DateToString(d)));
		// An unparsable value falls back to the raw string.
		assertEquals("не дата", Utils.getFormatedDate("не дата"));
		assertEquals("", Utils.dateToString(null));
		assertTrue(Utils.isDateEmpty(IConst.NULL_DATE));
		assertTrue(Utils.isDateEmpty(null));
	}

	@Test
	public void weekRunsFromMondayToSunday() {
		// 10 March 2024 is a Sunday: DAY_OF_WEEK is 1, so (1+5)%7 = 6 days back gives Monday 4
		// March.
		Date sunday = new GregorianCalendar(2024, Calendar.MARCH, 10, 18, 0).getTime();
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 4).getTime(), Utils.getFirstDayOfWeek(sunday));
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10).getTime(), Utils.getLastDayOfWeek(sunday));
		Date monday = new GregorianCalendar(2024, Calendar.MARCH, 4, 9, 0).getTime();
		// For a Monday, (2+5)%7 = 0, so only the time is stripped.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 4).getTime(), Utils.getFirstDayOfWeek(monday));
	}

	@Test
	public void textCheckRejectsForeignSymbols() {
		assertTrue(Utils.checkTextFieldValid("ООО \"Ромашка\", ИНН 7701234567 (№5)"));
		// "$" is outside the allowed character set.
		assertFalse(Utils.checkTextFieldValid("Оплата $100"));
		// A tab is rejected, although \r and \n are allowed.
		assertFalse(Utils.checkTextFieldValid("a\tb"));
	}

	@Test
	public void digestsAndEncodings() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
		// Uppercase two-digit hex per byte: 10 becomes 0A, and -1 becomes FF rather than a signed
		// value.
		assertEquals("0AFF", Utils.toHex(new byte[] { 10, -1 }));
		assertEquals("пароль", Utils.Decode(Utils.Encode("пароль")));
		// Without an ownerName part, the CN value is taken up to the next comma.
		assertEquals("Иванов Иван", Utils.getOwnerName("CN=Иванов Иван, O=Ромашка, C=RU"));
		// CN ключа, сделанного программой: владелец - в части ownerName
		assertEquals("Иванов Иван Иванович Директор", Utils.getOwnerName(
				"bclientYOBank/ИНН=7707083893/ownerName=Иванов_Иван_Иванович_Директор/0f1e/bindingCode=AB12"));
		// sqlString writes null as an empty string.
		assertEquals("", Utils.sqlString(null));
	}

	@Test
	public void newFileNameDoesNotOverwrite() throws Exception {
		File dir = Files.createTempDirectory("utils").toFile();
		assertEquals("a.txt", Utils.createFileName(dir.getPath(), "a.txt"));
		new File(dir, "a.txt").createNewFile();
		// a.txt now exists, so the counter goes in before the extension.
		assertEquals("a(1).txt", Utils.createFileName(dir.getPath(), "a.txt"));
		// Both folder levels are created; the result is true because the folder then exists.
		assertTrue(Utils.createDirIfNotExists(new File(dir, "x/y").getPath()));
	}
}
