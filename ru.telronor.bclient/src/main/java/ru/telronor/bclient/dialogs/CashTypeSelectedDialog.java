/*
 * Lets the user pick one entry from an array of CashDic objects through a read-only combo, and
 * hands back the chosen array element after OK. Combo items are added in array order, so a
 * selection index maps directly to the element at the same position in mCashDics. The caller reads
 * the choice with getSelectedCash once the dialog has closed.
 */
package ru.telronor.bclient.dialogs;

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

import ru.telronor.bclient.model.CashDic;

public class CashTypeSelectedDialog extends Dialog {

	private Combo cashTypesCombo;
	/**
	 * Every element is cast to CashDic when the combo is filled, so the array must hold only
	 * CashDic objects.
	 */
	private Object[] mCashDics;
	/**
	 * Stays null when Cancel is pressed, or when OK is pressed with nothing selected.
	 */
	private Object mSelectedCashDic;
	
	public CashTypeSelectedDialog(Shell parentShell, Object[] cashDics) {
		super(parentShell);
		mCashDics = cashDics;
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
		scrolledComposite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		Composite composite_1 = new Composite(composite, SWT.NONE);		
		composite_1.setLayout(new GridLayout(1, false));						
		// READ_ONLY limits the user to the listed names, so getSelectionIndex is either -1 or a
		// valid index into mCashDics.
		cashTypesCombo = new Combo(composite_1, SWT.READ_ONLY);
		GridData gd_staementTypesCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_staementTypesCombo.widthHint = 372;
		cashTypesCombo.setLayoutData(gd_staementTypesCombo);
		for (Object cashDic : mCashDics) {
			cashTypesCombo.add(((CashDic) cashDic).getName());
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
		// Centres the dialog on the monitor that holds its shell.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
        int y = bounds.y + (bounds.height - initialSize.y) / 2;
        return new Point(x, y);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setMinimumSize(new Point(400, 60));		
		super.configureShell(newShell);
		newShell.setText("Выберите подразделение банка");
	}
	
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// -1 means no item was chosen, and OK then closes the dialog with no selection. For
			// example, choosing the third name stores mCashDics[2].
			if (cashTypesCombo.getSelectionIndex() > -1) {
				mSelectedCashDic = mCashDics[cashTypesCombo.getSelectionIndex()];
			}
		}
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Read after the dialog closes; returns null when nothing was chosen.
	 */
	public Object getSelectedCash(){
		return mSelectedCashDic;
	}		

}
