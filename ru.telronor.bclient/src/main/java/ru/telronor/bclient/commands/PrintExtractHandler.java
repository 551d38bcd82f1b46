/*
 * Prints the extract shown in the active ExtractEditor. It copies the extract's transactions into
 * a list and fills a map with three groups of values: bank details and number and date formats
 * from the application, the extract's balances and turnovers, and the client name from the plugin
 * preferences. Both go to the ReportFactory's report implementation for print and preview. A
 * recent-period request adds its date range and uses the "Extracts" report; any other request uses
 * "Extract".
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
import ru.telronor.bclient.dialogs.SyncOptionsDialog;
import ru.telronor.bclient.editors.ExtractEditor;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Обработчик команды печати выписки
 * 
 *
 */
public class PrintExtractHandler extends AbstractHandler {	
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if (window == null) {
			return new Integer(1);
		}
		IWorkbenchPart activePart = HandlerUtil.getActivePartChecked(event);
		// The active part must be an ExtractEditor. Any other part makes this cast throw
		// ClassCastException, which happens before the try and so never reaches ExceptionHandler.
		ExtractEditor ref= (ExtractEditor)activePart;

		Extract extract = ref.getExtract();
		// With no extract loaded the user only sees a warning, and the command returns 0, the same
		// value as after printing.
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
			// Appending an empty string passes the BIC as a String whatever type getBic returns.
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

			// Only the recent-period request carries dtIn and dtOut, so they are put in the map
			// for the "Extracts" report alone.
			if(ref.getExtractRequestType() == SyncOptionsDialog.ExtractRequestType.Recent){
				map.put("dtIn", ref.getDtIn());	
				map.put("dtOut", ref.getDtOut());	

				report.prepareDocsForPrintAndPreview("Extracts", transactions, map);		
			} else {
				report.prepareDocsForPrintAndPreview("Extract", transactions, map);		
			}

		} catch (Exception e) {
			// Any failure while building the map or preparing the report goes to ExceptionHandler,
			// and the method still falls through to return 0.
			ExceptionHandler.handleException(e);
		}
		return new Integer(0);
	}
	
}
