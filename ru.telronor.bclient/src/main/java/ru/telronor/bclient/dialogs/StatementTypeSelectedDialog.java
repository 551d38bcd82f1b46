/*
 * Shows the caller's statement types as names in a read-only combo and, on OK, keeps the array
 * element at the chosen combo index. The caller passes the array in, opens the dialog and then
 * reads the choice back through getSelectedStatement.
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

import ru.telronor.bclient.model.StatementDic;

/**
 * Lets the user pick one statement type from the given array. Each element is cast to
 * StatementDic, so every element must be one.
 */
public class StatementTypeSelectedDialog extends Dialog {
	private Combo statementTypesCombo;
	/**
	 * Keeps the caller's array itself, so combo indexes must line up with it for as long as the
	 * dialog lives.
	 */
	private Object[] mStatementDics;
	private Object mSelectedStatmentDic;

	public StatementTypeSelectedDialog(Shell parentShell, Object[] statementDics) {
		super(parentShell);
		this.mStatementDics = statementDics;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(container,
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		scrolledComposite.setContent(composite);
		scrolledComposite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		Composite composite_1  = new Composite(composite, SWT.NONE);
		composite_1.setLayout(new GridLayout(1,false));
		
		// READ_ONLY stops free typing, so a selection index is always -1 or a position of a listed
		// name, and never falls outside the array.
		statementTypesCombo = new Combo(composite_1, SWT.READ_ONLY);
		GridData gd_staementTypesCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_staementTypesCombo.widthHint = 372;
		statementTypesCombo.setLayoutData(gd_staementTypesCombo);

		// Items are added in array order, so a combo index is also an index into mStatementDics.
		for (Object statementDic : mStatementDics)
		{
			// An empty array leaves the combo empty, so OK can only give back a null selection.
			statementTypesCombo.add(((StatementDic)statementDic).getName());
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

		// Centres the dialog on the shell's monitor: with bounds x 0 and width 1920 and a dialog
		// 400 wide, x is 0 + (1920 - 400) / 2 = 760.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		
		return new Point(x, y);
	}
	@Override
	protected void configureShell(Shell newShell) {
		// The 400-pixel minimum width leaves room for the combo's 372-pixel width hint.
		newShell.setMinimumSize(new Point(400, 60));
		
		super.configureShell(newShell);
		newShell.setText("Выберите вид заявки или заявления");
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// With no item chosen, the index is -1 and the selection is left as it was.
			if (statementTypesCombo.getSelectionIndex() > -1)
				mSelectedStatmentDic = mStatementDics[statementTypesCombo.getSelectionIndex()];
		}
		// The base JFace method turns OK or Cancel into okPressed or cancelPressed, which closes
		// the dialog, so the selection must be saved before this call.
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Returns null unless OK was pressed with an item chosen.
	 */
	public Object getSelectedStatement()
	{
		return mSelectedStatmentDic;
	}

	
}
