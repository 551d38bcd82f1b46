/*
 * Opens a key store from the choices made in a login dialog and checks that the key allows digital
 * signatures, reopening the dialog until this works or the user cancels. The document is stored
 * with its signature cleared, the stored bytes are signed, and the signature and status are set
 * before the document is saved through the provider for its class.
 */
package ru.telronor.bclient.commands;

import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleFactory;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.dialogs.LoginDialog;
import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.KeysInfo;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.StatusDoc;

/**
 * Подписание одного документа вне списка (письмо из SmsNotifyDialog) так же, как это делает
 * SignDocsMenuHandler: ключ и пароль из LoginDialog, подпись сохраненного представления документа,
 * статус "подписан", запись в БД.
 */
public class SignDoc {
	private final Shell shell;

	public SignDoc(Shell shell) {
		this.shell = shell;
	}

	/** false - пользователь отказался от ввода пароля, документ не подписан. */
	public boolean execute(StatusDoc doc) throws Exception {
		LoginDialog loginDialog = new LoginDialog(shell, 1);
		// Any failure while opening the key store or picking the key is reported and the dialog
		// opens again; only Cancel ends the loop with false.
		while (loginDialog.open() == Window.OK) {
			ICryptoModule cm;
			Object ks, key;
			String alias;
			try {
				KeysInfo info = loginDialog.getKeysInfo();
				cm = CryptoModuleFactory.getInstance(info.getProvider());
				boolean bc = info.getProvider() == CryptoProvider.BC;
				// For the BC provider the dialog's alias value opens the key store and the first
				// alias inside it is used; other providers open by type and use the chosen alias.
				ks = cm.openKeyStore(bc ? info.getAlias() : info.getType(), loginDialog.getPass());
				alias = bc ? cm.getKeysAliases(ks)[0] : info.getAlias();
				if (!cm.getKeyUsage(ks, alias).contains("digitalSignature"))
					throw new ApplicationException("Выбранный ключ " + alias + " не подходит для подписания документов");
				key = cm.getPrivateKeyOfKeyStore(ks, alias);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				continue;
			}
			BcPlugin plugin = BcPlugin.getDefault();
			// The sign is cleared before storing, so the bytes read back for signing are taken
			// with no signature set.
			doc.setSign(null);
			plugin.getSigDocStore().storeBaseObject(doc);
			byte[] signBytes = cm.getDataSignature(plugin.getSigDocStore().readBaseObjectToByteArray(doc.getOid()), key);
			Sign sign = new Sign(doc.getOid(), cm.getKeyOwnerID(ks, alias), new Date(), signBytes);
			sign.setAlgName(cm.getSignAlgName(key));
			sign.setKeyOwnerName(Utils.getOwnerName(cm.getKeysInfo(ks).get(0).getOrgName()));
			doc.setSign(sign);
			doc.setStatus("подписан");
			IDataProvider provider = ((Application) Globals.getApplication()).getDocMetadata().getDataProvider(doc.getClass());
			// With no provider for the document's class, nothing is saved, yet true is still
			// returned.
			if (provider != null)
				provider.save(doc);
			return true;
		}
		return false;
	}
}
