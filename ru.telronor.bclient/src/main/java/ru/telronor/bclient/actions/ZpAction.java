/*
 * Workbench action that opens the salary document list editor for a twelve-month date window
 * centred on now. The withStatus flag, fixed by whichever subclass calls the constructor, passes
 * through to the editor input.
 */
package ru.telronor.bclient.actions;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.ZpEditorInput;
import ru.telronor.bclient.model.DocTypeModel;

public class ZpAction extends Action implements ActionFactory.IWorkbenchAction {
	private IWorkbenchWindow window;
	/**
	 * Passed unchanged to ZpEditorInput; ZpWithStatusAction sets it true, ZpNoStatusAction false.
	 */
	private final boolean withStatus; 

	public ZpAction(final String ID,IWorkbenchWindow window, boolean withStatus) {
		this.window = window;
		this.withStatus = withStatus;
		setId(ID);
		setText("Список документов");
		setToolTipText("Список зарплатных документов.");
		// Registration happens in the constructor, so each instance is registered under the ID it
		// was given.
		DocTypeModel.getModel().registerAction(ID,this);
	}

	public void dispose() {
	}

	@Override
	public void run() {
		IWorkbenchPage page = window.getActivePage();
		try {
			// диапазон дат
			Calendar c = Calendar.getInstance();
			// One Calendar moves forward six months for dateTo, then back twelve, so dateFrom lies
			// six months before now; day-of-month clamping means a run on the 31st can give
			// month-end dates for both bounds.
			c.add(Calendar.MONTH, 6);
			Date dateTo = c.getTime();
			c.add(Calendar.MONTH, -12);
			Date dateFrom = c.getTime();
			
			ZpEditorInput input = new ZpEditorInput(dateFrom, dateTo, withStatus);
			
			page.openEditor(input, "ru.telronor.bclient.editors.ZpEditor");
		} catch (PartInitException e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
