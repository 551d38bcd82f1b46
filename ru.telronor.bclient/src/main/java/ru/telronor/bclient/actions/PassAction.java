/*
 * Lets the signed-in user change the login password, unless the crypto provider is BC, in which
 * case it only says a new key must be requested. The typed old password is checked by comparing
 * its MD5 hash with the hashes of the users loaded through UserProvider. A second dialog then
 * takes the new password, and its hash is saved for the current user's oid.
 */
package ru.telronor.bclient.actions;

import java.util.Date;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.UserProvider;
import ru.telronor.bclient.dialogs.PassDialog;
import ru.telronor.bclient.dialogs.PassPassDialog;
import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.DocTypeModel;
import ru.telronor.bclient.model.User;

public class PassAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "ru.telronor.bclient.actions.PassAction";

	public PassAction() {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		// Registers this delegate in the shared DocTypeModel under ID when the workbench
		// initializes it.
		DocTypeModel.getModel().registerAction(ID,this);
	}

	public void run(IAction action) {
		try {
			// With the BC provider the password is tied to the key, so no dialog opens and nothing
			// is saved.
			if(BcPlugin.getDefault().getProvider() == CryptoProvider.BC)
				MessageDialog.openInformation(
						  Display.getDefault().getActiveShell()
						, "Пароль входа в систему"
						, "Для смены пароля необходимо запросить новый ключ");
			else {
				PassDialog pd = new PassDialog(Display.getDefault().getActiveShell(),"Введите старый пароль");
				if(pd.open()==Window.OK){
					UserProvider userProvider = UserProvider.getProvider();
					// If the provider returns no users, the old password cannot be checked and the
					// user gets an error.
					Object[] users = userProvider.populate(true);
					if(users.length> 0){
						boolean bOk = false;
						// The loop does not stop at a match; the flag ends true if any loaded
						// user's stored hash equals the hash of the typed text.
						for (Object user : users) {
							if(((User)user).getPassMd5().equals(Utils.md5(pd.getText()))) bOk = true;
						}
						if(bOk){
							PassPassDialog ppDialog = new PassPassDialog(Display.getDefault().getActiveShell(),"Новый пароль");
							if(ppDialog.open()==Window.OK){
								// The saved User carries only what is set here: active flag 1, the
								// current time as modify date, the new hash and the signed-in
								// user's oid from the plugin.
								User user = new User();
								user.setActive(1);
								user.setModify(new Date());
								user.setPassMd5(Utils.md5(ppDialog.getPass()));
								user.setOid(BcPlugin.getDefault().getUserOid());
								userProvider.save(user);
								MessageDialog.openInformation(Display.getDefault().getActiveShell(),"Пароль входа в систему","Пароль изменен успешно");
							}
							else
								MessageDialog.openError(Display.getDefault().getActiveShell(),"Пароль входа в систему","Пользователь отказался от ввода пароля");									
						}
						else { 
							MessageDialog.openError(Display.getDefault().getActiveShell(),"Пароль входа в систему","Неверный пароль");						
						}
					}
					else {
						MessageDialog.openError(Display.getDefault().getActiveShell(),"Пароль входа в систему","Невозможно проверить пароль");
					}
				}
				else {
					MessageDialog.openError(Display.getDefault().getActiveShell(),"Пароль входа в систему","Пользователь отказался от ввода пароля");
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
