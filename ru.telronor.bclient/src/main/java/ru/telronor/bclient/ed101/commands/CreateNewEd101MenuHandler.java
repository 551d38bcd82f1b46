/*
 * Creates a new Ed101 document through the shared provider, lets the user edit it in a modal
 * dialog on the active window's shell, and stores it only when the dialog closes with OK. Database
 * failures from creating or saving go to the common exception handler instead of propagating out
 * of the command.
 */
package ru.telronor.bclient.ed101.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.ed101.editors.DocEditDialog;
import ru.telronor.bclient.model.Ed101;

public class CreateNewEd101MenuHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked variant throws ExecutionException when the event carries no active workbench
		// window, so the shell below is always available.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Ed101Provider provider = Ed101Provider.getProvider();
		try {
			Ed101 doc = provider.createAndInitialize();
			DocEditDialog dlg = new DocEditDialog(window.getShell(), doc);
			if (dlg.open() == Dialog.OK) {
				provider.save(doc);				
			}
		} catch (DatabaseException dbe) {
			ExceptionHandler.handleException(dbe);
		}
		return null;
	}

}
