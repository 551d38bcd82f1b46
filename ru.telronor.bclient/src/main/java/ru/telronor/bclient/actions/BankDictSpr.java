/*
 * Workbench window action that opens the bank dictionary editor, passing an empty first argument
 * and the title "Все банки" to BanksDictEditorInput. init keeps the window and registers this
 * delegate in the shared DocTypeModel under ID. run reads that stored window, so init has to run
 * before run.
 */
package ru.telronor.bclient.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.BanksDictEditor;
import ru.telronor.bclient.editors.BanksDictEditorInput;
import ru.telronor.bclient.model.DocTypeModel;

/**
 * Открывает справочник банков
 */
public class BankDictSpr implements IWorkbenchWindowActionDelegate {
	/**
	 * Key under which init registers this delegate in DocTypeModel.
	 */
	public static final String ID = "ru.telronor.bclient.actions.banksdict";
	private IWorkbenchWindow window;

	/**
	 * The constructor.
	 */
	public BankDictSpr() {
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
		// Uses whichever page is active when the action fires, not the page that was active during
		// init.
		IWorkbenchPage page = window.getActivePage();
		try {
			page.openEditor(
				new BanksDictEditorInput("", "Все банки"),
				BanksDictEditor.ID);
		} catch (PartInitException e) {
			// A PartInitException from opening the editor goes to ExceptionHandler, so run returns
			// normally to the workbench.
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
