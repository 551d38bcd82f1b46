/*
 * Checks both document numberers against fixed dates. The continuous numberer adds one to the last
 * number whatever the dates. The periodic one restarts at one when the new date falls in a later
 * period than the last document, or when the last number is 0. Period bounds are expected to be
 * half-open, with the end being the first day of the next period. Dates are parsed in the default
 * time zone as local midnight.
 */
package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import ru.telronor.bclient.PeriodicDocNumberer.Period;

public class DocNumbererTest {
	private final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Parses yyyy-MM-dd into local midnight of that day.
	 */
	private Date d(String s) throws Exception {
		return f.parse(s);
	}

	@Test
	public void continuousNumbersRunOnAndCoverAllDocuments() throws Exception {
		ContinuousDocNumberer n = new ContinuousDocNumberer();
		// Last number 41 from a date in the previous year still gives 42, because continuous
		// numbering ignores periods.
		assertEquals(42, n.getNextDocNo(d("2024-02-01"), d("2023-12-31"), 41));
		// With no previous number (0), the numberer starts from its first number.
		assertEquals(IDocNumberer.FIRST_DOCNO, n.getNextDocNo(d("2024-02-01"), d("2024-01-31"), 0));
		// равные границы периода: Ed101Provider берет максимум по всем документам
		assertEquals(n.getStartPeriodDate(d("2024-02-01")), n.getEndPeriodDate(d("2024-02-01")));
	}

	@Test
	public void periodicRestartsInNewPeriodOnly() throws Exception {
		PeriodicDocNumberer month = new PeriodicDocNumberer(Period.Month);
		// Both dates fall in March 2024 and the last number is 5, so numbering continues at 6.
		assertEquals(6, month.getNextDocNo(d("2024-03-20"), d("2024-03-05"), 5));
		// 1 April starts a new month, so numbering restarts at 1 even though the last number was
		// 5.
		assertEquals(1, month.getNextDocNo(d("2024-04-01"), d("2024-03-31"), 5));
		// A new date in an earlier month than the last document does not restart the numbering;
		// only a move into a later period does.
		assertEquals(6, month.getNextDocNo(d("2024-02-10"), d("2024-03-05"), 5));
		// A last number of 0 within the same month still yields 1.
		assertEquals(1, month.getNextDocNo(d("2024-03-20"), d("2024-03-05"), 0));
		PeriodicDocNumberer quarter = new PeriodicDocNumberer(Period.Quarter);
		assertEquals(8, quarter.getNextDocNo(d("2024-05-20"), d("2024-04-01"), 7));
		assertEquals(1, quarter.getNextDocNo(d("2024-07-01"), d("2024-06-30"), 7));
		assertEquals(1, new PeriodicDocNumberer(Period.Year).getNextDocNo(d("2025-01-09"), d("2024-12-28"), 99));
		SimpleDateFormat hours = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		PeriodicDocNumberer daily = new PeriodicDocNumberer(Period.Daily);
		// Days are compared by calendar date, not by 24-hour spans: 10:00 to 15:00 on one day
		// continues, while 09:00 the next day restarts although under 24 hours have passed.
		assertEquals(6, daily.getNextDocNo(hours.parse("2024-03-20 15:00"), hours.parse("2024-03-20 10:00"), 5));
		assertEquals(1, daily.getNextDocNo(hours.parse("2024-03-21 09:00"), hours.parse("2024-03-20 10:00"), 5));
	}

	@Test
	public void periodBoundsAreHalfOpen() throws Exception {
		PeriodicDocNumberer week = new PeriodicDocNumberer(Period.Week);
		// 10 March 2024 is a Sunday, and its week is expected to begin on Monday 4 March, so weeks
		// run Monday to Sunday.
		assertEquals(d("2024-03-04"), week.getStartPeriodDate(d("2024-03-10")));
		assertEquals(d("2024-03-11"), week.getEndPeriodDate(d("2024-03-06")));
		PeriodicDocNumberer quarter = new PeriodicDocNumberer(Period.Quarter);
		// 31 August lies in the third quarter, which starts on 1 July and ends at 1 October, the
		// first day of the next quarter.
		assertEquals(d("2024-07-01"), quarter.getStartPeriodDate(d("2024-08-31")));
		assertEquals(d("2024-10-01"), quarter.getEndPeriodDate(d("2024-08-31")));
		// February 2024 ends at 1 March, so the leap day 29 February is inside the period.
		assertEquals(d("2024-03-01"), new PeriodicDocNumberer(Period.Month).getEndPeriodDate(d("2024-02-15")));
		// 1 July opens the second half-year, whose end is 1 January of the following year.
		assertEquals(d("2025-01-01"), new PeriodicDocNumberer(Period.HalfYear).getEndPeriodDate(d("2024-07-01")));
	}
}
