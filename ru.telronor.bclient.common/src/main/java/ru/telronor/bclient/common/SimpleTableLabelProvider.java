/*
 * Table label provider that shows no image in any cell and shows the element's toString in every
 * column, with null as an empty cell; subclasses override getColumnText per column.
 */
package ru.telronor.bclient.common;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Табличный поставщик подписей без картинок; наследники задают текст колонок.
 */
public class SimpleTableLabelProvider extends LabelProvider implements ITableLabelProvider {
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		return element == null ? "" : element.toString();
	}
}
