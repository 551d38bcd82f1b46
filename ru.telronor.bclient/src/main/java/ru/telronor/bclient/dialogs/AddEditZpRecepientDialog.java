/*
 * A modal dialog that enters or shows one salary recipient: its number, account, sum and full
 * name. The caller fills the initial string fields through the setters before open(), and
 * createDialogArea copies them into Text widgets, which can be edited unless viewOnly is set.
 * Pressing OK runs updateMsg, which checks the fields in order and stops at the first failure with
 * an error box. Only when every check passes does it build a new ZpRecepient, which getResult
 * returns. readOnly controls the OK button, while viewOnly controls only whether the fields can be
 * edited.
 */
package ru.telronor.bclient.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.ZpRecepient;

public class AddEditZpRecepientDialog extends Dialog {

	/**
	 * Stays null until the button bar is built, which is why setReadOnly checks it before use.
	 */
	private Button okButton = null;

	private boolean readOnly = false;

	private Text NumText;
	private Text AccText;
	private Text SumText;
	private Text LastNameText;
	private Text FirstNameText;
	private Text MiddleNameText;

	/**
	 * These initial values are read only when the dialog area is created, so they must be set
	 * before open(). Edits in the widgets never flow back into them; the edited data is available
	 * only through getResult.
	 */
	private String numText = "";
	private String accText = "";
	private String sumText = "";
	private String lastNameText = "";
	private String firstNameText = "";
	private String middleNameText = "";
	private boolean viewOnly;
	/**
	 * Starts as an empty ZpRecepient and is replaced only after a successful validation, so a
	 * cancelled dialog returns this default.
	 */
	private ZpRecepient zpRecepient = new ZpRecepient();

	public AddEditZpRecepientDialog(Shell parentShell, boolean viewOnly) {
		super(parentShell);
		this.viewOnly = viewOnly;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// A one-column container holds a two-column grid of label and text pairs.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);

		Composite headerComposite = new Composite(container, SWT.NONE);
		headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		headerComposite.setLayout(gridLayout2);

		Label label_1 = new Label(headerComposite, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_1.setText("Порядковый номер:");
		NumText = new Text(headerComposite, SWT.BORDER);
		NumText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		NumText.setText(numText);
		NumText.setEditable(!viewOnly);

		Label label_2 = new Label(headerComposite, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_2.setText("Номер счета:");

		AccText = new Text(headerComposite, SWT.BORDER);
		GridData gd_bodyText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The width hint gives the account field room for its 20 digits.
		gd_bodyText.widthHint = 200;
		AccText.setLayoutData(gd_bodyText);
		AccText.setText(accText);
		AccText.setEditable(!viewOnly);

		Label label_3 = new Label(headerComposite, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_3.setText("Сумма:");
		SumText = new Text(headerComposite, SWT.BORDER);
		SumText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		SumText.setText(sumText);
		SumText.setEditable(!viewOnly);

		Label label_4 = new Label(headerComposite, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_4.setText("Фамилия:");
		LastNameText = new Text(headerComposite, SWT.BORDER);
		LastNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		LastNameText.setText(lastNameText);
		LastNameText.setEditable(!viewOnly);

		Label label_7 = new Label(headerComposite, SWT.NONE);
		label_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_7.setText("Имя:");
		FirstNameText = new Text(headerComposite, SWT.BORDER);
		FirstNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		FirstNameText.setText(firstNameText);
		FirstNameText.setEditable(!viewOnly);

		Label label_5 = new Label(headerComposite, SWT.NONE);
		label_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_5.setText("Отчество:");
		MiddleNameText = new Text(headerComposite, SWT.BORDER);
		MiddleNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		MiddleNameText.setText(middleNameText);
		MiddleNameText.setEditable(!viewOnly);

		return container;
	}

	public String getFirstNameText() {
		return firstNameText;
	}

	public void setFirstNameText(String firstNameText) {
		this.firstNameText = firstNameText;
	}

	public String getNumText() {
		return numText;
	}

	public void setNumText(String numText) {
		this.numText = numText;
	}

	public String getAccText() {
		return accText;
	}

	public void setAccText(String accText) {
		this.accText = accText;
	}

	public String getSumText() {
		return sumText;
	}

	public void setSumText(String sumText) {
		this.sumText = sumText;
	}

	public String getLastNameText() {
		return lastNameText;
	}

	public void setLastNameText(String lastNameText) {
		this.lastNameText = lastNameText;
	}

	public String getMiddleNameText() {
		return middleNameText;
	}

	public void setMiddleNameText(String middleNameText) {
		this.middleNameText = middleNameText;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);
		// Applies a readOnly value set before the buttons exist; later changes go through
		// setReadOnly.
		okButton.setEnabled(!readOnly);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Centers the dialog on the monitor the shell is on.
	 *
	 * @param initialSize the initial size of the dialog
	 * @return the initial location of the dialog
	 */
	protected Point getInitialLocation(Point initialSize) {
		// Centers the dialog on the shell's own monitor, offset by that monitor's origin. For
		// example, bounds x=1920 and width=1920 with a 600-pixel dialog give x = 1920 + 660 =
		// 2580.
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
		newShell.setText("Получатель з\\п");
	}

	/**
	 * Checks each field in screen order and returns false at the first failure, after showing its
	 * message. Nothing is stored in zpRecepient unless every check passes.
	 */
	public boolean updateMsg() {
		ZpRecepient _zpRecepient = new ZpRecepient();
		if(NumText.getText().isEmpty())
		{
			MessageDialog.openError(getShell(), "Ошибка",
					"Укажите порядковый номер клиента з/п");
			return false;
		}
		try
		{
			// Input such as "12a", or a number beyond the int range, makes Integer.valueOf throw,
			// and the exception is reported as a bad format.
			_zpRecepient.setNumber(Integer.valueOf(NumText.getText()));
		}
		catch (Exception e) {
			MessageDialog.openError(getShell(), "Ошибка",
					"Неверный формат порядкового номера");
			return false;
		}
		if(AccText.getText().isEmpty())
		{
			MessageDialog.openError(getShell(), "Ошибка",
					"Укажите лицевой счет получателя");
			return false;
		}
		// Requires exactly 20 digits, so a 20-character value that contains a letter also fails,
		// even though the message mentions only the length.
		if (!AccText.getText().matches("\\d{20}")) {
			MessageDialog.openError(getShell(), "Ошибка",
					"Длина счета должна быть 20 символов");
			return false;
		}

		// The entered account must equal what Utils.CheckAccount returns for it; any difference is
		// reported with both values.
		String rightAcc = Utils.CheckAccount(42202906L, AccText.getText());
		if (!AccText.getText().equals(rightAcc)) {
			MessageDialog.openError(
					getShell(),
					"Ошибка",
					String.format(
							"Неверный ключ счета. Указано %s, должно быть %s",
							AccText.getText(), rightAcc));
			return false;
		}
		_zpRecepient.setPersonalAcc(new Account(AccText.getText()));
		if(SumText.getText().isEmpty())
		{
			MessageDialog.openError(getShell(), "Ошибка",
					"Укажите сумму");
			return false;
		}
		// A decimal comma is turned into a dot, so "1500,50" parses as 1500.5; zero and negative
		// sums are rejected before the value is stored.
		String sum = SumText.getText().replace(",",".");
		try
		{
			if (Double.parseDouble(sum) <= 0) {
				MessageDialog.openError(getShell(), "Ошибка",
						"Сумма должна быть > 0");
				return false;
			}
			_zpRecepient.setSum(Double.parseDouble(sum));
		}
		catch (Exception e) {
			MessageDialog.openError(getShell(), "Ошибка",
					"Неверный формат суммы");
			return false;
		}
		if(LastNameText.getText().isEmpty())
		{
			MessageDialog.openError(getShell(), "Ошибка",
					"Укажите фамилию");
			return false;
		}
		_zpRecepient.setLastName(LastNameText.getText());
		if(FirstNameText.getText().isEmpty())
		{
			MessageDialog.openError(getShell(), "Ошибка",
					"Укажите имя");
			return false;
		}
		_zpRecepient.setFirstName(FirstNameText.getText());
		// An empty middle name is stored as "-" instead of an empty string.
		if(MiddleNameText.getText().isEmpty())
		{
			_zpRecepient.setMiddleName("-");
		}
		else
		{
			_zpRecepient.setMiddleName(MiddleNameText.getText());
		}
		// The result is replaced only here, after all checks have passed.
		zpRecepient = _zpRecepient;
		return true;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (okButton != null)
			okButton.setEnabled(!readOnly);
	}

	public ZpRecepient getResult() {
		return zpRecepient;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		// Cancel always closes the dialog. OK closes it only when the dialog is not read-only and
		// updateMsg succeeds, and any other button id is ignored.
		if (buttonId == IDialogConstants.CANCEL_ID)
			super.buttonPressed(buttonId);
		if (buttonId == IDialogConstants.OK_ID && !readOnly) {
			if (updateMsg())
				super.buttonPressed(buttonId);
		}
	}

}
