/*
 * A JFace dialog asks for the account and the date or date range of a statement extract request.
 * When it opens, it fills an account combo from the payer dictionary and builds three radio
 * buttons; each button shows its own date choosers and records a request type. On OK, all four
 * chooser dates are copied into fields, and the dialog stays open if any of them is null. Callers
 * read the account, request type and dates through the getters after the dialog closes; after
 * Cancel these keep their initial values.
 */
package ru.telronor.bclient.dialogs;

import com.wdev91.comp4swt.core.DateChooser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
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

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.model.Payer;

public class SyncExtractsOptionDialog extends Dialog {

	private Combo accountsCombo;

	/**
	 * Holds the same account numbers as the combo, in the same order, and is rebuilt whenever
	 * fillAccountList runs.
	 */
	private List<String> accounts = new ArrayList<String>();
	/**
	 * Stays empty when there are no payers; otherwise it starts as the first combo item and
	 * follows combo selection events.
	 */
	private String selectedAccount = "";
	private boolean isLastExtract = true;

	/**
	 * These keep their construction-time values until OK is pressed, except dtPeriodStart, which
	 * createDialogArea moves back one month.
	 */
	private Date selectedDate = new Date(), dtWeek = new Date(), dtPeriodStart = new Date(), dtPeriodEnd = new Date();
	private DateChooser dcDate;
	private DateChooser dcWeek;
	private DateChooser dcPeriodStart;
	private DateChooser dcPeriodEnd;

	public SyncExtractsOptionDialog(Shell parentShell) {
		super(parentShell);
	}

	public List<String> getAccounts() {
		return accounts;
	}

	public String getSelectedAccount() {
		return selectedAccount;
	}

	/**
	 * Clears the combo and the list, then adds each payer's account number from populate(false) to
	 * both. Any exception, including a failed cast to Payer, goes to ExceptionHandler, and
	 * whatever was added before it stays. The combo must already exist.
	 */
	private void fillAccountList() {
		PayerDictProvider payerProvider = PayerDictProvider.getProvider();
		accountsCombo.removeAll();
		accounts.clear();
		try {
			Object[] oPayers = payerProvider.populate(false);
			for (Object obj : oPayers) {
				Payer payer = (Payer) obj;
				String number = payer.getAccount().getNumber();
				accountsCombo.add(number);
				accounts.add(number);
			}
			accountsCombo.select(0);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		container.setLayout(new GridLayout());

		SashForm sashForm = new SashForm(container, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		Composite bottom = new Composite(sashForm, SWT.FILL);
		GridLayout gridLayout_2 = new GridLayout();
		bottom.setLayout(gridLayout_2);

		Composite top = new Composite(bottom, SWT.FILL);
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		top.setLayout(gridLayout);

		Label label = new Label(top, SWT.NONE);
		label.setText("Выписка по счету");

		accountsCombo = new Combo(top, SWT.NONE);
		accountsCombo.setLayoutData(new GridData(160, SWT.DEFAULT));
		// Called only after accountsCombo is constructed, because fillAccountList writes into it.
		fillAccountList();
		accountsCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedAccount = accountsCombo.getText();
			}
		});
		accountsCombo.select(0);
		// With an empty combo, select(0) has nothing to pick, and this check keeps selectedAccount
		// as the empty string.
		if (accountsCombo.getItemCount() > 0) {
			selectedAccount = accountsCombo.getItem(0);
		}

		Composite forDateComposite = new Composite(bottom, SWT.NONE);
		forDateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 3;
		forDateComposite.setLayout(gridLayout_1);

		Button dayExtractButton = new Button(forDateComposite, SWT.RADIO);
		dayExtractButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,
				1, 1));
		// The listeners refer to choosers created further down; this works because they run only
		// on user clicks, after the whole dialog area is built.
		dayExtractButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dcWeek.setVisible(false);
				dcPeriodStart.setVisible(false);
				dcPeriodEnd.setVisible(false);
				dcWeek.setVisible(false);
				dcDate.setVisible(true);
				extractRequestType = SyncOptionsDialog.ExtractRequestType.ForDate;
			}
		});
		// Preselecting the day radio matches the initial ForDate request type and the initially
		// visible dcDate.
		dayExtractButton.setSelection(true);
		dayExtractButton.setText("Выписка за день");

		dcDate = new DateChooser(forDateComposite, SWT.BORDER);
		dcDate.setLayoutData(new GridData(100, SWT.DEFAULT));
		dcDate.setLayout(new GridLayout());
		dcDate.setVisible(true);
		dcDate.setFooterVisible(true);
		dcDate.setValue(Calendar.getInstance().getTime());
		// The empty label fills the third column of the three-column grid, so the next radio
		// button starts a new row; the period row uses all three columns with its two choosers.
		new Label(forDateComposite, SWT.NONE);

		Button weekExtractButton = new Button(forDateComposite, SWT.RADIO);
		weekExtractButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dcWeek.setVisible(true);
				dcDate.setVisible(false);
				dcPeriodStart.setVisible(false);
				dcPeriodEnd.setVisible(false);
				// The week radio maps to the Recent request type and shows only dcWeek.
				extractRequestType = SyncOptionsDialog.ExtractRequestType.Recent;
			}
		});
		weekExtractButton.setText("Выписка за неделю");

		dcWeek = new DateChooser(forDateComposite, SWT.BORDER);
		dcWeek.setLayoutData(new GridData(100, SWT.DEFAULT));
		dcWeek.setLayout(new GridLayout());
		dcWeek.setVisible(false);
		dcWeek.setFooterVisible(true);
		dcWeek.setValue(Calendar.getInstance().getTime());
		new Label(forDateComposite, SWT.NONE);

		Button button = new Button(forDateComposite, SWT.RADIO);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dcWeek.setVisible(false);
				dcDate.setVisible(false);
				dcPeriodStart.setVisible(true);
				dcPeriodEnd.setVisible(true);
				// The period radio shows both range choosers and hides the single-date ones.
				extractRequestType = SyncOptionsDialog.ExtractRequestType.ForPeriod;
			}
		});
		button.setText("Выписка за период");

		dcPeriodStart = new DateChooser(forDateComposite, SWT.BORDER);
		dcPeriodStart.setLayoutData(new GridData(100, SWT.DEFAULT));
		dcPeriodStart.setVisible(false);
		dcPeriodStart.setFooterVisible(true);
		// Calendar.add clamps to the end of the shorter month, so running on 31 March gives 28 or
		// 29 February as the default start.
		Calendar cc = Calendar.getInstance();
		cc.add(Calendar.MONTH, -1);
		dcPeriodStart.setValue(cc.getTime());
		dtPeriodStart = cc.getTime();
		dcPeriodStart.setLayout(new GridLayout());

		dcPeriodEnd = new DateChooser(forDateComposite, SWT.BORDER);
		dcPeriodEnd.setLayoutData(new GridData(100, SWT.DEFAULT));
		dcPeriodEnd.setVisible(false);
		dcPeriodEnd.setFooterVisible(true);
		dcPeriodEnd.setValue(Calendar.getInstance().getTime());
		dcPeriodEnd.setLayout(new GridLayout());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	// center the dialog on the monitor of its shell
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// For example, a monitor at x = 0 with width 1920 and a dialog 400 wide gives x = (1920 -
		// 400) / 2 = 760.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Запрос выписки");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// All four choosers are read, not only the visible ones, so a bad date in a hidden chooser
		// also keeps the dialog open. Cancel skips this block and leaves the fields unchanged.
		if (buttonId == IDialogConstants.OK_ID) {
			try {
				selectedDate = dcDate.getValue();
				dtWeek = dcWeek.getValue();
				dtPeriodStart = dcPeriodStart.getValue();
				dtPeriodEnd = dcPeriodEnd.getValue();
				// DateChooser.getValue дает null, если в поле не дата
				if (selectedDate == null || dtWeek == null || dtPeriodStart == null || dtPeriodEnd == null)
					throw new IllegalArgumentException();
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "Ошибка",
						"Введите правильную дату");
				// Returning before super.buttonPressed keeps the dialog open, so the user can
				// correct the date.
				return;
			}

		}
		super.buttonPressed(buttonId);
	}

	public boolean isLastExtract() {
		return isLastExtract;
	}

	/**
	 * Holds the dcDate value read on OK; before that, the time the dialog object was constructed.
	 */
	public Date getSelectedDate() {
		return selectedDate;
	}

	public Date getDtWeek() {
		return dtWeek;
	}

	public Date getDtPeriodStart() {
		return dtPeriodStart;
	}

	public Date getDtPeriodEnd() {
		return dtPeriodEnd;
	}

	public SyncOptionsDialog.ExtractRequestType getExtractRequestType() {
		return extractRequestType;
	}

	/**
	 * Starts as ForDate to match the preselected day radio, and only the radio listeners change
	 * it.
	 */
	private SyncOptionsDialog.ExtractRequestType extractRequestType = SyncOptionsDialog.ExtractRequestType.ForDate;
}
