/*
 * Reads bank exchange files encoded in windows-1251 and turns each section between a
 * СекцияДокумент=... line and a КонецДокумента line into an Ed101 payment order. Each line is
 * split by parseParam into a trimmed name and value at the first '='. findDocBegining skips ahead
 * to the next section start, and readNextDoc or readNextDocLenient then fill one document from the
 * lines that follow. parseFile is strict: a bad value or an unsupported document type throws
 * ImportException, and nothing is returned. parseFileLenient carries on: good documents go to a
 * result list and rejected ones to a map of warning text, using the valid and warning fields that
 * each lenient read resets.
 */
package ru.telronor.bclient.imp.one_s;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.imp.ExportException;
import ru.telronor.bclient.imp.ImportException;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Ed101;

public class Parser {

	/**
	 * Message used in both modes when the bank dictionary lookup for a БИК throws
	 * DatabaseException.
	 */
	private static final String BANKSDB_LOKKUP_ERROR = "Ошибка поиска в справочнике банков";
	/**
	 * Message for an IOException while reading lines; it is wrapped, together with its cause, into
	 * an ImportException.
	 */
	private static final String READ_FILE_ERROR = "Ошибка чтения файла";
	/** Кодировка файлов обмена с 1С, которую объявляет их заголовок (Кодировка=Windows). */
	static final Charset ENCODING = Charset.forName("windows-1251");

	/**
	 * Date with dots, for example 05.03.2021; used for Дата whenever the value contains a '.'.
	 */
	private DateFormat dtFmt;
	/**
	 * Date without separators, for example 05032021; used for every other Дата value.
	 */
	private DateFormat dtFmt2;
	/**
	 * Source of bank details by БИК; fetched once in the constructor and used for every document
	 * read by this instance.
	 */
	private BanksDictProvider bankProvider;

	public Parser() {
		super();
		bankProvider = BanksDictProvider.getProvider();
		dtFmt = new SimpleDateFormat("dd.MM.yyyy");
		dtFmt2 = new SimpleDateFormat("ddMMyyyy");
	}

	/**
	 * Name and value of one key=value line, both already trimmed by parseParam.
	 */
	class Param {
		private String name;
		private String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * Splits at the first '=' only, so a value may itself contain '='. For example, ' Сумма =
	 * 100.50 ' gives the name Сумма and the value 100.50, and 'a=b=c' gives a and b=c. A null line
	 * or a line without '=' returns null, and every caller skips such lines.
	 */
	private Param parseParam(String line) {
		Param res = null;
		if (line != null) {
			int idx = line.indexOf('=');
			if (idx >= 0) {
				res = new Param(line.substring(0, idx).trim(), line.substring(
						idx + 1, line.length()).trim());
			}
		}
		return res;
	}

	/**
	 * Strict mode: reads documents one after another until readNextDoc returns null at end of
	 * file. Any ImportException from a bad value propagates and ends the import, so the caller
	 * gets either every document or none. A missing file is reported as an ImportException that
	 * names the path.
	 */
	public Collection<Object> parseFile(String fileId) throws ImportException {
		Collection<Object> res = new ArrayList<Object>();
		try {
			// Decodes with ENCODING; on a platform whose default charset differs, the Cyrillic
			// keys could otherwise fail to match any branch.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileId), ENCODING));
			try {
				BaseObject bo;
				while ((bo = readNextDoc(in)) != null)
					res.add(bo);
			} finally {
				// Errors on close are swallowed so that they don't replace the result or an
				// exception already thrown from the loop.
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			throw new ImportException("Файл импорта не найден: " + fileId);
		}
		return res;
	}

	/**
	 * Result of the latest parseFileLenient call: null before any call and when the file was not
	 * found, otherwise the documents that passed every check.
	 */
	private Collection<Object> parseResultList = null;

	public Collection<Object> getParseResultList() {
		return parseResultList;
	}

	private void setParseResultList(Collection<Object> parseResultList) {
		this.parseResultList = parseResultList;
	}

	/**
	 * Documents rejected by parseFileLenient are mapped to their warning text. The map is replaced at the
	 * start of each call, so it holds entries from the latest call only.
	 */
	private Map<Object, String> docWarnings = new HashMap<Object, String>();
	/**
	 * Set to true at the start of each lenient document read and cleared by any failed check,
	 * including the document type check in findDocBegining; parseFileLenient reads it right after
	 * the call returns. This field, warning and the date formats are mutable instance state, so
	 * one Parser should not run two parses at once.
	 */
	private boolean valid;
	/**
	 * Accumulated warning text for the document being read; reset to an empty string for each
	 * lenient document.
	 */
	private String warning;

	/**
	 * Returns the map filled by the latest parseFileLenient call, from each rejected document to
	 * its warning text.
	 */
	public Map<Object, String> getWarning() {
		return docWarnings;
	}

	/**
	 * Appends the message after a space, so two failures give, for example, ' Неверная сумма
	 * документа Неверный ИНН плательщика'.
	 */
	private void addWarning(String docNo, String carning) {
		warning = warning + " " + carning;
	}

	/**
	 * Stores the current warning text for the document. Strings are immutable, so resetting
	 * warning for the next document leaves this entry unchanged.
	 */
	private void addWarningDoc(BaseObject doc) {
		docWarnings.put(doc, warning);
	}

	/**
	 * Lenient mode: a document with bad values is kept in docWarnings together with its messages
	 * instead of stopping the import, and good documents go to the result list. A read error ends
	 * the loop but keeps the documents already read; only a missing file throws, as
	 * ExportException.
	 */
	public void parseFileLenient(String fileId) throws ExportException {
		// если файл не найден, parseResultList остается null,
		// иначе устанавливается в значение сформированного списка
		setParseResultList(null);
		// A fresh map for each call, so warnings from an earlier file don't mix in.
		docWarnings = new HashMap<Object, String>();
		Collection<Object> res = new ArrayList<Object>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileId), ENCODING));
			try {
				BaseObject bo;
				while ((bo = readNextDocLenient(in)) != null) {
					// valid was reset and then updated by readNextDocLenient for this document only.
					if (valid) {
						res.add(bo);
					} else {
						addWarningDoc(bo);
					}
				}
			} catch (ImportException e) {
				// ошибка чтения прерывает разбор, уже прочитанные документы сохраняются
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			throw new ExportException("Файл импорта не найден: " + fileId);
		}
		// Set only after the loop, so getParseResultList still returns null while parsing is in
		// progress.
		setParseResultList(res);
	}

	/**
	 * Fills one Ed101 from the lines up to КонецДокумента or end of file, recording problems
	 * instead of throwing; only an IOException throws. A bad value leaves its field unset, and the
	 * rest of the document is still read, so all of its warnings are gathered. Unknown keys are
	 * ignored. A wrong document type is not rejected here; findDocBegining only marks the document
	 * invalid.
	 */
	private BaseObject readNextDocLenient(BufferedReader in) throws ImportException {

		// Reset before findDocBegining, because that call may clear valid for a wrong document
		// type.
		valid = true;
		warning = "";

		String docType = findDocBegining(in);
		if (docType == null)
			return null;

		Ed101 doc = new Ed101();
		// In both modes a new document starts with an empty oid and the status новый.
		doc.setOid("");
		doc.setStatus("новый");
		try {
			String line;
			// The end marker must match the whole line, ignoring case, with no spaces around it.
			// At end of file the partly filled document is still returned, and the next call
			// returns null.
			while ((line = in.readLine()) != null
					&& !line.equalsIgnoreCase("КонецДокумента")) {
				Param p = parseParam(line);
				if (p == null)
					continue;
				String param = p.getName();
				if (param.equalsIgnoreCase("Номер")) {
					try {
						doc.getAccDoc().setDocNo(
								Integer.valueOf(p.getValue()).intValue());
					} catch (NumberFormatException e) {
						addWarning(p.getValue(), "Неверный номер документа");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("Дата")) {
					try {
						// Chooses the format by whether a dot is present: 05.03.2021 uses dtFmt
						// and 05032021 uses dtFmt2.
						if (p.getValue().contains(".")) {
							doc.getAccDoc().setDocDate(dtFmt.parse(p.getValue()));
						} else {
							doc.getAccDoc().setDocDate(
									dtFmt2.parse(p.getValue()));
						}
					} catch (ParseException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверная дата документа");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("Сумма")) {
					try {
						doc.setSum(Double.valueOf(p.getValue()).doubleValue());
					} catch (NumberFormatException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверная сумма документа");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("ПлательщикСчет")) {
					doc.getPayer().setPersonalAcc(
							new Account(p.getValue().trim()));
				} else if (param.equalsIgnoreCase("ПлательщикИНН")) {
					try {
						// The value must parse as a long, so letters or an empty value go to the
						// catch; it must then have 10 or 12 characters. For example, 1234567890 is
						// stored and 123456789 flags the document.
						String payerInn = p.getValue().trim();
						Long.valueOf(payerInn);
						if (payerInn.length() > 0) {
							if (payerInn.length() == 12
									|| payerInn.length() == 10) 
								doc.getPayer().setInn(payerInn);
							else {
								addWarning(doc.getAccDoc().getDocNo() + "",
										"Неверный ИНН плательщика");
								valid = false;
							}
						}
					} catch (NumberFormatException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверный ИНН плательщика");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("ПлательщикКПП")) {
					// An empty КПП is skipped; otherwise up to 9 characters of any kind are
					// accepted.
					String payerKpp = p.getValue().trim();
					if (payerKpp.length() > 0) {
						if (payerKpp.length() <= 9) 		
							doc.getPayer().setKpp(payerKpp);
						else {
							addWarning(doc.getAccDoc().getDocNo() + "",
									"Неверный КПП плательщика");
							valid = false;
						}
					}
				} else if (param.equalsIgnoreCase("Плательщик1")) {
					doc.getPayer().setName(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПлательщикБИК")) {
					try {
						// The БИК is parsed as a number. If the dictionary knows it, the payer's
						// bank is replaced by the dictionary's bank; otherwise only the BIC is set
						// on the existing bank. A DatabaseException marks the document invalid
						// instead of stopping the file.
						long bic = Long.valueOf(p.getValue()).longValue();
						BanksDict bd = bankProvider.getBanksDictByBic(bic);
						if (bd != null)
							doc.getPayer().setBank((bd.toBank()));
						else
							doc.getPayer().getBank().setBic(bic);
					} catch (NumberFormatException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверный БИК банка плательщика");
						valid = false;
					} catch (DatabaseException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								BANKSDB_LOKKUP_ERROR);
						valid = false;
					}
				} else if (param.equalsIgnoreCase("ПлательщикКорсчет")) {
					// The file's corr account is used only while the bank has none, so after a
					// dictionary match that supplies one, the file value is ignored. If this line
					// comes before ПлательщикБИК, a later dictionary match replaces the whole bank
					// object through setBank.
					if (doc.getPayer().getBank().getCorrAccount().getNumber()
							.length() == 0) {
						doc.getPayer().getBank().getCorrAccount()
								.setNumber(p.getValue().trim());
					}
				} else if (param.equalsIgnoreCase("ПолучательСчет")) {
					doc.getPayee()
							.setPersonalAcc(new Account(p.getValue().trim()));
				} else if (param.equalsIgnoreCase("ПолучательИНН")) {
					try {						
						String payeeInn = p.getValue().trim();
						Long.valueOf(payeeInn);
						if (payeeInn.length() > 0) {
							// Same checks as for the payer INN, except that a single 0 is also
							// accepted for the payee.
							if (payeeInn.length() == 12
								|| payeeInn.length() == 10
								|| (payeeInn.length() == 1 && payeeInn.equals("0"))) 
							doc.getPayee().setInn(payeeInn);
							else {
								addWarning(doc.getAccDoc().getDocNo() + "",
										"Неверный ИНН получателя");
								valid = false;
							}
						}
					} catch (NumberFormatException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверный ИНН получателя");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("ПолучательКПП")) {
					String payeeKpp = p.getValue().trim();
					if (payeeKpp.length() > 0) {
						if (payeeKpp.length() <= 9) 		
						doc.getPayee().setKpp(payeeKpp);
						else {
							addWarning(doc.getAccDoc().getDocNo() + "",
									"Неверный КПП плучателя");
							valid = false;
						}
					}	
				} else if (param.equalsIgnoreCase("Получатель1")) {
					String payeename=p.getValue().trim();
					// Payee name of up to 160 characters; a longer name is not stored and flags
					// the document.
					if (payeename.length() <= 160) 
						doc.getPayee().setName(payeename);
					else {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Наименование получателя не может превышать 160 символов");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("ПолучательБИК")) {
					try {
						// Same dictionary lookup as for the payer BIC, applied to the payee's
						// bank.
						long bic = Long.valueOf(p.getValue()).longValue();
						BanksDict bd = bankProvider.getBanksDictByBic(bic);
						if (bd != null)
							doc.getPayee().setBank(bd.toBank());
						else
							doc.getPayee().getBank().setBic(bic);
					} catch (NumberFormatException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверная БИК банка получателя");
						valid = false;
					} catch (DatabaseException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								BANKSDB_LOKKUP_ERROR);
						valid = false;
					}
				} else if (param.equalsIgnoreCase("ПолучательКорсчет")) {
					// Same rule as ПлательщикКорсчет: the file value only fills an empty corr
					// account.
					if (doc.getPayee().getBank().getCorrAccount().getNumber()
							.length() == 0) {
						doc.getPayee().getBank().getCorrAccount()
								.setNumber(p.getValue().trim());
					}
				} else if (param.equalsIgnoreCase("НазначениеПлатежа")) {
					String purposeName =p.getValue().trim();
					// Up to 210 characters, checked on the trimmed value; a longer purpose is not
					// stored.
					if (purposeName.length() <= 210) 
						doc.setPurpose(purposeName);
					else {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Назначение платежа не может превышать 210 символов");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("Очередность")) {
					try {
						// Priority must be from 1 to 5 here, while readNextDoc accepts 1 to 6. A
						// value out of range, such as 6, flags the document and leaves the
						// priority unset.
						int pr = Integer.valueOf(p.getValue()).intValue();
						if (pr < 1 || pr > 5) {
							addWarning(doc.getAccDoc().getDocNo() + "",
									"Неверное значение очередности: " + pr);
							valid = false;
						} else doc.setPriority(pr);
					} catch (NumberFormatException e) {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Неверная очередность");
						valid = false;
					}
				} else if (param.equalsIgnoreCase("Код")) {
					// Read only in lenient mode: Код may have up to 25 characters and
					// КодНазПлатежа up to 35.
					String koduin = p.getValue().trim();
					if (koduin.length() <= 25	) 
						doc.setKoduin(koduin);
					else {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Уникальный идентификатор платежа не может превышать 25 символов");
						valid = false;
					}		
				} else if (param.equalsIgnoreCase("КодНазПлатежа")) {
					String codepayment = p.getValue().trim();
					if (codepayment.length() <= 35	) 
						doc.setCodePurpose(codepayment);
					else {
						addWarning(doc.getAccDoc().getDocNo() + "",
								"Код вида дохода не может превышать 35 символов");
						valid = false;
					}		
				} else if (param.equalsIgnoreCase("СтатусСоставителя")) {
					// Departmental fields are copied trimmed and without checks, in both modes.
					doc.getDepartmentalInfo()
							.setDrawerStatus(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательКБК")) {
					doc.getDepartmentalInfo().setCbc(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ОКАТО")) {
					doc.getDepartmentalInfo().setOkato(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательОснования")) {
					doc.getDepartmentalInfo().setPaytReason(
							p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательПериода")) {
					doc.getDepartmentalInfo().setTaxPeriod(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательНомера")) {
					doc.getDepartmentalInfo().setDocNo(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательДаты")) {
					doc.getDepartmentalInfo().setDocDate(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательТипа")) {
					doc.getDepartmentalInfo().setTaxPaytKind(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ВидПлатежа")) {
					// Matched after lower-casing, so Электронно gives 3; any other value,
					// including an empty one, gives 0.
					String paytKind = p.getValue().trim().toLowerCase();
					if (paytKind.equals("почтой")) {
						doc.setPaytKind(1);
					} else if (paytKind.equals("телеграфом")) {
						doc.setPaytKind(2);
					} else if (paytKind.equals("электронно")) {
						doc.setPaytKind(3);
					} else if(paytKind.equals("срочно")) {
						doc.setPaytKind(4);
					} else {
						doc.setPaytKind(0);
					}
				}
			}
		} catch (IOException e) {
			// A read error aborts this document; parseFileLenient catches it and keeps the
			// documents already read.
			throw new ImportException(READ_FILE_ERROR, e);
		}
		return doc;
	}

	/**
	 * Strict counterpart of readNextDocLenient: the first bad value throws an ImportException that
	 * names the document number parsed so far and the bad value. It reads the same keys except
	 * Код, КодНазПлатежа and ВидПлатежа, and derives the payment kind from the two BICs instead.
	 */
	private BaseObject readNextDoc(BufferedReader in) throws ImportException {
		String docType = findDocBegining(in);
		if (docType == null)
			return null;
		// Only payment orders are accepted; any other type stops the whole import.
		if (!docType.equalsIgnoreCase("Платежное поручение"))
			throw new ImportException("Данный вид документа не поддерживается: "
					+ docType);
		Ed101 doc = new Ed101();
		doc.setOid("");
		doc.setStatus("новый");
		try {
			String line;
			while ((line = in.readLine()) != null
					&& !line.equalsIgnoreCase("КонецДокумента")) {
				Param p = parseParam(line);
				if (p == null)
					continue;
				String param = p.getName();
				if (param.equalsIgnoreCase("Номер")) {
					try {
						doc.getAccDoc().setDocNo(
								Integer.valueOf(p.getValue()).intValue());
					} catch (NumberFormatException e) {
						throw new ImportException(
								"Неверный номер документа: " + p.getValue());
					}
				} else if (param.equalsIgnoreCase("Дата")) {
					try {
						if (p.getValue().contains(".")) {
							doc.getAccDoc().setDocDate(dtFmt.parse(p.getValue()));
						} else {
							doc.getAccDoc().setDocDate(dtFmt2.parse(p.getValue()));
						}
					} catch (ParseException e) {
						throw new ImportException("Документ №"
								+ doc.getAccDoc().getDocNo()
								+ "\n Неверная дата документа: " + p.getValue());
					}
				} else if (param.equalsIgnoreCase("Сумма")) {
					try {
						doc.setSum(Double.valueOf(p.getValue()).doubleValue());
					} catch (NumberFormatException e) {
						throw new ImportException("Документ №"
								+ doc.getAccDoc().getDocNo()
								+ "\n Неверная сумма документа: "
								+ p.getValue());
					}
				} else if (param.equalsIgnoreCase("ПлательщикСчет")) {
					doc.getPayer().setPersonalAcc(
							new Account(p.getValue().trim()));
				} else if (param.equalsIgnoreCase("ПлательщикИНН")) {
					String s = p.getValue().trim();
					// Unlike readNextDocLenient, the value is not checked for digits, and any length
					// from 1 to 12 passes.
					if (s.length() > 0)
						if (s.length() <= 12)
							doc.getPayer().setInn(s);
						else
							throw new ImportException("Документ №"
									+ doc.getAccDoc().getDocNo()
									+ "\n Неверный ИНН плательщика: " + s);
				} else if (param.equalsIgnoreCase("ПлательщикКПП")) {
					String s = p.getValue().trim();
					if (s.length() > 0)
						if (s.length() <= 9)
							doc.getPayer().setKpp(s);
						else
							throw new ImportException("Документ №"
									+ doc.getAccDoc().getDocNo()
									+ "\n Неверный КПП плательщика: " + s);
				} else if (param.equalsIgnoreCase("Плательщик1")) {
					doc.getPayer().setName(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПлательщикБИК")) {
					try {
						long bic = Long.valueOf(p.getValue()).longValue();
						BanksDict bd = bankProvider.getBanksDictByBic(bic);
						if (bd != null)
							doc.getPayer().setBank((bd.toBank()));
						else
							doc.getPayer().getBank().setBic(bic);
					} catch (NumberFormatException e) {
						throw new ImportException("Документ №"
								+ doc.getAccDoc().getDocNo()
								+ "\n Неверная БИК банка плательщика: "
								+ p.getValue());
					} catch (DatabaseException e) {
						throw new ImportException(
								BANKSDB_LOKKUP_ERROR, e);
					}
				} else if (param.equalsIgnoreCase("ПлательщикКорсчет")) {
					if (doc.getPayer().getBank().getCorrAccount().getNumber()
							.length() == 0)
						doc.getPayer().getBank().getCorrAccount()
								.setNumber(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПолучательСчет")) {
					doc.getPayee()
							.setPersonalAcc(new Account(p.getValue().trim()));
				} else if (param.equalsIgnoreCase("ПолучательИНН")) {
					String s = p.getValue().trim();
					if (s.length() > 0)
						if (s.length() <= 12)
							doc.getPayee().setInn(s);
						else
							throw new ImportException("Документ №"
									+ doc.getAccDoc().getDocNo()
									+ "\n Неверный ИНН получателя: " + s);
				} else if (param.equalsIgnoreCase("ПолучательКПП")) {
					String s = p.getValue().trim();
					if (s.length() > 0)
						if (s.length() <= 9)
							doc.getPayee().setKpp(s);
						else
							throw new ImportException("Документ №"
									+ doc.getAccDoc().getDocNo()
									+ "\n Неверный КПП плучателя: " + s);
				} else if (param.equalsIgnoreCase("Получатель1")) {
					doc.getPayee().setName(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПолучательБИК")) {
					try {
						long bic = Long.valueOf(p.getValue()).longValue();
						BanksDict bd = bankProvider.getBanksDictByBic(bic);
						if (bd != null)
							doc.getPayee().setBank(bd.toBank());
						else
							doc.getPayee().getBank().setBic(bic);
					} catch (NumberFormatException e) {
						throw new ImportException("Документ №"
								+ doc.getAccDoc().getDocNo()
								+ "\n Неверная БИК банка получателя: "
								+ p.getValue());
					} catch (DatabaseException e) {
						throw new ImportException(
								BANKSDB_LOKKUP_ERROR, e);
					}
				} else if (param.equalsIgnoreCase("ПолучательКорсчет")) {
					if (doc.getPayee().getBank().getCorrAccount().getNumber()
							.length() == 0)
						doc.getPayee().getBank().getCorrAccount()
								.setNumber(p.getValue().trim());
				} else if (param.equalsIgnoreCase("НазначениеПлатежа")) {
					String s = p.getValue().trim();
					if (s.length() <= 210)
						doc.setPurpose(s);
					else
						throw new ImportException("Документ №"
								+ doc.getAccDoc().getDocNo()
								+ "\n Длина \"Назначение платежа\" не может превышать 210 символов!\n "
								+ "У Вас: " + s.length());
				} else if (param.equalsIgnoreCase("Очередность")) {
					try {
						// Accepts 1 to 6. The ImportException thrown for a value out of range is
						// not a NumberFormatException, so it passes the catch below unchanged.
						int pr = Integer.valueOf(p.getValue()).intValue();
						if (pr < 1 || pr > 6)
							throw new ImportException("Документ №"
									+ doc.getAccDoc().getDocNo()
									+ "\n Неверное значение очередности: "
									+ p.getValue());
						doc.setPriority(pr);
					} catch (NumberFormatException e) {
						throw new ImportException("Документ №"
								+ doc.getAccDoc().getDocNo()
								+ "\n Неверная очередность: " + p.getValue());
					}
				} else if (param.equalsIgnoreCase("СтатусСоставителя")) {
					doc.getDepartmentalInfo()
							.setDrawerStatus(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательКБК")) {
					doc.getDepartmentalInfo().setCbc(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ОКАТО")) {
					doc.getDepartmentalInfo().setOkato(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательОснования")) {
					doc.getDepartmentalInfo().setPaytReason(
							p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательПериода")) {
					doc.getDepartmentalInfo().setTaxPeriod(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательНомера")) {
					doc.getDepartmentalInfo().setDocNo(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательДаты")) {
					doc.getDepartmentalInfo().setDocDate(p.getValue().trim());
				} else if (param.equalsIgnoreCase("ПоказательТипа")) {
					doc.getDepartmentalInfo().setTaxPaytKind(p.getValue().trim());
				}
				
				// Runs after every key=value line, so the BICs present after the last such line
				// decide: equal payer and payee BICs give 0 and different ones give 3. For
				// example, 123456789 on both sides gives 0. A document with no key=value lines
				// keeps its default payment kind.
				long payerBic = doc.getPayer().getBank().getBic();
				long payeeBic = doc.getPayee().getBank().getBic();
				if (payerBic == payeeBic) {
					doc.setPaytKind(0);
				} else {
					doc.setPaytKind(3);
				}
			}
		} catch (IOException e) {
			throw new ImportException(READ_FILE_ERROR, e);
		}
		return doc;
	}

	/**
	 * Skips lines until one named СекцияДокумент and returns its value as the document type, so
	 * the file header and anything between documents are ignored; returns null at end of file. Any
	 * other type than Платежное поручение is still returned, after a warning is added and valid is
	 * cleared for lenient mode; readNextDoc makes its own check.
	 */
	private String findDocBegining(BufferedReader in) throws ImportException {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				Param p = parseParam(line);
				if (p != null)
					if (p.getName().equalsIgnoreCase("СекцияДокумент")) {
						if (!p.getValue().equalsIgnoreCase(
								"Платежное поручение")){
							addWarning(p.getValue(), "Неверный тип документа");
							valid = false;
						}
						return p.getValue();
					}
			}
			return null;
		} catch (IOException e) {
			throw new ImportException(READ_FILE_ERROR, e);
		}
	}	


}
