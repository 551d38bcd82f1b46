package ru.telronor.bclient.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.program.Program;

/**
 * Общие преобразования дат, сумм, строк и файлов.
 */
public class Utils {
	private static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

	/** null становится пустой строкой. */
	public static String safeString(String s) {
		return s == null ? "" : s;
	}

	/** Строковое значение параметра SQL: null пишется пустой строкой. */
	public static String sqlString(String s) {
		return safeString(s);
	}

	public static boolean isStringNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Дата из JDBC (java.sql.Date, Timestamp) как java.util.Date; null остается null. */
	public static Date safeDate(Date date) {
		return date == null ? null : new Date(date.getTime());
	}

	public static Date fromSqlDate(java.sql.Date date) {
		return safeDate(date);
	}

	public static java.sql.Date toSqlDate(Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}

	public static boolean isDateEmpty(Date date) {
		return date == null || date.equals(IConst.NULL_DATE);
	}

	/** dd.MM.yyyy; null - пустая строка. */
	public static String dateToString(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/** dd.MM.yyyy HH:mm:ss; null - пустая строка. */
	public static String dateTimeToString(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}

	/** yyyy-MM-dd: день, с которым сравнивается сохраненная дата запроса справочников; null - пустая строка. */
	public static String dateToString2(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** yyyyMMdd: дата последней проверки версии (так ее и разбирают); null - пустая строка. */
	public static String dateToString3(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/** Значение поля-даты заявлений и строка даты протокола: дата и время. */
	public static String DateToString(Date date) {
		return dateTimeToString(date);
	}

	/** Разбирает dd.MM.yyyy HH:mm:ss. */
	public static Date stringToDate(String s) throws ParseException {
		return new SimpleDateFormat(DATE_TIME_FORMAT).parse(s);
	}

	/**
	 * Разбирает только дату dd.MM.yyyy (время в строке не учитывается). Диалоги заявок зовут его без
	 * обработки ошибок, поэтому неразборчивая строка - IllegalArgumentException.
	 */
	public static Date stringToShortDate(String s) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Значение поля-даты для печати: dd.MM.yyyy; неразборчивое значение остается как есть. */
	public static String getFormatedDate(String value) {
		try {
			return dateToString(stringToShortDate(value));
		} catch (Exception e) {
			return safeString(value);
		}
	}

	public static Date stripTimeFromDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Понедельник недели, в которую попадает дата. */
	public static Date getFirstDayOfWeek(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(stripTimeFromDate(date));
		cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return cal.getTime();
	}

	/** Воскресенье недели, в которую попадает дата. */
	public static Date getLastDayOfWeek(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getFirstDayOfWeek(date));
		cal.add(Calendar.DATE, 6);
		return cal.getTime();
	}

	/**
	 * Счет с верным контрольным ключом (9-й разряд) для БИК: ключ считается по последним трем
	 * цифрам БИК и 20 цифрам счета с весами 7,1,3. Счет не из 20 цифр возвращается как есть.
	 */
	public static String CheckAccount(long bic, String account) {
		if (account == null || !account.matches("\\d{20}"))
			return account;
		String bic3 = String.format("%09d", bic).substring(6);
		String digits = bic3 + account.substring(0, 8) + "0" + account.substring(9);
		int[] weights = { 7, 1, 3 };
		int sum = 0;
		for (int i = 0; i < digits.length(); i++)
			sum += (digits.charAt(i) - '0') * weights[i % 3] % 10;
		int key = sum % 10 * 3 % 10;
		return account.substring(0, 8) + key + account.substring(9);
	}

	/**
	 * Допустимы буквы, цифры, пробелы и знаки, принятые в реквизитах расчетных документов.
	 */
	public static boolean checkTextFieldValid(String text) {
		return text != null && text.matches("[\\p{IsCyrillic}A-Za-z0-9 \\r\\n.,;:!?()\\-+/\\\\\"'№%&*=<>@#_{}\\[\\]]*");
	}

	/** Сумма в записи банковских документов: рубли-копейки, например 1000-50. */
	public static String getBankSumStr(double sum) {
		long kop = Math.round(sum * 100);
		return String.format("%d-%02d", kop / 100, kop % 100);
	}

	private static final String[] ONES_M = { "", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" };
	private static final String[] ONES_F = { "", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" };
	private static final String[] TEENS = { "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать",
			"шестнадцать", "семнадцать", "восемнадцать", "девятнадцать" };
	private static final String[] TENS = { "", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят",
			"восемьдесят", "девяносто" };
	private static final String[] HUNDREDS = { "", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот",
			"восемьсот", "девятьсот" };
	// формы (1, 2-4, 5-0) для рублей, тысяч, миллионов, миллиардов; true - женский род
	private static final String[][] UNITS = { { "рубль", "рубля", "рублей" }, { "тысяча", "тысячи", "тысяч" },
			{ "миллион", "миллиона", "миллионов" }, { "миллиард", "миллиарда", "миллиардов" } };

	private static String form(long n, String[] forms) {
		long n100 = n % 100, n10 = n % 10;
		if (n100 >= 11 && n100 <= 19 || n10 == 0 || n10 >= 5)
			return forms[2];
		return n10 == 1 ? forms[0] : forms[1];
	}

	/** Сумма прописью: "Одна тысяча двести рублей 05 копеек". */
	public static String spellSum(double sum) {
		long kop = Math.round(Math.abs(sum) * 100);
		long rub = kop / 100;
		StringBuilder sb = new StringBuilder();
		if (rub == 0)
			sb.append("ноль ");
		for (int group = UNITS.length - 1; group >= 0; group--) {
			int n = (int) (rub / (long) Math.pow(1000, group) % 1000);
			if (n == 0)
				continue;
			String[] ones = group == 1 ? ONES_F : ONES_M;
			sb.append(HUNDREDS[n / 100]).append(' ');
			if (n % 100 >= 10 && n % 100 < 20)
				sb.append(TEENS[n % 10]).append(' ');
			else
				sb.append(TENS[n % 100 / 10]).append(' ').append(ones[n % 10]).append(' ');
			if (group > 0)
				sb.append(form(n, UNITS[group])).append(' ');
		}
		String words = sb.toString().trim().replaceAll(" +", " ");
		String result = words + " " + form(rub, UNITS[0]) + String.format(" %02d ", kop % 100)
				+ form(kop % 100, new String[] { "копейка", "копейки", "копеек" });
		return Character.toUpperCase(result.charAt(0)) + result.substring(1);
	}

	/**
	 * Имя владельца ключа: часть "/ownerName=Имя_Должность", которую пишут запросы на ключ (с пробелами
	 * вместо "_"), иначе значение CN из имени субъекта, иначе сама строка.
	 */
	public static String getOwnerName(String subject) {
		if (subject == null)
			return "";
		int owner = subject.indexOf("/ownerName=");
		if (owner >= 0)
			return subject.substring(owner + 11).split("[/,]")[0].replace('_', ' ');
		for (String part : subject.split(",")) {
			part = part.trim();
			if (part.startsWith("CN="))
				return part.substring(3);
		}
		return subject;
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** MD5 от данных в шестнадцатеричной записи. */
	public static String byteToMd5(byte[] data) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data)).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** MD5 от строки (UTF-8) в шестнадцатеричной записи. */
	public static String md5(String s) {
		return byteToMd5(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Запись пароля в настройках (не хранится открытым текстом); обратное - Decode. */
	public static String Encode(String s) {
		return base64encode(safeString(s).getBytes(StandardCharsets.UTF_8));
	}

	public static String Decode(String s) {
		try {
			return new String(Base64.getDecoder().decode(safeString(s)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	public static String readerToString(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = reader.read(buf)) > 0;)
			sb.append(buf, 0, n);
		reader.close();
		return sb.toString();
	}

	public static boolean isFileExists(String fileName) {
		return new File(fileName).exists();
	}

	/** Создает папку со всеми родительскими; true, если папка есть. */
	public static boolean createDirIfNotExists(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Имя файла, которого еще нет в папке: к занятому имени добавляется (1), (2), ... */
	public static String createFileName(String path, String fileName) {
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		String name = fileName;
		for (int i = 1; new File(path, name).exists(); i++)
			name = base + "(" + i + ")" + ext;
		return name;
	}

	/** Открывает файл программой, связанной с ним в системе. */
	public static void openFile(String fileName) {
		Program.launch(new File(fileName).getAbsolutePath());
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readFileToByte(String fileName) throws IOException {
		return getBytesFromFile(new File(fileName));
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	public static void copyFile(String from, String to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copyFile(in, out);
		}
	}

	public static void fileCopy(String from, String to) throws IOException {
		copyFile(from, to);
	}
}
