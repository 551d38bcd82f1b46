/*
 * Salary document list action registered under its own ID, with the status flag switched on.
 */
package ru.telronor.bclient.actions;

import org.eclipse.ui.IWorkbenchWindow;

public class ZpWithStatusAction extends ZpAction {
	private static final String ID = "ru.telronor.bclient.actions.ZpWithStatusAction";
	public ZpWithStatusAction(IWorkbenchWindow window) {
		super(ID, window, true);
	}
}
