/*
 * Creates a credit in two dialogs: the user first picks a credit type from the entries
 * CreditDicProvider.populate(true) returns, then edits a Credit whose fields mirror that type's
 * dictionary fields. The type is reloaded by the selected entry's id, so the Credit holds the
 * object getCreditDicById returns. A save happens only when both dialogs end with OK. A
 * DatabaseException from any provider call goes to ExceptionHandler.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.CreditDicProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.CreditDialog;
import ru.telronor.bclient.dialogs.CreditTypeSelectedDialog;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditDic;
import ru.telronor.bclient.model.CreditDicField;
import ru.telronor.bclient.model.CreditField;

/**
 * Обработчик команды создания кредита
 *
 */

public class CreateCreditHandler extends AbstractHandler {

	public CreateCreditHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		CreditProvider provider = CreditProvider.getProvider();
		CreditDicProvider dicProvider =CreditDicProvider.getProvider();
		
		try {
			Object[] creditsDics =dicProvider.populate(true);
			if(creditsDics!=null && creditsDics.length > 0){
			
				CreditTypeSelectedDialog dlg =new CreditTypeSelectedDialog(window.getShell(), creditsDics);
				if(dlg.open() ==Window.OK){
					
					Object obj =dlg.getSelectedCredit();
					// Closing with OK but no selection ends the command without creating anything.
					if(obj ==null){
						return null;
					}
					
					Credit credit = new Credit();
					credit.setCreditDic(dicProvider.getCreditDicById(((CreditDic) obj).getId()));
					List<CreditDicField> dicFields =dicProvider.populateFields(credit.getCreditDic().getId());
					// A null field list leaves the credit's fields unset; otherwise each
					// dictionary field gets one CreditField, in list order, with no value set
					// here.
					if(dicFields ==null){
					}else{
						List<CreditField> fields =new ArrayList<CreditField>();
						for (CreditDicField dicField : dicFields) {
							CreditField field =new CreditField();
							// The credit is still unsaved, so this is the oid of the fresh Credit
							// object.
							field.setCreditOid(credit.getOid());
							field.setDicField(dicField);
							fields.add(field);
						}
						credit.setFields(fields);
					}
					
					CreditDialog creditDialog =new CreditDialog(window.getShell(), credit);
					if(creditDialog.open() ==Window.OK){
						Credit newCredit = creditDialog.getCredit();
						provider.save(newCredit);
					}
				}
			}
		} catch (DatabaseException e) {
			ExceptionHandler.handleException(e);
		}
		
		return null;
	}

}
