/*
 * Modal JFace dialog that edits a Payer in place. createDialogArea builds an
 * individual-entrepreneur checkbox, region and locality combos, a name box, INN/KPP fields and
 * BIC/account fields, all seeded from the payer. Listeners keep KPP and the account field in step
 * with the checkbox and pass the located bank's BIC to the account field. Pressing OK runs
 * updatePayer, which checks the fields in a fixed order and only then copies values back into the
 * same Payer. On the first failure an error box is shown and the dialog stays open; callers read
 * the result through getPayer.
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
	 * Account prefix put into an empty account field when the entrepreneur box is ticked, and
	 * cleared again on untick only if the field still holds exactly this prefix.
	 */
	private static final String ACC408 = "408"; //$NON-NLS-1$
	private static final String INVALID_FIELD = "Поле '%s' заполнено неверно";
	private static final String FILL_THE_FIELD = "Данные не заполнены: %s"; //$NON-NLS-1$

	private Text nameText;
	private Combo subject;
	private Combo state;

	/**
	 * The caller's object, not a copy; updatePayer writes into it and getPayer returns the same
	 * reference.
	 */
	private Payer payer;

	private BicText bicText;
	private InnText innText;
	private KppText kppText;
	private AccountText accountText;
	private Button indPredButton;
	/**
	 * Read from the preference store when the dialog area is built; when true, the BIC and account
	 * rows are hidden and the account is neither checked nor written back.
	 */
	private boolean enableAcc;

	public Payer getPayer() {
		return payer;
	}

	/**
	 * The null check matters because createDialogArea reads the payer's fields without further
	 * guards.
	 */
	public PayerDialog(Shell parentShell, Payer payer) {

		super(parentShell);

		Assert.isNotNull(payer);

		setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);

		this.payer = payer;

	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Read before any widget is built, because the visibility block at the end of this method
		// and updatePayer both depend on it.
		enableAcc = BcPlugin.getDefault().getPreferenceStore().getBoolean("not_access_ed101");			 //$NON-NLS-1$

		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);

		{
			indPredButton = new Button(container, SWT.CHECK);
			indPredButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			indPredButton.setText("Индивидуальный предприниматель");
			indPredButton.setSelection(payer.isIndPred());
			indPredButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// updateKpp runs first so ticking forces KPP to "0" and disables it before the
					// account prefix is toggled; an account number the user typed is left alone in
					// both branches.
					updateKpp();

					if (accountText.getText().isEmpty() && indPredButton.getSelection())
						accountText.setText(ACC408);
					if (!indPredButton.getSelection() && accountText.getText().equals(ACC408))
						accountText.setText(""); //$NON-NLS-1$

				}
			});
		}

		Composite regionComposite = new Composite(container, SWT.NONE);
		regionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout regionLayout = new GridLayout();
		regionLayout.numColumns = 4;
		regionComposite.setLayout(regionLayout);

		{
			Label regionLabel = new Label(regionComposite, SWT.NONE);
			regionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			regionLabel.setText("Регион:");
		}

		{
			subject = new Combo(regionComposite, SWT.BORDER);
			subject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			// The current value goes in at index 0 and is selected, ahead of the predefined
			// entries.
			if (!payer.getSubject().isEmpty()) {
				subject.add(payer.getSubject());
				subject.select(0);
			}

			subject.add("респ. Марий Эл"); //$NON-NLS-1$
			subject.add("респ. Татарстан"); //$NON-NLS-1$

			// drop the predefined entry that duplicates the current value
			int i = -1;
			// The search starts at index 1 so it skips the inserted current value. Example: for a
			// current subject of "респ. Татарстан" the items are [Татарстан, Марий Эл, Татарстан];
			// indexOf returns 2 and the repeated entry is removed.
			i = subject.indexOf(payer.getSubject(), 1);
			if (i > 0) subject.remove(i);
			subject.setTextLimit(100);

		}

		{
			Label localityLabel = new Label(regionComposite, SWT.NONE);
			localityLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			localityLabel.setText("Нас. пункт:");
		}

		{
			state = new Combo(regionComposite, SWT.BORDER);
			state.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			if (!payer.getState().isEmpty()) {
				state.add(payer.getState());
				state.select(0);
			}

			state.add("г. Йошкар-Ола"); //$NON-NLS-1$
			state.add("г. Волжск"); //$NON-NLS-1$
			state.add("г. Козьмодемьянск"); //$NON-NLS-1$
			state.add("г. Казань"); //$NON-NLS-1$
			state.add("п. Медведево"); //$NON-NLS-1$
			state.add("п. Советский"); //$NON-NLS-1$
			state.add("п. Паранга");  //$NON-NLS-1$

			// drop the predefined entry that duplicates the current value
			int i = -1;
			// Same scheme as the region combo: index 0 holds the current locality, and a matching
			// predefined entry from index 1 on is removed.
			i = state.indexOf(payer.getState(), 1);
			if (i > 0) state.remove(i);
			state.setTextLimit(100);
		}

		{
			Label nameLabel = new Label(container, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			nameLabel.setText("Наименование организации (ФИО предпринимателя):");
		}

		{
			nameText = new Text(container, SWT.BORDER | SWT.WRAP);
			nameText.setTextLimit(160);
			GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			gd_nameText.heightHint = 60;
			gd_nameText.widthHint = 300;
			nameText.setLayoutData(gd_nameText);
			nameText.setText(payer.getName());
			nameText.addKeyListener(new FilteredKeyAdapter());
		}

		Composite innComposite = new Composite(container, SWT.NONE);
		innComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout innLayout = new GridLayout();
		innLayout.numColumns = 4;
		innComposite.setLayout(innLayout);

		{
			Label innLabel = new Label(innComposite, SWT.NONE);
			innLabel.setText("ИНН");
		}

		{
			innText = new InnText(innComposite, SWT.BORDER);
			GridData gd_innText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			gd_innText.widthHint = 100;
			innText.setLayoutData(gd_innText);
			innText.setText(payer.getInn());
		}

		{
			Label kppLabel = new Label(innComposite, SWT.NONE);
			kppLabel.setText("КПП");
		}

		{
			kppText = new KppText(innComposite, SWT.BORDER);
			GridData gd_kppText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			gd_kppText.widthHint = 120;
			kppText.setLayoutData(gd_kppText);
			kppText.setText(payer.getKpp());
		}

		// /////////////////// banking details ////////////////////

		Composite bicComposite = new Composite(container, SWT.NONE);
		bicComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout bicLayout = new GridLayout();
		bicLayout.numColumns = 4;
		bicComposite.setLayout(bicLayout);

		Label bicLabel = new Label(bicComposite, SWT.NONE);
		bicLabel.setText("БИК");

		{
			bicText = new BicText(bicComposite, SWT.BORDER);
			bicText.setLayoutData(new GridData(100, -1));
			// Leaving the BIC field recomputes the BIC held by the account field, so account
			// validation follows the bank currently typed.
			bicText.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					updateBankInfo();
				}
			});

			// A BIC of 0 means the payer has no bank yet, so a fixed default number is filled in
			// instead.
			if (payer.getBank().getBic() != 0)
				bicText.setText(Long.valueOf(payer.getBank().getBic()).toString());
			else
				bicText.setText(Long.valueOf(48860889).toString());
		}

		Label accountLabel = new Label(bicComposite, SWT.NONE);
		accountLabel.setText("Счет");

		{
			accountText = new AccountText(bicComposite, SWT.BORDER);
			GridData gd_accountText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_accountText.widthHint = 221;
			accountText.setLayoutData(gd_accountText);
			accountText.setText(payer.getAccount().getNumber());
		}

		// The hidden widgets are still created and filled, so updateBankInfo and the BIC lookup in
		// updatePayer keep working on them.
		if (enableAcc) {
			bicLabel.setVisible(false);
			bicText.setVisible(false);
			accountLabel.setVisible(false);
			accountText.setVisible(false);
		}

		// Initial sync, so the account field knows the BIC and the KPP state matches the checkbox
		// before the user touches anything.
		updateBankInfo();
		updateKpp();

		return container;

	}

	/**
	 * Ticked sets KPP to "0" and disables it; unticked only re-enables the field and leaves its
	 * current text in place.
	 */
	protected void updateKpp() {
		if (indPredButton.getSelection())
			kppText.setText("0"); //$NON-NLS-1$
		kppText.setEnabled(!indPredButton.getSelection());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,  "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}

	/**
	 * Return the initial location of the dialog.
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = this.getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();

		// Centres on the monitor holding the shell. Example: bounds x=1920, width=1920 and a
		// dialog 400 wide give x = 1920 + (1920 - 400) / 2 = 2680.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		// Set the title bar text
		newShell.setText("Плательщик");
	}

	/**
	 * Also reached from focusLost and from createDialogArea, so it returns quietly when the BIC
	 * widget does not exist yet or is already disposed.
	 */
	private void updateBankInfo() {
		if (bicText == null || bicText.isDisposed())
			return;

		BanksDict dict = bicText.getBankLocated();
		if (dict == null) {
			// No bank found for the typed BIC, so 0 is passed on as the account field's BIC.
			accountText.setBic(0L);
		} else {
			accountText.setBic(dict.getBic());
		}

	}

	/**
	 * Throws ApplicationException naming the first bad field. The checks run in order: region,
	 * locality, name (empty, then allowed characters), INN, KPP, BIC, then the account.
	 */
	private void updatePayer() throws ApplicationException{

		if (subject.getText().trim().isEmpty()) {
			throw new ApplicationException(
					String.format(FILL_THE_FIELD, "Регион"));
		}
		if (state.getText().trim().isEmpty()) {
			throw new ApplicationException(
					String.format(FILL_THE_FIELD, "Населенный пункт"));
		}
		if (nameText.getText().trim().isEmpty()) {
			throw new ApplicationException(
					String.format(FILL_THE_FIELD, "Наименование"));
		}

		if (!Utils.checkTextFieldValid(nameText.getText())) {
			throw new ApplicationException(
					String.format("Текст содержит недопустимые символы: %s", "Наименование"));
		}

		if (innText.getText().trim().isEmpty()) {
			throw new ApplicationException(
					String.format(FILL_THE_FIELD, "ИНН"));
		}

		if (!innText.isValid()) {
			throw new ApplicationException(
					String.format(INVALID_FIELD, "ИНН"));
		}


		// An empty KPP is accepted only for an individual entrepreneur, but the KPP validity check
		// below still runs in both cases.
		if (!indPredButton.getSelection() && kppText.getText().trim().isEmpty()) {
			throw new ApplicationException(
					String.format(FILL_THE_FIELD, "КПП"));
		}

		if (!kppText.isValid()) {
			throw new ApplicationException(
					String.format(INVALID_FIELD, "КПП"));
		}

		if (!bicText.isValid()) {
			throw new ApplicationException(
					String.format(INVALID_FIELD, "БИК банка"));
		}

		// The account checks come before anything is written to payer, so a failure in them
		// leaves it unchanged.
		if (!enableAcc) {

			if (accountText.getText().trim().isEmpty()) {
				throw new ApplicationException(
						String.format(FILL_THE_FIELD, "Расчетный счет"));
			}

			if (!accountText.isValid()) {
				throw new ApplicationException(
						String.format(INVALID_FIELD, "Расчетный счет"));
			}

		}

		// Only the name is trimmed on write; INN, KPP, region and locality are stored exactly as
		// typed.
		payer.setName(nameText.getText().trim());
		payer.setInn(innText.getText());
		payer.setKpp(kppText.getText());
		// The bank comes from the dictionary entry located for the typed BIC, not from the raw
		// text.
		payer.setBank(bicText.getBankLocated().toBank());

		if (!enableAcc) {
			payer.setAccount(new Account(accountText.getText()));
		}


		payer.setIndPred(indPredButton.getSelection());

		payer.setSubject(subject.getText());
		payer.setState(state.getText());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK validates; Cancel goes straight to the base handler and leaves the payer
		// untouched.
		if (buttonId == IDialogConstants.OK_ID) {

			try {
				updatePayer();
			} catch (ApplicationException e) {
				MessageDialog.openError(getShell(), "Ошибка", e.getMessage());
				// Returning here skips the base handler, so the dialog stays open for the user to
				// correct the field named in the message.
				return;
			}

		}
		// For OK this reaches JFace's okPressed, which sets the return code and closes the dialog.
		super.buttonPressed(buttonId);
	}

}
