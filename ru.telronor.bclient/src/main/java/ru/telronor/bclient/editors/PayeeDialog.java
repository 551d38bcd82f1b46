/*
 * An SWT/JFace dialog that edits one payee dictionary entry in place. createDialogArea builds
 * stacked bordered sections for the correspondent, its bank, the payment purpose, the tax fields
 * and a note, and fills each widget from the PayeeDict given to the constructor. Bank details come
 * from the BIC field: updateBank looks the BIC up in the bank dictionary and caches the match in
 * foundBank. It runs when the dialog opens, when the BIC field loses focus, and again on OK.
 * Pressing OK copies every widget's text back into the same PayeeDict, its Customer and its
 * DepartmentalInfo; Cancel writes nothing.
 */
package ru.telronor.bclient.editors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.PayeeDict;
import ru.telronor.bclient.widgets.edits.AccountText;
import ru.telronor.bclient.widgets.edits.BicText;
import ru.telronor.bclient.widgets.edits.InnText;
import ru.telronor.bclient.widgets.edits.KppText;

public class PayeeDialog extends Dialog {
	/**
	 * The entry being edited, held by reference, so OK changes the caller's own object; the
	 * constructor rejects null.
	 */
	private PayeeDict payeeDict;
	private BanksDictProvider bankProvider = BanksDictProvider.getProvider();
	/**
	 * Last dictionary match from updateBank, or null when the BIC text is not a number or has no
	 * match; buttonPressed copies it into the customer.
	 */
	private BanksDict foundBank = null;
	
	/**
	 * Widget fields stay null until createDialogArea runs, so updateBank and buttonPressed may
	 * only be called after the dialog area exists.
	 */
	private Text taxDocDate;
	private Text taxDocNo;
	private Text taxPaytKind;
	private Text paytReason;
	private Text taxPeriod;
	private Text okato;
	private Text cbc;
	private Text drawerStatus;
	private Text purpose;
	private Text comment;
	
	/**
	 * Read-only; updateBank is the only code that writes it.
	 */
	private Text corrAccount;
	private BicText bic;
	private Text bankName;
	private AccountText account;
	private Text name;
	private KppText kpp;
	private InnText innText;
	
	public PayeeDialog(Shell parentShell, PayeeDict payeeDict) {
        super(parentShell);
        // Eclipse Assert throws AssertionFailedException here, so a null entry fails at
        // construction rather than later in createDialogArea.
        Assert.isNotNull(payeeDict);
        this.payeeDict = payeeDict;
    }
	
	/**
	 * Parses the BIC text, looks it up and refreshes the bank name, correspondent account and the
	 * BIC held by the account field. With no match it shows a not-found message, clears the
	 * correspondent account and passes 0 as the BIC.
	 */
	private void updateBank() {
		// The BIC field is expected to hold digits only. Text that is not a number is treated
		// as a BIC with no matching bank.
		Long val = null;
		try {
			val = Long.valueOf(bic.getText());
		} catch (NumberFormatException e) {
			val = null;
		}
		try {
			// The database is queried only for a parsed number; otherwise the not-found branch
			// runs without a lookup.
			foundBank = (val != null) ? bankProvider.getBanksDictByBic(val) : null;
			if (foundBank != null) {
				bankName.setText(foundBank.getName());
				corrAccount.setText(foundBank.getCorrAccount().getNumber());
				account.setBic(foundBank.getBic());
			} else  {
				bankName.setText("Банк не найден в справочнике.");
				corrAccount.setText("");
				account.setBic(0L);
			}
		} catch (DatabaseException e) {
			// On a database failure the assignment to foundBank never completes, so it keeps its
			// previous value and the bank widgets keep their old text.
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The container comes from Dialog; its layout is replaced with one column so the five
		// sections stack vertically.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout containerLayout = new GridLayout();
		containerLayout.numColumns = 1;
		container.setLayout(containerLayout);
		{
			//Correspondent section
			Composite correspondentPanel = new Composite(container, SWT.BORDER);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				correspondentPanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				// Two columns: the left side holds the INN/KPP row and the name, and the right
				// side holds the account number.
				layout.numColumns = 2;
				correspondentPanel.setLayout(layout);
			}
			//left 
			Composite correspondentLeft = new Composite(correspondentPanel, SWT.NONE);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				correspondentLeft.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
				correspondentLeft.setLayout(layout);
			}
			//right
			Composite accountPanel = new Composite(correspondentPanel, SWT.NONE);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				accountPanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 2;
				accountPanel.setLayout(layout);
			}
			//ИНН КПП
			{
				Composite innKppPanel = new Composite(correspondentLeft, SWT.NONE);
				{
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
					innKppPanel.setLayoutData(gridData);
				}
				{
					GridLayout layout = new GridLayout();
					// Seven columns, one per control added below in this order: caption, spacer,
					// INN label, INN field, spacer, KPP label, KPP field.
					layout.numColumns = 7;
					innKppPanel.setLayout(layout);
				}	
				{
					Label innLabel = new Label(innKppPanel, SWT.NONE);
					innLabel.setText("Корреспондент");
				}
				{
					Label spacer1 = new Label(innKppPanel, SWT.NONE);
					spacer1.setText("     ");
				}
				{
					Label payerInnLabel = new Label(innKppPanel, SWT.NONE);
					payerInnLabel.setText("ИНН");
				}
				{
					innText = new InnText(innKppPanel, SWT.BORDER);
					innText.setText(payeeDict.getCustomer().getInn());
				}
				{
					Label spacer2 = new Label(innKppPanel, SWT.NONE);
					spacer2.setText("     ");
				}
				{
					Label kppLabel = new Label(innKppPanel, SWT.NONE);
					kppLabel.setText("КПП");
				}
				{
					kpp = new KppText(innKppPanel, SWT.BORDER);
					// Only the KPP is trimmed before display; getKpp must not return null.
					kpp.setText(payeeDict.getCustomer().getKpp().trim());
				}
			}
			{
				name = new Text(correspondentLeft, SWT.WRAP | SWT.MULTI | SWT.BORDER);
				name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// The name is capped at 160 characters while typing.
				name.setTextLimit(160);
				name.setText(payeeDict.getCustomer().getName());
				
				
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gridData.widthHint = 500;
				// This GridData replaces the one set at creation, so the name field grabs
				// horizontal space with a 500-pixel width hint.
				name.setLayoutData(gridData);
			}
			{
				Label accLabel = new Label(accountPanel, SWT.NONE);
				accLabel.setText("Сч.№");
			}
			{
				account = new AccountText(accountPanel, SWT.BORDER);
				// The customer must already have a personal account object, since OK writes its
				// number back into that same object.
				account.setText(payeeDict.getCustomer().getPersonalAcc().getNumber());
			}
		}
	//Bank Section
		{
			Composite bankPanel = new Composite(container, SWT.BORDER);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				bankPanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 2;
				bankPanel.setLayout(layout);
			}
			//left
			Composite bankNamePanel = new Composite(bankPanel, SWT.NONE);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				bankNamePanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
				bankNamePanel.setLayout(layout);
			}
			//right
			Composite bicPanel = new Composite(bankPanel, SWT.NONE);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				bicPanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 2;
				bicPanel.setLayout(layout);
			}
			{
				Label bankLabel = new Label(bankNamePanel, SWT.NONE);
				bankLabel.setText("Банк корреспондента");
			}
			{
				// Read-only; it shows either the dictionary name or the not-found message from
				// updateBank.
				bankName = new Text(bankNamePanel, SWT.WRAP | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
				bankName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gridData.widthHint = 500;			
				bankName.setLayoutData(gridData);
			}
			//BIC Section
			{
				Label bicLabel = new Label(bicPanel, SWT.NONE);
				bicLabel.setText("БИК");
			}
			{
				bic = new BicText(bicPanel, SWT.BORDER);
				bic.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// The stored BIC is numeric; %09d restores leading zeros, e.g. 12345678 is shown
				// as "012345678".
				bic.setText(String.format("%09d", payeeDict.getCustomer().getBank().getBic()));
				// Leaving the field re-runs the lookup, so the bank name and correspondent account
				// follow any edit of the BIC.
				bic.addFocusListener(new FocusListener() {

					@Override
					public void focusGained(FocusEvent e) {
					}

					@Override
					public void focusLost(FocusEvent e) {
						updateBank();	
					}
				});
			}
			{
				Label corrAccountLabel = new Label(bicPanel, SWT.NONE);
				corrAccountLabel.setText("Сч.№");
			}
			{
				// Created empty; the updateBank call at the end of createDialogArea fills it.
				corrAccount = new Text(bicPanel, SWT.BORDER|SWT.READ_ONLY);
				corrAccount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			}
			// Only the BIC is in this panel's tab order, so Tab skips the read-only correspondent
			// account.
			bicPanel.setTabList(new Control[] {bic});
		}
		{
			Composite purposePanel = new Composite(container, SWT.BORDER);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				purposePanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
				purposePanel.setLayout(layout);
			}
			{
				Label purposeLabel = new Label(purposePanel, SWT.NONE);
				purposeLabel.setText("Назначение платежа");
			}
			{
				purpose = new Text(purposePanel, SWT.WRAP | SWT.MULTI | SWT.BORDER);
				purpose.setTextLimit(210);
				purpose.setText(payeeDict.getPurpose());
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gridData.widthHint = 500;
				purpose.setLayoutData(gridData);
			}
		}
		{
			Composite taxPanel = new Composite(container, SWT.BORDER);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				taxPanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				// Three columns place the KBK/OKATO, status and period sub-panels side by side.
				layout.numColumns = 3;
				taxPanel.setLayout(layout);
			}
			{
				Composite cbcPanel = new Composite(taxPanel, SWT.NONE);
				{
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
					cbcPanel.setLayoutData(gridData);
				}
				{
					GridLayout layout = new GridLayout();
					layout.numColumns = 2;
					cbcPanel.setLayout(layout);
				}
				{
					// These two empty labels fill the first row of the two-column grid, pushing
					// KBK and OKATO down one row.
					Label blankLabel = new Label(cbcPanel, SWT.NONE);
					blankLabel.setText("");
				}
				{	
					Label blankLabel = new Label(cbcPanel, SWT.NONE);
					blankLabel.setText("");
				}
				// The entry must carry non-null departmental info; each sub-panel fetches it again
				// into its own local.
				DepartmentalInfo di = payeeDict.getDepartamentalInfo();
				{
					Label cbcLabel = new Label(cbcPanel, SWT.NONE);
					cbcLabel.setText("КБК");
				}
				{
					cbc = new Text(cbcPanel, SWT.BORDER);
					cbc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					// Text limits cap what can be typed: 20 for KBK, 11 for OKATO, 2 for each
					// status code, 10 for period and date, 15 for document number.
					cbc.setTextLimit(20);
					cbc.setText(di.getCbc());
				}
				{
					Label okatoLabel = new Label(cbcPanel, SWT.NONE);
					okatoLabel.setText("ОКАТО");
				}
				{
					okato = new Text(cbcPanel, SWT.BORDER);
					okato.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					okato.setTextLimit(11);
					okato.setText(di.getOkato());
				}
			}
			{
				DepartmentalInfo di = payeeDict.getDepartamentalInfo();
				Composite statusPanel = new Composite(taxPanel, SWT.NONE);
				{
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
					statusPanel.setLayoutData(gridData);
				}
				{
					GridLayout layout = new GridLayout();
					layout.numColumns = 2;
					statusPanel.setLayout(layout);
				}
				{
					Label drawerStatusLabel = new Label(statusPanel, SWT.NONE);
					drawerStatusLabel.setText("Статус составителя");
				}
				{
					drawerStatus = new Text(statusPanel, SWT.BORDER);
					drawerStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					drawerStatus.setTextLimit(2);
					drawerStatus.setText(di.getDrawerStatus());	
				}
				{
					Label paytReasonLabel = new Label(statusPanel, SWT.NONE);
					paytReasonLabel.setText("Основание платежа");
				}
				{
					paytReason = new Text(statusPanel, SWT.BORDER);
					paytReason.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					paytReason.setTextLimit(2);
					paytReason.setText(di.getPaytReason());
				}
				{
					Label taxPaytKindLabel = new Label(statusPanel, SWT.NONE);
					taxPaytKindLabel.setText("Тип платежа");
				}
				{
					taxPaytKind = new Text(statusPanel, SWT.BORDER);
					taxPaytKind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					taxPaytKind.setTextLimit(2);
					taxPaytKind.setText(di.getTaxPaytKind());
				}			
			}
			{
				DepartmentalInfo di = payeeDict.getDepartamentalInfo();
				Composite periodPanel = new Composite(taxPanel, SWT.NONE);
				{
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
					periodPanel.setLayoutData(gridData);
				}
				{
					GridLayout layout = new GridLayout();
					layout.numColumns = 2;
					periodPanel.setLayout(layout);
				}
				{
					Label taxPeriodLabel = new Label(periodPanel, SWT.NONE);
					taxPeriodLabel.setText("Налоговый период");
				}
				{
					taxPeriod = new Text(periodPanel, SWT.BORDER);
					taxPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					taxPeriod.setTextLimit(10);
					taxPeriod.setText(di.getTaxPeriod());
				}
				{
					Label taxDocNoLabel = new Label(periodPanel, SWT.NONE);
					taxDocNoLabel.setText("№ док.");
				}
				{
					taxDocNo = new Text(periodPanel, SWT.BORDER);
					taxDocNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					taxDocNo.setTextLimit(15);
					taxDocNo.setText(di.getDocNo());
				}
				{
					Label taxDocDateLabel = new Label(periodPanel, SWT.NONE);
					taxDocDateLabel.setText("Дата док.");
				}
				{
					taxDocDate = new Text(periodPanel, SWT.BORDER);
					taxDocDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					taxDocDate.setTextLimit(10);
					taxDocDate.setText(di.getDocDate());	
				}

			}
		}
		{
			Composite commentPanel = new Composite(container, SWT.BORDER);
			{
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				commentPanel.setLayoutData(gridData);
			}
			{
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
				commentPanel.setLayout(layout);
			}
			{
				Label commentLabel = new Label(commentPanel, SWT.NONE);
				commentLabel.setText("Примечание");
			}
			{
				comment = new Text(commentPanel, SWT.WRAP | SWT.MULTI | SWT.BORDER);
				comment.setTextLimit(100);
				comment.setText(payeeDict.getComment());
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gridData.widthHint = 500;
				comment.setLayoutData(gridData);
			}
		}
		// Must come after every widget is created, because it writes bankName, corrAccount and
		// account; it resolves the initial BIC.
		updateBank();
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so Enter can press it while focus is still in the BIC field.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // Cancel uses a literal caption instead of the JFace label.
        createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		//center shell
		Shell shell = getShell();
		// Centers the dialog on the monitor that holds this shell. For a monitor at x 0 and width
		// 1920, a 600-wide dialog starts at x 660; a dialog larger than the monitor gets a
		// position before its edge.
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
	    int y = bounds.y + (bounds.height - initialSize.y) / 2;
	    return new Point(x, y);		
	}
	
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Справочник корреспондентов");
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
    	if (buttonId == IDialogConstants.OK_ID) {
    		// Re-resolved first so foundBank matches the current BIC text even when the field
    		// never lost focus, for example when Enter triggers the default OK button.
    		updateBank();
    		Customer cust = payeeDict.getCustomer();
    		cust.setInn(innText.getText());
    		cust.setKpp(kpp.getText());
    		cust.setName(name.getText());
    		// The number is written into the customer's existing account object rather than into a
    		// new one.
    		cust.getPersonalAcc().setNumber(account.getText());
    		if (foundBank != null) {
    			// A dictionary match is converted to a Bank; with no match, the customer's bank is
    			// replaced by an empty Bank.
    			cust.setBank(foundBank.toBank());
    		} else {
    			cust.setBank(new Bank());
    		}
    		payeeDict.setPurpose(purpose.getText());
    		payeeDict.setComment(comment.getText());
    		// Departmental fields are copied as raw text, with no validation beyond the typing
    		// limits.
    		DepartmentalInfo di = payeeDict.getDepartamentalInfo();
    		di.setDrawerStatus(drawerStatus.getText());
    		di.setCbc(cbc.getText());
    		di.setOkato(okato.getText());
    		di.setPaytReason(paytReason.getText());
    		di.setTaxPeriod(taxPeriod.getText());
    		di.setDocNo(taxDocNo.getText());
    		di.setDocDate(taxDocDate.getText());
    		di.setTaxPaytKind(taxPaytKind.getText());
    	}
        // Dialog then runs okPressed or cancelPressed, setting the return code and closing, so the
        // copy above always happens before close.
        super.buttonPressed(buttonId);
    }	
    
    /**
     * Returns the object passed to the constructor, changed only if OK was pressed.
     */
    public PayeeDict getPayeeDict() {
    	return payeeDict;
    }
}
