/*
 * Menu command that builds a new ExtractAction and runs it with a null argument, ignoring the
 * execution event and returning null.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

import ru.telronor.bclient.actions.ExtractAction;

public class ExtractMenuHandler extends AbstractHandler {

	public ExtractMenuHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {

		ExtractAction action = new ExtractAction();
		action.run(null);

		return null;
	}

}
