/*
 * Checks the two salary-register importers on temporary files: the text parser, which reads
 * semicolon-separated lines in a given charset, and the XML parser. The text parser continues
 * numbering after the last recipient number set on it, while the XML parser takes the numbers from
 * the file. Both refuse malformed input with an ImportException whose message names the XML, the
 * line or the employee at fault.
 */
package ru.telronor.bclient.imp.zp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import ru.telronor.bclient.imp.ImportException;
import ru.telronor.bclient.model.ZpRecepient;

public class ZpParsersTest {
	private static String file(String suffix, String text, String charset) throws Exception {
		File f = File.createTempFile("zpfile", suffix);
		// deleteOnExit removes the files only when the JVM ends, so every call leaves a file
		// behind until then.
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
		return f.getPath();
	}

	private static void check(ZpRecepient r, int number, String acc, double sum, String fio) {
		assertEquals(number, r.getNumber());
		assertEquals(acc, r.getPersonalAcc().getNumber());
		assertEquals(sum, r.getSum(), 0.001);
		// A missing middle name reads back as "-", as the expected strings below show.
		assertEquals(fio, r.getLastName() + " " + r.getFirstName() + " " + r.getMiddleName());
	}

	@Test
	public void textFileContinuesNumbering() throws Exception {
		ParserZp p = new ParserZp();
		// Numbering continues after 3, so the two recipients get 4 and 5.
		p.setLastRecepient(3);
		// Fields are account, sum, last name, first name and middle name. The sum " 15000,50" has
		// a leading space and a decimal comma and is expected as 15000.5. The empty line adds no
		// recipient, and the second record has no middle name.
		p.parseFile(file(".txt", "40817810000000000001; 15000,50;Иванов;Иван;Иванович\r\n\r\n"
				+ "40817810000000000002;9000;Петрова;Анна\r\n", "Cp1251"), "Cp1251");
		List<ZpRecepient> list = p.getParseResultList();
		assertEquals(2, list.size());
		check(list.get(0), 4, "40817810000000000001", 15000.5, "Иванов Иван Иванович");
		check(list.get(1), 5, "40817810000000000002", 9000, "Петрова Анна -");
	}

	@Test
	public void xmlFileKeepsItsNumbers() throws Exception {
		// The Нпп attribute gives 7, which is kept as the number; this sum uses a decimal point.
		List<ZpRecepient> list = PaserXmlZp.parseFile(file(".xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ЗарплатнаяВедомость><Сотрудник Нпп=\"7\"><Фамилия>Иванов</Фамилия><Имя>Иван</Имя>"
				+ "<ЛицевойСчет>40817810000000000001</ЛицевойСчет><Сумма>100.25</Сумма></Сотрудник>"
				+ "</ЗарплатнаяВедомость>", "UTF-8"));
		assertEquals(1, list.size());
		check(list.get(0), 7, "40817810000000000001", 100.25, "Иванов Иван -");
	}

	private static void refused(String path, boolean xml, String text) throws Exception {
		try {
			// Returning without an exception reaches fail(), whose AssertionError is not caught
			// here; any exception other than ImportException also fails the test.
			if (xml)
				PaserXmlZp.parseFile(path);
			else
				new ParserZp().parseFile(path, "UTF-8");
			fail();
		} catch (ImportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	@Test
	public void malformedFilesAreRefused() throws Exception {
		refused(file(".txt", "40817810000000000001;100;Иванов;Иван\n40817810000000000002;сто;Петров;Петр\n", "UTF-8"), false, "Строка 2");
		refused(file(".txt", "40817810000000000001,100,Иванов,Иван\n", "UTF-8"), false, "Строка 1");
		refused(file(".xml", "<Ведомость><Сотрудник><Фамилия>Иванов</Фамилия></Сотрудник>", "UTF-8"), true, "XML");
		refused(file(".xml", "<В><Сотрудник><Фамилия>Иванов</Фамилия><Имя>Иван</Имя><ЛицевойСчет>1</ЛицевойСчет>"
				+ "<Сумма>x</Сумма></Сотрудник></В>", "UTF-8"), true, "Сотрудник 1");
	}
}
