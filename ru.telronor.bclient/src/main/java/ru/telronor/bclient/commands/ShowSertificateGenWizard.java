/*
 * Opens the certificate generation wizard in a dialog parented to the active shell.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.generatecert.SertificateGenWizard;

/**
 * Обработчик команды генерации сертификата.
 * 
 *
 */
public class ShowSertificateGenWizard extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		SertificateGenWizard wiz = new SertificateGenWizard(2);
		WizardDialog dialog = new WizardDialog(HandlerUtil
				.getActiveShell(event), wiz);
		// The dialog's return code is ignored; the handler always returns null.
		dialog.open();
		return null;
	}
}
