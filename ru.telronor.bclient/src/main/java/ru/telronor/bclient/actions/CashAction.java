/*
 * Workbench window action that opens the cash request list editor, identified by a literal editor
 * ID, with a MessageEditorInput whose title comes from header. init keeps the window and registers
 * this delegate in DocTypeModel under ID. run needs that window, so init must come first.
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
 * Открывает редактор заявок на наличные
 */
public class CashAction implements IWorkbenchWindowActionDelegate {
    /**
     * Title shown by the opened editor; it is the only per-instance setting, and nothing in this
     * class changes it.
     */
    private String header = "Список заявок на наличные"; 
    /**
     * Key under which init registers this delegate in DocTypeModel.
     */
    public static final String ID = "ru.telronor.bclient.actions.CashAction";
    private IWorkbenchWindow window;

    /**
     * The constructor.
     */
    public CashAction() {
    }

    /**
     * @see IWorkbenchWindowActionDelegate#dispose
     */
    public void dispose() {
    }

    /**
     * @see IActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection) {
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
            // The editor is named by a string literal rather than a constant on the editor class,
            // so it must match the registered editor ID exactly.
            page.openEditor(new MessageEditorInput("", header ), 
            		"ru.telronor.bclient.editors.CashEditor");
        } catch (PartInitException e) {
        	// Failure to open the editor is reported through ExceptionHandler and does not
        	// propagate.
        	ExceptionHandler.handleException(e);
        }
    }
}
