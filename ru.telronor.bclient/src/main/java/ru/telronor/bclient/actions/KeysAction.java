/*
 * Starts key renewal in the way that fits the crypto provider the plugin is configured with. With
 * CryptoProvider.BC it opens the KeysEditor, with MSCAPI it runs SertificateGenWizard in a wizard
 * dialog, and with JCSP it only shows a warning. Any other provider value does nothing. init keeps
 * the window, whose active page run needs, and registers the action with DocTypeModel.
 */
package ru.telronor.bclient.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.KeysEditorInput;
import ru.telronor.bclient.generatecert.SertificateGenWizard;
import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.DocTypeModel;

public class KeysAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "ru.telronor.bclient.actions.KeysAction";
	private IWorkbenchWindow window;

	public KeysAction() {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
		DocTypeModel.getModel().registerAction(ID, this);
	}

	public void run(IAction action) {
		IWorkbenchPage page = window.getActivePage();
		try {
			// Only opening the editor can throw PartInitException; the wizard and warning paths
			// never reach the catch.
			if (BcPlugin.getDefault().getProvider() == CryptoProvider.BC)
				page.openEditor(
						new KeysEditorInput("",
								"Обновление ключей"),
						"ru.telronor.bclient.editors.KeysEditor");
			else if (BcPlugin.getDefault().getProvider() == CryptoProvider.MSCAPI) {
				SertificateGenWizard wiz = new SertificateGenWizard(2);
				WizardDialog d = new WizardDialog(Display.getDefault()
						.getActiveShell(), wiz);
				// open blocks until the wizard is finished or cancelled, and its return code is
				// not checked.
				d.open();
			} else if (BcPlugin.getDefault().getProvider() == CryptoProvider.JCSP) {
				MessageDialog.openWarning(Display.getDefault()
						.getActiveShell(),"Обновление ключей",
						"Ключи ГОСТ выдает авторизованные УЦ");
			}
		} catch (PartInitException e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
