/*
 * Shows a read-only dialog that prints a list of letters one after another in a single scrolling
 * text box, under a group titled by the caller. createDialogArea builds the whole text once from
 * the list given to the constructor. The dialog offers only an OK button, which setReadOnly can
 * disable, and its size is fixed at 470 by 357 pixels.
 */
package ru.telronor.bclient.dialogs;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.model.Letter;

public class NewLetterList extends Dialog {

	
	private Text bodyText;
	private Button okButton = null;
	private boolean readOnly = false;
	private String title = ""; //$NON-NLS-1$
	private List<Letter> list;
	
	public NewLetterList(Shell parentShell, List<Letter> list, String title) {
		super(parentShell);
		this.title = title;
		this.list = list;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);
		
		Group group = new Group(container, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group.setLayout(new GridLayout());

		Composite composite = new Composite(group, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		composite.setLayout(new GridLayout());
		
		bodyText = new Text(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		GridData gd_bodyText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_bodyText.heightHint = 209;
		bodyText.setLayoutData(gd_bodyText);
			
		// cnt numbers only the letters actually shown, and it advances only when the list holds
		// more than one letter. It also decides the separator, so a one-letter list gets neither a
		// number nor a separator. Letters whose body is exactly no_sms_notify are skipped and take
		// no number.
		int cnt = 1;
		if (!list.isEmpty()) {
			// The body and send file name of every letter are dereferenced, so neither may be
			// null. An empty file name means no attachment line is printed.
			for (Letter let : list) {
				if (let.getBody().equals("no_sms_notify")) { //$NON-NLS-1$
					continue;
				}
				if (cnt > 1)
					bodyText.append("----------------------------------------------------------------------\n\n"); //$NON-NLS-1$
				if (list.size() > 1) {
					bodyText.append("сообщение № " + cnt++ + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				bodyText.append("от: " + let.getRecipient() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				bodyText.append("тема: " + let.getSubject() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
				bodyText.append("" + let.getBody()); //$NON-NLS-1$
				if (!let.getSendFileName().isEmpty()) {
					bodyText.append("\nПрикрепленный файл: " + let.getSendFileName());
					System.out.println(":" + let.getSendFileName() + ":");
				}
				bodyText.append("\n"); //$NON-NLS-1$
			}
		}
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true); //$NON-NLS-1$
		okButton.setEnabled(!readOnly);
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(470, 357);
	}	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Новые сообщения"); //$NON-NLS-1$
	}

	/**
	 * Before the buttons exist, only the flag is stored, and createButtonsForButtonBar applies it
	 * to OK.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (okButton != null) {
			okButton.setEnabled(!readOnly);
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

}
