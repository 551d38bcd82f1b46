package ru.telronor.bclient.widgets;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

import ru.telronor.bclient.common.Utils;

/**
 * Не пропускает в поле наименования символы, недопустимые в реквизитах документа, и перевод строки.
 */
public class FilteredKeyAdapter extends KeyAdapter {
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.character == '\r' || e.character == '\n')
			e.doit = lineBreakAllowed();
		else if (e.character >= ' ' && !Utils.checkTextFieldValid(String.valueOf(e.character)))
			e.doit = false;
	}

	protected boolean lineBreakAllowed() {
		return false;
	}
}
