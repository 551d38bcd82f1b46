/*
 * Deletes the payment recipients selected in the active ZpEditor, with one confirmation dialog per
 * recipient. The editor's selected ZpDoc must have the status "новый"; otherwise an error is shown
 * and nothing is deleted. Each confirmed recipient is removed through ZpProvider, and the editor's
 * recipient list is reloaded right after, so the view stays in step with the stored data.
 */
package ru.telronor.bclient.commands;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.actions.DeleteDocAction;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.editors.ZpEditor;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;

public class DeleteRecepientsHandler extends AbstractHandler {
	/**
	 * Logs under the DeleteDocAction category and is gated by the SignDocAction debug option, the
	 * same option the document delete handler checks.
	 */
	private Log log = LogFactory
			.getLog(DeleteDocAction.class);


	public DeleteRecepientsHandler() {
	}
	


	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		if (window == null) {
            return null;
        }
		if (BcPlugin
				.isDebugging("ru.telronor.bclient/debug/SignDocAction")) {
			log.trace("Вход в процедуру удаления получателей платежа");
		}
		IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
		// Any other active part returns 1.
		if (part != null && (part instanceof ZpEditor)) {
            ZpDoc zpFile = ((ZpEditor) part).getSelectedDoc();
            if (!zpFile.getStatus().equals("новый"))
            {
                MessageDialog.openError(window.getShell(),
                        "Ошибка",
                        "Получателя можно удалять только в новом документе");
                return new Integer(0);
            }
			Iterable<Object> iterable = ((ZpEditor)part).getSelectedRecepients();
			String str = "";
			ZpProvider provider=ZpProvider.getProvider();
			for (Object doc : iterable) {
				if (doc != null) {
					// Every selected item is cast to ZpRecepient. The description is the last,
					// first and middle name joined by spaces.
					ZpRecepient zpRecepient = (ZpRecepient) doc;
					str = "\nФИО: " + zpRecepient.getLastName()+" "+zpRecepient.getFirstName()+" "+zpRecepient.getMiddleName();
					if (MessageDialog
							.openConfirm(window.getShell(), "Требуется подтверждение",
									"Удалить получателя: " + str)) {
						log.warn("Удаление получателя: " + doc.toString());
						if (provider!=null) {
								try {
										provider.deleteZpRecepient(zpRecepient);
										log.warn("Получатель удален: "
											+ doc.toString());
										MessageDialog.openInformation(window.getShell(),
											"Информация", "Получатель удален успешно");
										((ZpEditor)part).populateRecepients();
								} catch (DatabaseException e) {
									ExceptionHandler.handleException(e);
								}
							}
					} else {
						// Declining one confirmation returns 0 and leaves the rest of the
						// selection alone.
						return new Integer(0);
					}
				}
			}
		} else {
			return new Integer(1);
		}
		return new Integer(0);
	}


}
