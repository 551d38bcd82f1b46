/*
 * Opens the import editor, reusing one that is already open when findEditor matches the input.
 * init registers the delegate with DocTypeModel under ID. run creates an ImportEditorInput with a
 * null argument and activates a matching editor if there is one. Otherwise it opens the
 * ImportEditor id and sends any PartInitException to ExceptionHandler.
 */
package ru.telronor.bclient.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.ImportEditorInput;
import ru.telronor.bclient.model.DocTypeModel;

public class ImportAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "ru.telronor.bclient.actions.ImportAction";

	public ImportAction() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		DocTypeModel.getModel().registerAction(ID, this);
	}

	@Override
	public void run(IAction action) {
		// The window comes from the workbench at run time, because init does not store the one it
		// receives.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		
		IEditorInput input = new ImportEditorInput(null);
		
		IEditorPart part = page.findEditor(input);
		
		if (part != null) {
			page.activate(part);
			return;
		} else {
			try {
				page.openEditor(input, "ru.telronor.bclient.editors.ImportEditor");				
			} catch (PartInitException e) {
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
