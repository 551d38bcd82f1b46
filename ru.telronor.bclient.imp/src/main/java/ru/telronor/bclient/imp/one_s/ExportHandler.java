/*
 * Command handler that reads the last export path and the two direction flags from the plug-in
 * preference store, shows ExportDialog seeded with them, and on OK writes the dialog's values back
 * under the same keys. Cancelling returns without touching the preferences, and execute returns
 * null on both paths.
 */
package ru.telronor.bclient.imp.one_s;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.imp.Activator;

public class ExportHandler extends AbstractHandler {
	
	/**
	 * These keys are shared between the reads before the dialog opens and the writes after OK;
	 * renaming one loses the value already stored under it.
	 */
	private static final String PREFS_PATHNAME = "export.1c.filename";
	private static final String PREFS_INEXPORT = "export.1c.inexport";
	private static final String PREFS_OUTEXPORT = "export.1c.outexport";
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		final Activator plugin = Activator.getDefault();
		plugin.getExportAction();
		final IPreferenceStore prefs = plugin.getPreferenceStore();
		String fn = prefs.getString(PREFS_PATHNAME);
		boolean inExport = prefs.getBoolean(PREFS_INEXPORT);
		boolean outExport = prefs.getBoolean(PREFS_OUTEXPORT);
		
		final ExportDialog dlg = new ExportDialog(window.getShell());
		dlg.setFileNamePath(fn);
		dlg.setInExport(inExport);
		dlg.setOutExport(outExport);

		// Any result other than OK, including closing the window, ends the command here with
		// nothing saved.
		if (dlg.open() != Window.OK) {
			return null;
		}
		
		fn = dlg.getFileNamePath();
		prefs.setValue(PREFS_PATHNAME, fn);
	
		inExport = dlg.isInExport();
		prefs.setValue(PREFS_INEXPORT, inExport);
		outExport = dlg.isOutExport();
		prefs.setValue(PREFS_OUTEXPORT, outExport);
		return null;
	}


}
