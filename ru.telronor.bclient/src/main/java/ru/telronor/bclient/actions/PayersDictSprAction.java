/*
 * Workbench window action that opens the payers dictionary editor on the active page, registering
 * itself in DocTypeModel when initialized.
 */
package ru.telronor.bclient.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.PayersDictEditorInput;
import ru.telronor.bclient.model.DocTypeModel;

public class PayersDictSprAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Serves both as the registration key and as the editor id passed to openEditor, so changing
	 * it changes which editor opens.
	 */
	public static final String ID = "ru.telronor.bclient.editors.payers";
	/**
	 * Stored by init and read by run, so run must follow init.
	 */
	private IWorkbenchWindow window;

	public PayersDictSprAction() {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
		DocTypeModel.getModel().registerAction(ID,this);
	}

	public void run(IAction action) {
		IWorkbenchPage page = window.getActivePage();
		try {
			page.openEditor(new PayersDictEditorInput(), ID);
		} catch (PartInitException e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
