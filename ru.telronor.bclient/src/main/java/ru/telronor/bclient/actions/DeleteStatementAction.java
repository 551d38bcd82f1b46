/*
 * Deletes the statement or request selected in the active document-list editor once the user
 * confirms. setActiveEditor stores the editor the workbench supplies. run reads the selection from
 * it, checks that the object is a persisted BaseObject with a non-empty OID, refuses anything
 * whose IStatusDoc status is not "новый", and then calls StatementProvider.delete. A missing
 * provider or OID ends the action silently, and a DatabaseException is reported through
 * ExceptionHandler.
 */
package ru.telronor.bclient.actions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.StatementProvider;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.IStatusDoc;

public class DeleteStatementAction implements IEditorActionDelegate {
	private IEditorPart editor;
	private Log log = LogFactory.getLog(DeleteDocAction.class);

	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		this.editor = targetEditor;
	}

	public void run(IAction action) {
		Assert.isNotNull(editor);
		Assert.isLegal(editor instanceof IDocListPart);

		IDocListPart letListPart = (IDocListPart) editor;
		Object statement = letListPart.getSelectedDoc();
		if (statement == null)
			return;

		if (MessageDialog.openConfirm(editor.getSite().getShell(), "Требуется подтверждение", "Удалить заявление/заявку?")) {
			log.warn("Удаление заявления/заявки: " + statement.toString());
			if (statement instanceof IPersistentObject
					&& statement instanceof BaseObject) {
				StatementProvider provider = StatementProvider.getProvider();
				// Without a provider the action returns after the user has already confirmed, and
				// the user gets no feedback.
				if (provider == null)
					return;
				BaseObject bo = (BaseObject)statement;
				if (bo.getOid() == null || bo.getOid().equals(""))
					return;
				if (statement instanceof IStatusDoc) {
					// The status check applies only to IStatusDoc objects; other persistent
					// objects skip it and go straight to delete.
					if (!((IStatusDoc) statement).getStatus().equals("новый")) {
						MessageDialog.openWarning(editor.getSite().getShell(), "Внимание", "Можно удалять только новые заявления/заявки.");
						return;
					}
				}
				try {
					provider.delete(statement);
					// This is logged only when delete returns normally; a DatabaseException skips
					// it and goes to the handler instead.
					log.warn("Заявка/заявление удалено: " + statement.toString());
				} catch (DatabaseException e) {
					ExceptionHandler.handleException(e);
				}
			}

		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
