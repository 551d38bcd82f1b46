/*
 * Opens the incoming messages view: the same MessageEditor as MessageAction, given an input titled
 * "Входящие сообщения". init stores the window for run and registers the delegate with
 * DocTypeModel under its own ID.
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

public class MessageActionIn implements IWorkbenchWindowActionDelegate {
    public static final String ID = "ru.telronor.bclient.actions.MessageActionIn";
    private IWorkbenchWindow window;

    public MessageActionIn() {
    }

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
        DocTypeModel.getModel().registerAction(ID, this);
    }

    public void run(IAction action) {
        IWorkbenchPage page = window.getActivePage();
	try {
	    // If an editor is already open on an equal input, openEditor brings it forward instead of
	    // opening another; a PartInitException is reported through ExceptionHandler.
	    page.openEditor(new MessageEditorInput("",
		    "Входящие сообщения"), "ru.telronor.bclient.editors.MessageEditor");
	} catch (PartInitException e) {
	    ExceptionHandler.handleException(e);
	}
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }
}
