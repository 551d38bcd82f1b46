/*
 * Shows a scrollable form with one labelled editor per field of a Cash request and, on OK, checks
 * the edited values and writes them back into that request. The constructor loads the default
 * payer. createDialogArea builds a DateTime for each "date" field and a Text for every other
 * field, in field order. buttonPressed walks the same field list with a matching index into
 * mTexts, so the field list must not change between the two calls. getCash stamps the request and
 * returns it; the dialog never calls it itself.
 */
package ru.telronor.bclient.dialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashField;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.model.VerificationStatus;

public class CashDialog extends Dialog
{
	private PayerDictProvider payerProvider = PayerDictProvider.getProvider();
	private Cash mCash;	
	/**
	 * Editors in the same order as mCash.getFields(): a DateTime for "date" fields and a Text
	 * otherwise, so position i belongs to field i. The list is created only when the request has a
	 * field list.
	 */
	private List<Scrollable> mTexts;
	/**
	 * Count of editors built so far; while the form is being built it is also the index of the
	 * editor just added.
	 */
	private int fieldsNum;	
	/**
	 * Stays null if loading the payer fails; then no field is prefilled and getCash leaves the
	 * account unchanged.
	 */
	private Payer mDefaultPayer = null;
	public CashDialog(Shell parentShell, Cash cash)
	{
		super(parentShell);
		// A null cash leaves mCash null, but createDialogArea and buttonPressed both read mCash,
		// so callers pass a non-null request.
		if (cash != null) {
			mCash = cash;
			if (mCash.getFields() != null) {
				int size = mCash.getFields().size();
				mTexts = new ArrayList<Scrollable>(size);
			}
			getPayer();
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		Composite composite = new Composite(scrolledComposite, SWT.NONE);		
		composite.setLayout(new GridLayout(1, false));		
		scrolledComposite.setContent(composite);
		// Sizes the scrolled area before any field is added; the real minimum size is set again
		// after each field below.
		scrolledComposite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		Composite composite_2 = new Composite(composite, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_composite_1.widthHint = 480;
		composite_2.setLayoutData(gd_composite_1);
		composite_2.setLayout(new GridLayout(2, false));
		
		// Reset on each build so editor indexes restart at zero.
		fieldsNum = 0;
		if (mCash.getFields() != null) {
			for (CashField field : mCash.getFields()) {
				
				final Label label2 = new Label(composite_2, SWT.NONE);				
				label2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));				
				label2.setText(field.getDicField().getFieldName());
				
				if (field.getDicField().getFieldType().equals("date"))
				{
					mTexts.add(new DateTime(composite_2, SWT.DROP_DOWN | SWT.BORDER));
					java.util.Calendar cal = java.util.Calendar.getInstance();
					if (field.getFieldValue() == null) {				
						// An empty date defaults to 36 hours from now. For example, opening the
						// dialog Monday at 10:00 gives Tuesday 22:00, so the widget shows Tuesday,
						// which is past the 12-hour minimum checked on OK.
						cal.add(Calendar.HOUR, 36);
					}
					
					else {
						cal.setTime(Utils.stringToShortDate(field.getFieldValue()));
					}
					((DateTime) mTexts.get(fieldsNum)).setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				} else {
					// the first text field is read-only
					mTexts.add(new Text(composite_2, (fieldsNum == 0) ? SWT.READ_ONLY : SWT.BORDER));					
					GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
					mTexts.get(fieldsNum).setLayoutData(gd_text);				
					// A stored value wins; only empty fields take defaults from the payer.
					if (field.getFieldValue() != null) 
						
						((Text) mTexts.get(fieldsNum)).setText(field.getFieldValue());					
					else {
						// The two checks are separate ifs, but they compare against different type
						// names, so at most one of them sets the text.
						if (field.getDicField().getFieldType().equals("payer_name") && mDefaultPayer != null) {
							((Text) mTexts.get(fieldsNum)).setText(mDefaultPayer.getName());
						} if (field.getDicField().getFieldType().equals("account") && mDefaultPayer != null) {
							((Text) mTexts.get(fieldsNum)).setText(mDefaultPayer.getAccount().getNumber());
						}
					}
				}
													
				fieldsNum++;
				// Relayouts after each field and grows the minimum size, so the scroll bars appear
				// once the fields no longer fit.
				scrolledComposite.layout(true, true);
				scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
							
			}	
			return container;				
		}
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", false);		
        createButton(parent, IDialogConstants.CANCEL_ID, 
                "Отмена", false);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = this.getShell();		
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the monitor that holds the shell. For example, a 500-pixel-wide
		// dialog on a monitor at x=0 that is 1920 wide gets x = (1920-500)/2 = 710.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
        int y = bounds.y + (bounds.height - initialSize.y) / 2;
        return new Point(x, y);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		// Set before super.configureShell; it keeps the window at least 500 by 60.
		newShell.setMinimumSize(new Point(500, 60));		
		super.configureShell(newShell);
		newShell.setText("Заявка на получение наличных денег");
	}
	
	
	@Override
	protected void buttonPressed(int buttonId) {
		Calendar cal = Calendar.getInstance();
		Calendar minDate = Calendar.getInstance();
		// Any date must be at least 12 hours after the moment OK is pressed.
		minDate.add(Calendar.HOUR, 12);	
		
		// Cancel and any other button skip validation and close through super.
		if (buttonId == IDialogConstants.OK_ID && mCash.getFields() != null) {
			int i = 0;
			// i is the editor index that createDialogArea gave to the same field.
			for (CashField field : mCash.getFields()) {
				if (field.getDicField().getFieldType().equals("date")) {
					// The value is written into the field before it is checked, so a rejected date
					// stays in the request while the dialog remains open.
					field.setFieldValue(getFromDateTimeWidget((DateTime) mTexts.get(i)));					
					if (Utils.stringToShortDate(field.getFieldValue()).before(minDate.getTime())){
						// Returning before super.buttonPressed keeps the dialog open, and no
						// message is shown.
						return;
					}
					
					// weekends are rejected
					cal.setTime(Utils.stringToShortDate(field.getFieldValue()));
					// 7 and 1 are Calendar.SATURDAY and Calendar.SUNDAY.
					if (cal.get(Calendar.DAY_OF_WEEK) == 7) {
						return;
					} else if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
						return;
					}		
					
				} else if (i>0) {					
					// Index 0 is the read-only Text, so its value is not copied back. A date at
					// index 0 is still read by the branch above.
					field.setFieldValue(((Text) mTexts.get(i)).getText());
				}
				
				// The field named "Сумма" must parse as an int above zero. Text that is not a
				// whole number is rejected as well.
				if (field.getDicField().getFieldName().equals("Сумма")) {
					try {
						// For example, "1500" passes, while "0", "-5" and "15.5" all keep the
						// dialog open.
						if (Integer.parseInt(field.getFieldValue()) <= 0) {
							return;
						}
					} catch (NumberFormatException e) {
						return;
					}
				}
				
				i++;	
			}
		}
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Marks the request as new, stamps it with the current time and takes the account from the
	 * default payer, if there is one.
	 */
	public Cash getCash() {		
		mCash.setStatus("новый");
		mCash.setCreated(new Date());
		mCash.setVerificationStatus(VerificationStatus.OK);	
		if (mDefaultPayer != null)
			mCash.setAccount(mDefaultPayer.getAccount().getNumber());
		return mCash;
	}
	
	private void getPayer()	{
		try {
			// A DatabaseException leaves mDefaultPayer null.
			mDefaultPayer = payerProvider.getDefaultPayer(true);
		} catch (DatabaseException e) {}
	}
	
	private String getFromDateTimeWidget(DateTime dateTime) {
		Calendar cal = Calendar.getInstance();
		// Only year, month and day come from the widget; hours and minutes keep the current time
		// of day before Utils.DateToString formats the result.
		cal.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
		return Utils.DateToString(cal.getTime());	
	}	
}
