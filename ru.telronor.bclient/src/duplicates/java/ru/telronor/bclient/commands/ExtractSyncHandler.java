/*
 * Runs the command that fetches account extracts from the server and shows them in the active
 * editor, which the code always casts to ExtractEditor. The user first picks an account and a
 * request type in SyncExtractsOptionDialog. The handler then opens a ProgressDialog2, sets up a
 * verified service session, and fetches either a date range or a single date. Fetched extracts are
 * saved through ExtractProvider, and the session is ended in a finally block. While the exchange
 * runs, the handler is registered with NetworkExchangeHelper, so the helper's progress entries
 * reach the same dialog through the listener callbacks. For range requests the non-null extracts
 * are merged into one summary extract for the editor.
 */
package ru.telronor.bclient.commands;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.NetworkExchangeHelper;
import ru.telronor.bclient.common.IActionListener;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.common.dialogs.InfoElem;
import ru.telronor.bclient.common.dialogs.ProgressDialog2;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.db.ExtractProvider;
import ru.telronor.bclient.dialogs.SyncExtractsOptionDialog;
import ru.telronor.bclient.dialogs.SyncOptionsDialog;
import ru.telronor.bclient.editors.ExtractEditor;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeException;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

public class ExtractSyncHandler extends AbstractHandler implements IActionListener<InfoElem> {

	private Log log = LogFactory.getLog(ServerSyncHandler.class);
	
	/**
	 * Set on each execute and read by the listener callbacks, so those callbacks only reach the
	 * dialog of the latest run; it is null until the first run.
	 */
	private ProgressDialog2 pd = null;
	
	/**
	 * Writes the failure to the log and to the dialog. A NEW-state header comes first, then the
	 * info line (only if non-empty), then the exception message and, when present, the cause's
	 * message, all as error entries.
	 */
	private void handleException(ProgressDialog2 pd, Exception e, String info) {
		log.error(info);
		log.error(e.getMessage());
		log.error(e);
		InfoElem elem = new InfoElem("Ниже идет описание ошибки:", InfoElem.ElemState.NEW );
		pd.addNewEntry(elem);
		if ( !Utils.isStringNullOrEmpty(info) ) {
			elem = new InfoElem(info,InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
		elem = new InfoElem(e.getMessage(), InfoElem.ElemState.COMPLETE_ERROR );
		pd.addNewEntry(elem);
		if ((e.getCause() != null) && (e.getCause().getMessage() != null)) {
			elem = new InfoElem(e.getCause().getMessage(), InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
	}
	

	
	/**
	 * Returns 1 when there is no window or the session cannot be set up, and 2 when the options
	 * dialog is cancelled. It returns 0 when the exchange was attempted, even if errors were
	 * reported.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if ( window == null ) {
			return new Integer(1);
		}
		
		IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);

		//запрашиваем параметры синхронизации
		SyncExtractsOptionDialog seo = new SyncExtractsOptionDialog(window.getShell());
		int ret = seo.open();
		// A JFace dialog returns 0 for OK; any other code counts as a cancel, so focus goes back
		// to the editor.
		if ( ret != 0 ) {
			((ExtractEditor)part).setFocusEditor();
			return new Integer(2);
		}		
		
		//показываем диалог с прогрессом
		pd = new ProgressDialog2(window.getShell());

		//начинаем обмен
		log.info("Начало обмена с сервером");
		boolean flagError = false;
		
		BcPlugin plugin = BcPlugin.getDefault();
		ICryptoModule cm = plugin.getCryptoModule();
		ExchangeFactory factory = ExchangeFactory.getInstance();
		IExchange exch = factory.getImplementation();
		
		//список изменений будет формировать пока вот это
		NetworkExchangeHelper neh = new NetworkExchangeHelper();
		// Removed again in the outermost finally, so a failure cannot leave this handler listening
		// after the run.
		neh.addListChangeListener( this );
		try {
			// A non-blocking open lets execute keep running and post entries while the dialog is
			// shown.
			pd.setBlockOnOpen(false);
			pd.open();
			pd.beginProcess();
			
			//устанавливаем соединение
			try {
				// If the session fails, the run stops here without an error entry and without
				// calling endSession.
				neh.establishVerifiedServiceSession(exch);
			} catch (Exception e) {
				pd.endProcess();
				((ExtractEditor)part).setFocusEditor();
				return new Integer(1);
			}
			try {
				ExtractProvider extractProvider = ExtractProvider.getProvider();
				try {
					//сессия обмена завершается в любом случае
					try {						
						String account = seo.getSelectedAccount();
						// With no account selected nothing is fetched, and the run still ends with
						// the success message.
						if ( account != null ) {
							try {
								// Recent and ForPeriod share the range path; every other type
								// fetches one date.
								if ( seo.getExtractRequestType() == SyncOptionsDialog.ExtractRequestType.Recent ||
									 seo.getExtractRequestType() == SyncOptionsDialog.ExtractRequestType.ForPeriod) {
									InfoElem elem = new InfoElem(String.format("Получение последних выписок по счету %s", account), InfoElem.ElemState.INPROCESS);
									// This guard checks the week date even for ForPeriod. It
									// throws before the entry is added, so the generic catch
									// reports it as an exchange error.
									if ( seo.getDtWeek().after(new Date())) 
										throw new Exception("Нельзя получить выписку за будущую дату!");
									pd.addNewEntry(elem);
									try {
										Date dtStart;
										Date dtEnd;
										if (seo.getExtractRequestType() == SyncOptionsDialog.ExtractRequestType.ForPeriod) {
											dtStart = seo.getDtPeriodStart();
											dtEnd = seo.getDtPeriodEnd();
										}
										else {
											// For Recent, the range is the whole week that
											// contains the chosen date.
											dtStart = Utils.getFirstDayOfWeek(seo.getDtWeek());
											dtEnd = Utils.getLastDayOfWeek(seo.getDtWeek());
										}
										// New authentication data is built for each request from
										// the crypto module and the plugin's private key.
										AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey() );
										Extract []extracts = exch.getAccountExtracts(authData, account, dtStart, dtEnd);
										//обновляем редактор
										if ( extracts != null ) {
											for (int i = 0; i < extracts.length; i++) {
												// Null slots are skipped when saving, but the raw
												// array, nulls included, still goes to setExtracts
												// below.
												if (extracts[i] != null)
													extractProvider.save(extracts[i]);
											}
										
											((ExtractEditor)part).setExtractRequestType(SyncOptionsDialog.ExtractRequestType.Recent);
											((ExtractEditor)part).setDefaultAcc(account);
											Extract[] nonNull = nonNullExtracts(extracts);
											// The merge reads element 0, so it runs only when at
											// least one extract is non-null.
											if (nonNull.length > 0)
												((ExtractEditor)part).setExtract(extractsToExtract(nonNull));
											((ExtractEditor)part).setExtracts(extracts);
											((ExtractEditor)part).setDtIn(dtStart);
											((ExtractEditor)part).setDtOut(dtEnd);
											((ExtractEditor)part).updateView();
										}
										elem.setState(InfoElem.ElemState.COMPLETE_OK);
										pd.updateEntry(elem);
									}
									catch( Exception e ) {
										elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);									
										// Rethrown after the entry is marked failed:
										// ExchangeException is handled by the inner catch, and any
										// other exception by the outer one.
										throw e;
									}
								}
								else {
									if ( seo.getSelectedDate().after(new Date())) 
										throw new Exception("Нельзя получить выписку за будущую дату!");
									InfoElem elem = new InfoElem(String.format("Получение выписки по счету %s за дату %s", account, Utils.dateToString(seo.getSelectedDate())), InfoElem.ElemState.INPROCESS);
									pd.addNewEntry(elem);
									try {
										AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey() );
										Extract st = exch.getAccountExtract(authData, account, seo.getSelectedDate());
										if (st != null) {
											extractProvider.save(st);
											((ExtractEditor)part).setExtractRequestType(SyncOptionsDialog.ExtractRequestType.ForDate);
											((ExtractEditor)part).setDefaultAcc(account);
											((ExtractEditor)part).setExtract(st);
											((ExtractEditor)part).setExtracts(null);
											((ExtractEditor)part).updateView();
										}
										elem.setState(InfoElem.ElemState.COMPLETE_OK);
										pd.updateEntry(elem);
									}
									catch( Exception e ) {
										elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
										throw e;
									}
								}
								// Listeners are notified only after either branch succeeds.
								extractProvider.fireDocListChanged(Extract.class);				
							}
							catch ( ExchangeException e2 ) {
								flagError = true;
								handleException(pd, e2, "Получение выписок завершено с ошибками!");
							}		
						}
					}
					finally {
						// Ends the session after success or failure, before the outer catch
						// reports the error.
						exch.endSession();
					}
				}
				catch ( Exception e ) {
					flagError = true;
					handleException(pd, e, "Обмен завершен с ошибками" );
				}			
			}
			finally {
				// The process is ended before the final summary entry is added.
				pd.endProcess();
			}
		}
		finally {
			neh.removeListChangeListener(this);
		}
		if ( !flagError ) {
			//информационное сообщение о завершении
			InfoElem elem = new InfoElem("Обмен завершен без ошибок", InfoElem.ElemState.COMPLETE_OK);
			pd.addNewEntry(elem);
		}
		else {
			//информационное сообщение о завершении
			InfoElem elem = new InfoElem("Обмен завершен с ошибками. См. сообщения выше", InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
		((ExtractEditor)part).setFocusEditor();
		// The editor gets focus back in every case that reaches this point.
		return new Integer(0);
	}
	
	
	/**
	 * Keeps the original order; an empty or all-null input gives an empty array.
	 */
	private static Extract[] nonNullExtracts(Extract[] extracts) {
		List<Extract> list = new ArrayList<Extract>();
		for (Extract extract : extracts) {
			if (extract != null)
				list.add(extract);
		}
		return list.toArray(new Extract[list.size()]);
	}

	/**
	 * Needs a non-empty array with no nulls, where each extract has a saldo, a saldo date and a
	 * transaction array. The result concatenates the transactions, takes the in-sum from the
	 * earliest saldo date and the out-sum from the latest, and adds up the turnovers.
	 */
	private static Extract extractsToExtract(Extract[] extracts) {
		int sizeTransactions = 0;
		for (Extract extract : extracts) {
			sizeTransactions += extract.getTransactions().length; 
		}
		Extract result = new Extract();
		Saldo saldo = new Saldo();
		
		// The date, account, previous work date and tm stay as in the first extract; the sums and
		// turnovers are replaced after the loop.
		saldo.setAccount(extracts[0].getAccount());
		saldo.setCreditTurn(extracts[0].getSaldo().getCreditTurn());
		saldo.setDate(extracts[0].getDate());
		saldo.setDebitTurn(extracts[0].getSaldo().getDebitTurn());
		saldo.setInSum(extracts[0].getSaldo().getInSum());
		saldo.setOutSum(extracts[0].getSaldo().getOutSum());
		saldo.setPrevWorkDate(extracts[0].getSaldo().getPrevWorkDate());
		saldo.setTm(extracts[0].getSaldo().getTm());
		
		Transaction[] allTransactions = new Transaction[sizeTransactions];
		
		result.setDate(extracts[0].getDate());
		result.setAccount(extracts[0].getAccount());
		// Comparisons are strict, so when two saldo dates are equal the extract seen first wins.
		Date dtMin = extracts[0].getSaldo().getDate();
		Date dtMax = dtMin;
		double inSum = extracts[0].getSaldo().getInSum();
		double outSum = extracts[0].getSaldo().getOutSum();
		
		// Adding with BigDecimal.valueOf avoids double drift: 0.1 plus 0.2 gives exactly 0.3 here,
		// whereas doubles give 0.30000000000000004.
		BigDecimal debitTurn = BigDecimal.valueOf(0);
		BigDecimal creditTurn = BigDecimal.valueOf(0);
		int i = 0;
		for (Extract extract : extracts) {
			Transaction[] transactions = extract.getTransactions();
			for (int j = 0; j < transactions.length; j++) {
				// i is the running offset: with transaction counts 3 and 2, the first extract
				// fills slots 0 to 2, the second fills 3 to 4, and the total is 5.
				allTransactions[j+i] = transactions[j];
			}
			i += transactions.length;
			// Example: saldo days 2, 1, 3 take the in-sum from day 1 and the out-sum from day 3.
			if (extract.getSaldo().getDate().before(dtMin)) {
				dtMin = extract.getSaldo().getDate();
				inSum = extract.getSaldo().getInSum();
			}
			if (extract.getSaldo().getDate().after(dtMax)) {
				dtMax = extract.getSaldo().getDate();
				outSum = extract.getSaldo().getOutSum();
			}
			debitTurn = debitTurn.add(BigDecimal.valueOf(extract.getSaldo().getDebitTurn()));
			creditTurn = creditTurn.add(BigDecimal.valueOf(extract.getSaldo().getCreditTurn()));
		}
		saldo.setInSum(inSum);
		saldo.setOutSum(outSum);
		// Parsing the decimal string gives the same double as doubleValue.
		saldo.setCreditTurn(Double.parseDouble(creditTurn.toString()));
		saldo.setDebitTurn(Double.parseDouble(debitTurn.toString()));		
		
		result.setSaldo(saldo);
		result.setTransactions(allTransactions);
		
		return result;
	}

	/* (non-Javadoc)
	 * @see ru.telronor.bclient.common.IActionListener#actionComplete(java.lang.Object)
	 */
	@Override
	public void actionComplete(InfoElem obj) {
		// Called by NetworkExchangeHelper during the exchange; the null check covers calls made
		// before any run has created the dialog.
		if ( pd != null )
				pd.updateEntry(obj);
	}

	/* (non-Javadoc)
	 * @see ru.telronor.bclient.common.IActionListener#actionUpdate(java.lang.Object)
	 */
	@Override
	public void actionUpdate(InfoElem obj) {
		if ( pd != null )
			pd.updateEntry(obj);
	}

	/* (non-Javadoc)
	 * @see ru.telronor.bclient.common.IActionListener#startNewAction(java.lang.Object)
	 */
	@Override
	public void startNewAction(InfoElem obj) {
		if ( pd != null )
			pd.addNewEntry(obj);
	}
}
