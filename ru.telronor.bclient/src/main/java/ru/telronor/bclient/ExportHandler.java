/*
 * Collects one Extract per account for a date range. The account is either the one given or, when
 * the "(Все счета)" marker is passed, every account from the payer dictionary. For each account it
 * sets dates and account on the shared ExtractProvider and keeps the first object from
 * populateForPeriod. Errors are passed to ExceptionHandler and never reach the caller.
 */
package ru.telronor.bclient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.ExtractProvider;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.imp.IExportHandler;
import ru.telronor.bclient.model.Extract;

public class ExportHandler implements IExportHandler {

	private ExtractProvider extractProvider = ExtractProvider.getProvider();
	private Extract[] extracts = null;
	private Extract extract = null;
	private static final String ALL_ACCOUNTS = "(Все счета)";
	private PayerDictProvider payerProvider = PayerDictProvider.getProvider();

	public Extract[] exportDocs(Date dtIn, Date dtOut, String account) {
		List<String> accounts = new ArrayList<String>();
		// The match is exact, and a null account throws NullPointerException. After a database
		// error the list stays empty, and the result is a zero-length array.
		if (account.equals(ALL_ACCOUNTS)) {
			try {
				accounts = payerProvider.getAllAccounts(); 
			} catch (DatabaseException e1) {
				// ошибка передаётся обработчику, список счетов остаётся пустым
				ExceptionHandler.handleException(e1);
			}
		} else {
			accounts.add(account);
		}
		try {			
			extract = null;
			Object[] obj = null;
			extractProvider.setDtIn(dtIn);
			extractProvider.setDtOut(dtOut);
			// Sized to the account count but filled only for accounts that yield data, so unfilled
			// slots stay null at the end. For example, three accounts with data for the first and
			// third give [e1, e3, null].
			extracts = new Extract[accounts.size()];
			int index = 0;
			for (String acc : accounts) {
				extractProvider.setAccount(acc);
				
				obj = extractProvider.populateForPeriod(true);
				if (obj == null) continue;
				if (obj.length == 0) continue;
				
				extract = (Extract)obj[0];
				extracts[index++] = extract;
				extract = null;								
			}
		} catch (ApplicationException e) {
			// ошибка передаётся обработчику, возвращаются уже собранные выписки
			ExceptionHandler.handleException(e);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		
		// After a mid-loop exception, the slots filled so far are returned. If the failure happens
		// before the array is allocated, the previous call's array, or null on first use, is
		// returned.
		return extracts;
	}
	
	public void setError(Exception exception) {
		ExceptionHandler.handleException(exception);
	}

}
