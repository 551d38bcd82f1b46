/*
 * Creates a cash record in two dialogs: the user first picks a type from the entries
 * CashDicProvider.populate(true) returns, then edits a Cash built with one CashField per
 * dictionary field. Only a CashDialog closed with OK leads to a save through CashProvider. A
 * DatabaseException from any provider call goes to ExceptionHandler and the command returns
 * normally.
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
import ru.telronor.bclient.db.CashDicProvider;
import ru.telronor.bclient.db.CashProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.CashDialog;
import ru.telronor.bclient.dialogs.CashTypeSelectedDialog;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashDic;
import ru.telronor.bclient.model.CashDicField;
import ru.telronor.bclient.model.CashField;

public class CreateCashHandler extends AbstractHandler {

	public CreateCashHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		CashProvider provider = CashProvider.getProvider();
		CashDicProvider dicProvider =CashDicProvider.getProvider();
		
		try {
			Object[] cashDics =dicProvider.populate(true);
			// With a null or empty dictionary list no dialog is shown and the command simply
			// returns.
			if(cashDics!=null && cashDics.length > 0){
			
				CashTypeSelectedDialog dlg =new CashTypeSelectedDialog(window.getShell(), cashDics);
				if(dlg.open() ==Window.OK){
					
					Object obj =dlg.getSelectedCash();
					// Closing with OK but no selection ends the command without creating anything.
					if(obj ==null){
						return null;
					}
					
					Cash cash = new Cash();
					cash.setCashDic(dicProvider.getCashDicById(1));
					List<CashDicField> dicFields =dicProvider.populateFields(cash.getCashDic().getId());
					if(dicFields ==null){
					}else{
						List<CashField> fields =new ArrayList<CashField>();
						for (CashDicField dicField : dicFields) {
							CashField field =new CashField();
							// The cash has not been saved yet, so each field takes whatever oid
							// the fresh Cash object holds at this point.
							field.setCashOid(cash.getOid());
							field.setDicField(dicField);
							fields.add(field);
							// Only the dictionary field with id 1 is filled here, with the name of
							// the type chosen in the first dialog; no other field gets a value in
							// this loop.
							if(field.getDicField().getId() ==1){
								field.setFieldValue(((CashDic)obj).getName());
							}
						}
						
						cash.setFields(fields);
					}
					
					CashDialog cashDialog =new CashDialog(window.getShell(), cash);
					if(cashDialog.open() ==Window.OK){
						Cash newCash = cashDialog.getCash();
						provider.save(newCash);
					}
				}
			}
		} catch (DatabaseException e) {
			ExceptionHandler.handleException(e);
		}
		
		return null;
	}

}
