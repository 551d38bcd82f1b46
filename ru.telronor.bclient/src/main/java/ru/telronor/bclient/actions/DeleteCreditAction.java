/*
 * Editor action that deletes the selected credit application from the active list editor through
 * CreditProvider. setActiveEditor records the editor. run asserts that the editor is set and is an
 * IDocListPart, asks for confirmation, then checks the object before deleting it. The object must
 * be both IPersistentObject and BaseObject and have a non-empty oid. If it is an IStatusDoc, its
 * status must be "новый". Most failed checks return silently; only a wrong status shows a warning.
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
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.IStatusDoc;

/**
 * Удаляет выбранное заявление на кредит из списка
 */
public class DeleteCreditAction implements IEditorActionDelegate {
	/**
	 * Replaced on each setActiveEditor call; run uses whichever editor was last set.
	 */
	private IEditorPart editor = null;

	/**
	 * The logger is named after DeleteDocAction, so these messages appear under that class's log
	 * category.
	 */
	private Log log = LogFactory.getLog(DeleteDocAction.class);
	
	public DeleteCreditAction() {

	}
	
	/**
	 * @see IEditorActionDelegate#setActiveEditor
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		this.editor = targetEditor;
	}

	/**
	 * @see IActionDelegate#run
	 */
	public void run(IAction action) {
		Assert.isNotNull(editor);
		// Assert throws unless the active editor can supply a selected document.
		Assert.isLegal(editor instanceof IDocListPart);
		IDocListPart letListPart = (IDocListPart) editor;
		Object credit = letListPart.getSelectedDoc();
		// With nothing selected, run returns without any dialog.
		if (credit == null)
			return;
		// Подтверждение
		if (MessageDialog.openConfirm(editor.getSite().getShell(), 
				"Требуется подтверждение", 
				"Удалить заявление?")) {
			// Logged after confirmation but before the checks, so it can appear for applications
			// that end up not deleted.
			log.warn("Удаление заявление: " + credit.toString());
			// Objects that are not both persistent and BaseObject are skipped silently after
			// confirmation.
			if (credit instanceof IPersistentObject
					&& credit instanceof BaseObject) {
				CreditProvider provider = CreditProvider.getProvider();
				// Without a provider, nothing is deleted and nothing is reported.
				if (provider == null)
					return;
				BaseObject bo = (BaseObject) credit;
				// Удалять можно только те документы, которые имеют oid,
				// причем новые
				if (bo.getOid() == null || bo.getOid().equals(""))
					return;
				// Objects that do not implement IStatusDoc skip the status check and are deleted
				// if they have an oid.
				if (credit instanceof IStatusDoc
						&& !((IStatusDoc)credit).getStatus().equals("новый")) {
					MessageDialog.openWarning(editor.getSite().getShell(),
							"Внимание",
							"Можно удалять только новые заявления.");
					return;
				}
				try {
					// Success is logged; a DatabaseException goes to ExceptionHandler and the
					// application stays in place.
					provider.delete(credit);
					log.warn("заявление удалено: " + credit.toString());
				} catch (DatabaseException e) {
					ExceptionHandler.handleException(e);
				}
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
