/*
 * Builds an XStream that reads and writes dates as day.month.year text.
 */
package ru.telronor.bclient.common.lib;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;

public class XStreamLoad {
	public static XStream getStream() {
		XStream xstream = new XStream();
		String customDateFormat= "dd.MM.yyyy";
		String customDateTimeFormat = "";
		String[]  dateFormats = {customDateTimeFormat};
		// Output uses the first pattern; the array only adds parse fallbacks.
		xstream.registerConverter(new DateConverter(customDateFormat,dateFormats));
		return xstream;
	}
}
