/*
 * Adds a new salary document entered in AddZpDialog. The result first gets a verification status
 * from the verification module registered for ZpDoc, then it is saved, then each of its recipients
 * is saved under the document's oid. Any exception along the way, including one from verification
 * or saving, goes to ExceptionHandler and the command still returns null.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.dialogs.AddZpDialog;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;

/**
 * Обработчик команды создания нового файла ЗП
 *
 */

public class CreateNewZpHandler extends AbstractHandler {

	/**
	 * Reassigned on every checkZpFile call from the application's document metadata.
	 */
	private IDocVerificationModule verificationModule;
	
	public CreateNewZpHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		ZpProvider provider =ZpProvider.getProvider();
		
		try {
			 AddZpDialog addDialog =new AddZpDialog(window.getShell(), false);
			 if(addDialog.open() ==Window.OK){
				 ZpDoc zpFile =addDialog.getResult();
				
				 zpFile =checkZpFile(zpFile);
				 provider.save(zpFile);
				 
				 // Recipients are stored after the document so that getOid() is read once save has
				 // run; a null recipient list saves only the document.
				 if(zpFile.getRecepients() !=null){
					 ArrayList<ZpRecepient> recepients =zpFile.getRecepients();
					 
					 for (ZpRecepient recepient : recepients) {
						 provider.saveZpRecepient(zpFile.getOid(), recepient);
					}
				 }
				 MessageDialog.openInformation(window.getShell(), "Информация", "Новый документ добавлен успешно");
			 }
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		
		return null;
	}

	/**
	 * Sets the status from the module's results and returns the same object: null or no results
	 * give OK, any result with isError() gives ERROR, and only non-error results give WARN. For
	 * example, two warnings and one error yield ERROR, while two warnings alone yield WARN.
	 */
	private ZpDoc checkZpFile(ZpDoc newZpFile) {
		verificationModule =((Application) Globals.getApplication()).getDocMetadata().getDocVerificationModule(ZpDoc.class);
	
		boolean isSuccess =false;
		boolean isError =false;
		
		List<DocVerificationResult> results =verificationModule.checkDocument(newZpFile);
		if(results ==null || results.size()==0){
			isSuccess =true;
		}else{
			for (DocVerificationResult result : results) {
				if(result.isError()){
					isError =true;
					break;
				}
			}
		}
		
		if(isSuccess){
			newZpFile.setVerificationStatus(VerificationStatus.OK);
		}else{
			newZpFile.setVerificationStatus(isError ? VerificationStatus.ERROR : VerificationStatus.WARN);
		}
		
		return newZpFile;
	}

}
