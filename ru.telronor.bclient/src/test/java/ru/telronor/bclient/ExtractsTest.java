package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import ru.telronor.bclient.commands.ExtractSyncHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;

/** Выписки за период: сведение дневных выписок в одну и даты в печатной форме. */
public class ExtractsTest {

	private static Extract extract(long day, double in, double out, double debit) {
		Saldo s = new Saldo();
		s.setDate(new Date(day * 86400000L));
		s.setInSum(in);
		s.setOutSum(out);
		s.setDebitTurn(debit);
		Extract x = new Extract();
		x.setSaldo(s);
		x.setTransactions(new Transaction[] { new Transaction() });
		return x;
	}

	/** Банк отдает выписки от последней к первой: вх. остаток - самой ранней, исх. - самой поздней, обороты - сумма. */
	@Test
	public void periodExtractTakesBalancesByDateAndSumsTurns() throws Exception {
		Method m = ExtractSyncHandler.class.getDeclaredMethod("extractsToExtract", Extract[].class);
		m.setAccessible(true);
		Extract x = (Extract) m.invoke(null, (Object) new Extract[] { extract(2, 150, 120, 40), extract(1, 100, 150, 10) });
		assertEquals(100, x.getSaldo().getInSum(), 0);
		assertEquals(120, x.getSaldo().getOutSum(), 0);
		assertEquals(50, x.getSaldo().getDebitTurn(), 0);
		assertEquals(2, x.getTransactions().length);
	}

	/** Формат дат печати (Application.getDateFmt) следует часовому поясу программы, а не поясу машины на момент запуска. */
	@Test
	public void printedDateFollowsTheProgramTimeZone() throws Exception {
		TestSupport.openDb();
		Application app = (Application) Globals.getApplication();
		TimeZone machine = TimeZone.getDefault();
		try {
			app.setTimeZone("Pacific/Kiritimati"); // UTC+14: полночь там - еще вчера почти везде
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(2026, Calendar.DECEMBER, 17);
			assertEquals("17.12.2026", app.getDateFmt().format(c.getTime()));
		} finally {
			TimeZone.setDefault(machine);
			app.getDateFmt().setTimeZone(machine);
		}
	}
}
