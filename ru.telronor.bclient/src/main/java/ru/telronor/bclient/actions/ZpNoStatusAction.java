/*
 * Salary document list action registered under its own ID, with the status flag off.
 */
package ru.telronor.bclient.actions;

import org.eclipse.ui.IWorkbenchWindow;

public class ZpNoStatusAction extends ZpAction {
	private static final String ID = "ru.telronor.bclient.actions.ZpNoStatusAction";
	public ZpNoStatusAction(IWorkbenchWindow window) {
		super(ID, window, false);
	}
}
