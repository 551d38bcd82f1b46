/*
 * Prints the extract from the active ExtractEditorOld. It copies the transactions into a list and
 * puts bank details, number and date formats, balances, turnovers and the client name from the
 * preferences into a map. The list and map go to the ReportFactory's report implementation as the
 * "Extract" report.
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

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.editors.ExtractEditorOld;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Обработчик команды контекстного меню "Печать".
 * 
 *
 */
public class PrintExtractOldHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if (window == null) {
			return new Integer(1);
		}
		IWorkbenchPart activePart = HandlerUtil.getActivePartChecked(event);
		// The active part must be an ExtractEditorOld; otherwise this cast throws
		// ClassCastException before the try is entered.
		ExtractEditorOld ref= (ExtractEditorOld)activePart;

		Extract extract = ref.getExtract();
		// A missing extract shows a warning and returns 0, the same value a completed print
		// returns.
		if (extract == null) {
			MessageDialog.openWarning(window.getShell(), "Внимание",
					"По выбранным дате/счету выписок нет \nили выписки еще не запрошены.");
			return new Integer(0);
		}		
		
		ReportFactory rf = ReportFactory.getInstance();
		IReport report = rf.getImplementation();
		try {			
			List<Object> transactions = new ArrayList<Object>();
			for (Object value : extract.getTransactions()) {
				transactions.add(value);
			}	

			Map<String, Object> map = new HashMap<String, Object>();
			Bank bank = ((Application)Globals.getApplication()).getBank();			
			map.put("BankName", bank.getName());	
			// The BIC is turned into a String by concatenation before it goes into the map.
			map.put("BankBic", bank.getBic() + "");	
			map.put("BankAccount", bank.getCorrAccount().getNumber());	
			map.put("decFmt", ((Application)Globals.getApplication()).getDecFmt());	
			map.put("dateFmt", ((Application)Globals.getApplication()).getDateFmt());	
			map.put("account", extract.getAccount());
			map.put("date", extract.getDate());
			map.put("inSum", extract.getSaldo().getInSum());	
			map.put("outSum", extract.getSaldo().getOutSum());	
			map.put("debitTurn", extract.getSaldo().getDebitTurn());	
			map.put("creditTurn", extract.getSaldo().getCreditTurn());	
			map.put("prevWorkDate", extract.getSaldo().getPrevWorkDate());	
			map.put("orgName", BcPlugin.getDefault().getPreferenceStore().getString("client_name"));	
			// No request-type check or date range exists here, so every print uses the
			// single-extract "Extract" report.
			report.prepareDocsForPrintAndPreview("Extract", transactions, map);		

		} catch (Exception e) {
			// Errors from the map building or the report are passed to ExceptionHandler, and the
			// method then returns 0.
			ExceptionHandler.handleException(e);
		}
		return new Integer(0);
	}
	
}
