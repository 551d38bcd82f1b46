package ru.telronor.bclient.widgets.edits;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * Однострочное поле с подсветкой ошибок; наследник сообщает, верно ли введенное значение.
 */
public abstract class CustomStyledText extends StyledText {
	public CustomStyledText(Composite parent, int style) {
		super(parent, style);
	}

	public abstract boolean isValid();
}
