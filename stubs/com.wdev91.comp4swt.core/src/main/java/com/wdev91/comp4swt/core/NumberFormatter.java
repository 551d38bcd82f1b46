/*
 * Stand-in for com.wdev91.comp4swt.core.NumberFormatter of Comp4SWT, which no registry serves:
 * formats and parses the numbers of a FormattedText with a DecimalFormat pattern.
 */
package com.wdev91.comp4swt.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

public class NumberFormatter {
	private final String pattern;
	private final Locale locale;
	private final DecimalFormat format;

	public NumberFormatter(String pattern) {
		this(pattern, Locale.getDefault());
	}

	public NumberFormatter(String pattern, Locale locale) {
		this.pattern = pattern;
		this.locale = locale;
		format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
	}

	/** A fixed part is padded with zeros to as many digits as the pattern has there. */
	public void setFixedLengths(boolean fixedInteger, boolean fixedDecimals) {
		int dot = pattern.indexOf('.');
		String intPart = dot < 0 ? pattern : pattern.substring(0, dot);
		if (fixedInteger)
			format.setMinimumIntegerDigits(intPart.replaceAll("[^#0]", "").length());
		if (fixedDecimals)
			format.setMinimumFractionDigits(format.getMaximumFractionDigits());
	}

	public void setDecimalSeparatorAlwaysShown(boolean shown) {
		format.setDecimalSeparatorAlwaysShown(shown);
	}

	public void setDotAsDecimalSeparator(boolean dot) {
		DecimalFormatSymbols s = format.getDecimalFormatSymbols();
		s.setDecimalSeparator(dot ? '.' : DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
		format.setDecimalFormatSymbols(s);
	}

	String format(Object value) {
		return value == null ? "" : format.format(value);
	}

	/** The number in the text, grouping and blanks ignored; null if the text is not a number. */
	Number parse(String text) {
		DecimalFormatSymbols s = format.getDecimalFormatSymbols();
		String t = text.replace(String.valueOf(s.getGroupingSeparator()), "").replaceAll("[\\s\\u00a0]", "");
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(t, pos);
		return t.isEmpty() || pos.getIndex() < t.length() ? null : n;
	}

	/** Characters a number of this format may hold. */
	boolean accepts(char ch) {
		DecimalFormatSymbols s = format.getDecimalFormatSymbols();
		return Character.isDigit(ch) || Character.isWhitespace(ch) || ch == '\u00a0' || ch == s.getGroupingSeparator()
				|| ch == s.getMinusSign() || ch == s.getDecimalSeparator() && format.getMaximumFractionDigits() > 0;
	}
}
