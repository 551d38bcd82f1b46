/*
 * Deletes the documents selected in the active part after asking the user to confirm each one. For
 * the confirmation text, a short description is built for each document type (Letter, Ed101,
 * ZpDoc). The data provider registered for the document's class in the application's metadata then
 * performs the delete. Only documents with a non-empty oid are deleted, and documents that carry a
 * status must have the status "новый"; others are skipped. Declining a confirmation stops the
 * whole loop.
 */
package ru.telronor.bclient.commands;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.actions.DeleteDocAction;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.editors.ZpEditor;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.ZpDoc;

public class DeleteDocsHandler extends AbstractHandler {
	/**
	 * Messages are logged under the DeleteDocAction category.
	 */
	private Log log = LogFactory
			.getLog(DeleteDocAction.class);


	public DeleteDocsHandler() {
	}
	


	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		if (window == null) {
            return null;
        }
		if (BcPlugin
				.isDebugging("ru.telronor.bclient/debug/SignDocAction")) {
			log.trace("Вход в процедуру удаления");
		}
		IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
		// Parts that are not ISignableDocListPart make the command return 1 without touching
		// anything.
		if (part != null && (part instanceof ISignableDocListPart)) {
			Iterable<Object> iterable = ((IDocListPart) part).getSelectedDocs();
			String str = "";
			for (Object doc : iterable) {
				if (doc != null) {
					// The description is reset for each document, so a type that fails or matches
					// no branch shows an empty description rather than the previous document's.
					// Exceptions from the getters are swallowed, which leaves str empty.
					str = "";
					if (doc instanceof Letter) {
						try {
							Letter let = (Letter) doc;
							str = "\nадресат: " + let.getRecipient() + "\nтема: "
									+ let.getSubject();
						} catch (Exception e) {
						}
					}
					if (doc instanceof Ed101) {
						try {
							Ed101 ed101 = (Ed101) doc;
							str = "\n№ " + ed101.getAccDoc().getDocNo()
									+ "\nна сумму " + ed101.getSum() + " руб.";
						} catch (Exception e) {
						}
					}
					if (doc instanceof ZpDoc) {
						try {
							ZpDoc zpFile = (ZpDoc) doc;
							// getDt holds milliseconds as text. A non-numeric value throws and is
							// swallowed, leaving the description empty.
							str = "\nза " + Utils.dateToString(new Date(Long.parseLong(zpFile.getDt())))
									+ "\n" + zpFile.getHead().getOrganization();
						} catch (Exception e) {
						}
					}
					// Confirmation is asked before the oid and status checks, so a skipped
					// document has still been confirmed by the user.
					if (MessageDialog
							.openConfirm(window.getShell(), "Требуется подтверждение",
									"Удалить документ: " + str)) {
						log.warn("Удаление документа: " + doc.toString());
						if (doc instanceof IPersistentObject
								&& doc instanceof BaseObject) {
							IDataProvider provider = ((Application)Globals.getApplication()).getDocMetadata()
									.getDataProvider(doc.getClass());
							if (provider != null) {
								BaseObject bo = (BaseObject) doc;
								if (bo.getOid() == null
										|| bo.getOid().equals("")) {
									continue;
								}
								if (doc instanceof IStatusDoc
										&& !((IStatusDoc) doc).getStatus()
												.equals("новый")) {
									MessageDialog
											.openWarning(window.getShell(),
													"Внимание",
													"Можно удалять только новые документы.");
									continue;
								}
								try {
									provider.delete(doc);
									// Deleting a ZpDoc casts the active part to ZpEditor and
									// refreshes its recipient list.
									if(doc instanceof ZpDoc)
									{
										((ZpEditor)part).populateRecepients();
									}
									log.warn("Документ удален: "
											+ doc.toString());
									MessageDialog.openInformation(window.getShell(),
											"Информация", "Документ удален успешно");
								} catch (DatabaseException e) {
									ExceptionHandler.handleException(e);
								}
							}
						}
					} else {
						// Cancel returns 0 and leaves the remaining selected documents undeleted.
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
