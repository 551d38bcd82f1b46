package ru.telronor.bclient;

import java.util.Date;

/**
 * Нумератор документов
 *
 */
public interface IDocNumberer
{
	// Установить так, чтобы первый номер документа соответствовал, например, 1 или 0
	public static final int FIRST_DOCNO = 1;

	/**
	 * Receives the previous document's date and number. ContinuousDocNumberer returns FIRST_DOCNO
	 * whenever lastDocNo is below it.
	 */
	int getNextDocNo(Date currDocDate, Date lastDocDate, int lastDocNo);
	
	/**
	 * Возвращает дату начала периода, по которому определяются номера документов
	 * 
	 * @param currDocDate - дата текущего документа
	 */
	Date getStartPeriodDate(Date currDocDate);
	/**
	 * Возвращает дату окончания периода, по которому определяются номера документов
	 * 
	 * @param currDocDate - дата текущего документа
	 */
	Date getEndPeriodDate(Date currDocDate);
}
