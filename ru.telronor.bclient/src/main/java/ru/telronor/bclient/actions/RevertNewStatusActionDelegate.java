/*
 * Editor action that returns the document selected in a document-list editor from the signed
 * status to new. It clears the signature, removes the document from the plugin's signed-document
 * store, blanks the key owner name on Ed101 documents and saves through the data provider
 * registered for the document's class.
 */
package ru.telronor.bclient.actions;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.IStatusDoc;

/**
 * Изменение статуса документа с Подписан на Новый
 */
public class RevertNewStatusActionDelegate implements IEditorActionDelegate {
	/**
	 * Set by the workbench through setActiveEditor; run asserts it is non-null and a document-list
	 * part.
	 */
	private IEditorPart editor;
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		editor = targetEditor;
	}

	/**
	 * 
	 * Изменение статуса документа с "Подписан" на "Новый"
	 * работает для любого документа реализующего интерфейсы ISignableDoc
	 * и IStatusDoc. Также удаляется подпись. В документе типа Ed101
	 * удаляется ФИО владельца ключа. 
	 * 
	 */
	public void run(IAction action) {
		Assert.isNotNull(editor);
		Assert.isLegal(editor instanceof IDocListPart);
		
		IDocListPart docListPart = (IDocListPart)editor;
		Object bo = docListPart.getSelectedDoc();

		// Nothing happens when nothing is selected or the selection is not a signable BaseObject.
		if(bo!=null && bo instanceof BaseObject && bo instanceof ISignableDoc){
			IStatusDoc doc = (IStatusDoc)bo;
			// Exact, case-sensitive string match; any other status only shows a warning.
			if(doc.getStatus().equals("подписан")){
				
				doc.setStatus("новый");
				// The oid comes from the BaseObject view of the same document.
				BcPlugin.getDefault().getSigDocStore().removeBaseObjectFromStore(((BaseObject)doc).getOid());
				
				if(doc instanceof ISignableDoc){
					((ISignableDoc)doc).setSign(null);

					// Compares the exact class, so a subclass of Ed101 keeps its key owner name.
					if(doc.getClass() == Ed101.class){
						// Отнимем у документа владельца ключа
						((Ed101) doc).setKeyOwnerName("");
					}
				}
					

				if(doc instanceof IPersistentObject){
					try {
						// The provider is looked up by the runtime class; if none is registered,
						// the changes stay only in the in-memory object. A DatabaseException from
						// save is reported through ExceptionHandler.
						IDataProvider provider = ((Application)Globals.getApplication()).getDocMetadata().getDataProvider(doc.getClass());
						if(provider != null)
							provider.save(doc);
					} catch (DatabaseException e) {
						ExceptionHandler.handleException(e);
					}
				}
			}
			else {
				MessageDialog.openWarning(
						  editor.getSite().getShell()
						, "Информация"
						, String.format("Статус документа должен быть '%s'", "подписан"));
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
