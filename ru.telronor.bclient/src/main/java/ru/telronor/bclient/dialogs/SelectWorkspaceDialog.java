/*
 * A modal dialog that collects a short name and a folder path for a database, with its title
 * showing add mode or edit mode. The constructor seeds both fields, with null treated as an empty
 * string, and a browse button can replace the path through a directory chooser. OK is accepted
 * only when both text fields are non-empty; Cancel sets both fields to null, so callers can tell
 * the two outcomes apart through getName and getPath.
 */
package ru.telronor.bclient.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SelectWorkspaceDialog extends Dialog {

	private static final String ADD_MODE = "Добавление новой БД";
	private static final String EDIT_MODE = "Редактирование БД";

	private static final String _StrInfo = "Пожалуйста, выберите каталог, в котором хотите создать новый БД";
	private static final String _StrError = "Вы должны установить каталог";
	private static final String _StrMsg = "Выберите организацию или создайте новую.";

	private Text pathText;
	private Text nameText;

	/**
	 * Affects only the shell title set in configureShell.
	 */
	private boolean isAddMode = true;
	

	private String name = "";
	private String path = "";

	/**
	 * A null name or path leaves the field as an empty string, so createDialogArea and the browse
	 * handler can use them without null checks.
	 */
	public SelectWorkspaceDialog(Shell parentShell, boolean isAddMode, String path, String name) {
		super(parentShell);
		this.isAddMode = isAddMode;
		if (name != null)
			this.name = name;
		if (path != null)
			this.path = path;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		container.setLayout(gridLayout);

		Label label = new Label(container, SWT.NONE);
		label.setText("Краткое название:");

		nameText = new Text(container, SWT.BORDER);
		GridData nameGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameGridData.widthHint = 200;
		
		nameText.setLayoutData(nameGridData);
		
		if (name != null) {
			nameText.setText(name);
		}
		
		// An empty label fills the third grid cell of the name row, so the path label starts the
		// next row.
		new Label(container, SWT.NONE);
		Label pathLabel = new Label(container, SWT.NONE);

		pathLabel.setText("Путь к БД:");
		pathText = new Text(container, SWT.BORDER);
		GridData pathGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pathText.setLayoutData(pathGridData);
		
		if (path != null) {
			pathText.setText(path);
		}

		Button button = new Button(container, SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog directoryDialog = new DirectoryDialog(getParentShell());
				directoryDialog.setText("Выбор рабочей папки БД");
				directoryDialog.setMessage(_StrInfo);
				// The chooser opens at the current path. An empty path leaves the starting folder
				// up to the platform.
				directoryDialog.setFilterPath(path);
				String pick = directoryDialog.open();
				if (pick == null && path.length() == 0) {
					return;
				}
				// A cancelled chooser returns null and leaves both the path field and the text box
				// unchanged.
				if (pick != null) {
					path = pick;
					pathText.setText(path);
				}
			}
		});

		button.setText("...");

		return container;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", true);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		if (isAddMode) {
			newShell.setText(ADD_MODE);
		} else {
			newShell.setText(EDIT_MODE);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Returning before super.buttonPressed keeps the dialog open, so the user can fix the
			// empty name.
			if (nameText.getText().isEmpty()) {
				MessageDialog.openWarning(getParentShell(), "Добавление новой организации",
						"Задайте краткое наименование организации");
				return;
			}
			// The name is stored before the path check, so a rejected path still leaves the typed
			// name in the field.
			name = nameText.getText();
			if (pathText.getText() == null || pathText.getText().isEmpty()) {
				MessageDialog.openWarning(getParentShell(), "Добавление новой организации", "Укажите путь к папке");
				return;
			}
			// The text box is read only here, so a path typed by hand is accepted the same way as
			// one picked with the browse button.
			path = pathText.getText();
		}
		if (buttonId == IDialogConstants.CANCEL_ID) {
			// Null, not empty, marks a cancelled dialog, even when the browse button had already
			// changed the path.
			path = null;
			name = null;
		}
		super.buttonPressed(buttonId);
	}

}
