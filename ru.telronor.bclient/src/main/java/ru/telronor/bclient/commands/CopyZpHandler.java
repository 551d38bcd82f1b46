/*
 * Makes a new salary document from the one selected in the active ZpEditor after the user
 * confirms. The header is rebuilt field by field, keeping the date, document numbers, FioBoss and
 * FioGlavBuh values, organization and period, but blanking the sender and NumDateDoverennost text.
 * Status is reset to "новый", the comment and sent time are cleared and the creation time is set
 * to now. Recipients are cloned only when the user agrees. The document is saved before its
 * recipients, so they are stored under the oid the new document holds after that save.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.beanutils.BeanUtils;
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
import ru.telronor.bclient.model.ZpHead;
import ru.telronor.bclient.model.ZpRecepient;

/**
 * Обработчик создания копии выбранного файла ЗП
 *
 */

public class CopyZpHandler extends AbstractHandler {

	public CopyZpHandler() {
	}

	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
		if(!MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", "Сделать копию выбранного документа?")){
			return null;
		}
		ZpProvider zpProvider =ZpProvider.getProvider();
		
		// Any exception, including a failed cast of the active part to ZpEditor, ends the command
		// with an error message.
		try {
			IWorkbenchPart part =HandlerUtil.getActivePartChecked(event);
			
			ZpDoc selectedDoc =((ZpEditor) part).getSelectedDoc();
				if(selectedDoc !=null){
					ZpDoc newDoc =new ZpDoc();
					ZpHead headDoc =new ZpHead();
					
					headDoc.setDatePP(selectedDoc.getHead().getDatePP());
					headDoc.setDocNumbers(selectedDoc.getHead().getDocNumbers());
					headDoc.setFioBoss(selectedDoc.getHead().getFioBoss());
					headDoc.setFioGlavBuh(selectedDoc.getHead().getFioGlavBuh());
					headDoc.setFioSender("");
					headDoc.setNumDateDoverennost("");
					headDoc.setOrganization(selectedDoc.getHead().getOrganization());
					headDoc.setPeriod(selectedDoc.getHead().getPeriod());
					
					newDoc.setHead(headDoc);
					
					newDoc.setOid(null);
					
					// With a null list on the source nothing is set here; an empty list skips the
					// question and gives the copy a fresh empty list; a non-empty list asks, and a
					// refusal leaves the copy with null recipients, so the save loop below does
					// nothing.
					if(selectedDoc.getRecepients() !=null){
						if(selectedDoc.getRecepients().size()<=0
								|| MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", "Копировать вместе с документом получателей?")){
								newDoc.setRecepients(new ArrayList<ZpRecepient>());
								for (Iterator<ZpRecepient> iter = selectedDoc.getRecepients().iterator(); iter.hasNext(); ) {
									// BeanUtils.cloneBean builds a new recipient by copying the
									// source's readable properties, so values such as number and
									// sum carry over unchanged.
									ZpRecepient recepient =(ZpRecepient) BeanUtils.cloneBean(iter.next());
									// Each copy of a recipient loses its oid before it is saved
									// under the new document; the source's recipients stay as they are.
									recepient.setOid(null);
									newDoc.addRecepient(recepient);
								}
						}else{
							newDoc.setRecepients(null);
						}
					}
					
					newDoc.setStatus("новый");
					newDoc.setComment(null);
					newDoc.setDt(new Date());
					newDoc.setSentTime(null);
					
					zpProvider.save(newDoc);
					
					// This runs after save(newDoc), and newDoc.getOid() is read only here because
					// the oid was set to null before saving.
					if(newDoc.getRecepients() !=null){
						for (ZpRecepient rec : newDoc.getRecepients()) {
							zpProvider.saveZpRecepient(newDoc.getOid(), rec);
						}
					}
					
					MessageDialog.openInformation(window.getShell(), "Информация", "Копия документа успешно сохранена");
				}else{
					MessageDialog.openWarning(window.getShell(), "Внимание", "Для копирования выберите документ");
				}
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), "Ошибка", "Ошибка при копировании документа: " + e.getMessage());
			return null;
		}
		
		return null;
	}

}
