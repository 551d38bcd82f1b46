/*
 * New-wizard entry point with no pages; init ignores its arguments and performFinish returns
 * false, so finishing is refused.
 */
package ru.telronor.bclient.generatecert;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class ShowSertificateGenWizard extends Wizard implements INewWizard {

	public boolean performFinish() {
		return false;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

}
