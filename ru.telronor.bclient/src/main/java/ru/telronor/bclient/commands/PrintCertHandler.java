/*
 * Opens a certificate print file from the working directory, either out.txt or out2.txt, one per
 * key. If only one of the files exists, that file is opened. If both exist, a confirm dialog
 * chooses key 1 with OK or key 2 with Cancel. If neither exists, a warning is shown and none of
 * the later branches match, so the method returns null. Exceptions go to ExceptionHandler.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;

/**
 * Печать сертификата
 * 
 *
 */
public class PrintCertHandler extends AbstractHandler {

	public PrintCertHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		try {
			if (!Utils.isFileExists("out.txt") && !Utils.isFileExists("out2.txt")) {
				MessageDialog.openWarning(window.getShell(), "Внимание",
	                "Нет документа для печати!");
			}

			if (Utils.isFileExists("out.txt") && !Utils.isFileExists("out2.txt")) {
				Utils.openFile("out.txt");
				return null;
			}
			if (!Utils.isFileExists("out.txt") && Utils.isFileExists("out2.txt")) {
				Utils.openFile("out2.txt");
				return null;
			}
			if (Utils.isFileExists("out.txt") && Utils.isFileExists("out2.txt")) {
				boolean res = MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", "OK - ключ №1, Cancel - ключ №2");
				if (res) {
					Utils.openFile("out.txt");
				}
				else { 
					Utils.openFile("out2.txt");
				}
				return null;
			}
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return null;
	}

}
