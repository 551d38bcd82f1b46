/*
 * Numbers documents so that the number restarts at FIRST_DOCNO when a new document falls into a
 * later period (day, week, month, quarter, half-year or year) than the previous one, and otherwise
 * grows by one. The period is fixed at construction and drives all three interface methods.
 * getNextDocNo compares calendar fields of the two dates, while getStartPeriodDate and
 * getEndPeriodDate give the bounds of the period holding a date. A null period means numbers never
 * restart and both bounds are null.
 */
package ru.telronor.bclient;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PeriodicDocNumberer implements IDocNumberer {

	public enum Period { Daily, Week, Month, Quarter, HalfYear, Year }
	
	private Period period;
	public PeriodicDocNumberer(Period period)
	{
		this.period = period;
	}
	
	@Override
	public int getNextDocNo(Date currDocDate, Date lastDocDate, int lastDocNo) {
		// A last number below FIRST_DOCNO means no previous document, so the sequence starts there.
		if (lastDocNo < FIRST_DOCNO)
			return FIRST_DOCNO;
		// A date equal to or before the last document's date never starts a new period, so
		// numbering just continues; e.g. last number 5 on the same date gives 6. Only strictly
		// later dates reach the calendar comparison below.
		if (lastDocDate.equals(currDocDate) || lastDocDate.after(currDocDate)) 
			return ++lastDocNo;
		
		// Both dates are read through calendars in the default time zone and locale, so period
		// boundaries follow local time.
		Calendar curr = GregorianCalendar.getInstance();
		curr.clear();
		curr.setTime(currDocDate);
		Calendar last = GregorianCalendar.getInstance();
		last.clear();
		last.setTime(lastDocDate);
		
		// Without a period there is nothing to reset on, so the number keeps growing.
		if (period == null)
			return ++lastDocNo;
		
		switch (period) {
		case Daily:
			// Only later dates get here, so a later calendar day starts a new day's sequence.
			if (curr.get(Calendar.YEAR) > last.get(Calendar.YEAR) || 
				curr.get(Calendar.DAY_OF_YEAR) > last.get(Calendar.DAY_OF_YEAR))
				return FIRST_DOCNO;
			break;

		// WEEK_OF_YEAR here follows the default locale's rules for the first day of week and week
		// numbering.
		case Week:
			if (curr.get(Calendar.YEAR) > last.get(Calendar.YEAR) || 
				curr.get(Calendar.WEEK_OF_YEAR) > last.get(Calendar.WEEK_OF_YEAR))
				return FIRST_DOCNO;
			break;
			
		// MONTH is zero-based, so a last document on 31 January (0) and a current one on 1
		// February (1) give 1 > 0, and the number restarts.
		case Month:
			if (curr.get(Calendar.YEAR) > last.get(Calendar.YEAR) || 
				curr.get(Calendar.MONTH) > last.get(Calendar.MONTH))
				return FIRST_DOCNO;
			break;
			
		case Quarter: 
		{
			if (curr.get(Calendar.YEAR) > last.get(Calendar.YEAR))
				return FIRST_DOCNO;
			// Integer division maps months 0–2, 3–5, 6–8 and 9–11 to quarters 0–3; e.g. a May (4)
			// document after a March (2) one gives 1 > 0 and restarts.
			int currIdx = curr.get(Calendar.MONTH) / 3;
			int lastIdx = last.get(Calendar.MONTH) / 3;
			
			if (currIdx > lastIdx) 
				return FIRST_DOCNO;
		}
		break;
		
		case HalfYear: 
		{
			if (curr.get(Calendar.YEAR) > last.get(Calendar.YEAR))
				return FIRST_DOCNO;
			// Months 0–5 map to half 0 and 6–11 to half 1, so a June (5) document followed by a
			// July (6) one restarts the sequence.
			int currIdx = curr.get(Calendar.MONTH) / 6;
			int lastIdx = last.get(Calendar.MONTH) / 6;
			
			if (currIdx > lastIdx) 
				return FIRST_DOCNO;
		}
		break;
		
		case Year:
			if (curr.get(Calendar.YEAR) > last.get(Calendar.YEAR))
				return FIRST_DOCNO;
			break;
		}
		
		// Same period as the previous document, so the number continues from the last one.
		return ++lastDocNo;
	}

	@Override
	public Date getStartPeriodDate(Date currDocDate) 
	{
		Calendar calendar = new GregorianCalendar();
		// The month is read in the default time zone and chooses the period's first month in the
		// Quarter and HalfYear branches.
		int month = currDocDate.getMonth();
		
		if (period == null ) return null;
		switch (period) {
		case Daily: 
			// The same Date is returned, time of day included.
			return currDocDate;
		case Week:	
			// Weeks here start on Monday, so setting DAY_OF_WEEK to it moves the date to that
			// week's Monday.
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTime(currDocDate);
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			return calendar.getTime();
        case Month: 
        	calendar.setTime(currDocDate);
        	calendar.set(Calendar.DATE, 1);
            return calendar.getTime();
        case Quarter: 
        	calendar.setTime(currDocDate);
        	calendar.set(Calendar.DATE, 1);
            // With DATE already 1, each range moves the month to its quarter's first month; a date
            // in May becomes 1 April, time of day kept.
            if (month >= 0 && month < 3) calendar.set(Calendar.MONTH, 0);
            if (month > 2 && month < 6) calendar.set(Calendar.MONTH, 3);
            if (month > 5 && month < 9) calendar.set(Calendar.MONTH, 6);
            if (month > 8 && month < 12) calendar.set(Calendar.MONTH, 9);
            return calendar.getTime();
        case HalfYear: 
        	calendar.setTime(currDocDate);
        	calendar.set(Calendar.DATE, 1);
            if (month >= 0 && month < 6) calendar.set(Calendar.MONTH, 0);
            if (month > 5 && month < 12) calendar.set(Calendar.MONTH, 6);
            return calendar.getTime();
        case Year: 
            calendar.setTime(currDocDate);
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            return calendar.getTime();
		}
		return null;
	}

	@Override
	public Date getEndPeriodDate(Date currDocDate) 
	{
		// Each branch returns the day after the period's last day at the input's time of day; e.g.
		// Month for 10 February of a leap year sets DATE to 29 and adds one day, giving 1 March.
		Calendar calendar = new GregorianCalendar();
		int month = currDocDate.getMonth();
		
		if (period == null ) return null;
		switch (period) {
		case Daily: 
        	calendar.setTime(currDocDate);
        	calendar.add(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTime();
		case Week:	
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTime(currDocDate);
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 6);
			calendar.add(Calendar.DATE, 1);
			return calendar.getTime();
        case Month: 
        {
        	calendar.setTime(currDocDate);
        	int lastDate = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DATE, lastDate);
        	calendar.add(Calendar.DATE, 1);
            return calendar.getTime();
        }
        case Quarter: 
        {
        	calendar.setTime(currDocDate);
        	// Setting DATE to 1 before changing the month keeps a day such as 31 from rolling into
        	// the following month when the target month is shorter.
        	calendar.set(Calendar.DATE, 1);
            // May moves to June (5), whose maximum date 30 is set and one day added, giving 1
            // July.
            if (month >= 0 && month < 3) calendar.set(Calendar.MONTH, 2);
            if (month > 2 && month < 6) calendar.set(Calendar.MONTH, 5);
            if (month > 5 && month < 9) calendar.set(Calendar.MONTH, 8);
            if (month > 8 && month < 12) calendar.set(Calendar.MONTH, 11);
        	int lastDate = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DATE, lastDate);
            calendar.add(Calendar.DATE, 1);
            return calendar.getTime();
        }
        case HalfYear: 
        {
        	calendar.setTime(currDocDate);
        	calendar.set(Calendar.DATE, 1);
            if (month >= 0 && month < 6) calendar.set(Calendar.MONTH, 5);
            if (month > 5 && month < 12) calendar.set(Calendar.MONTH, 11);
        	int lastDate = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DATE, lastDate);
            calendar.add(Calendar.DATE, 1);
            return calendar.getTime();
        }
        case Year: 
        {
            calendar.setTime(currDocDate);
            // Moving to 1 January before setting December keeps the day valid; 31 December plus
            // one day then gives 1 January of the next year.
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        	calendar.set(Calendar.MONTH, 11);
        	
        	int lastDate = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DATE, lastDate);
            calendar.add(Calendar.DATE, 1);
            return calendar.getTime();
        }
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format("Периодический нумератор документов (%s)", period);
	}
}
