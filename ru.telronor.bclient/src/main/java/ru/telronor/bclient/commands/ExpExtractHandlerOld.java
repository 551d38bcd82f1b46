/*
 * Exports the extract shown in the active old-style extract editor to an exchange file. It reads
 * the target file path and the incoming and outgoing payment flags from the plug-in preference
 * store and pre-fills an export dialog with them. After OK it writes the confirmed values back to
 * the store. It then passes a one-element extract array to ExportToFile.Save and reports the
 * result in a message box.
 */
package ru.telronor.bclient.commands;

import java.util.Date;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.editors.ExtractEditorOld;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.imp.one_s.ExportDialog;
import ru.telronor.bclient.imp.one_s.ExportToFile;
import ru.telronor.bclient.model.Extract;

public class ExpExtractHandlerOld extends AbstractHandler {

	/**
	 * Preference keys whose stored values let the export dialog reopen with the last confirmed
	 * path and flags.
	 */
	private static final String PREFS_PATHNAME = "export.1c.filename";
	private static final String PREFS_INEXPORT = "export.1c.inexport";
	private static final String PREFS_OUTEXPORT = "export.1c.outexport";
	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		if (window == null) {
			return (new Integer(1));
		}
		try {
			IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
			// The cast requires the active part to be an ExtractEditorOld; any other part throws
			// ClassCastException, which the catch below shows as the export error dialog.
			Extract extract = ((ExtractEditorOld) part).getExtract();
			// A null extract means nothing was loaded for the chosen date and account, so the
			// handler warns and returns 0 without opening the export dialog.
			if (extract == null) {
				MessageDialog
						.openWarning(window.getShell(), "Внимание",
								"По выбранным дате/счету выписок нет \nили выписки еще не запрошены.");
				return (new Integer(0));
			}
			Activator plugin = Activator.getDefault();
			IPreferenceStore prefs = plugin.getPreferenceStore();
			String fn = prefs.getString(PREFS_PATHNAME);
			boolean inExport = prefs.getBoolean(PREFS_INEXPORT);
			boolean outExport = prefs.getBoolean(PREFS_OUTEXPORT);
			ExportDialog dlg = new ExportDialog(window.getShell());
			dlg.setFileNamePath(fn);
			dlg.setInExport(inExport);
			dlg.setOutExport(outExport);
			// Cancelling returns before any preference is written, so stored values change only
			// when the user confirms.
			if (dlg.open() != Window.OK) {
				return null;
			}
			// сохраняем пути к файлу выгрузки
			fn = dlg.getFileNamePath();
			prefs.setValue(PREFS_PATHNAME, fn);
			// параметры входящих платежей
			inExport = dlg.isInExport();
			prefs.setValue(PREFS_INEXPORT, inExport);
			// параметры исходящих платежей
			outExport = dlg.isOutExport();
			prefs.setValue(PREFS_OUTEXPORT, outExport);
			// выгрузка выписок в файл обмена клиент banc
			ExportToFile etf = new ExportToFile();
			Date dtIn = new Date();
			Date dtOut = new Date();

			Extract[] extracts = (Extract[]) null;

			// Both date bounds take the extract's own date, so the export covers a single day; the
			// values from new Date() above are always overwritten.
			dtIn = extract.getDate();
			dtOut = extract.getDate();

			extracts = new Extract[1];
			extracts[0] = extract;

			// Save reports failure by returning false, which shows the error dialog; an exception
			// instead reaches the catch, which appends the exception text to the same message.
			if (etf.Save(dlg.getFileNamePath(), extracts, dtIn, dtOut,
					extract.getAccount(), inExport, outExport, extract)) {
				MessageDialog.openInformation(window.getShell(), "Информация",
						"Выписки выгружены успешно!");
			} else {
				MessageDialog.openError(window.getShell(), "Информация",
						"Выписки выгружены с ошибками!");
			}
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), "Информация",
					"Выписки выгружены с ошибками!\n" + e);
		}
		// Returns 0 after both successful and failed exports; 1 is returned only when no window is
		// found.
		return (new Integer(0));
	}

}
