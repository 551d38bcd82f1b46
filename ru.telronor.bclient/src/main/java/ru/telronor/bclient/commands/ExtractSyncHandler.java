/*
 * Fetches bank account extracts from the server and shows them in the active extract editor.
 * execute first asks for the account and request type in an options dialog, opens a non-blocking
 * progress dialog and establishes a verified session. It then either fetches extracts for a date
 * range, being a chosen period or the week of a chosen date, and merges them for display, or
 * fetches one extract for a single date. Every received extract is saved through ExtractProvider
 * before the editor is updated. NetworkExchangeHelper reports progress to the shared pd dialog
 * through the three listener callbacks, and finally blocks end the session and remove the
 * listener.
 */
package ru.telronor.bclient.commands;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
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
import ru.telronor.bclient.dialogs.SyncOptionsDialog.ExtractRequestType;
import ru.telronor.bclient.editors.ExtractEditor;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeException;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/**
 * Получение (синхронизация) выписок с сервера
 * 
 * 
 */
public class ExtractSyncHandler extends AbstractHandler implements
		IActionListener<InfoElem> {

	private Log log = LogFactory.getLog(ServerSyncHandler.class);
	/**
	 * Progress dialog shared by execute and the listener callbacks; it stays null until the first
	 * execute, and the callbacks ignore events while it is null.
	 */
	private ProgressDialog2 pd = null;

	/**
	 * Обработка ошибки
	 * 
	 * @param pd
	 * @param e
	 * @param info
	 */
	private void handleException(ProgressDialog2 pd, Exception e, String info) {
		log.error(info);
		log.error(e.getMessage());
		log.error(e);

		InfoElem elem = new InfoElem("Ниже идет описание ошибки:",
				InfoElem.ElemState.NEW);
		pd.addNewEntry(elem);

		if (!Utils.isStringNullOrEmpty(info)) {
			elem = new InfoElem(info, InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
		elem = new InfoElem(e.getMessage(), InfoElem.ElemState.COMPLETE_ERROR);
		pd.addNewEntry(elem);
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			elem = new InfoElem(e.getCause().getMessage(),
					InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}

	}

	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		if (window == null) {
			return (new Integer(1));
		}
		final IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);

		SyncExtractsOptionDialog seo = new SyncExtractsOptionDialog(window
				.getShell());
		// Cancelling returns 2 and only gives focus back to the editor; no server contact is made.
		int ret = seo.open();
		if (ret != Window.OK) {
			((ExtractEditor) part).setFocusEditor();
			return (new Integer(2));
		}

		pd = new ProgressDialog2(window.getShell());

		log.info("Начало обмена с сервером");

		boolean flagError = false;
		BcPlugin plugin = BcPlugin.getDefault();
		ICryptoModule cm = plugin.getCryptoModule();
		ExchangeFactory factory = ExchangeFactory.getInstance();
		IExchange exch = factory.getImplementation();
		NetworkExchangeHelper neh = new NetworkExchangeHelper();
		neh.addListChangeListener(this);

		try {
			// With blocking disabled, open returns at once, so execute keeps running while the
			// dialog displays progress.
			pd.setBlockOnOpen(false);
			pd.open();
			pd.beginProcess();

			try {
				// If the session cannot be established, the handler returns 1 before the block
				// that calls endSession; the outermost finally still removes the listener.
				neh.establishVerifiedServiceSession(exch);
			} catch (Exception e) {
				pd.endProcess();
				((ExtractEditor) part).setFocusEditor();
				return (new Integer(1));
			}

			try {
				ExtractProvider extractProvider = ExtractProvider
						.getProvider();
				try {
					try {
						String account = seo.getSelectedAccount();
						// A null account skips all fetching, yet the session is still ended and
						// the exchange is reported as finished without errors.
						if (account != null) {
							try {
								if (seo.getExtractRequestType() == ExtractRequestType.Recent
										|| seo.getExtractRequestType() == ExtractRequestType.ForPeriod) {
									InfoElem elem = new InfoElem(String.format(
											"Получение последних выписок по счету %s",
											account), InfoElem.ElemState.INPROCESS);
									if (seo.getDtWeek().after(new Date())) {
										throw new Exception(
												"Нельзя получить выписку за будущую дату!");
									}
									pd.addNewEntry(elem);
									try {
										Date dtStart, dtEnd;
										// ForPeriod uses the dialog's start and end dates; Recent
										// uses the first and last day of the week that contains
										// the chosen week date.
										if (seo.getExtractRequestType() == ExtractRequestType.ForPeriod) {
											dtStart = seo.getDtPeriodStart();
											dtEnd = seo.getDtPeriodEnd();
										} else {
											dtStart = Utils
													.getFirstDayOfWeek(seo.getDtWeek());
											dtEnd = Utils
													.getLastDayOfWeek(seo.getDtWeek());
										}
										// Fresh authentication data is built from the crypto
										// module and the plug-in's private key for each server
										// request.
										AuthenticationData authData = AuthenticationDataFactory
												.newRandomAuthenticationData(cm,
														plugin.getPrivateKey());
										Extract[] extracts = exch.getAccountExtracts(
												authData, account, dtStart, dtEnd);
										// A null array or null elements are skipped, so only
										// received extracts are saved.
										for (int i = 0; extracts != null && i < extracts.length; i++) {
											if (extracts[i] != null) {
												extractProvider.save(extracts[i]);
											}
										}

										// The editor changes only when at least one extract
										// arrived; it shows the merged extract, keeps the full
										// array and range dates, and is marked Recent for both
										// period and week requests.
										if (extracts != null && extracts.length > 0) {
											((ExtractEditor) part)
													.setExtractRequestType(ExtractRequestType.Recent);
											((ExtractEditor) part).setDefaultAcc(account);
											((ExtractEditor) part)
													.setExtract(extractsToExtract(extracts));
											((ExtractEditor) part).setExtracts(extracts);
											((ExtractEditor) part).setDtIn(dtStart);
											((ExtractEditor) part).setDtOut(dtEnd);
											((ExtractEditor) part).updateView();
										}

										elem.setState(InfoElem.ElemState.COMPLETE_OK);
										pd.updateEntry(elem);

									} catch (Exception e) {
										// Marks the progress entry as failed and rethrows, so an
										// enclosing catch sets flagError and records the details.
										elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
										throw e;
									}
								} else {
									// обмен по конкретной дате
									if (seo.getSelectedDate().after(new Date())) {
										throw new Exception(
												"Нельзя получить выписку за будущую дату!");
									}
									InfoElem elem = new InfoElem(
											String.format(
													"Получение выписки по счету %s за дату %s",
													account, Utils.dateToString(seo
															.getSelectedDate())),
											InfoElem.ElemState.INPROCESS);
									pd.addNewEntry(elem);
									try {
										AuthenticationData authData = AuthenticationDataFactory
												.newRandomAuthenticationData(cm,
														plugin.getPrivateKey());
										Extract extract = exch.getAccountExtract(
												authData, account,
												seo.getSelectedDate());
										// The extract is stored and the editor updated only when
										// the server returned one.
										if (extract != null) {
											extractProvider.save(extract);
											((ExtractEditor) part)
													.setExtractRequestType(ExtractRequestType.ForDate);
											((ExtractEditor) part)
													.setDefaultAcc(account);
											((ExtractEditor) part).setExtract(extract);
											((ExtractEditor) part).setExtracts(null);
											((ExtractEditor) part).updateView();
										}
										elem.setState(InfoElem.ElemState.COMPLETE_OK);
										pd.updateEntry(elem);
									} catch (Exception e) {
										elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
										throw e;
									}
								}
								// Listeners hear about the changed extract list after either
								// branch finishes without an exception.
								extractProvider.fireDocListChanged(Extract.class);
							} catch (ExchangeException e) {
								flagError = true;
								handleException(pd, e,
										"Получение выписок завершено с ошибками!");
							}
						}
					} finally {
						// The session is closed whether fetching succeeded, failed or was skipped
						// for a null account.
						exch.endSession();
					}
				} catch (Exception e) {
					flagError = true;
					handleException(pd, e, "Обмен завершен с ошибками");
				}
			} finally {
				pd.endProcess();
			}
		} finally {
			neh.removeListChangeListener(this);
		}

		// The summary line is added after endProcess, so it follows any error entries written by
		// handleException.
		if (!flagError) {
			InfoElem elem = new InfoElem("Обмен завершен без ошибок",
					InfoElem.ElemState.COMPLETE_OK);
			pd.addNewEntry(elem);
		} else {
			InfoElem elem = new InfoElem(
					"Обмен завершен с ошибками. См. сообщения выше",
					InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
		((ExtractEditor) part).setFocusEditor();

		return (new Integer(0));
	}

	/**
	 * Merges several extracts of one account into one: transactions are concatenated in array
	 * order and the saldo spans the earliest to the latest saldo date. The array must be
	 * non-empty. Example: with 3 and 2 transactions, the result holds 5, copied at offsets 0 and
	 * 3; saldos on day 1 (in 100, out 150) and day 2 (in 150, out 200) give in 100 and out 200.
	 */
	private static Extract extractsToExtract(Extract[] extracts) {
		int sizeTransactions = 0;
		for (Extract extract : extracts) {
			sizeTransactions += extract.getTransactions().length;
		}
		Extract result = new Extract();
		Saldo saldo = new Saldo();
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
		// The opening sum comes from the extract with the earliest saldo date and the closing sum
		// from the latest; ties keep the earlier array entry.
		Date dtMin = extracts[0].getSaldo().getDate();
		Date dtMax = dtMin;
		double inSum = extracts[0].getSaldo().getInSum();
		double outSum = extracts[0].getSaldo().getOutSum();
		BigDecimal debitTurn = BigDecimal.valueOf(0);
		BigDecimal creditTurn = BigDecimal.valueOf(0);
		int offset = 0; // текущее смещение
		for (Extract extract : extracts) {
			Transaction[] transactions = extract.getTransactions();
			for (int j = 0; j < transactions.length; j++) {
				allTransactions[offset + j] = transactions[j];
			}
			offset += transactions.length;
			if (extract.getSaldo().getDate().before(dtMin)) {
				dtMin = extract.getSaldo().getDate();
				inSum = extract.getSaldo().getInSum();
			}
			if (extract.getSaldo().getDate().after(dtMax)) {
				dtMax = extract.getSaldo().getDate();
				outSum = extract.getSaldo().getOutSum();
			}
			// Turnovers are summed as BigDecimal to avoid accumulating double rounding, then
			// converted back to double through their decimal string.
			debitTurn = debitTurn.add(BigDecimal.valueOf(extract.getSaldo()
					.getDebitTurn()));
			creditTurn = creditTurn.add(BigDecimal.valueOf(extract.getSaldo()
					.getCreditTurn()));
		}
		saldo.setInSum(inSum);
		saldo.setOutSum(outSum);
		saldo.setCreditTurn(Double.parseDouble(creditTurn.toString()));
		saldo.setDebitTurn(Double.parseDouble(debitTurn.toString()));
		result.setSaldo(saldo);
		result.setTransactions(allTransactions); // копируем массив
													// ссылок на транзакции
		return result;
	}

	/**
	 * The three listener callbacks forward NetworkExchangeHelper progress entries to the progress
	 * dialog, updating existing entries or adding new ones.
	 */
	@Override
	public void actionComplete(InfoElem obj) {
		if (pd != null) {
			pd.updateEntry(obj);
		}
	}

	@Override
	public void actionUpdate(InfoElem obj) {
		if (pd != null) {
			pd.updateEntry(obj);
		}
	}

	@Override
	public void startNewAction(InfoElem obj) {
		if (pd != null) {
			pd.addNewEntry(obj);
		}
	}

}
