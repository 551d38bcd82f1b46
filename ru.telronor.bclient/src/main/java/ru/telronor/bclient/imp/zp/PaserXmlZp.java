package ru.telronor.bclient.imp.zp;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import ru.telronor.bclient.imp.ImportException;
import ru.telronor.bclient.model.ZpRecepient;

/**
 * Разбор зарплатного файла XML (кодировка - из заголовка XML): каждый элемент Сотрудник с
 * атрибутом Нпп (номер в ведомости; нет - по порядку) и вложенными ЛицевойСчет, Сумма, Фамилия,
 * Имя, Отчество. Ошибка в любом сотруднике прерывает разбор.
 */
public class PaserXmlZp {
	private static final String[] FIELDS = { "ЛицевойСчет", "Сумма", "Фамилия", "Имя", "Отчество" };

	public static ArrayList<ZpRecepient> parseFile(String fileName) throws ImportException {
		NodeList items;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // ошибка - только исключение, без вывода в консоль
			items = db.parse(new File(fileName)).getElementsByTagName("Сотрудник");
		} catch (Exception e) {
			throw new ImportException("Ошибка чтения файла XML " + fileName + ": " + e.getMessage(), e);
		}
		ArrayList<ZpRecepient> list = new ArrayList<ZpRecepient>();
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String[] v = new String[FIELDS.length];
			for (int j = 0; j < FIELDS.length; j++) {
				NodeList n = item.getElementsByTagName(FIELDS[j]);
				v[j] = n.getLength() > 0 ? n.item(0).getTextContent() : "";
			}
			try {
				String npp = item.getAttribute("Нпп").trim();
				list.add(ParserZp.newRecepient(npp.isEmpty() ? i + 1 : Integer.parseInt(npp), v[0], v[1], v[2], v[3], v[4]));
			} catch (IllegalArgumentException e) {
				throw new ImportException(String.format("Сотрудник %d: %s", i + 1, e.getMessage()));
			}
		}
		return list;
	}
}
