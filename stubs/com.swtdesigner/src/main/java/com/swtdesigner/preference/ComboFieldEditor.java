/*
 * Stand-in for com.swtdesigner.preference.ComboFieldEditor of SWT Designer, which no registry
 * serves. JFace's own ComboFieldEditor does the same work with the same constructor.
 */
package com.swtdesigner.preference;

import org.eclipse.swt.widgets.Composite;

public class ComboFieldEditor extends org.eclipse.jface.preference.ComboFieldEditor {
	public ComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent) {
		super(name, labelText, entryNamesAndValues, parent);
	}
}
