/*
 * Shared constants for the client UI. They cover the locale, sentinel values, format masks,
 * Russian dialog captions, button labels and field names. TODAY is evaluated once, when the
 * interface is first initialized. It keeps that moment for the life of the JVM and is not the
 * current date on each read. NULL_DATE is the Java epoch, Date(0). EMPTY_OBJ_ARR is a single
 * shared zero-length array that callers can return instead of allocating one.
 */
package ru.telronor.bclient.common;

import java.util.Date;
import java.util.Locale;

public interface IConst {
	
	public static final Locale DEFAULT_LOCALE = new Locale("ru","RU");
	public final static Date NULL_DATE = new Date(0);
	public final static Date TODAY = new Date();
	/**
	 * The literal four-letter text "null", distinct from a null reference.
	 */
	public final static String NULL = "null";
	
	public final static Object[] EMPTY_OBJ_ARR = new Object[0];
	
	public final static String ERROR_TITLE = "Ошибка";
	public final static String ZERO_LENGTH_STRING = "";
	
	/**
	 * Twenty digit placeholders in six space-separated groups of 5, 3, 1, 4, 3 and 4.
	 */
	public final static String MASK_ACCOUNT_FORMATTED = "##### ### # #### ### ####";
	/**
	 * Nine digit positions; the trailing 0 forces at least one digit.
	 */
	public final static String MASK_BIC = "########0";
	public final static String BANK_NOT_FOUND = "Банк не найден в справочнике.";
	/**
	 * Day and month as two digits each and a four-digit year, separated by dots; DDMMYYYY2 gives
	 * the same eight digits without separators.
	 */
	public final static String DDMMYYYY = "dd.MM.yyyy";
	public final static String DDMMYYYY2 = "ddMMyyyy"; 
	public final static String MASK_DOCNO = "########0";
	/**
	 * Digit grouping in threes, at least one integer digit and up to two optional fractional
	 * digits.
	 */
	public final static String MASK_CURRENCY = "###,###,##0.##";
	
	public final static String INFORMATION = "Информация";
	public final static String CONFIRM = "Требуется подтверждение";
	public final static String WARNING = "Внимание";
	
	public final static String OK = "OK";
	public final static String CANCEL = "Отмена";
	public final static String YES = "Да";
	public final static String NO = "Нет";
	public final static String CRLF = "\r\n";
	public final static String ILLEGAL_SYMBOLS_IN_TEXT = "Текст содержит недопустимые символы";
	public final static String BANK_BIC = "БИК банка";
	public final static String PERSONAL_ACCOUNT = "Расчетный счет";
	public final static String PAYER = "Плательщик";
	public final static String ACCOUNT = "Счет";
	public final static String BIC = "БИК";
	public final static String BANK = "Банк";
	public final static String BANK_NAME = "Наименование банка";
	public static final String KPP = "КПП";
	public static final String INN = "ИНН";
	public static final String NAME = "Наименование";

	public static final String SUBJECT = "Регион";
	public static final String STATE = "Населенный пункт";
	public static final String EMAIL = "email";
	public static final String TELNUMBER = "Номер телефона";

	public static final String NEW_USER = "Необходимо придумать пароль для входа";
	/**
	 * Begins with a line break so it can be appended to another message; it names the menu path
	 * for requesting a new key.
	 */
	public static final String WARNING_KEY_MESSAGE = "\nДля получения нового ключа необходимо отправить " +
		"\nзапрос на новый ключ: \"Ключи\" -> \"Обновление ключей\" -> \"Запросить новый ключ\"";
}
