/*
 * Edits the fields of a credit application in a modal dialog, with one labelled input per field,
 * and writes the inputs back into the same Credit when OK is pressed. The constructor sizes the
 * widget list and looks up the default payer. createDialogArea builds a DateTime for fields typed
 * "date" and a Text for the rest, prefilling each from the stored value or from the default payer.
 * buttonPressed copies the widget values back by position, so the widget list and the credit's
 * field list must be walked in the same order. getCredit is read after the dialog closes to stamp
 * and return the edited credit.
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
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.model.VerificationStatus;

public class CreditDialog extends Dialog {

    private PayerDictProvider payerProvider = PayerDictProvider.getProvider();
        
    private Credit mCredit;
    /**
     * Input widgets in field order: element i belongs to the i-th CreditField, as a DateTime for
     * "date" fields and a Text otherwise.
     */
    private List<Scrollable> mTexts;
    
    /**
     * Running index into mTexts while widgets are built; after createDialogArea it equals the
     * number of fields shown.
     */
    private int fieldsNum;
    /**
     * Default payer used to prefill empty payer fields and to set the account in getCredit; null
     * when none was loaded.
     */
    private Payer mDefaultPayer = null;

    
    /**
     * Create the dialog.
     * @param parentShell
     */
    public CreditDialog(Shell parentShell, Credit mCredit) {
        super(parentShell);
        if (mCredit != null){
            this.mCredit = mCredit;
            if (this.mCredit.getFields() != null) {
                int size = this.mCredit.getFields().size();
                // The capacity is only a sizing hint; the list starts empty and is filled in
                // createDialogArea.
                this.mTexts = new ArrayList<Scrollable>(size);
            }
            // The payer is looked up here, before any widget exists, so createDialogArea can use
            // it for prefilling.
            getPayer();
        }
    }

    /**
     * Create contents of the button bar.
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
    }

    /**
     * Return the initial location of the dialog, centered on the monitor.
     */
    @Override
    protected Point getInitialLocation(Point initialSize) {
        Shell shell = getShell();
        final Monitor primary = shell.getMonitor();
        final Rectangle bounds = primary.getBounds();
        // Centers on the shell's monitor: bounds 0,0,1920x1080 with a 600x400 dialog give x =
        // (1920-600)/2 = 660 and y = (1080-400)/2 = 340.
        final int x = (bounds.x + (bounds.width - initialSize.x) / 2);
        final int y = (bounds.y + (bounds.height - initialSize.y) / 2);
        return new Point(x, y);
    }

    
    /**
     * Configure the shell.
     * @param newShell
     */
    @Override
    protected void configureShell(Shell newShell) { 
            // The 600-pixel minimum width leaves room for the 580-pixel field grid set in
            // createDialogArea.
            newShell.setMinimumSize(new Point(600, 60));
            super.configureShell(newShell);
            newShell.setText("Заявление на получение текущего кредита в пределах кредитной линии");
    }
    
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
    	
        final Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FillLayout()); 
        // The fields sit in a scrolled composite, so a long field list scrolls instead of
        // stretching the dialog.
        final ScrolledComposite scrolledComposite = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        final Composite composite = new Composite(scrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        scrolledComposite.setContent(composite);
        scrolledComposite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                
        Composite composite_1 = new Composite(composite, SWT.NONE);
        GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_composite_1.widthHint = 580;
        composite_1.setLayoutData(gd_composite_1);
        // Two-column grid: right-aligned labels in the first column, inputs in the second.
        composite_1.setLayout(new GridLayout(2, false));
        
        fieldsNum = 0;
        if (mCredit.getFields() != null) {
            for (CreditField field : mCredit.getFields()) {
                Label fieldLabel = new Label(composite_1, SWT.NONE); // Наименоване поля
                fieldLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
                fieldLabel.setText(field.getDicField().getFieldName());
                
                // The dictionary field type picks the widget kind; buttonPressed repeats the same
                // test to pick the cast, so both must stay in step.
                if (field.getDicField().getFieldType().equals("date")) {
                   mTexts.add(new DateTime(composite_1, SWT.DROP_DOWN | SWT.BORDER));

                   if (field.getFieldValue() != null) {
                       Calendar cal = Calendar.getInstance();
                       // Stored values are parsed with Utils.stringToShortDate; Calendar.MONTH is
                       // zero-based like the month DateTime.setDate takes, so it passes through
                       // unchanged.
                       Date dt = Utils.stringToShortDate(field.getFieldValue());
                       cal.setTime(dt);
                       ((DateTime)mTexts.get(fieldsNum)).setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                   }
                } 
                
                else {
                  mTexts.add(new Text(composite_1, SWT.BORDER));
                  
                  GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);

                  mTexts.get(fieldsNum).setLayoutData(gd_text);
                  
                  // A stored value always wins; the default payer only fills empty fields of type
                  // payer_name, account, inn or kpp.
                  if (field.getFieldValue() != null) {
                        ((Text)mTexts.get(fieldsNum)).setText(field.getFieldValue());
                  }
                  else {
                      if (field.getDicField().getFieldType().equals("payer_name") && mDefaultPayer != null)
                         ((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getName());
                      if (field.getDicField().getFieldType().equals("account") && mDefaultPayer != null)
                        ((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getAccount().getNumber());
                      if (field.getDicField().getFieldType().equals("inn") && mDefaultPayer != null)
                             ((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getInn());
                      if (field.getDicField().getFieldType().equals("kpp") && mDefaultPayer != null)
                                  ((Text)mTexts.get(fieldsNum)).setText(mDefaultPayer.getKpp());
                  }  
                }
                // Incremented for both widget kinds, so it keeps pointing at the next free slot in
                // mTexts.
                fieldsNum++;
                scrolledComposite.layout(true, true);                        
                // Recomputing the minimum size after each field lets the scrollbars appear once
                // the fields outgrow the visible area.
                scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));                  
                
            }
        }
        
        return container;
    }
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // Values are copied only on OK; Cancel leaves the credit's fields as they were.
        if (buttonId == IDialogConstants.OK_ID && mCredit.getFields() != null) {
            int i = 0;
            for (CreditField field : mCredit.getFields()) {
                
                if (field.getDicField().getFieldType().equals("date")) {
                                         
                    // i advances once per field, in the order the widgets were created, so each
                    // cast matches the widget built for that field's type.
                    field.setFieldValue(getFromDateTimeWidget((DateTime)mTexts.get(i++)));

                }                 
                else {
                    field.setFieldValue(((Text)mTexts.get(i++)).getText());
                }
            }
        }
        super.buttonPressed(buttonId);
    }
    
    /**
     * Stamps the credit as new, created now, with verification OK and the default payer's account,
     * if there is a default payer.
     */
    public Credit getCredit() {
        mCredit.setStatus("новый");	
        mCredit.setCreated(new Date());
        mCredit.setVerificationStatus(VerificationStatus.OK);
        if (mDefaultPayer != null)
            mCredit.setAccount(mDefaultPayer.getAccount().getNumber());
        // The Credit passed to the constructor is changed in place and returned, so the caller's
        // object carries the edits and stamps.
        return mCredit;
    }
    
    /**
     * Fills mDefaultPayer from the payer dictionary; called once from the constructor.
     */
    private void getPayer() {
        try {
			mDefaultPayer = payerProvider.getDefaultPayer(true);
		} catch (DatabaseException e) {
			// the default payer stays unset
		}
    }
    
    private String getFromDateTimeWidget(DateTime dateTime) {
    	final Calendar cal = Calendar.getInstance();
        // Calendar.getInstance starts at the current moment and set replaces only year, month and
        // day, so the time of day of the call remains in the value Utils.DateToString formats.
        cal.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
        return Utils.DateToString(cal.getTime());
    }
}
