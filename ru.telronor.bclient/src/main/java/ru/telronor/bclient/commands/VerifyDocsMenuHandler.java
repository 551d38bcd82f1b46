/*
 * Runs the document checks on the documents selected in the active document-list view. For each
 * selected IVerifiedDoc whose class has a verification module, it calls checkDocument and sorts
 * the document as success, warning or error. For persistent documents it then sets the matching
 * status, saves the document through the class's data provider, and shows the results dialog when
 * there are any results. At the end it shows a summary message only when nothing could be checked
 * or every checked document was clean. It returns 1 when there is no window or the active part is
 * not a document list, and 0 otherwise.
 */
package ru.telronor.bclient.commands;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.IVerifiedDoc;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;
import ru.telronor.bclient.verification.VerificationResultsDialog;

public class VerifyDocsMenuHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if (window == null)
			return Integer.valueOf(1);

		IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
		if (part == null || !(part instanceof IDocListPart))
			return Integer.valueOf(1);

		Collection<Object> iterable = ((IDocListPart) part).getSelectedDocs();

		// total counts every selected object and verified only those that have a module, so
		// success + warn + error always equals verified.
		int total = 0, verified = 0, success = 0, warn = 0, error = 0;

		IVerifiedDoc verifiedDoc = null;
		IDocVerificationModule verificationModule = null;
		boolean isSuccess = false;
		boolean isError = false;

		for (Object doc : iterable) {
			// Both flags are reset for each document so the previous document's outcome cannot
			// decide this one's status.
			isSuccess = false;
			isError = false;
			total++;

			if (!(doc instanceof IVerifiedDoc))
				continue;

			verifiedDoc = (IVerifiedDoc) doc;

			verificationModule = ((Application) Globals.getApplication()).getDocMetadata()
					.getDocVerificationModule(verifiedDoc.getClass());

			if (verificationModule == null)
				continue;

			verified++;

			List<DocVerificationResult> results = verificationModule.checkDocument(verifiedDoc);
			// A null or empty result list counts as success and later sets the status to OK.
			if (results == null || results.size() == 0) {
				success++;
				isSuccess = true;
			} else {
				// A single error result is enough to class the document as an error; for example
				// [warning, error] gives ERROR, and a list with no errors gives WARN.
				for (DocVerificationResult result : results) {
					if (result.isError()) {
						isError = true;
						break;
					}
				}

				if (isError) {
					error++;
				} else {
					warn++;
				}
			}

			// Documents that are not persistent are still counted, but their status is neither set
			// nor saved.
			if (doc instanceof IPersistentObject) {
				if (isSuccess)
					verifiedDoc.setVerificationStatus(VerificationStatus.OK);
				else
					verifiedDoc.setVerificationStatus(isError ? VerificationStatus.ERROR : VerificationStatus.WARN);

				IDataProvider provider = ((Application) Globals.getApplication()).getDocMetadata()
						.getDataProvider(verifiedDoc.getClass());

				if (provider != null) {
					try {
						provider.save(verifiedDoc);
						// The dialog opens only after the save succeeds; a DatabaseException skips
						// it, is passed to the handler, and the loop goes on.
						if (results != null && results.size() > 0) {
							VerificationResultsDialog vd = new VerificationResultsDialog(window.getShell(), results,
									true);
							vd.open();
						}
					} catch (DatabaseException e) {
						ExceptionHandler.handleException(e);
					}
				}
			}
		}

		// When some documents had warnings or errors, no summary is shown because their results
		// dialogs were already opened; for example, 3 clean documents out of 5 selected reports "3
		// из 5".
		if (total > 0 && verified == 0)
			MessageDialog.openInformation(window.getShell(), "Информация",
					"Не найдено документов, которые можно проверить");
		else if (verified > 0 && verified == success)
			MessageDialog.openInformation(window.getShell(), "Информация",
					String.format("Все проверенные (%d из %d) документы не содержат ошибок", verified, total));

		return Integer.valueOf(0);
	}

}
