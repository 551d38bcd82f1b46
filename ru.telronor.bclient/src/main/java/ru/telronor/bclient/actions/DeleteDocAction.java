/*
 * Editor action that deletes the selected document of any type from the active list editor. The
 * data provider is chosen by the document's runtime class through the application's document
 * metadata. setActiveEditor records the editor. run asserts that the editor is set and is an
 * IDocListPart, asks for confirmation, then deletes only persistent BaseObjects that have a
 * non-empty oid and, if they are IStatusDoc, status "новый". Most failed checks return silently;
 * only a wrong status shows a warning.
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

import ru.telronor.bclient.Application;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.IStatusDoc;

/**
 * Удаляет выбранный документ из списка
 */
public class DeleteDocAction implements IEditorActionDelegate {
	/**
	 * Replaced on each setActiveEditor call; run uses whichever editor was last set.
	 */
	private IEditorPart editor = null;

	private Log log = LogFactory.getLog(DeleteDocAction.class);
	
	/**
	 * The constructor.
	 */
	public DeleteDocAction() {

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
		IDocListPart docListPart = (IDocListPart) editor;
		Object doc = docListPart.getSelectedDoc();
		// With nothing selected, run returns without any dialog.
		if (doc == null)
			return;
		// Подтверждение
		if (MessageDialog.openConfirm(editor.getSite().getShell(), 
				"Требуется подтверждение", 
				"Удалить документ?")) {
			// Logged after confirmation but before the checks, so it can appear for documents that
			// end up not deleted.
			log.warn("Удаление документа: " + doc.toString());
			if (doc instanceof IPersistentObject
					&& doc instanceof BaseObject) {

				// The provider is looked up by the document's concrete class, so each document
				// type needs its own registered provider.
				IDataProvider provider = 
					((Application) Globals.getApplication()).
					getDocMetadata().getDataProvider(doc.getClass());
				
				// An unregistered document class ends the action silently.
				if (provider == null) {
					return;
				}
				
				BaseObject bo = (BaseObject) doc;
				// Удалять можно только те документы, которые имеют oid,
				// причем новые
				if (bo.getOid() == null || bo.getOid().equals(""))
					return;
				// Documents that do not implement IStatusDoc skip the status check and are deleted
				// if they have an oid.
				if (doc instanceof IStatusDoc
						&& !((IStatusDoc)doc).getStatus().equals("новый")) {
					MessageDialog.openWarning(editor.getSite().getShell(),
							"Внимание",
							"Можно удалять только новые документы.");
					return;
				}
				try {
					// Success is logged; a DatabaseException goes to ExceptionHandler and the
					// document stays in place.
					provider.delete(doc);
					log.warn("Документ удален: " + doc.toString());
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
