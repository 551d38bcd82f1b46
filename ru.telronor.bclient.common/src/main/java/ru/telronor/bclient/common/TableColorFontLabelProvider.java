package ru.telronor.bclient.common;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Табличный поставщик подписей с цветом и шрифтом по ячейке; по умолчанию - цвета и шрифт таблицы.
 */
public class TableColorFontLabelProvider extends SimpleTableLabelProvider implements ITableColorProvider, ITableFontProvider {
	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Font getFont(Object element, int columnIndex) {
		return null;
	}
}
