/*
 * Loads a bank directory update file that the user picks and applies it to the database after
 * confirmation. The file name sets the mode: bankfull.sprgz is a full load, which the confirmation
 * warns will clear the current contents, and bankdiff.sprgz applies changes. Activities parses the
 * file and then writes the parsed banks. Every failure, including a bad name or an empty file, is
 * shown through ExceptionHandler.
 */
package ru.telronor.bclient.actions;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import ru.telronor.bclient.Activities;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;

public class ImportBankDictSpr implements IWorkbenchWindowActionDelegate {
	private static final String EMPTY_FILE_ERROR = "Файл подгрузки справочника не содержит данных";
	private IWorkbenchWindow window;
	private static final String FULLNAME = "bankfull.sprgz";
	private static final String DIFFNAME = "bankdiff.sprgz";
	
	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;		
	}

	@Override
	public void run(IAction action) {
		FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
		// The first filter lists any .sprgz file and the other two match the exact accepted names;
		// a file with any other name is still rejected below.
		dialog.setFilterExtensions(new String[] {"*.sprgz", FULLNAME, DIFFNAME});
		String fn = dialog.open();

		// A null result means the dialog was cancelled.
		if (fn != null) {
			try {
				File file = new File(fn);
				boolean fullDownload;
				String name = file.getName();
				// The comparison ignores case, so BANKFULL.SPRGZ selects a full load.
				if (name.equalsIgnoreCase(FULLNAME))
					fullDownload = true;
				else if (name.equalsIgnoreCase(DIFFNAME))
					fullDownload = false;
				else
					throw new ApplicationException("Недопустимое имя файла подгрузки справочника");
				
				Activities activities = new Activities();
				Activities.Bank[] banks = activities.loadBankSprUpdateFile(file);
				// A null or empty parse result is treated as an error before the user is asked
				// anything.
				if (banks == null || banks.length == 0)
					throw new ApplicationException(EMPTY_FILE_ERROR);
				if (MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", fullDownload ?
						"Загрузить справочник полностью?\nТекущее содежимое справочника предварительно будет очищено!" :
							String.format("Загрузить обновления справочника?\nВсего изменений: %d", banks.length))) {
					activities.applyBankSprUpdateToDB(banks, fullDownload);
					MessageDialog.openInformation(window.getShell(), "Информация", "Обновление завершено");
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
