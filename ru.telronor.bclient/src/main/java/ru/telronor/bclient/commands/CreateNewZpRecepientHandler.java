/*
 * Adds a recipient to the document selected in the active ZpEditor, allowed only when that
 * document's status is "новый". The dialog is prefilled with the next number, the result is tied
 * to the document's oid and saved through ZpProvider, and the editor reloads its recipient list.
 * With no selected document the command does nothing. Any exception, including an active part that
 * is not a ZpEditor, goes to ExceptionHandler.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.dialogs.AddEditZpRecepientDialog;
import ru.telronor.bclient.editors.ZpEditor;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;

/**
 * Обработчик команды добавления получателя в ведомость ЗП
 *
 */

public class CreateNewZpRecepientHandler extends AbstractHandler {

	public CreateNewZpRecepientHandler() {
	}

	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		ZpProvider provider =ZpProvider.getProvider();
		
		try {
			IWorkbenchPart part =HandlerUtil.getActivePartChecked(event);
			ZpDoc zpFile =((ZpEditor) part).getSelectedDoc();
			if(zpFile !=null){
				if(zpFile.getStatus().equals("новый")){
					// The suggested number is one past the current count: a document with 5
					// recipients offers "6".
					int lastRecepient =zpFile.getRecepients().size();
					
					AddEditZpRecepientDialog addDialog =new AddEditZpRecepientDialog(window.getShell(), false);
					addDialog.setNumText(Integer.toString(lastRecepient+1));
					
					if(addDialog.open() ==Window.OK){
						ZpRecepient zpRecepient =addDialog.getResult();
						// The document oid is set on the recipient itself as well as passed to
						// saveZpRecepient.
						zpRecepient.setOidDoc(zpFile.getOid());
						provider.saveZpRecepient(zpFile.getOid(), zpRecepient);
						MessageDialog.openInformation(window.getShell(), "Информация", "Новый получатель добавлен успешно");							
						((ZpEditor) part).populateRecepients();
					}
				}else{
					MessageDialog.openError(window.getShell(), "Ошибка", "Получателя можно добавлять только в новый документ");
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		
		return null;
	}

}
