/*
 * Lets the user pick one active credit dictionary entry from a read-only combo and hands it back
 * after OK. createDialogArea lists the names of entries whose isActive is true and keeps those
 * same entries in mActiveDics in combo order. buttonPressed maps the combo's selection index
 * straight into that list. getSelectedCredit returns the chosen entry, which stays null unless OK
 * is pressed with an item selected.
 */
package ru.telronor.bclient.dialogs;

import java.util.ArrayList;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import ru.telronor.bclient.model.CreditDic;

public class CreditTypeSelectedDialog extends Dialog {
    
    private Combo statementTypesCombo;
    /**
     * Every element is cast to CreditDic when the dialog area is built, so the array must hold
     * only CreditDic objects.
     */
    private Object[] mCreditDics;
    // dics shown in the combo, in combo item order
    private List<Object> mActiveDics = new ArrayList<Object>();
    /**
     * Entry chosen on OK; stays null unless OK is pressed with an item selected.
     */
    private Object mSelectedStatmentDic;
    
    
    /**
     * Create the dialog.
     * @param parentShell
     */
    public CreditTypeSelectedDialog(Shell parentShell, Object[] statementDics) {
        super(parentShell);
        this.mCreditDics = statementDics;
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
        // Centers the dialog on the monitor that holds its shell.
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
            newShell.setMinimumSize(new Point(400, 60));
            super.configureShell(newShell);
            newShell.setText("Выберите создаваемый документ");
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FillLayout()); 
        final ScrolledComposite scrolledComposite = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        final Composite composite = new Composite(scrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        scrolledComposite.setContent(composite);
        scrolledComposite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                
        Composite composite_1 = new Composite(composite, SWT.NONE);
        composite_1.setLayout(new GridLayout(1, false));
        
        statementTypesCombo = new Combo(composite_1, SWT.READ_ONLY);
        
        GridData gd_staementTypesCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        // A 372-pixel hint keeps the combo inside the 400-pixel minimum shell width.
        gd_staementTypesCombo.widthHint = 372;
        statementTypesCombo.setLayoutData(gd_staementTypesCombo);
        
        // Cleared before filling, so rebuilding the dialog area leaves no stale entries out of
        // line with the combo items.
        mActiveDics.clear();
        // Inactive entries are left out of both lists: with A active, B inactive and C active, the
        // combo shows A and C at indices 0 and 1, and index 1 maps to C.
        for(Object statementDic : mCreditDics)
           if (((CreditDic) statementDic).isActive()) {
                 statementTypesCombo.add(((CreditDic)statementDic).getName());
                 mActiveDics.add(statementDic);
           }
        return container;
    }
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    @Override
    protected void buttonPressed(int buttonId) {
        
        if (buttonId == IDialogConstants.OK_ID) {
        	// getSelectionIndex is -1 when nothing is chosen; the stored entry is then left
        	// unchanged.
        	if(statementTypesCombo.getSelectionIndex() > -1) {
        		mSelectedStatmentDic = mActiveDics.get(statementTypesCombo.getSelectionIndex());
        	}
        	
        }
        super.buttonPressed(buttonId);
    }
    
    public Object getSelectedCredit() {
    	return mSelectedStatmentDic;
    }
}
