/*
 * Deletes the message selected in the active editor once the user confirms. The workbench hands
 * the editor in through setActiveEditor, and run requires it to be an IDocListPart, from which it
 * takes the selection. Deletion goes through LetProvider only for a persisted BaseObject with a
 * non-empty OID whose status, if it has one, is still "новый". Any other case stops quietly or
 * with a warning, and database errors go to ExceptionHandler instead of being thrown.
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
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.IStatusDoc;

public class DeleteMsgAction implements IEditorActionDelegate {
	private IEditorPart editor;
	private Log log = LogFactory.getLog(DeleteDocAction.class);

	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		this.editor = targetEditor;
	}

	@Override
	public void run(IAction action) {
		Assert.isNotNull(editor);
		// Both assertions throw if run is called with no editor, or with an editor that is not a
		// document list.
		Assert.isLegal(editor instanceof IDocListPart);

		IDocListPart letListPart = (IDocListPart) editor;
		Object msg = letListPart.getSelectedDoc();
		// With nothing selected, no dialog appears.
		if (msg == null)
			return;

		if (MessageDialog.openConfirm(editor.getSite().getShell(), "Требуется подтверждение", "Удалить сообщение?")) {
			log.warn("Удаление сообщения: " + msg.toString());
			// A selection that is not both IPersistentObject and BaseObject still gets the
			// confirmation and the log entry, but it is left untouched.
			if (msg instanceof IPersistentObject && msg instanceof BaseObject) {
				LetProvider provider = LetProvider.getProvider();
				if (provider == null)
					return;
				BaseObject bo = (BaseObject) msg;
				// A null or empty OID ends the action without any message to the user.
				if (bo.getOid() == null || bo.getOid().equals(""))
					return;
				if (msg instanceof IStatusDoc) {
					if (!((IStatusDoc) msg).getStatus().equals("новый")) {
						MessageDialog.openWarning(editor.getSite().getShell(), "Внимание",
								"Можно удалять только новые сообщения.");
						return;
					}
				}
				try {
					provider.delete(msg);
					log.warn("Сообщение удалено: " + msg.toString());
				} catch (DatabaseException e) {
					ExceptionHandler.handleException(e);
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
