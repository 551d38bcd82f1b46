/*
 * Opens the extract editor, or brings it forward if one is already open on an equal input. init
 * registers the action with DocTypeModel under ID. run builds a fresh ExtractEditorInput and looks
 * for an open editor on it. If none is found, it opens one of two editor ids, chosen by a plugin
 * preference.
 */
package ru.telronor.bclient.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.ExtractEditorInput;
import ru.telronor.bclient.model.DocTypeModel;

public class ExtractAction implements IWorkbenchWindowActionDelegate {
	public static final String ID = "ru.telronor.bclient.actions.ExtractAction";

	public ExtractAction() {
	}

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {
		DocTypeModel.getModel().registerAction(ID, this);
	}

	public void run(IAction action) {
		BcPlugin plugin = BcPlugin.getDefault();

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		IEditorInput input = new ExtractEditorInput();

		// findEditor matches by input equality, so a new ExtractEditorInput finds the open editor
		// only if its equals treats the two instances as equal.
		IEditorPart part = page.findEditor(input);

		if (part != null) {
			page.activate(part);
			return;
		} else {
			try {
				IPreferenceStore prefs = plugin.getPreferenceStore();
				// A true "old_style_extract_editor" preference selects the older editor id; when
				// the preference is unset or false, the current editor opens.
				if (prefs.getBoolean("old_style_extract_editor"))
					page.openEditor(input, "ru.telronor.bclient.editors.ExtractEditorOld");
				else
					page.openEditor(input, "ru.telronor.bclient.editors.ExtractEditor");
			} catch (PartInitException e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
