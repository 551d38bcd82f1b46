/*
 * Stand-in for com.wdev91.comp4swt.core.FormattedText of Comp4SWT, which no registry serves:
 * a Text whose value is a number shown through a NumberFormatter.
 */
package com.wdev91.comp4swt.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FormattedText {
	private final Text text;
	private NumberFormatter formatter;

	public FormattedText(Composite parent, int style) {
		text = new Text(parent, style);
		text.addListener(SWT.Verify, e -> {
			for (char ch : e.text.toCharArray())
				e.doit &= formatter.accepts(ch);
		});
		// leaving the field shows the number typed in its format
		text.addListener(SWT.FocusOut, e -> {
			Number n = formatter.parse(text.getText());
			if (n != null)
				setValue(n);
		});
	}

	public Text getControl() {
		return text;
	}

	public void setFormatter(NumberFormatter formatter) {
		this.formatter = formatter;
	}

	public void setValue(Object value) {
		text.setText(formatter.format(value));
	}

	/** The number in the field, null if it holds none. */
	public Object getValue() {
		return formatter.parse(text.getText());
	}
}
