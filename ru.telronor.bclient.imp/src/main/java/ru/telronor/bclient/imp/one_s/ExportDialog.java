/*
 * Modal JFace dialog that collects an export file path and two check-box flags, "Исходящие" and
 * "Входящие". The caller seeds fileNamePath, inExport and outExport through the setters before
 * open(); the widgets are built from those values, and the caller reads them back through the
 * getters after the dialog closes. The check boxes write their flags on every click, but the path
 * is copied from the text field only when OK is pressed. So after Cancel the getters still return
 * any flag the user toggled, together with the path that was passed in.
 */
package ru.telronor.bclient.imp.one_s;

import java.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.common.IConst;

public class ExportDialog extends Dialog {

	/**
	 * Holds the edited path while the dialog is open; fileNamePath receives its text only in
	 * buttonPressed on OK.
	 */
	private Text fileNamePathText;
	/**
	 * Assigned in createButtonsForButtonBar; the text field's modify listener enables it only
	 * while the field is non-empty.
	 */
	private Button okButton;
	private String fileNamePath;
	private boolean inExport;
	private boolean outExport;
	
	

	public boolean isInExport() {
		return inExport;
	}

	public void setInExport(boolean inExport) {
		this.inExport = inExport;
	}

	public boolean isOutExport() {
		return outExport;
	}

	public void setOutExport(boolean outExport) {
		this.outExport = outExport;
	}

	public String getFileNamePath() {
		return fileNamePath;
	}

	public void setFileNamePath(String fileNamePath) {
		this.fileNamePath = fileNamePath;
	}

	public ExportDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		
		final Label label = new Label(container, SWT.NONE);
		label.setText("Имя файла экспорта:");
		
		new Label(container, SWT.NONE);
		
		// The initial text comes from fileNamePath, so setFileNamePath has to be called before
		// open().
		fileNamePathText = new Text(container, SWT.BORDER);
		fileNamePathText.setText(fileNamePath);
		fileNamePathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// An empty path disables OK: clearing the field to "" turns OK off, and typing one
				// character turns it back on.
				okButton.setEnabled(fileNamePathText.getText().length() > 0);
			}
		});
		final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		fileNamePathText.setLayoutData(gridData);

		final Button selectFileButton = new Button(container, SWT.NONE);
		selectFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A save-mode file chooser proposes kl_to_1c.txt. A chosen path replaces the field
				// text, which also fires the modify listener; cancelling the chooser returns null
				// and leaves the field unchanged.
				final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFileName("kl_to_1c.txt");
				dialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
				String result = dialog.open();
				if (result != null) {
					fileNamePathText.setText(result);
				}
			}
		});
		selectFileButton.setText("Выбрать ...");
		
		final Button outButton = new Button(container, SWT.CHECK);
		outButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				outExport = outButton.getSelection();
			}
		});
		outButton.setSelection(outExport);
		outButton.setText("Исходящие");
		
		// This empty label fills the second column of the two-column grid, so the next check box
		// starts a new row.
		new Label(container, SWT.NULL);
		
		final Button inButton = new Button(container, SWT.CHECK);
		inButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				inExport = inButton.getSelection();
			}
		});
		inButton.setText("Входящие");
		inButton.setSelection(inExport);
		
		
		new Label(container, SWT.NULL);
		
        final Calendar cal = Calendar.getInstance();
        cal.setTime(IConst.TODAY);
        cal.add(Calendar.MONTH, 0);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, OK, "OK", true);
		// The initial OK state follows the seeded path, so a non-empty stored path opens with OK
		// already enabled.
		okButton.setEnabled(fileNamePath.length() > 0);
		createButton(parent, CANCEL, "Отмена", false);
	}

	/**
	 * Return the initial location of the dialog
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the monitor that holds its shell. For example, a 1920-wide monitor
		// at x=0 with a 400-wide dialog gives x = 0 + (1920 - 400) / 2 = 760.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	/**
	 * Configure the shell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Экспорт в 1С-Предприятие");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == OK) {
			// The text is read before super.buttonPressed because the JFace OK handling closes the
			// dialog and disposes the text widget.
			fileNamePath = fileNamePathText.getText();			
		}
		super.buttonPressed(buttonId);
	}
}
