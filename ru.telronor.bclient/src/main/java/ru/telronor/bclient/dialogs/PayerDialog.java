/*
 * Edits a Payer passed in by the caller, prefilling every widget from it and writing the results
 * back into the same object when OK succeeds. On OK, updatePayer checks the fields in a fixed
 * order and throws at the first failure; buttonPressed shows that message in an error box and
 * keeps the dialog open. The preference "not_access_ed101" hides the BIC and account widgets and
 * skips the account checks and the account write. Losing focus in the BIC field passes the located
 * bank's BIC to the account field. The sole-proprietor checkbox forces the KPP to "0" and adds or
 * removes an account prefix.
 */
package ru.telronor.bclient.dialogs;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.widgets.FilteredKeyAdapter;
import ru.telronor.bclient.widgets.edits.AccountText;
import ru.telronor.bclient.widgets.edits.BicText;
import ru.telronor.bclient.widgets.edits.InnText;
import ru.telronor.bclient.widgets.edits.KppText;

public class PayerDialog extends Dialog {

	/**
	 * The prefix placed into an empty account field when the sole-proprietor box is checked, and
	 * cleared again only if the field still holds exactly this text when the box is unchecked.
	 */
	private static final String ACC408 = "408";
	private static final String INVALID_FIELD = "Поле '%s' заполнено неверно";
	private static final String FILL_THE_FIELD = "Данные не заполнены: %s";

	private Text nameText;
	private Combo subject;
	private Combo state;

	private Payer payer;
	private BicText bicText;
	private InnText innText;
	private KppText kppText;
	private AccountText accountText;
	private Button indPredButton;
	/**
	 * Read from the preference each time the dialog area is built. When true, the bank and account
	 * widgets are hidden and the account is neither validated nor written.
	 */
	private boolean enableAcc;

	public Payer getPayer() {
		return payer;
	}

	public PayerDialog(Shell parentShell, Payer payer) {
		super(parentShell);
		// The payer is edited in place, and getPayer returns this same instance.
		Assert.isNotNull(payer);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
		this.payer = payer;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		enableAcc = BcPlugin.getDefault().getPreferenceStore().getBoolean("not_access_ed101");
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);

		indPredButton = new Button(container, SWT.CHECK);
		indPredButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		indPredButton.setText("Индивидуальный предприниматель");
		indPredButton.setSelection(payer.isIndPred());
		indPredButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateKpp();
				// For example, with an empty account, checking the box puts "408" in the field;
				// unchecking it clears "408" but leaves a longer number such as "40802..."
				// untouched.
				if (accountText.getText().isEmpty() && indPredButton.getSelection())
					accountText.setText(ACC408);

				if (!indPredButton.getSelection() && accountText.getText().equals(ACC408))
					accountText.setText("");
			}
		});

		Composite regionComposite = new Composite(container, SWT.NONE);
		regionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 4;
		regionComposite.setLayout(gridLayout_1);

		Label regionLabel = new Label(regionComposite, SWT.NONE);
		regionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		regionLabel.setText("Регион:");

		subject = new Combo(regionComposite, SWT.BORDER);
		subject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The payer's current region goes first and is selected. The indexOf search starting at 1
		// then finds it among the presets, and that duplicate is removed. For example, "респ.
		// Татарстан" gives [Татарстан, Марий Эл, Татарстан]; indexOf(...,1) returns 2, and item 2
		// is removed.
		if (!payer.getSubject().isEmpty()) {
			subject.add(payer.getSubject());
			subject.select(0);
		}
		subject.add("респ. Марий Эл");
		subject.add("респ. Татарстан");
		// убрать из списка повтор текущего значения
		int index = -1;
		index = subject.indexOf(payer.getSubject(), 1);
		if (index > 0)
			subject.remove(index);
		subject.setTextLimit(100);

		Label localityLabel = new Label(regionComposite, SWT.NONE);
		localityLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		localityLabel.setText("Нас. пункт:");

		state = new Combo(regionComposite, SWT.BORDER);
		state.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if (!payer.getState().isEmpty()) {
			state.add(payer.getState());
			state.select(0);
		}
		state.add("г. Йошкар-Ола");
		state.add("г. Волжск");
		state.add("г. Козьмодемьянск");
		state.add("г. Казань");
		state.add("п. Медведево");
		state.add("п. Советский");
		state.add("п. Параньга");
		index = -1;
		// Applies the same de-duplication to the locality list, so a preset that matches the
		// payer's locality appears only once, at index 0.
		index = state.indexOf(payer.getState(), 1);
		if (index > 0)
			state.remove(index);
		state.setTextLimit(100);

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		nameLabel.setText("Наименование организации (ФИО предпринимателя):");

		nameText = new Text(container, SWT.BORDER | SWT.WRAP);
		nameText.setTextLimit(160);
		GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_nameText.heightHint = 60;
		gd_nameText.widthHint = 300;
		nameText.setLayoutData(gd_nameText);
		nameText.setText(payer.getName());
		// Key input in the name field goes through FilteredKeyAdapter.
		nameText.addKeyListener(new FilteredKeyAdapter());

		Composite innKppComposite = new Composite(container, SWT.NONE);
		innKppComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 4;
		innKppComposite.setLayout(gridLayout_2);

		Label innLabel = new Label(innKppComposite, SWT.NONE);
		innLabel.setText("ИНН");

		innText = new InnText(innKppComposite, SWT.BORDER);
		GridData gd_innText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_innText.widthHint = 100;
		innText.setLayoutData(gd_innText);
		innText.setText(payer.getInn());

		Label kppLabel = new Label(innKppComposite, SWT.NONE);
		kppLabel.setText("КПП");

		kppText = new KppText(innKppComposite, SWT.BORDER);
		GridData gd_kppText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_kppText.widthHint = 120;
		kppText.setLayoutData(gd_kppText);
		kppText.setText(payer.getKpp());

		Composite bicComposite = new Composite(container, SWT.NONE);
		bicComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 4;
		bicComposite.setLayout(gridLayout_3);

		Label bicLabel = new Label(bicComposite, SWT.NONE);
		bicLabel.setText("БИК");

		bicText = new BicText(bicComposite, SWT.BORDER);
		bicText.setLayoutData(new GridData(100, SWT.DEFAULT));
		bicText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				updateBankInfo();
			}
		});
		// A BIC of 0 counts as not set, and the fixed default value is shown instead.
		if (payer.getBank().getBic() != 0)
			bicText.setText(Long.valueOf(payer.getBank().getBic()).toString());
		else
			bicText.setText(Long.valueOf(42202906L).toString());

		Label accountLabel = new Label(bicComposite, SWT.NONE);
		accountLabel.setText("Счет");

		accountText = new AccountText(bicComposite, SWT.BORDER);
		GridData gd_accountText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_accountText.widthHint = 221;
		accountText.setLayoutData(gd_accountText);
		accountText.setText(payer.getAccount().getNumber());

		// Hiding only affects display; the widgets still exist, and bicText is still validated in
		// updatePayer.
		bicLabel.setVisible(!enableAcc);
		bicText.setVisible(!enableAcc);
		accountLabel.setVisible(!enableAcc);
		accountText.setVisible(!enableAcc);

		// Runs once after both bicText and accountText exist, so the account field gets a BIC from
		// the initial text before any focus change. updateKpp then applies the initial checkbox
		// state.
		updateBankInfo();

		updateKpp();

		return container;
	}

	/**
	 * Checking the box sets the KPP to "0" and disables the field. Unchecking re-enables it but
	 * leaves the "0" for the user to replace.
	 */
	protected void updateKpp() {
		if (indPredButton.getSelection())
			kppText.setText("0");
		kppText.setEnabled(!indPredButton.getSelection());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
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
		newShell.setText("Плательщик");
	}

	/**
	 * Skips the work if the BIC widget is missing or disposed. When no bank is located, the
	 * account field receives 0 as its BIC.
	 */
	private void updateBankInfo() {
		if (bicText == null || bicText.isDisposed())
			return;

		BanksDict dict = bicText.getBankLocated();
		if (dict == null) {
			accountText.setBic(0L);
		} else {
			accountText.setBic(dict.getBic());
		}

	}

	private void updatePayer() throws ApplicationException {

		// The checks run in this order and stop at the first failure: region, locality, name
		// (empty, then characters), INN, KPP, BIC, then the account when shown.
		if (subject.getText().trim().isEmpty())
			throw new ApplicationException(String.format(FILL_THE_FIELD, "Регион"));

		if (state.getText().trim().isEmpty())
			throw new ApplicationException(String.format(FILL_THE_FIELD, "Населенный пункт"));

		if (nameText.getText().trim().isEmpty())
			throw new ApplicationException(String.format(FILL_THE_FIELD, "Наименование"));

		if (!Utils.checkTextFieldValid(nameText.getText()))
			throw new ApplicationException(String.format("Текст содержит недопустимые символы: %s", "Наименование"));

		if (innText.getText().trim().isEmpty())
			throw new ApplicationException(String.format(FILL_THE_FIELD, "ИНН"));

		if (!innText.isValid())
			throw new ApplicationException(String.format(INVALID_FIELD, "ИНН"));

		// An empty KPP is rejected only for non-proprietors, but kppText.isValid is checked in
		// every case, including the forced "0".
		if (!indPredButton.getSelection() && kppText.getText().trim().isEmpty())
			throw new ApplicationException(String.format(FILL_THE_FIELD, "КПП"));

		if (!kppText.isValid())
			throw new ApplicationException(String.format(INVALID_FIELD, "КПП"));

		if (!bicText.isValid())
			throw new ApplicationException(String.format(INVALID_FIELD, "БИК банка"));

		// The account checks come before anything is written to payer, so an account error
		// leaves it unchanged.
		if (!enableAcc){
			if (accountText.getText().trim().isEmpty())
				throw new ApplicationException(String.format(FILL_THE_FIELD, "Расчетный счет"));
	
			if (!accountText.isValid())
				throw new ApplicationException(String.format(INVALID_FIELD, "Расчетный счет"));
		}

		// The name is stored trimmed, while INN and KPP are stored as typed.
		payer.setName(nameText.getText().trim());
		payer.setInn(innText.getText());
		payer.setKpp(kppText.getText());
		payer.setBank(bicText.getBankLocated().toBank());

		// When the account widgets are hidden, the payer keeps its existing account.
		if (!enableAcc)
			payer.setAccount(new Account(accountText.getText()));

		payer.setIndPred(indPredButton.getSelection());
		// Region and locality are stored without trimming, although the emptiness checks above
		// trimmed them.
		payer.setSubject(subject.getText());
		payer.setState(state.getText());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			try {
				updatePayer();
			} catch (ApplicationException e) {
				MessageDialog.openError(getShell(), "Ошибка", e.getMessage());
				// Returning before the inherited handling keeps the dialog open so the user can
				// correct the field named in the message.
				return;
			}
		}
		super.buttonPressed(buttonId);
	}
}
