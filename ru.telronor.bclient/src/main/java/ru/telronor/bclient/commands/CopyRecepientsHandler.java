/*
 * Copies the recipient selected in the active ZpEditor into the same document after the user
 * confirms. The copy takes the source's names, personal account, sum and document oid, gets a null
 * oid and the number one past the document's current recipient count, and is stored through the
 * shared ZpProvider. The editor's recipient list is then reloaded so the new row appears, and the
 * user is told the number it was saved under.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.editors.ZpEditor;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;

/**
 * Обработчик создания копии выбранного получателя в пределах документа
 *
 */

public class CopyRecepientsHandler extends AbstractHandler {

	public CopyRecepientsHandler() {
	}

	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if(!MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", "Сделать копию выбранного получателя?")){
			return null;
		}
		ZpProvider zpProvider =ZpProvider.getProvider();
		
		// Any exception here, including a failed cast of the active part to ZpEditor, ends the
		// command with an error message.
		try {
			IWorkbenchPart part =HandlerUtil.getActivePartChecked(event);
			
			ZpDoc selectedDoc =((ZpEditor) part).getSelectedDoc();
				if(selectedDoc !=null){
					// Only the document is checked for null; a null selected recipient makes the
					// first getter below throw, and the catch shows that as the error dialog.
					ZpRecepient selectedRecepient =((ZpEditor) part).getSelectedRecepient();
					
					// The count is read before the copy is saved, so with 3 recipients in the
					// document the copy is numbered 4 and the dialog reports 4.
					int lastRecepient =selectedDoc.getRecepients().size();
				
					ZpRecepient newRecepient =new ZpRecepient();
					newRecepient.setFirstName(selectedRecepient.getFirstName());
					newRecepient.setLastName(selectedRecepient.getLastName());
					newRecepient.setMiddleName(selectedRecepient.getMiddleName());
					newRecepient.setPersonalAcc(selectedRecepient.getPersonalAcc());
					newRecepient.setSum(selectedRecepient.getSum());
					newRecepient.setOidDoc(selectedRecepient.getOidDoc());
					// The copy starts with a null oid; only the document oid is shared with the
					// source recipient.
					newRecepient.setOid(null);
					newRecepient.setNumber(lastRecepient+1);
					
					zpProvider.saveZpRecepient(newRecepient.getOidDoc(), newRecepient);
					
					MessageDialog.openInformation(window.getShell(), "Информация", 
							new StringBuilder("Копия получателя сохранена под номером: ")
						.append(lastRecepient+1).toString());
					((ZpEditor) part).populateRecepients();
				}else{
					MessageDialog.openWarning(window.getShell(), "Внимание", "Для копирования выберите документ");
				}
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), "Ошибка",
					new StringBuilder("Не удалось сделать копию получателя: ")
				.append(e.getMessage() != null ? e.getMessage() : e.toString()).toString());
			return null;
		}
		
		return null;
	}

}
