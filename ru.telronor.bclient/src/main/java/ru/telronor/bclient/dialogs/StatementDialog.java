/*
 * A dialog that lays out a Statement's fields as an editable form and writes the edits back into
 * the same Statement. The constructor looks up the default payer and prepares mTexts.
 * createDialogArea adds one label and one widget per field in a scrolled area: a DateTime for
 * "date" fields and a Text otherwise, with empty payer-related Text fields prefilled from the
 * default payer. On OK, buttonPressed walks the fields in the same order and copies each widget's
 * value back, so widget indices must stay aligned with field order. getStatement then stamps
 * status, creation time, verification status and account, and returns the same object.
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
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.model.VerificationStatus;

public class StatementDialog extends Dialog {
	private PayerDictProvider payerProvider = PayerDictProvider.getProvider();
	private Statement mStatement;
	/**
	 * Holds one widget per statement field, where index i belongs to the i-th field; it is created
	 * only when the statement has a field list.
	 */
	private List<Scrollable> mTexts;
	/**
	 * Counts the widgets added so far and serves as the index of the current field's widget while
	 * the form is built.
	 */
	private int fieldsNum;
	/**
	 * Stays null when the payer lookup fails; in that case prefilling and account stamping are
	 * skipped.
	 */
	private Payer mDefaultPayer = null;
	
	public StatementDialog(Shell parentShell, Statement statement) {
		super(parentShell);

		if (statement != null)
		{
			this.mStatement=statement;
			if (mStatement.getFields() != null)
			{			
				int size = mStatement.getFields().size();
				mTexts =new  ArrayList<Scrollable>(size);
			}			
			getPayer();
		}
		
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// FillLayout makes the scrolled composite take the whole dialog area.
		container.setLayout(new FillLayout());
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(container,
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		scrolledComposite.setContent(composite);
		scrolledComposite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		Composite composite_2  = new Composite(composite, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		// The two-column label/widget grid has a fixed width hint of 580 px.
		gd_composite_1.widthHint = 580;
		composite_2.setLayoutData(gd_composite_1);
		composite_2.setLayout(new GridLayout(2,false));
		
		fieldsNum = 0;
		if (mStatement.getFields() == null) return container;
		for (StatementField field : mStatement.getFields())
		{	
			Label label2 = new Label(composite_2, SWT.NONE);	
			GridData gd_label2 = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
			
			label2.setLayoutData(gd_label2);

			label2.setText(field.getDicField().getFieldName());
			
			// Calendar.MONTH and DateTime.setDate both count months from zero, so the month passes
			// through unchanged.
			if (field.getDicField().getFieldType().equals("date") )
			{	
				mTexts.add(new DateTime(composite_2, SWT.DROP_DOWN | SWT.BORDER));
				if (field.getFieldValue()!=null)
				{
					Calendar cal = Calendar.getInstance();
					Date dt = Utils.stringToShortDate(field.getFieldValue());
					cal.setTime(dt);
					((DateTime)mTexts.get(fieldsNum)).setDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
				}
				
			}
			else
			{
				mTexts.add(new Text(composite_2, SWT.BORDER));
				GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	
				mTexts.get(fieldsNum).setLayoutData(gd_text);
				if (field.getFieldValue() != null) 
					((Text)mTexts.get(fieldsNum)).setText(field.getFieldValue());
				else // field.getFieldValue() == null
				{
					// Prefilling happens only when the stored value is null. For example, an "inn"
					// field with no value shows the default payer's INN, while an empty string
					// that was stored is kept as it is.
					if (field.getDicField().getFieldType().equals("payer_name") && mDefaultPayer!=null)
						((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getName());
					if (field.getDicField().getFieldType().equals("account") && mDefaultPayer!=null)
						((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getAccount().getNumber());
					if (field.getDicField().getFieldType().equals("inn") && mDefaultPayer!=null)
						((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getInn());
					if (field.getDicField().getFieldType().equals("kpp") && mDefaultPayer!=null)
						((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getKpp());
				}
			}
		fieldsNum++;
		// Layout and minimum size are recomputed after each row, so the scrollbars appear once the
		// rows outgrow the viewport.
		scrolledComposite.layout(true, true);
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK",false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена",false);
	}

	protected Point getInitialLocation(Point initialSize) {
		
		Shell shell = this.getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();

		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		
		return new Point(x, y);
	}
	@Override
	protected void configureShell(Shell newShell) {
		// The minimum shell size is 600x60.
		newShell.setMinimumSize(new Point(600, 60));
		
		super.configureShell(newShell);
		newShell.setText("Заявка / заявление");
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// i walks mTexts in the same order in which createDialogArea filled it, and each cast
			// relies on the same "date" type test.
			int i = 0;
			if (mStatement.getFields() != null)
			for (StatementField field : mStatement.getFields())
			{					
				if ( field.getDicField().getFieldType().equals("date") )
				{
					field.setFieldValue(getFromDateTimeWidget((DateTime)(mTexts.get(i++))));
				}
				else
				{
					field.setFieldValue(((Text)(mTexts.get(i++))).getText());
				}
			}			
		}
		// On Cancel no values are copied back, so the fields keep their earlier values.
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Meant for use after OK. It modifies the dialog's Statement in place and returns that same
	 * instance.
	 */
	public Statement getStatement()
	{
		mStatement.setStatus("новый");
		mStatement.setCreated(new Date());
		mStatement.setVerificationStatus(VerificationStatus.OK);
		if (mDefaultPayer != null)
			mStatement.setAccount(mDefaultPayer.getAccount().getNumber());
		return mStatement;
	}
	/**
	 * A DatabaseException here is ignored and leaves mDefaultPayer null.
	 */
	private void getPayer()
	{
		try {
			mDefaultPayer = payerProvider.getDefaultPayer(true);
		} catch (DatabaseException e) {
			
		}
	}
	
	private String getFromDateTimeWidget(DateTime dateTime) {
		Calendar cal = Calendar.getInstance();
		// Only the year, month and day are set, so the hour, minute and second remain those of the
		// moment of the call.
		cal.set(dateTime.getYear(),dateTime.getMonth(),dateTime.getDay());
		
		return Utils.DateToString(cal.getTime());
	}
}
