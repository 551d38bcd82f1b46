/*
 * Workbench window action that opens the credit request list editor, identified by a literal
 * editor ID, with a fixed title. init stores the window and registers this delegate in
 * DocTypeModel under ID. run depends on that stored window, so it must follow init.
 */
package ru.telronor.bclient.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.MessageEditorInput;
import ru.telronor.bclient.model.DocTypeModel;

/**
 * Открывает редактор заявок на кредит
 */
public class CreditAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Key under which init registers this delegate in DocTypeModel.
	 */
	public static final String ID = "ru.telronor.bclient.actions.CreditAction";

	private IWorkbenchWindow window;

	/**
	 * The constructor.
	 */
	public CreditAction() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
		DocTypeModel.getModel().registerAction(ID, this);
	}

	/**
	 * @see IActionDelegate#run
	 */
	public void run(IAction action) {
		IWorkbenchPage page = window.getActivePage();
		try {
			// The editor ID is a literal and must match the registered CreditEditor ID exactly.
			page.openEditor(
				new MessageEditorInput("", "Список заявок на кредит" ),
				"ru.telronor.bclient.editors.CreditEditor");
		} catch (PartInitException e) {
			// Open failures are passed to ExceptionHandler instead of propagating.
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
