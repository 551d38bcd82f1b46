/*
 * Opens the new-letter dialog and saves the letter the user writes, but only while getLetsSum(0,
 * "новый") returns less than 10. At exactly 10 or above, the dialog is not opened and a warning
 * asks the user to send or delete some messages first.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.NewLetterDialog;
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.Letter;

/**
 * Обработчик команды создания новой почты
 *
 */

public class CreateNewMsgMenuHandler extends AbstractHandler {

	public CreateNewMsgMenuHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		LetProvider provider = LetProvider.getProvider();
		
		try {
			if(provider.getLetsSum(0, "новый")<10){
				// The dialog starts with no letter (null) and the address book from the provider;
				// the letter is saved only when the dialog closes with OK.
				NewLetterDialog dlg =new NewLetterDialog(window.getShell(), null, provider.getAddressBook());
				if(dlg.open() ==Window.OK){
					Letter let =dlg.getLet();
					provider.save(let);
				}
			}else{
				MessageDialog.openWarning(window.getShell(), "Внимание", "У Вас уже 10 неотправленных сообщений! \nОтправьте или удалите некоторые сообщения.");
			}
		} catch (DatabaseException e) {
			ExceptionHandler.handleException(e);
		}
		
		return null;
	}

}
