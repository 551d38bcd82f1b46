/*
 * Asks for a single masked password in a small dialog centered on the monitor, with the caller's
 * title on the window. The typed text is copied into pass only when OK is pressed. As a result,
 * getText returns null after Cancel, after the window is closed, or before the dialog closes.
 */
package ru.telronor.bclient.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PassDialog extends Dialog {

	private Text text;
	/**
	 * Null until OK is pressed; an empty field on OK yields an empty string, not null.
	 */
	private String pass = null;
	private String title;

	public PassDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	private void updateOkButton() {
	}

	@Override
	public boolean close() {
		return super.close();
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		final GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);

		final Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 1;
		composite.setLayout(gridLayout_1);

		text = new Text(composite, SWT.PASSWORD | SWT.BORDER);
		// The field is centered in its cell and asks for 100 pixels of width.
		final GridData gd_text = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd_text.widthHint = 100;
		text.setLayoutData(gd_text);
		updateOkButton();
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			pass = text.getText();
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor monitor = shell.getMonitor();
		Rectangle monitorArea = monitor.getBounds();

		// Centers the dialog on the shell's monitor: x is the left edge plus half the spare width.
		// For example, a 300-pixel dialog on a 1280-pixel monitor at x=0 gets x = 490.
		int x = monitorArea.x + (monitorArea.width - initialSize.x) / 2;
		int y = monitorArea.y + (monitorArea.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(title);
		super.configureShell(newShell);
	}

	public String getText() {
		return pass;
	}
}
