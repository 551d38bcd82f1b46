/*
 * Builds salary recipients from text lines. parseFile reads and splits each line, and newRecepient
 * checks and converts the fields, throwing IllegalArgumentException, which becomes an
 * ImportException carrying the line number. PaserXmlZp reuses newRecepient with its own numbering.
 */
package ru.telronor.bclient.imp.zp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.telronor.bclient.imp.ImportException;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.ZpRecepient;

/**
 * Разбор простого текстового зарплатного файла: одна строка - один получатель,
 * "Счет;Сумма;Фамилия;Имя[;Отчество]" (сумма с точкой или запятой, пустые строки пропускаются).
 * Получатели нумеруются подряд после номера, заданного setLastRecepient. Ошибка в любой строке
 * прерывает разбор, список не заполняется.
 */
public class ParserZp {
	/**
	 * Recipients are numbered from this value plus one. It defaults to 0.
	 */
	private int lastRecepient;
	private ArrayList<ZpRecepient> parseResultList = new ArrayList<ZpRecepient>();

	public void setLastRecepient(int lastRecepient) {
		this.lastRecepient = lastRecepient;
	}

	public ArrayList<ZpRecepient> getParseResultList() {
		return parseResultList;
	}

	public void parseFile(String fileName, String encoding) throws ImportException {
		ArrayList<ZpRecepient> list = new ArrayList<ZpRecepient>();
		int lineNo = 0;
		// The reader is closed on every exit, errors included. A missing file or unknown encoding
		// raises an IOException.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding))) {
			for (String line; (line = in.readLine()) != null;) {
				lineNo++;
				if (line.trim().isEmpty())
					continue;
				// The limit -1 keeps trailing empty fields, so "acc;100;Last;First;" gives 5
				// fields with an empty middle name.
				String[] f = line.split(";", -1);
				if (f.length < 4 || f.length > 5)
					throw new ImportException(String.format("Строка %d: ожидается Счет;Сумма;Фамилия;Имя;Отчество", lineNo));
				// Numbers continue the sequence: with lastRecepient 10, the third recipient gets
				// 10 + 2 + 1 = 13.
				list.add(newRecepient(lastRecepient + list.size() + 1, f[0], f[1], f[2], f[3], f.length > 4 ? f[4] : ""));
			}
		} catch (IOException e) {
			throw new ImportException("Ошибка чтения файла " + fileName, e);
		} catch (IllegalArgumentException e) {
			throw new ImportException(String.format("Строка %d: %s", lineNo, e.getMessage()));
		}
		// The result is replaced only after the whole file has parsed. On failure the previous
		// list is kept.
		parseResultList = list;
	}

	/** Получатель из значений полей файла; пустое отчество пишется "-", как при ручном вводе. */
	static ZpRecepient newRecepient(int number, String acc, String sum, String lastName, String firstName, String middleName) {
		ZpRecepient r = new ZpRecepient();
		r.setNumber(number);
		if (acc.trim().isEmpty() || lastName.trim().isEmpty() || firstName.trim().isEmpty())
			throw new IllegalArgumentException("не заполнены счет, фамилия или имя");
		r.setPersonalAcc(new Account(acc.trim()));
		try {
			// A decimal comma is accepted: "1500,50" gives 1500.5.
			r.setSum(Double.parseDouble(sum.trim().replace(',', '.')));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("неверная сумма " + sum);
		}
		r.setLastName(lastName.trim());
		r.setFirstName(firstName.trim());
		r.setMiddleName(middleName.trim().isEmpty() ? "-" : middleName.trim());
		return r;
	}
}
