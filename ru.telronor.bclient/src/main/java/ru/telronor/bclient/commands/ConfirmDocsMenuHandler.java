/*
 * Confirms selected documents with the server in two exchanges, each run in the same
 * ProgressDialog2. The first exchange sends the documents that await confirmation and expects a
 * code id and a phone number back. The second asks the user for the code sent to that phone, sends
 * it with the code id and the same documents, and saves the statuses the server returns. The
 * handler also listens to NetworkExchangeHelper, so the helper's progress entries land in the same
 * dialog through the shared pd field.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IConfirmedDocListPart;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.NetworkExchangeHelper;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IActionListener;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.common.dialogs.InfoElem;
import ru.telronor.bclient.common.dialogs.ProgressDialog2;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.dialogs.ConfirmDocumentsDialog;
import ru.telronor.bclient.model.DocStatus;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IDocWithSum;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/**
 * 
 * Обработчик нажатия кнопки "Подтвердить документы"
 * 
 */
public class ConfirmDocsMenuHandler extends AbstractHandler implements
		IActionListener<InfoElem> {
	
	/**
	 * Shown when nothing in the selection has the status that needs confirmation.
	 */
	private static final String NO_DOC_SELECTED = "Для подтверждения выберите документы со статусом \"требует подтверждения\" в списке с помощью указателя мыши, удерживаю клавишу Ctrl или Shift";
	private Log log = LogFactory.getLog(ConfirmDocsMenuHandler.class);
	/**
	 * Shared by execute and the listener callbacks; it stays null until the first exchange starts,
	 * and the callbacks ignore events until then.
	 */
	private ProgressDialog2 pd = null;

	@SuppressWarnings("unchecked")
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		// Returns null here, unlike the Integer codes used by the exits below.
		if (window == null) {
			return null;
		}
		
		BcPlugin plugin = BcPlugin.getDefault();
		ICryptoModule cm = plugin.getCryptoModule();
		DocumentConfirm confirm = null;
		// Holds the server's reply to the submitted code; only used in the second exchange.
		DocumentConfirm docs_after_confirm = null;
		
		log.info("Вход в процедуру подтверждения");

		IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);

		if (part == null || !(part instanceof ISignableDocListPart)) {
			return new Integer(1);
		}
		IConfirmedDocListPart listPart = (IConfirmedDocListPart) part;
		Iterable<IDocWithSum> selectedDocs = listPart.getUnconfirmedDocs();
		List<Ed101> unconfirmed_docs = new ArrayList<Ed101>();
		int docUnconfirmed = 0;
		int count = 0;

		// Only the exact status text counts as awaiting confirmation; documents that are not
		// IStatusDoc are added to neither counter. Example: three selected, two awaiting and one
		// other gives docUnconfirmed=2 and count=1.
		for (IDocWithSum doc : selectedDocs) {
			if (doc instanceof IStatusDoc) {
				String status = ((IStatusDoc) doc).getStatus();

				if (status.equals("требует подтверждения")) {
					docUnconfirmed++;
					unconfirmed_docs.add((Ed101)doc);
				} else {
					count++;
				}
			}
		}

		// A single document with another status aborts the whole operation before any server
		// contact; the example above returns 3.
		if (count > 0) {
			MessageDialog dlg = new MessageDialog(window.getShell(),
					"Информация", null,
					"Не все выбранные документ(ы) могут быть подтверждены", MessageDialog.INFORMATION,
					new String[] { "OK" }, 0);
			dlg.open();
			return new Integer(3);
		}

		if (docUnconfirmed == 0) {
			MessageDialog.openInformation(window.getShell(), "Информация",
					NO_DOC_SELECTED);
			return new Integer(2);
		}
		
		log.info("Начало обмена с сервером");
		boolean flagError = false;
		ExchangeFactory factory = ExchangeFactory.getInstance();
		IExchange exch = factory.getImplementation();
		NetworkExchangeHelper neh = new NetworkExchangeHelper();
		
		// Lets the helper report session steps into the progress dialog through startNewAction,
		// actionUpdate and actionComplete.
		neh.addListChangeListener(this);
		 
		// Диалоговое окно
		
		pd = new ProgressDialog2(window.getShell());
		// Non-blocking, so open() returns and the exchange runs on this thread while the dialog
		// stays visible.
		pd.setBlockOnOpen(false);
		pd.open();
		pd.beginProcess();
		
		// Создаем соединение с сервером
		try {
			// If no session can be set up, the progress is ended and the handler returns 1 without
			// sending anything.
			neh.establishVerifiedServiceSession(exch);
		} catch (Exception e) {
			// Закрываем диалоговое окно и выходим
			pd.endProcess();
			return new Integer(1);
		}

		// Передаём документы для подтверждения
		InfoElem elem = null;
		
		// The inner try reports a failed confirmation request and always ends the session. The
		// outer catch receives exceptions from endSession itself, and the outer finally always
		// ends the progress.
		try {
			try {
				elem = new InfoElem(
						"Количество документов для подтверждения: "
								+ String.valueOf(docUnconfirmed),
						InfoElem.ElemState.COMPLETE_OK);
				pd.addNewEntry(elem);
				// Создаём случайный пакет аутентификации пользователя
				AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData( cm, plugin.getPrivateKey() );
				confirm = exch.sendDocumentsForConfirm(authData, unconfirmed_docs);

				// Both code id and phone must be non-empty; otherwise confirm is cleared so the
				// code entry step below is skipped.
				if ( confirm.getCode_id() != null && !confirm.getCode_id().isEmpty() && confirm.getPhone() != null && !confirm.getPhone().isEmpty() ) {
					elem.setState(InfoElem.ElemState.COMPLETE_OK);
					pd.updateEntry(elem);
				} else {
					confirm = null;
					elem.setMessage("Не удалось получить код для подтверждения документов");
					elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
					pd.updateEntry(elem);
					flagError = true;
				}

			} catch (Exception e) {
				elem.setMessage(e.getMessage());
				flagError = true;
				handleException(pd, e, "Подтверждение документов завершено с ошибками!");
			} finally {
				exch.endSession();
			}
		} catch (Exception e) {
			flagError = true;
			handleException(pd, e, "Обмен завершен с ошибками");
		} finally {
			pd.endProcess();
		}

		// On success the dialog closes itself; on error it stays open with a summary line, so the
		// user can read the messages above it.
		if (!flagError) {
			InfoElem okElem = new InfoElem("Обмен завершен без ошибок", InfoElem.ElemState.COMPLETE_OK);
			pd.addNewEntry(okElem);
			pd.close();
		} else {
			InfoElem codeElem = new InfoElem(
					"Обмен завершен с ошибками. См. сообщения выше",
					InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(codeElem);	
		}
		
		// Вызываем диалоговое окно, получаем код и отправляем на сервер подтверждённые документы
		
		if ((confirm != null) && (!flagError)) {
			ConfirmDocumentsDialog dialog = new ConfirmDocumentsDialog(
					window.getShell(),
					"Вам на номер " + confirm.getPhone() + " отправлен код подтверждения. Введите полученный код и нажмите OK.");

			// If the user cancels or leaves the code empty, the handler ends quietly and returns
			// 0.
			if (dialog.open() == Window.OK) {
				// Отправляем код на сервер
				String confirm_code = dialog.getConfirmCode();
				
				if ( confirm_code != null && !confirm_code.isEmpty() ) {
					// Пытаемся отправить код на сервер
					
					pd.setBlockOnOpen(false);
					pd.open();
					pd.beginProcess();
							
					// Создаем соединение с сервером
					try {
						// A new session is needed because the first one was ended in the finally
						// block above.
						neh.establishVerifiedServiceSession(exch);
					} catch (Exception e) {
						// Закрываем диалоговое окно и выходим
						pd.endProcess();
						return new Integer(1);
					}

					// Передаём документы для подтверждения
					InfoElem codeElem = null;
										
					try {
						try {
							codeElem = new InfoElem("Отправка кода для подтверждения документов", InfoElem.ElemState.COMPLETE_OK);
							pd.addNewEntry(codeElem);
							// Создаём случайный пакет аутентификации пользователя
							AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData( cm, plugin.getPrivateKey() );
							// The code id from the first reply ties the entered code to that
							// request; the same document list is sent again.
							docs_after_confirm = exch.sendDocConfirmCode(authData,
									confirm_code, 
									confirm.getCode_id(),
									unconfirmed_docs);
								
							if (docs_after_confirm.isConfirm()) {
								codeElem.setState(InfoElem.ElemState.COMPLETE_OK);
								pd.updateEntry(codeElem);
								// Необходимо обновить базу данных
								List<DocStatus> docs = docs_after_confirm.getDocs();
								
								// Returned statuses are matched to local documents by comparing
								// each document's oid with the sender document oid. Entries
								// without a match are ignored, and a document whose class has no
								// data provider keeps its old saved status.
								for (DocStatus doc : docs) {
									for (Ed101 ed101 : unconfirmed_docs) {
										if ( ed101.getOid().equals(doc.getSenderDocOid()) ) {
											@SuppressWarnings("deprecation")
											IDataProvider provider = ((Application)Globals.getApplication())
													.getDocMetadata().getDataProvider(ed101.getClass());
											
											if (provider != null) {
												ed101.setStatus(doc.getStatus());
												
												provider.saveStatus(ed101);
											}
										}
									}
								}
									
							} else {
								confirm = null;
								codeElem.setMessage("Ошибка подтверждения документов");
								codeElem.setState(InfoElem.ElemState.COMPLETE_ERROR);
								pd.updateEntry(codeElem);
								// Marks the failure, so the dialog stays open with the error
								// summary.
								flagError = true;
							}

						} catch (Exception e) {
							codeElem.setMessage(e.getMessage());
							flagError = true;
							handleException(pd, e, "Подтверждение документов завершено с ошибками!");
						} finally {
							exch.endSession();
						}
					} catch (Exception e) {
						flagError = true;
						handleException(pd, e, "Обмен завершен с ошибками");
					} finally {
						pd.endProcess();
					}

					if (!flagError) {
						codeElem = new InfoElem("Обмен завершен без ошибок", InfoElem.ElemState.COMPLETE_OK);
						pd.addNewEntry(codeElem);
						pd.close();
					} else {
						codeElem = new InfoElem(
								"Обмен завершен с ошибками. См. сообщения выше",
								InfoElem.ElemState.COMPLETE_ERROR);
						pd.addNewEntry(codeElem);	
					}
					
					
				}
				
			}

		}		
		
		log.info("Выход из процедуры подтверждения");
		// Also reached after failed exchanges and after a cancelled code entry; only the early
		// exits return non-zero.
		return new Integer(0);
	}
	
	/**
	 * Writes the error to the log, then appends to the dialog a header, the info text if it is
	 * non-empty, the exception message, and the cause's message when there is one.
	 */
	private void handleException(ProgressDialog2 pd, Exception e, String info) {
		log.error(info);
		log.error(e.getMessage());
		log.error(e);						
		InfoElem elem = new InfoElem("Ниже идет описание ошибки:", InfoElem.ElemState.NEW);
		pd.addNewEntry(elem);
		
		if (!Utils.isStringNullOrEmpty(info)) {
			elem = new InfoElem(info, InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}

		elem = new InfoElem(e.getMessage(), InfoElem.ElemState.COMPLETE_ERROR);
		pd.addNewEntry(elem);
		
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			elem = new InfoElem(e.getCause().getMessage(), InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}						
	}

	/**
	 * Start and update events replace an existing entry in the dialog, while completion events
	 * below append a new one.
	 */
	@Override
	public void startNewAction(InfoElem obj) {
		if (pd !=null) {
			pd.updateEntry(obj);
		}
	}

	@Override
	public void actionUpdate(InfoElem obj) {
		if (pd !=null) {
			pd.updateEntry(obj);
		}
	}

	@Override
	public void actionComplete(InfoElem obj) {
		if (pd !=null) {
			pd.addNewEntry(obj);
		}
	}
}
