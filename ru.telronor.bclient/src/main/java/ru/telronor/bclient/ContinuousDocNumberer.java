/*
 * Numbers documents in one unbroken sequence that ignores dates, and reports each document's own
 * date as both period bounds.
 */
package ru.telronor.bclient;

import java.util.Date;

public class ContinuousDocNumberer implements IDocNumberer {
	@Override
	public int getNextDocNo(Date currDocDate, Date lastDocDate, int lastDocNo) {
		if (lastDocNo < FIRST_DOCNO) { //проверка на отсутствие / некорректность начального значения номера документа
			return FIRST_DOCNO;
		}
		// A lastDocNo of 41 gives 42; a lastDocNo of 0 or below gives FIRST_DOCNO, which is 1.
		return ++lastDocNo;
	}
	
	@Override
	public String toString()
	{
		return "Сквозной нумератор документов";
	}

	@Override
	public Date getStartPeriodDate(Date currDocDate) {
		return currDocDate;
	}

	@Override
	public Date getEndPeriodDate(Date currDocDate) {
		return currDocDate;
	}
}
