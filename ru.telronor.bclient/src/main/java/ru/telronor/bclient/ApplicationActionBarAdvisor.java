package ru.telronor.bclient;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

import ru.telronor.bclient.actions.ZpNoStatusAction;
import ru.telronor.bclient.actions.ZpWithStatusAction;
import ru.telronor.bclient.ed101.actions.DocListNoStatusAction;
import ru.telronor.bclient.ed101.actions.DocListWithStatusAction;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	// Actions - important to allocate these only in makeActions, and then use
	// them in the fill methods. This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.

	private ActionFactory.IWorkbenchAction ed101ListNoStatusAction;

	private ActionFactory.IWorkbenchAction ed101ListWithStatusAction;

	private ActionFactory.IWorkbenchAction zpNoStatusAction;

	private ActionFactory.IWorkbenchAction zpWithStatusAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Actions are created once per window here and registered, so the advisor disposes them with
	 * the window and their key bindings stay active.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		ed101ListNoStatusAction = new DocListNoStatusAction(window);
		register(ed101ListNoStatusAction);

		ed101ListWithStatusAction = new DocListWithStatusAction(window);
		register(ed101ListWithStatusAction);

		zpNoStatusAction = new ZpNoStatusAction(window);
		register(zpNoStatusAction);

		zpWithStatusAction = new ZpWithStatusAction(window);
		register(zpWithStatusAction);
	}

	/**
	 * The menu bar stays empty. The actions above are still reachable through their registration.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		// Меню не заполняется
	}
}
