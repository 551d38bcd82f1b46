/*
 * Prints the document selected in the active ZpEditor. It copies its recipients into a list and
 * adds up their sums as it goes. The total, its spelled-out form and header fields go into a map:
 * boss, chief accountant, organization, period, document numbers and dates. The list and map are
 * passed to the report implementation under "ZpFile". A missing selection or a document with no
 * recipients only shows a warning.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.editors.ZpEditor;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Обработчик команды печати зарплатной ведомости.
 * 
 *
 */
public class PrintZpHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		try {
			ReportFactory rf = ReportFactory.getInstance();
			IReport report = rf.getImplementation();

			IWorkbenchPart activePart = HandlerUtil
					.getActivePartChecked(event);
			// The cast sits inside the try, so a non-ZpEditor part is reported through
			// ExceptionHandler.
			ZpEditor ref = (ZpEditor) activePart;
			ZpDoc zpFile = ref.getSelectedDoc();
			if (zpFile != null) {
				List<Object> zpRecepients = new ArrayList<Object>();
				double sum = 0.0;
				// Each recipient is cast to ZpRecepient to read its sum. For recipients of 1500.0
				// and 2500.5 the map gets summa 4000.5 and Utils.spellSum(4000.5).
				for (Object o : zpFile.getRecepients()) {
					ZpRecepient zp = (ZpRecepient) o;
					sum += zp.getSum();
					zpRecepients.add(o);
				}
				// The count of recipients decides this branch; an empty document gives a warning
				// and no report.
				if (zpRecepients.size() < 1) {
					MessageDialog.openWarning(window.getShell(), "Внимание",
							"Документ не содержит получателей");
					return null;
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("summa", sum);
					map.put("spellSum", Utils.spellSum(sum));
					map.put("boss", zpFile.getHead().getFioBoss());
					map.put("gbuh", zpFile.getHead().getFioGlavBuh());
					map.put("nameOrg", zpFile.getHead().getOrganization());
					map.put("period", zpFile.getHead().getPeriod());
					map.put("docNumbers", zpFile.getHead().getDocNumbers());
					map.put("docDates", zpFile.getHead().getDatePP());

					report.prepareDocsForPrintAndPreview("ZpFile", zpRecepients,map);
				}
			} else {
				MessageDialog.openWarning(window.getShell(), "Внимание",
						"Для печати выберите документ");
				return null;
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		// Every path, including a handled exception, returns null.
		return null;
	}
}
