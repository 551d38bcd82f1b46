/*
 * Workbench window action that opens the statement and application list editor, registering itself
 * in DocTypeModel when initialized.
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

public class StatementAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "ru.telronor.bclient.actions.StatementAction";
	/**
	 * Stored by init; run reads the active page from it, so run must follow init.
	 */
	private IWorkbenchWindow window;

	public StatementAction() {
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
			// The input gets an empty first argument and the list title; a PartInitException from
			// opening the editor is handed to ExceptionHandler.
			page.openEditor(new MessageEditorInput("","Список заявлений и заявок") ,"ru.telronor.bclient.editors.StatementEditor");
		} catch (PartInitException e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
