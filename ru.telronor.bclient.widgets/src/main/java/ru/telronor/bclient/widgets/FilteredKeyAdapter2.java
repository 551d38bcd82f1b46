package ru.telronor.bclient.widgets;

/**
 * Фильтр для многострочного назначения платежа: как FilteredKeyAdapter, но перевод строки разрешен.
 */
public class FilteredKeyAdapter2 extends FilteredKeyAdapter {
	@Override
	protected boolean lineBreakAllowed() {
		return true;
	}
}
