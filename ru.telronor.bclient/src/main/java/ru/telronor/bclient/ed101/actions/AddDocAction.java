/*
 * Command handler that creates a new main document, lets the user edit it in DocEditDialog, and
 * persists it only if the dialog closes with OK.
 */
package ru.telronor.bclient.ed101.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.ed101.editors.DocEditDialog;
import ru.telronor.bclient.model.Ed101;

/**
 * Действие для открытие диалога добавления 
 *  главного документа.
 */
public class AddDocAction extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked variant throws ExecutionException when there is no active window, so the
		// shell used below is available.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
		Ed101Provider provider = Ed101Provider.getProvider();

        try {
            Ed101 doc = provider.createAndInitialize();
            DocEditDialog dlg = new DocEditDialog(window.getShell(), doc);
            // Any other return code discards the document without saving it.
            if (dlg.open() == Window.OK)
                provider.save(doc);
        } catch (DatabaseException e) {
            // Database failures from creation or saving are reported through ExceptionHandler
            // rather than rethrown, and the handler still returns null.
            ExceptionHandler.handleException(e);
        }

        return null;
	}
}
