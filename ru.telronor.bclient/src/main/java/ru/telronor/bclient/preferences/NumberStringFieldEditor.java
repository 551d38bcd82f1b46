/*
 * Restricts a string field editor to runs of decimal digits between minDigits and maxDigits. A
 * maxDigits of 0 means no upper bound and no text limit.
 */
package ru.telronor.bclient.preferences;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

class NumberStringFieldEditor extends StringFieldEditor {

	private int minDigits = 0;
	private int maxDigits = 0;
	
	/**
	 * Constructs a number string field editor
	 */
	public NumberStringFieldEditor(String name, String labelText, Composite parent, int minDigits, int maxDigits) {
		super(name, labelText, parent);
		
		this.minDigits = minDigits;
		this.maxDigits = maxDigits;
		if(maxDigits > 0) {
			setTextLimit(maxDigits);
		}
	}

	protected boolean doCheckState() {
		Text text = getTextControl();
		if (text != null) {
			String content = text.getText();
			if(content == null) {
				return isEmptyStringAllowed();
			}
			// For minDigits 2 and maxDigits 4 the pattern is \d{2,4}, so "123" passes while "12a"
			// and "12345" fail; with maxDigits 0 it becomes \d{2,}. The digit check counts only
			// when empty strings are disallowed, since otherwise the method returns true below.
			if((!isEmptyStringAllowed()) && 
					(content.matches("\\d{"+String.valueOf(minDigits)+","+
										(maxDigits!=0?String.valueOf(maxDigits):"")+
								"}"))) {
				return true;
			}
		}
		return isEmptyStringAllowed();
	}
}
