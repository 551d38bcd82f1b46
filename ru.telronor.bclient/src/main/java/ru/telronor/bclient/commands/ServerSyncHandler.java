/*
 * Runs one interactive exchange with the bank server from a workbench command. execute asks for
 * options in SyncOptionsDialog, opens a non-blocking ProgressDialog2 and sets up a verified
 * session on one IExchange. It then works through fixed stages in order: payment documents (send,
 * then poll incomplete ones by packet id), extracts, the bank dictionary, letters, salary
 * documents, statements, cash requests and credit requests. Most stages catch their own errors,
 * add entries to the dialog and raise flagError instead of stopping the run. The fields pd and
 * isServiceMessage are reset on each run and shared with acceptLetter and the IActionListener
 * callbacks, which forward NetworkExchangeHelper progress into the same dialog.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Activities;
import ru.telronor.bclient.Application;
import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.NetworkExchangeHelper;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IActionListener;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.common.dialogs.InfoElem;
import ru.telronor.bclient.common.dialogs.InfoElem.ElemState;
import ru.telronor.bclient.common.dialogs.ProgressDialog2;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.db.AllDocProvider;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.CashProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.ExtractProvider;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.db.IDocProvider;
import ru.telronor.bclient.db.StatementProvider;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.dialogs.NewLetterList;
import ru.telronor.bclient.dialogs.SmsNotifyDialog;
import ru.telronor.bclient.dialogs.SyncOptionsDialog;
import ru.telronor.bclient.dialogs.SyncOptionsDialog.SprUpdateType;
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.EdComplete;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IDocWithSum;
import ru.telronor.bclient.model.IPackedObject;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.ISendingDoc;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.MessageType;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.model.DocStatus;
import ru.telronor.bclient.net.EdPacket;
import ru.telronor.bclient.net.ExchangeException;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;
import ru.telronor.bclient.net.Packet;

/**
 * Обработчик команды синхронизации с сервером
 */
public class ServerSyncHandler extends AbstractHandler implements IActionListener<InfoElem> {

	/**
	 * Each text is used twice, as the log message and as the context line of the progress dialog
	 * entry.
	 */
	private static final String ERROR_GETTING_INCOMPLETE_ERROR_STATUS = "Ошибка при получении статуса незавершенного документа";
	private static final String REMOVING_DOC_COMPLETE_INFO = "Удаление DocCompleteInfo из БД";
	private static final String SERVER_UNKNOWN_DOC = "Документ не известен системе";

	/**
	 * acceptLetter compares the whole letter body with this marker using equals, so only an exact
	 * match counts as a service letter.
	 */
	private static final String SERVICE_MESSAGE_BODY = "no_sms_notify";

	/**
	 * Провайдеры данных по документам
	 */
	private ZpProvider providerZpDoc = ZpProvider.getProvider();
	/**
	 * These providers come from getProvider when the handler is built, and every later execute
	 * call reuses them. The letter provider also backs acceptLetter and the letter status and send
	 * steps.
	 */
	private LetProvider providerMessage = LetProvider.getProvider();
	private StatementProvider providerStatement = StatementProvider.getProvider();
	private CashProvider providerCash = CashProvider.getProvider();
	private CreditProvider providerCredit = CreditProvider.getProvider();

	/**
	 * Разрешения на доступ к видам документов
	 */
	private boolean accessEd101;
	/**
	 * execute refills each flag from a negated "not_access_*" preference. A JFace preference store
	 * returns false for an unset boolean, so a missing preference grants access.
	 */
	private boolean accessExtract;
	private boolean accessMessage;
	private boolean accessSpr;
	private boolean accessZpDoc;

	/**
	 * Stages log their errors here with handleException, and the Ed101 polling loop logs its debug
	 * traces here.
	 */
	private Log log =  LogFactory.getLog(ServerSyncHandler.class);

	/**
	 * The dialog is kept in a field so the listener callbacks at the end of the class can reach
	 * it. Those callbacks do nothing while it is still null, before the first run has passed the
	 * options dialog.
	 */
	private ProgressDialog2 pd = null;

	/**
	 * Признак получения сервисного сообщения
	 */
	private boolean isServiceMessage = false;

	/**
	 * A received letter becomes an incoming one with status "принято" and is saved. A letter whose
	 * body equals SERVICE_MESSAGE_BODY is not saved. It only raises isServiceMessage, which later
	 * opens the SMS notify dialog.
	 */
	private void acceptLetter(Letter let) throws DatabaseException {
		// The incoming mark and the "принято" status are set before the branch, so the service
		// letter object carries them too, even though it is never saved.
		let.setInout(1);
		let.setStatus("принято");
		// getBody() is dereferenced here, so each received letter must carry a non-null body.
		if (let.getBody().equals(SERVICE_MESSAGE_BODY)) {
			// сервисное сообщение не сохраняется
			isServiceMessage = true;
		} else {
			// Only ordinary letters reach the database. The service letter stays only in the
			// in-memory list that the caller keeps.
			providerMessage.save(let);
		}
	}

	/**
	 * Обобщенная обработка различных исключений в разрезе сообщения
	 * Выводит в окно ЭК описание ошибки
	 */
	private static void saveThroughProvider(Object doc) throws DatabaseException {
		// Only IPersistentObject instances are saved. The provider is looked up by the runtime
		// class in the application's document metadata, and when no provider is registered for
		// that class the document is left unsaved without any message.
		if (doc instanceof IPersistentObject) {
			IDataProvider provider = ((Application)Globals.getApplication())
			                                             .getDocMetadata()
			                                             .getDataProvider(doc.getClass());
			if (provider != null) {
				provider.save(doc);
			}
		}
	}

	/**
	 * handleException logs the context text, the exception message and the exception. It then adds
	 * a neutral header entry to the dialog, followed by error entries for the context (only when
	 * it is non-empty), the message, and the cause's message when there is one.
	 */
	private void handleException(ProgressDialog2 pd, Exception e, String info) {
		log.error(info);
		log.error(e.getMessage());
		log.error(e);

		InfoElem elem = new InfoElem("Ниже идет описание ошибки:", ElemState.NEW);
		pd.addNewEntry(elem);

		if (!Utils.isStringNullOrEmpty(info)) {
			elem = new InfoElem(info, ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}

		elem = new InfoElem(e.getMessage(), ElemState.COMPLETE_ERROR);
		pd.addNewEntry(elem);
		// Both the cause and its message are checked, so a cause without a message adds no empty
		// entry.
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			elem = new InfoElem(e.getCause().getMessage(), ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
	}

	/**
	 * The constructor.
	 */
	public ServerSyncHandler() {
	}

	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 * @param event - событие
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	 public  Object execute(ExecutionEvent event) throws ExecutionException {

		/** Главное окно текущего воркбенча */
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		// Return codes used by this method: 1 when there is no window or the session cannot be set
		// up, 2 when the options dialog is cancelled, 0 after a full run, even when flagError was
		// raised.
		if (window == null) return Integer.valueOf(1);

		SyncOptionsDialog sod = new SyncOptionsDialog(window.getShell());
		int ret = sod.open();
		// A cancel returns before the progress dialog is created, so pd keeps the dialog of the
		// previous run.
		if (ret != Dialog.OK) return Integer.valueOf(2);

		// A new dialog for each run. The listener callbacks write to whichever dialog this field
		// holds at that moment.
		pd = new ProgressDialog2(window.getShell());
		// Сбрасываем признак сервисного сообщения
		isServiceMessage = false;

		log.info("Начало обмена с сервером");

		Date now = new Date(); // служебное
		System.out.println(now.getTimezoneOffset());
		System.out.println(now);
		System.out.println(now.getTime());

		// наличие серьезных ошибок
		boolean flagError = false;

		// полученные сообщения
		List<Letter> getLettersList = new ArrayList<Letter>();

		// Плагин
		BcPlugin plugin = BcPlugin.getDefault();
		// Криптографический модуль
		ICryptoModule cm = plugin.getCryptoModule();

		/** Настройки обменника */
		IPreferenceStore prefs = BcPlugin.getDefault().getPreferenceStore();

		// Заполняем разрешения на доступ к документам
		accessEd101 = !prefs.getBoolean("not_access_ed101");
		accessExtract = !prefs.getBoolean("not_access_extract");
		accessMessage = !prefs.getBoolean("not_access_message");
		accessSpr = !prefs.getBoolean("not_access_spr");
		accessZpDoc = !prefs.getBoolean("not_access_zpdoc");


		// Получаем канал обмена
		ExchangeFactory factory = ExchangeFactory.getInstance();
		// Every server call below goes through this single exch. Its session is ended in the
		// finally that encloses all the stages.
		IExchange exch = factory.getImplementation();
		/** Хелпер для обмена */
		NetworkExchangeHelper neh = new NetworkExchangeHelper();

		// документы, требующие подтверждения
		List<Ed101> must_confirmed_docsList = new ArrayList<Ed101>();

		// Обработчик для окна ЭК
		neh.addListChangeListener(this);

		// Three nested finally blocks unwind in order: end the exchange session, end the progress
		// display, remove the listener. The early return at the failed session setup still passes
		// through this outermost finally, so the listener is removed there as well.
		try {
			// Обмен с сервером происходит в прогресс-диалоге
			pd.setBlockOnOpen(false);
			// With blocking off, open returns at once, and this method goes on filling the dialog
			// on the same thread.
			pd.open();
			pd.beginProcess();

			// Any failure while setting up the session ends the run without an entry of its own
			// from this method. The finally that calls exch.endSession is entered only after this
			// point.
			try {
				// Устанавливаем проверенную сессию обмена
				neh.establishVerifiedServiceSession(exch);
			} catch (Exception e) {
				pd.endProcess();
				return Integer.valueOf(1);
			}

			try {

				// Created lazily, on first need, in the Ed101 polling loop or in the statement,
				// cash and credit status loops. Once created it is shared by all later stages.
				AllDocProvider allDocProvider = null;

				/** Провайдер выписок в локальном хранилище */
				ExtractProvider extractProvider = ExtractProvider.getProvider();

				// Most stages catch their own errors. An exception that escapes a stage skips
				// every stage after it, ends the session and is reported once as "Обмен завершен с
				// ошибками". Examples are any exception from the letter receive step, or a
				// non-ExchangeException from the extract or dictionary stage.
				try {

				try {

					// The payment document stage runs only when the dialog asked for document sync
					// and Ed101 access is allowed. It first sends what is pending, then asks the
					// server for the status of incomplete documents.
					if (sod.isDocsSync() && accessEd101) {
						// Отправляем на сервер все неотправленные документы
						List list = Globals.getApplication().getSendDocProvidersList();

						// Documents are collected first while holding the provider list's monitor,
						// and sent afterwards outside it, so the list is not locked during network
						// calls.
						List<BaseObject> docsToSendList = new ArrayList<BaseObject>(5);

						InfoElem elem;

						try {
							elem = new InfoElem("Сбор данных о документах", ElemState.INPROCESS);
							pd.addNewEntry(elem);

							// Locking the shared provider list stops other code that locks the
							// same list from changing it during the loop. Assert.isLegal throws
							// IllegalArgumentException for any entry that is not an IDocProvider,
							// and the stage catch at the bottom reports it.
							synchronized(list) {
								for (Object obj : list) {
									Assert.isLegal(obj instanceof IDocProvider);
									IDocProvider provider = (IDocProvider)obj;
									for (BaseObject oDoc : provider.getDocsToSend())
										docsToSendList.add(oDoc);
								}
							}

							elem.setState(ElemState.COMPLETE_OK);
							pd.updateEntry(elem);
							// An empty collection adds "Нет документов для отправки" and goes
							// straight on to the polling part.
							if (docsToSendList.size() != 0) {
								// информируем о числе документов к отправке
								elem = new InfoElem(String.format("Документов для отправки: %d", docsToSendList.size()));
								pd.addNewEntry(elem);

								// Each document has its own try, so one failure marks only its
								// entry and raises flagError, and the loop goes on with the next
								// document.
								for (BaseObject bo : docsToSendList) {  // цикл отправки документов с незамедлительным проставлением статуса и сохранением
									try {
										// elem is reset so the catch below touches an entry only
										// if this document's own entry was created. A failure
										// while building the description leaves the previous
										// document's entry alone.
										elem = null;
										String descr = "";
										// Building the description: for an EdComplete whose accDoc
										// number is 15, with a sum string "1000.00", the text
										// becomes "№15, на сумму 1000.00". A document with neither
										// part falls back to its oid.
										if (bo instanceof EdComplete && ((EdComplete)bo).getAccDoc() != null) {
											descr = String.format("№%d", ((EdComplete)bo).getAccDoc().getDocNo());
										}

										if (bo instanceof IDocWithSum) {
											if (! descr.isEmpty()) descr += ", ";
											descr += String.format("на сумму %s", ((IDocWithSum)bo).getBankSumStr());
										}

										if (descr.isEmpty()) descr = bo.getOid();

										elem = new InfoElem(String.format("Отправка документа %s", descr), ElemState.INPROCESS);
										pd.addNewEntry(elem);


										// The authentication data is built from the document
										// itself, together with the crypto module and the private
										// key.
										AuthenticationData authData = AuthenticationDataFactory.newBaseObjectAuthenticationData(cm, plugin.getPrivateKey(), bo);

										// отправка документа из локального хранилища и получение статуса пакета
										DocStatus packet = exch.sendSignedPacket(authData, (((ISignableDoc)bo).getSign()), bo);

										// A reply counts as accepted only when it is non-null and
										// has a non-empty packet oid. Otherwise
										// ApplicationException is thrown and the per-document
										// catch reports it. A failed cast to ISignableDoc in the
										// send call ends in the same catch.
										if (packet != null && !packet.getPackOid().equals("")) {
											// отправили - можно проставить
											if (bo instanceof IPackedObject) {
												((IPackedObject)bo).setPacketOid(packet.getPackOid());
											}

											((ISendingDoc)bo).setSentTime(new Date());
											// The document is saved only inside this branch. A
											// document that is not an IStatusDoc gets its packet
											// oid and sent time set in memory, but it is not saved
											// here.
											if (bo instanceof IStatusDoc) {

												// удаляем элемент из хранилища подписанных документов
												if ( ((IStatusDoc)bo).getStatus().equals("подписан") ) {
													// This check runs before setStatus overwrites the
													// status, because it needs the local "подписан"
													// value from before sending.
													plugin.getSigDocStore().removeBaseObjectFromStore( bo.getOid() );
												}

												if (packet.getStatus() != null && !packet.getStatus().isEmpty()) {
													((IStatusDoc)bo).setStatus(packet.getStatus());
													// A rejection at send time adds a separate error
													// entry and raises flagError. The document is still
													// saved, and its own send entry is still marked
													// COMPLETE_OK below.
													if (packet.getStatus().equals("отвергнут")) {
														InfoElem rejectElem = new InfoElem(
																								bo instanceof EdComplete && ((EdComplete)bo).getAccDoc() != null
																										? String.format("Документ №%d отвергнут", ((EdComplete)bo).getAccDoc().getDocNo())
																										: String.format("Документ %s отвергнут", bo.getOid()),
																								ElemState.COMPLETE_ERROR);
														pd.addNewEntry(rejectElem);
														flagError = true;
													}
												} else ((IStatusDoc)bo).setStatus("доставлен");

												// Сохранение документа после обновления статуса
												saveThroughProvider(bo);

											}

											elem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(elem);
										} else { // ошибка сервера
											throw new ApplicationException("Ошибка сервера при приеме пакета", null);
										}

									} catch (Exception e) {  // ошибка отправки документа
										flagError = true;
										if (elem != null) {
											elem.setState(ElemState.COMPLETE_ERROR);
											elem.setMessage(e.getMessage());
											pd.updateEntry(elem);
										}
									}
								}
							} else {
								// This branch only reports that there is nothing to send. Polling
								// of incomplete documents still follows.
								elem = new InfoElem("Нет документов для отправки");
								pd.addNewEntry(elem);
							}

							// Собираем незавершенные документы по идентификатору пакета
							// и запрашиваем их статусы; результат сохраняем в БД

							//==================ПРОВЕРКА НЕИСПОЛНЕННЫХ==================//
							HashMap<String, IStatusDoc> incompleteDocsCollection = new HashMap<String, IStatusDoc>();

							// Incomplete documents are keyed by packet oid. Two documents with the
							// same packet oid collapse into one map entry, the one seen later
							// wins, and only that document is polled. A document that is not
							// IPackedObject fails the cast and the stage catch reports it.
							synchronized(list) {
								for (Object obj : list) {
									Assert.isLegal(obj instanceof IDocProvider);

									IDocProvider provider = (IDocProvider)obj;

									IPackedObject packetDoc;
									for (IStatusDoc oDoc : provider.getIncompleteDocs()) {
										packetDoc = (IPackedObject)oDoc;
										incompleteDocsCollection.put(packetDoc.getPacketOid(), oDoc);
									}
								}
							}

							// When the map is empty the server is not asked at all.
							if (incompleteDocsCollection.size() == 0) {
									// Нет документов
									elem = new InfoElem("Незавершенных документов нет");
									pd.addNewEntry(elem);
							} else {
								// информируем о числе незавершенных документов
								elem = new InfoElem(String.format("Незавершенных документов: %d", incompleteDocsCollection.size()));
								pd.addNewEntry(elem);

									try {

										elem = new InfoElem("Получение статусов документов", ElemState.INPROCESS);
										pd.addNewEntry(elem);

										// Random authentication data is used for requests that are
										// not tied to one signed document.
										AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());

										// отправляем коллекцию документов с ключом по идентификатору пакета и получаем их статус
										List<EdPacket> packets = exch.getEdPacketsStatus(authData, incompleteDocsCollection);

										// A null reply skips the loop, yet the "Получение
										// статусов" entry is still marked OK below.
										if (packets != null) {
											for (EdPacket edPacket : packets) { // пробегаемся по документам в пакете

												// The polling loop treats every returned document as
												// an Ed101. The cast and the assert sit outside the
												// per-document try, so a failure there ends the
												// whole loop through the catch further down.
												IStatusDoc docWithStatus = edPacket.getDocWithStatus();
												((Ed101)docWithStatus).setPacketHash(edPacket.getHash()); // сохраняем хэш
												Assert.isLegal(docWithStatus instanceof IPackedObject);
												// Per-document try: an error here is logged, shown
												// as its own entry and raises flagError, and the
												// loop goes on.
												try {

													log.debug(String.format("Проверка статуса документа: %s", docWithStatus));
													Packet packet = edPacket.getPacket();
													// No packet means the server does not know the
													// document, so it is marked rejected with the
													// SERVER_UNKNOWN_DOC comment. It is saved here before
													// the continue skips the rest of this iteration.
													if (packet == null) {
														// Сервис не нашел документ - перевожу в отвергнутые
														docWithStatus.setStatus("отвергнут");
														docWithStatus.setComment(SERVER_UNKNOWN_DOC);
														log.debug(SERVER_UNKNOWN_DOC);
														saveThroughProvider(docWithStatus);
														continue;
													}

													/** Статус пакета */
													int status = packet.getStatus();
													// Packet status 0 leaves the document untouched and
													// unsaved. It stays incomplete and is polled again
													// on a later run.
													if ( status == 0 ) {
														// Пакет не обработан сервером, пока ничего не меняем - проверим потом
														log.debug("Пакет с документом еще не обработан системой");
														continue;
													}

													// Разбираем по вилочке
													if ( status == 4 ) {

														// Status 4 is the only packet code for which the
														// document status is read from the server reply.
														// Every other non-zero code goes to the rejection
														// branch below.
														String docOid = ((BaseObject)docWithStatus).getOid();

														DocStatus docStatus = edPacket.getDocStatus();
														log.debug(String.format("Статус сервера: %s", docStatus));

														// Получили статус документа из пакета
														if (docStatus != null) {
															// The server's status, comment and time replace the
															// local values. They are saved by
															// saveThroughProvider at the end of the iteration.
															docWithStatus.setStatus(docStatus.getStatus());
															docWithStatus.setComment(docStatus.getComment());
															((Ed101)docWithStatus).setStatusTime(docStatus.getTm());
															// Documents reported as "требует подтверждения" are
															// collected for the summary entry added after the
															// progress stage. The comparison assumes the server
															// status is non-null.
															if (docStatus.getStatus().equals("требует подтверждения")) {
																// документ требует подтверждения
																must_confirmed_docsList.add(((Ed101)docWithStatus));
															}
														}else{
															// иначе документ отсутствует на сервере
															docWithStatus.setStatus("не найден");
															// A status-4 packet without a document status marks
															// the local document "не найден". Its stored
															// completion info is then deleted below.
															docWithStatus.setComment("Документ не известен банку");
														}

														// если документ исполнен или отвергнут -
														// сохраняем DocCompleteInfo для него в БД
														if (allDocProvider == null)
															allDocProvider = AllDocProvider.getProvider();

														// Completion info is kept only for "исполнен" and
														// "отвергнут". The server's DocCompleteInfo is saved
														// when present, and any local one is deleted when it
														// is absent. For every other status, and when the
														// server status is missing, the local record is
														// deleted, so a document reported as "требует
														// подтверждения" loses any stored info.
														if ( docStatus != null &&
																 ( docStatus.getStatus().equals("исполнен") ||
																   docStatus.getStatus().equals("отвергнут") ) ) {
															DocCompleteInfo dci = edPacket.getDci();
															if (dci == null) {
																// DocCompleteInfo отсутствует на сервере банка - удаляю локально, если он там есть
																log.debug(REMOVING_DOC_COMPLETE_INFO);
																// The local completion record is deleted by the
																// document's oid, the same key saveDocCompleteInfo
																// writes under.
																allDocProvider.delete(docOid);
															} else {
																// есть хранящаяся информация
																log.debug(dci);
																allDocProvider.saveDocCompleteInfo(docOid, dci);
															}
														} else {
															// иначе DocCompleteInfo не нужен - удаляем
															log.debug(REMOVING_DOC_COMPLETE_INFO);
															allDocProvider.delete(docOid);
														}

													} else {
														// сервер отверг документ
														if (! ((Ed101) docWithStatus).getStatus().equals("отвергнут")) {
															// документ ранее не был отвергнут - сообщаем об этом
															InfoElem warnElem = new InfoElem(String.format("Документ отвергнут: %s", packet.getComment()), ElemState.WARN);
															// The warning is added, and flagError raised, only
															// when the document was not already "отвергнут".
															// Later polls of a document that is already rejected
															// therefore stay silent.
															warnElem.setMessage(packet.getComment());
															pd.addNewEntry(warnElem);
															flagError = true;
														}
														// In both cases the status and comment are
														// overwritten from the packet, and the packet time
														// becomes the status time.
														docWithStatus.setStatus("отвергнут");
														docWithStatus.setComment(packet.getComment());

														log.debug(String.format("Пакет с документом отвергнут: %s", packet.getComment()));
														((Ed101)docWithStatus).setStatusTime(packet.getTm());

													}

													// Сохранение документа
													saveThroughProvider(docWithStatus);

												} catch (Exception e) {
													// A per-document failure does not stop the loop. The
													// other documents are still checked and saved.
													flagError = true;
													log.error(ERROR_GETTING_INCOMPLETE_ERROR_STATUS, e);
													InfoElem ie = new InfoElem("Ошибка получения статуса незавершенного документа", ElemState.COMPLETE_ERROR);
													ie.setMessage(e.getMessage());
													pd.addNewEntry(ie);
												}
											}
										}
											// The polling entry is marked OK even when some
											// documents failed, because those failures appear as
											// separate entries.
											elem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(elem);
									} catch (Exception e) {
										// This catch is reached when the status request itself
										// fails, or when the cast or assert outside the
										// per-document try fails.
										flagError = true;
										if (elem != null) {
											elem.setState(ElemState.COMPLETE_ERROR);
											pd.updateEntry(elem);
										}
										handleException(pd, e, ERROR_GETTING_INCOMPLETE_ERROR_STATUS);

									}
							}

						} catch (Exception e) {
							// Catches failures outside both inner parts, for example the provider
							// list checks or the casts while collecting.
							flagError = true;
							handleException(pd, e, "Отправка/получение статусов документов завершено с ошибками!");
						}
					}

					// Extracts are fetched here only when the "old_style_extract_editor"
					// preference is set. Without it this stage is skipped whatever the dialog
					// chose.
					if (sod.isGetExtracts() && prefs.getBoolean("old_style_extract_editor") && accessExtract) {
						// Запрашиваем выписки по выбранным счетам

						List<String> accountList;
						// A null selection, or the literal "(По всем счетам)", means every account
						// the dialog offers. For example, choosing one account requests only that
						// account.
						if (sod.getSelectedAccount() != null && !sod.getSelectedAccount().equals("(По всем счетам)")) {
							accountList = new ArrayList<String>(1);
							accountList.add(sod.getSelectedAccount());
						} else {
							accountList = sod.getAccounts();
						}

						// Если нет счетов - не делаем ничего
						if (accountList.size() != 0) {
							try {
								InfoElem elem;

								for (String acc : accountList) {

									elem = new InfoElem(String.format("Получение последних выписок по счету %s", acc),
																							ElemState.INPROCESS);
									pd.addNewEntry(elem);

									try {
										// Fresh authentication data is built for each account.
										AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());

										// Extracts are requested for the dialog's start and end
										// dates. A null array just adds no extract entries.
										Extract[] extracts = exch.getAccountExtracts(authData,
																										 acc,
																										 sod.getStartDate(),
																										 sod.getEndDate());
										// Сообщения
										List<Letter> letters = exch.getLetter(authData,
												plugin.getPreferenceStore().getString("letter_files_in"));
										// Without the message exchange below, which receives them itself, the
										// letters are saved, acknowledged and shown at the end from here.
										if (letters != null && !(sod.isMsgsSync() && accessMessage)) {
											// getLettersList accumulates across accounts here.
											// When the message stage also runs, this branch is
											// skipped, and that stage later replaces
											// getLettersList.
											for (Letter let : letters)
												acceptLetter(let);
											exch.sendLetterIds(authData, letters);
											getLettersList.addAll(letters);
										}

										if (extracts != null) {

											for (Extract extract : extracts) {

												pd.addNewEntry(new InfoElem( String.format("Получена выписка за дату %s по счету %s",
																																	 Utils.dateToString(extract.getDate()),
																																	 acc ),
																										 ElemState.COMPLETE_OK)
																					 );
												// Each extract is saved as soon as it is shown, so
												// those saved before a failure stay saved.
												extractProvider.save(extract);

											}

										}

										elem.setState(ElemState.COMPLETE_OK);
										pd.updateEntry(elem);
									}
									catch (Exception e) {
										// The account's entry is marked failed and the exception
										// is rethrown, so one failing account stops the remaining
										// accounts. Only ExchangeException is caught below; any
										// other type escapes to the outer catch and skips all
										// later stages.
										elem.setState(ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
										throw e;
									}
								}

								// Listeners are told once, after all accounts have been handled,
								// and only when no exception occurred.
								extractProvider.fireDocListChanged(Extract.class);

							} catch (ExchangeException e) {
								flagError = true;
								handleException(pd, e, "Получение выписок завершено с ошибками!");
							}
						}
					}

					/**
					 * Обновление справочника банков
					 */
					if (sod.isSprUpdate() && accessSpr) {

						try {
							// This entry receives the final state of the dictionary stage, either
							// OK with a message or an error.
							InfoElem elem = new InfoElem("Обновление справочника банков");
							pd.addNewEntry(elem);

							Date sprDate = null;
							// A full load leaves sprDate null. An empty local dictionary does the
							// same. Either way the date comparison below always updates, and
							// getBankSprUpdate is passed null.
							if (sod.getSprUpdateType() == SprUpdateType.FullLoad)
							{
								// Загрузить полностью
								log.debug("Запрошена полная загрузка справочников");

							} else {
								// Загрузить разницу
								// Получаем дату нашего локального справочника
								BanksDictProvider banksDictProvider = BanksDictProvider.getProvider();
								sprDate = banksDictProvider.getLastUpdateDate();

								if (sprDate != null) {
									// Актуализация
									log.debug(String.format("Дата справочника банков: %s", Utils.dateToString(sprDate)));
								} else {
									// Нет локального справочника - получаем полностью
									log.debug("Текущий справочник банков пуст");
								}

							}

							// Fresh random authentication data is built for the date request, and
							// again for the update request.
							AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());

							// Теперь надо получить дату серверного справочника
							Date serverBanksSprDate = exch.getLastSprUpdateDate(authData, "banks");

							// Если известна дата на сервере
							if (serverBanksSprDate != null)
							{

								// Example of the comparison below: a server date one day later
								// than the local date gives an incremental update from the local
								// date; equal dates make after() false and report "Справочник
								// банков актуален".
								log.debug(String.format("Дата справочника банков на сервере: %s", Utils.dateToString(serverBanksSprDate)));

									// Если она после, чем локальная - обновляем справочник
								if (sprDate == null || serverBanksSprDate.after(sprDate)) {
									// Обновляем
									authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
									// A null reply marks the stage failed. An empty non-null list
									// changes nothing and leaves the entry in its initial state
									// with no message.
									List<BankLoad> banks = exch.getBankSprUpdate(authData, "banks", sprDate);

									// Если вернули нулл - значит - выпала ошибка какая-то
									if (banks == null) {
										flagError = true;
										elem.setState(ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
									} else if (banks.size() > 0) {
										// Only a non-empty list is written to the database,
										// through Activities.
										Activities activities = new Activities();

										activities.applyBankLoadUpdateToDB(banks, false);

										elem.setState(ElemState.COMPLETE_OK);
										elem.setMessage("Справочник банков обновлен");
										pd.updateEntry(elem);

									}
								} else {
									// Справочник актуален
									elem.setState(ElemState.COMPLETE_OK);
									elem.setMessage("Справочник банков актуален");
									pd.updateEntry(elem);
								}

							} else {
								// Не удалось получить дату серверного справочника
								flagError = true;
								// When the server date is unknown, no update is attempted and the
								// stage counts as an error.
								elem.setState(ElemState.COMPLETE_ERROR);
								elem.setMessage("Дата справочника банков на сервере неизвестна");
								pd.updateEntry(elem);
							}
						} catch (ExchangeException e) {
							// Only ExchangeException is caught here. A database error from the
							// date lookup or the update escapes to the outer catch and skips all
							// later stages.
							flagError = true;
							handleException(pd, e, "Обновление справочников завершено с ошибками!");
						}
					}

					/**
					 * Прием-передача сообщений для обмена
					 */
					if (sod.isMsgsSync() && accessMessage) {

						InfoElem elem = null;

						// Status checks look back ten days from IConst.TODAY. Only letters in
						// status "доставлен" are passed along, with that day as the cutoff.
						Calendar cal = Calendar.getInstance();
						cal.setTime(IConst.TODAY);
						cal.add(Calendar.DAY_OF_MONTH, -10);

						// забираем из БД все сообщения для проверки
						ArrayList<Letter> stateLettersList = providerMessage.getDocsWithStatus("доставлен",
																														 MessageType.INMESSAGE,
																														 cal.getTime());
						// Letters of both types, INMESSAGE and SERVICEMESSAGE, are checked in one
						// request.
						stateLettersList.addAll(providerMessage.getDocsWithStatus("доставлен", MessageType.SERVICEMESSAGE, cal.getTime()));
						// Отправка сообщений на получение статуса
						if (stateLettersList != null) {
							try {

								if (stateLettersList.size() != 0) {
									elem = new InfoElem("Количество сообщений для проверки: " + stateLettersList.size(), ElemState.COMPLETE_OK);
									pd.addNewEntry(elem);

									// посылаем сообщения на проверку
									AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
									// Each letter returned by the status request replaces the
									// stored one through save.
									List<Letter> result = exch.getStatusLetter(authData, stateLettersList);

									if (result != null) {
										elem.setState(ElemState.COMPLETE_OK);
										pd.updateEntry(elem);
										for (Letter doc : result) {
											providerMessage.save(doc);
										}
									} else {
										// ошибка при получении статусов
										elem.setMessage("Не удалось получить статусы сообщений");
										elem.setState(ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
										flagError = true;
									}
								}

							} catch (Exception e) { // ошибка при получении статусов
								elem.setMessage(e.getMessage());
								flagError = true;
								handleException(pd, e, "Уточнение статусов сообщений завершено с ошибками!");
							}
						}

						//отправка сообщений на обмен
						// ЗАбираем из БД все сообщения на отправку
						ArrayList<BaseObject> sendLettersList = new ArrayList<BaseObject>();
						// Pending letters of both types are sent in one loop.
						for (BaseObject oDoc : providerMessage.getDocsToSend(MessageType.INMESSAGE))
							sendLettersList.add(oDoc);
						for (BaseObject oDoc : providerMessage.getDocsToSend(MessageType.SERVICEMESSAGE))
							sendLettersList.add(oDoc);

						if (sendLettersList != null && sendLettersList.size() > 0) { // если есть что отправлять

							try {

								elem = new InfoElem("Количество сообщений для отправки: " + sendLettersList.size(),
																		ElemState.COMPLETE_OK);
								pd.addNewEntry(elem);

								for (BaseObject bo : sendLettersList) {
									// Objects that are not Letter instances are skipped without an
									// entry.
									if (bo instanceof Letter) {
										Letter doc = (Letter)bo;
										if (bo instanceof ISignableDoc) {
											doc.setSign(((ISignableDoc)bo).getSign());
										}

										elem = new InfoElem( String.format("Отправка сообщения: %s", doc.getSubject()),
																				 ElemState.INPROCESS);
										pd.addNewEntry(elem);

										// Authentication data is built from each letter before it
										// is sent.
										AuthenticationData authData = AuthenticationDataFactory.newBaseObjectAuthenticationData(cm, plugin.getPrivateKey(), bo);

										Letter result = exch.sendLetter(authData,
																						doc,
																						((ISignableDoc)doc).getSign()
																						);

										if (result != null) {
											elem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(elem);

											// Removal from the signed store depends on the local
											// letter's status at this point, not on the status of
											// the returned result.
											if ( doc.getStatus().equals("доставлен") ) {
												// удаляем документ из хранилища подписанных документов
												plugin.getSigDocStore().removeBaseObjectFromStore( doc.getOid() );
											}

											// сохраняем документ, полученный от сервера
											providerMessage.save(result);

											// A non-null reply with status "отвергнут" counts as
											// delivered, but the entry turns to error with the
											// server's comment. The returned letter is saved
											// either way.
											if ("отвергнут".equals(result.getStatus())) {
												// сообщение отвергнуто - сделать запись об этом в явном виде
												elem.setMessage("Сообщение отправлено с ошибками: " + result.getComment());
												elem.setState(ElemState.COMPLETE_ERROR);
												pd.updateEntry(elem);
												flagError = true;
											} else {
												elem.setState(ElemState.COMPLETE_OK);
												pd.updateEntry(elem);
											}
										} else { // не отправлено сообщение
											// A null reply leaves the local letter unsaved, so it
											// is picked up again on the next run.
											elem.setMessage("Сообщение не отправлено");
											elem.setState(ElemState.COMPLETE_ERROR);
											pd.updateEntry(elem);
											flagError = true;

										}
									}
								}
							} catch (Exception e) { // ошибка отправки сообщений
								// The try wraps the whole loop, so any exception stops sending the
								// remaining letters. The Ed101 send loop, by contrast, catches
								// each document separately.
								elem.setMessage(e.getMessage());
								flagError = true;
								handleException(pd, e, "Отправка сообщений завершено с ошибками!");
							}
						}

						// Прием сообщений
						elem = new InfoElem(String.format("Прием сообщений"), ElemState.INPROCESS);
						// The receive step has no try of its own. An exception from getLetter,
						// acceptLetter or sendLetterIds escapes to the outer catch and skips the
						// salary, statement, cash and credit stages.
						pd.addNewEntry(elem);

						// Получить письма
						AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
						// getLettersList is replaced here. It is null when the server returns
						// nothing, and the later display checks for that.
						getLettersList = exch.getLetter(authData, plugin.getPreferenceStore().getString("letter_files_in"));

						List<Letter> sendLetterIds = new ArrayList<Letter> ();

						// The entry is marked OK before the result is checked. A null result
						// simply skips accepting and acknowledging.
						elem.setState(ElemState.COMPLETE_OK);
						pd.updateEntry(elem);

						if (getLettersList != null) {
							// Создать документ для каждого
							elem = new InfoElem("Количество новых сообщений: " + getLettersList.size(),
																	ElemState.COMPLETE_OK);
							pd.addNewEntry(elem);

							// Every received letter, the service letter included, is accepted and
							// then queued for acknowledgement.
							for (Letter let : getLettersList) {
								acceptLetter(let);

								// подтверждаем получение сообщения
								sendLetterIds.add(let);
							}

							elem.setState(ElemState.COMPLETE_OK);
							pd.updateEntry(elem);
						}

						// The acknowledgement reuses the authentication data created for
						// getLetter, and is sent only when at least one letter was received.
						if (sendLetterIds.size()>0)
						{
							// Отправить список идентификаторов
							exch.sendLetterIds(authData, sendLetterIds);
						}

					}


					// Отправка ЗП на обмен
					if (sod.isDocsSync() && accessZpDoc) {

						// elem is shared by the salary send step and the salary status step.
						InfoElem elem = null;

						// Если есть что отправить - выкладываем на обмен
						ArrayList<BaseObject> sendZpDocsList = new ArrayList<BaseObject>();

						// Salary documents to send are chosen directly by the local status
						// "подписан".
						for (BaseObject oDoc : providerZpDoc.getDocsOfStatus("подписан"))
							sendZpDocsList.add(oDoc);

						if (sendZpDocsList != null && sendZpDocsList.size() > 0) {//если есть что отправлять

							try {

								elem = new InfoElem("Количество зарплатных документов для отправки: "
																											+ sendZpDocsList.size(),
																									ElemState.COMPLETE_OK);
								pd.addNewEntry(elem);

								for (BaseObject bo : sendZpDocsList) {
									// Objects that are not ZpDoc instances are skipped without an
									// entry.
									if (bo instanceof ZpDoc) {
										ZpDoc doc = (ZpDoc)bo;
										if (bo instanceof ISignableDoc) {
											doc.setSign(((ISignableDoc)bo).getSign());
										}

										elem = new InfoElem( String.format("Отправка зарплатного документа: " + doc.getHead().getOrganization()),
																				 ElemState.INPROCESS);
										pd.addNewEntry(elem);

										AuthenticationData authData = AuthenticationDataFactory.newBaseObjectAuthenticationData(cm, plugin.getPrivateKey(), bo);

										ZpDoc result = exch.sendZpDoc(authData,
																					doc,
																					((ISignableDoc)doc).getSign()
																								   );
										if (result != null) {
											elem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(elem);
											// Removal from the signed store depends on the local
											// document's status, and it happens before the
											// returned result is saved.
											if ( ((IStatusDoc)doc).getStatus().equals("доставлен") ) {
												// удаляем документ из хранилища подписанных документов
												plugin.getSigDocStore().removeBaseObjectFromStore( doc.getOid() );
											}
											// The returned document is saved even when its status
											// is "отвергнут".
											providerZpDoc.save(result);

											//если доставлено но отвергнуто
											if ("отвергнут".equals(result.getStatus())) {

												elem.setMessage("Документ отправлен с ошибками: " + result.getComment());
												elem.setState(ElemState.COMPLETE_ERROR);
												pd.updateEntry(elem);
												flagError = true;
											}
											else {
												elem.setState(ElemState.COMPLETE_OK);
												pd.updateEntry(elem);
											}
										} else { // если что-то пошло не так
											elem.setMessage("Документ не отправлен");
											elem.setState(ElemState.COMPLETE_ERROR);
											pd.updateEntry(elem);
											flagError = true;
										}
									}
								}
							} catch (Exception e) { // ошибка отправки
								// Any exception stops sending the remaining salary documents,
								// because the try wraps the whole loop.
								elem.setMessage(e.getMessage());
								flagError = true;
								handleException(pd,e,"Отправка зарплтатных документов завершено с ошибками!");
							}
						}

						// Проверка ЗП документов
						ArrayList<ZpDoc> getZpDocsStatusList = new ArrayList<ZpDoc>();

						// Every salary document in "доставлен" is checked, with no age cutoff.
						// Letters, statements, cash and credit requests are limited to ten days.
						for (BaseObject oDoc : providerZpDoc.getDocsOfStatus("доставлен"))
							getZpDocsStatusList.add((ZpDoc)oDoc);

						// Отправка ЗП на получение статуса
						try {

							if (getZpDocsStatusList != null && getZpDocsStatusList.size() != 0) {

								elem = new InfoElem("Количество зп документов для проверки: " + getZpDocsStatusList.size(),
																		ElemState.COMPLETE_OK);
								pd.addNewEntry(elem);

								// посылаем на проверку - для каждого получаем статус
								AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
								// One request returns the current state of all listed salary
								// documents, and each one is saved.
								List<ZpDoc> result = exch.getStatusZpDoc(authData, getZpDocsStatusList);

								//если все прошло ок
								if (result != null) {
									elem.setState(ElemState.COMPLETE_OK);
									pd.updateEntry(elem);
									for (ZpDoc doc : result) {
										providerZpDoc.save(doc);
									}
								} else {
									// ошибка при получении статусов
									elem.setMessage("Не удалось получить статусы зарплатных документов");
									elem.setState(ElemState.COMPLETE_ERROR);
									pd.updateEntry(elem);
									flagError = true;
								}
							}
						} catch (Exception e) { // ошибка при получении статусов
							elem.setMessage(e.getMessage());
							flagError = true;
							handleException(pd, e, "Уточнение статусов зарплатных документов завершено с ошибками!");
						}

					}

					// The statement, cash and credit stages run on every sync, whatever the dialog
					// chose and whatever the access flags say. elem is shared by the statement
					// send step and status step.
					InfoElem elem = null;
					// Отправка заявлений и заявок
					ArrayList<BaseObject> sendStatementList = new ArrayList<BaseObject>();

					for (BaseObject oDoc : providerStatement.getDocsToSend())
						sendStatementList.add(oDoc);

						// With nothing to send, the send step is skipped and the status check
						// below still runs.
						if (sendStatementList != null && sendStatementList.size() > 0) { //если есть что отправлять

						try {

							elem = new InfoElem("Количество заявлений и заявок для отправки: "
																										+ sendStatementList.size(),
																								ElemState.COMPLETE_OK);
							pd.addNewEntry(elem);

							for (BaseObject bo : sendStatementList) {
								// Objects that are not Statement instances are skipped without an
								// entry.
								if (bo instanceof Statement) {
									Statement doc = (Statement)bo;
									if (bo instanceof ISignableDoc) {
										doc.setSign(((ISignableDoc)bo).getSign());
									}

									elem = new InfoElem( String.format("Отправка заявки/заявления " + doc.getCreated()),
																			 ElemState.INPROCESS);
									pd.addNewEntry(elem);


									// Authentication data is built from each statement before it
									// is sent.
									AuthenticationData authData = AuthenticationDataFactory.newBaseObjectAuthenticationData(cm, plugin.getPrivateKey(), bo);

									Statement result = exch.sendStatement(authData,
																							  doc,
																								((ISignableDoc)doc).getSign()
																								);
									// A null reply leaves the statement unsaved and marks its
									// entry as not sent.
									if (result != null) { //если доставлено то с каким статусом
										elem.setState(ElemState.COMPLETE_OK);
										pd.updateEntry(elem);

										if ( ((IStatusDoc)doc).getStatus().equals("доставлен") ) {
											// удаляем документ из хранилища подписанных документов
											plugin.getSigDocStore().removeBaseObjectFromStore( doc.getOid() );
										}
										// The returned statement is saved before its status is
										// checked, so a rejected one is stored too.
										providerStatement.save(result);

										if ("отвергнут".equals(result.getStatus())) {
											// документ отвергнут - сделать запись об этом в явном виде
											elem.setMessage("Заявление/заявка отправлено с ошибками: " + result.getComment());
											elem.setState(ElemState.COMPLETE_ERROR);
											pd.updateEntry(elem);
											flagError = true;
										} else {
											elem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(elem);
										}
									} else { // не отправлено
										elem.setMessage("Заявление/заявка не отправлено");
										elem.setState(ElemState.COMPLETE_ERROR);
										pd.updateEntry(elem);
										flagError = true;
									}
								}
							}
						} catch (Exception e) { // ошибка отправки
							// Any exception stops sending the remaining statements, because the
							// try wraps the whole loop.
							elem.setMessage(e.getMessage());
							flagError = true;
							handleException(pd, e,"Отправка заявления/заявки завершено с ошибками!");
						}
					}

					// Проверяем статусы у отправленных заявлений и заявок
					Calendar cal = Calendar.getInstance();
					// Same ten-day window as for letters: "доставлен" statements from IConst.TODAY
					// minus ten days are checked.
					cal.setTime(IConst.TODAY);
					cal.add(Calendar.DAY_OF_MONTH, -10);

					List<Statement> getStatementStatusList = providerStatement.getDocsWithStatus("доставлен",cal.getTime());

					try {
						if (getStatementStatusList != null && getStatementStatusList.size() != 0) {

							elem = new InfoElem("Количество заявлений и заявок для проверки: " + getStatementStatusList.size(),
																	ElemState.COMPLETE_OK);
							pd.addNewEntry(elem);

							// посылаем на проверку - для каждого получаем статус
							AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
							// One request returns the current state of all listed statements.
							List<Statement> result = exch.getStatusStatement(authData, getStatementStatusList);

							//если все прошло ок
							if (result != null) {
								elem.setState(ElemState.COMPLETE_OK);
								pd.updateEntry(elem);
								// Each returned statement is saved, then its completion info is
								// brought in line with the server: saved when present, deleted
								// locally when absent.
								for (Statement doc : result) {
									providerStatement.save(doc);

									if (allDocProvider == null)
										allDocProvider = AllDocProvider.getProvider();
									DocCompleteInfo dci = doc.getDocCompleteInfo();
									if (dci == null) {
										// DocCompleteInfo отсутствует на сервере банка - удаляю локально, если он там есть
										log.debug(REMOVING_DOC_COMPLETE_INFO);
										allDocProvider.delete(doc.getOid());
									} else {
										// есть хранящаяся информация
										log.debug(dci);
										allDocProvider.saveDocCompleteInfo(doc.getOid(), dci);
										// Statement listeners are notified only when completion
										// info was saved, and once for each such statement.
										providerStatement.fireDocListChanged(Statement.class);
									}
								}
							} else {
								// ошибка при получении статусов
								elem.setMessage("Не удалось получить статусы заявлений и заявок");
								elem.setState(ElemState.COMPLETE_ERROR);
								pd.updateEntry(elem);
								flagError = true;
							}
						}
					} catch (Exception e) { // ошибка при получении статусов
						// A failure in this status step raises flagError and is reported through
						// handleException.
						elem.setMessage(e.getMessage());
						flagError = true;
						handleException(pd,e,"Уточнение статусов заявлений и заявок завершено с ошибками!");
					}


					// Отправка заявок на наличные
					InfoElem cashElem = null;
					// The cash stage follows the same send-then-check pattern as statements, with
					// its own entry variable cashElem.
					ArrayList<BaseObject> sendCashList = new ArrayList<BaseObject>();

					for (BaseObject oDoc : providerCash.getDocsToSend())
						sendCashList.add(oDoc);

					if (sendCashList != null && sendCashList.size() > 0) { //если есть что отправлять

						try {

							cashElem = new InfoElem("Количество заявок на наличные для отправки: "
																										+ sendCashList.size(),
																								ElemState.COMPLETE_OK);
							pd.addNewEntry(cashElem);

							// Objects that are not Cash instances are skipped without an entry.
							for (BaseObject bo : sendCashList) {
								if (bo instanceof Cash) {
									Cash doc = (Cash)bo;
									if (bo instanceof ISignableDoc) {
										doc.setSign(((ISignableDoc)bo).getSign());
									}

									cashElem = new InfoElem( String.format("Отправка заявки на наличные: " + doc.getCreated()),
																		 ElemState.INPROCESS);
									pd.addNewEntry(cashElem);

									// Authentication data is built from each cash request before
									// it is sent.
									AuthenticationData authData = AuthenticationDataFactory.newBaseObjectAuthenticationData(cm, plugin.getPrivateKey(), bo);

									Cash result = exch.sendCash(authData,
																						doc,
																						((ISignableDoc)doc).getSign()
																					   );
									if (result != null) { //если доставлено то с каким статусом
										cashElem.setState(ElemState.COMPLETE_OK);
										pd.updateEntry(cashElem);

										if ( ((IStatusDoc)doc).getStatus().equals("доставлен") ) {
											// удаляем документ из хранилища подписанных документов
											plugin.getSigDocStore().removeBaseObjectFromStore( doc.getOid() );
										}
										// The returned request is saved whether it was accepted or
										// rejected.
										providerCash.save(result);

										if ("отвергнут".equals(result.getStatus())) {
											// заявка отвергнута - сделать запись об этом в явном виде
											cashElem.setMessage("Заявка отправлена с ошибками: " + result.getComment());
											cashElem.setState(ElemState.COMPLETE_ERROR);
											pd.updateEntry(cashElem);
											flagError = true;
										} else {
											cashElem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(cashElem);
										}
									} else { // не отправлено
										cashElem.setMessage("Заявка не отправлена");
										cashElem.setState(ElemState.COMPLETE_ERROR);
										pd.updateEntry(cashElem);
										flagError = true;
									}
								}
							}
						} catch (Exception e) { // ошибка отправки
							// Any exception stops sending the remaining cash requests, because the
							// try wraps the whole loop.
							cashElem.setMessage(e.getMessage());
							flagError = true;
							handleException(pd,e,"Отправка заявки завершена с ошибками!");
						}
					}

					// Проверяем статусы у отправленных cash
					Calendar calCash = Calendar.getInstance();
					// Ten-day window for cash requests still in "доставлен".
					calCash.setTime(IConst.TODAY);
					calCash.add(Calendar.DAY_OF_MONTH, -10);

					List<Cash> getCashStatusList = providerCash.getDocsWithStatus("доставлен",calCash.getTime());

					try {
						if (getCashStatusList != null && getCashStatusList.size() != 0) {

							cashElem = new InfoElem("Количество заявок для проверки: " + getCashStatusList.size(),
																	ElemState.COMPLETE_OK);
							pd.addNewEntry(cashElem);

							// посылаем на проверку - для каждого получаем статус
							AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
							// One request returns the current state of all listed cash requests.
							List<Cash> result = exch.getStatusCash(authData, getCashStatusList);

							//если все прошло ок
							if (result != null) {
								cashElem.setState(ElemState.COMPLETE_OK);
								pd.updateEntry(cashElem);
								// Each returned cash request is saved and its completion info is
								// saved or deleted, the same way as statements.
								for (Cash doc : result) {
									providerCash.save(doc);
									if (allDocProvider == null)
										allDocProvider = AllDocProvider.getProvider();
									DocCompleteInfo dci = doc.getDocCompleteInfo();
									if (dci == null) {
										// DocCompleteInfo отсутствует на сервере банка - удаляю локально, если он там есть
										log.debug(REMOVING_DOC_COMPLETE_INFO);
										allDocProvider.delete(doc.getOid());
									} else {
										// есть хранящаяся информация
										log.debug(dci);
										allDocProvider.saveDocCompleteInfo(doc.getOid(), dci);
										// Cash listeners are notified only when completion info
										// was saved.
										providerCash.fireDocListChanged(Cash.class);
									}
								}

							} else {
								// ошибка при получении статусов
								cashElem.setMessage("Не удалось получить статусы заявок");
								cashElem.setState(ElemState.COMPLETE_ERROR);
								pd.updateEntry(cashElem);
								flagError = true;
							}
						}
					} catch (Exception e) { // ошибка при получении статусов
						// A failure in this status step raises flagError and is reported through
						// handleException.
						cashElem.setMessage(e.getMessage());
						flagError = true;
						handleException(pd,e,"Уточнение статусов заявок завершено с ошибками!");
					}

					// Отправка заявок на кредит
					InfoElem creditElem = null;
					// The credit stage follows the same pattern as the cash stage, with its own
					// entry variable creditElem.
					ArrayList<BaseObject> sendCreditList = new ArrayList<BaseObject>();

					for (BaseObject oDoc : providerCredit.getDocsToSend())
						sendCreditList.add(oDoc);

					if (sendCreditList != null && sendCreditList.size() > 0) { //если есть что отправлять

						try {

							creditElem = new InfoElem("Количество заявок на кредит для отправки: "
																										+ sendCreditList.size(),
																								ElemState.COMPLETE_OK);
							pd.addNewEntry(creditElem);

							// Objects that are not Credit instances are skipped without an entry.
							for (BaseObject bo : sendCreditList) {
								if (bo instanceof Credit) {
									Credit doc = (Credit)bo;
									if (bo instanceof ISignableDoc) {
										doc.setSign(((ISignableDoc)bo).getSign());
									}

									creditElem = new InfoElem( String.format("Отправка заявки на кредит: " + doc.getCreated()),
																		 	   ElemState.INPROCESS);
									pd.addNewEntry(creditElem);

									// Authentication data is built from each credit request before
									// it is sent.
									AuthenticationData authData = AuthenticationDataFactory.newBaseObjectAuthenticationData(cm, plugin.getPrivateKey(), bo);

									Credit result = exch.sendCredit(authData,
																									doc,
																									((ISignableDoc)doc).getSign()
																								   );
									if (result != null) { //если доставлено то с каким статусом
										creditElem.setState(ElemState.COMPLETE_OK);
										pd.updateEntry(creditElem);

										if ( ((IStatusDoc)doc).getStatus().equals("доставлен") ) {
											// удаляем документ из хранилища подписанных документов
											plugin.getSigDocStore().removeBaseObjectFromStore( doc.getOid() );
										}
										// The returned request is saved whether it was accepted or
										// rejected.
										providerCredit.save(result);

										if ("отвергнут".equals(result.getStatus())) {
											// заявка отвергнута - сделать запись об этом в явном виде
											creditElem.setMessage("Заявка отправлена с ошибками: " + result.getComment());
											creditElem.setState(ElemState.COMPLETE_ERROR);
											pd.updateEntry(creditElem);
											flagError = true;
										} else {
											creditElem.setState(ElemState.COMPLETE_OK);
											pd.updateEntry(creditElem);
										}
									} else { // не отправлено
										creditElem.setMessage("Заявка не отправлена");
										creditElem.setState(ElemState.COMPLETE_ERROR);
										pd.updateEntry(creditElem);
										flagError = true;
									}
								}
							}
						} catch (Exception e) { // ошибка отправки
							// Any exception stops sending the remaining credit requests, because
							// the try wraps the whole loop.
							creditElem.setMessage(e.getMessage());
							flagError = true;
							handleException(pd,e,"Отправка заявки завершена с ошибками!");
						}
					}

					// Проверяем статусы у отправленных Credit
					Calendar calCredit = Calendar.getInstance();
					// Ten-day window for credit requests still in "доставлен".
					calCredit.setTime(IConst.TODAY);
					calCredit.add(Calendar.DAY_OF_MONTH, -10);

					List<Credit> getCreditStatusList = providerCredit.getDocsWithStatus("доставлен",calCredit.getTime());

					try {
						if (getCreditStatusList != null && getCreditStatusList.size() != 0) {

							creditElem = new InfoElem("Количество заявок для проверки: " + getCreditStatusList.size(),
																			 ElemState.COMPLETE_OK);
							pd.addNewEntry(creditElem);

							// посылаем на проверку - для каждого получаем статус
							AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
							// One request returns the current state of all listed credit requests.
							List<Credit> result = exch.getStatusCredit(authData, getCreditStatusList);

							//если все прошло ок
							if (result != null) {
								creditElem.setState(ElemState.COMPLETE_OK);
								pd.updateEntry(creditElem);
								// Each returned credit request is saved and its completion info is
								// saved or deleted, the same way as statements.
								for (Credit doc : result) {
									providerCredit.save(doc);

									if (allDocProvider == null)
										allDocProvider = AllDocProvider.getProvider();
									DocCompleteInfo dci = doc.getDocCompleteInfo();
									if (dci == null) {
										// DocCompleteInfo отсутствует на сервере банка - удаляю локально, если он там есть
										log.debug(REMOVING_DOC_COMPLETE_INFO);
										allDocProvider.delete(doc.getOid());
									} else {
										// есть хранящаяся информация
										log.debug(dci);
										allDocProvider.saveDocCompleteInfo(doc.getOid(), dci);
										// Credit listeners are notified only when completion info
										// was saved.
										providerCredit.fireDocListChanged(Credit.class);
									}
								}

							} else {
								// ошибка при получении статусов
								creditElem.setMessage("Не удалось получить статусы заявок");
								creditElem.setState(ElemState.COMPLETE_ERROR);
								pd.updateEntry(creditElem);
								flagError = true;
							}
						}
					} catch (Exception e) { // ошибка при получении статусов
						// A failure in this status step raises flagError and is reported through
						// handleException.
						creditElem.setMessage(e.getMessage());
						flagError = true;
						handleException(pd,e,"Уточнение статусов заявок завершено с ошибками!");
					}


				} finally {
					// Завершение сеанса обмена
					exch.endSession();
				}

				} catch (Exception e) {
					// The catch-all for anything a stage let escape. The session has already been
					// ended by the finally above it.
					flagError = true;
					handleException(pd,e,"Обмен завершен с ошибками");
				}
			} finally {
				// The progress display ends after the session has closed, whether the stages
				// finished or failed.
				pd.endProcess();
			}
		} finally {
			// Возвращаем обработчик окна ЭК в положение "по умолчанию"
			neh.removeListChangeListener(this);
		}

		// Итог обмена
		if (!flagError) {
			// Summary entries are added after endProcess, so they appear at the end of the log.
			InfoElem okElem = new InfoElem("Обмен завершен без ошибок", ElemState.COMPLETE_OK);
			pd.addNewEntry(okElem);
		} else {
			InfoElem elem = new InfoElem("Обмен завершен с ошибками. См. сообщения выше", ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}

		//============Неподтвержденные документы========///
		if ( must_confirmed_docsList.size() > 0 ) {
			// The list comes from the Ed101 polling loop. Each line shows the document's number,
			// date, sum and payee account, so accDoc and payee must be non-null for every
			// collected document.
			InfoElem elem = new InfoElem("Неподтвержденных документов: " + must_confirmed_docsList.size(), ElemState.CONFIRM_REQUIRE);
			String message = "Необходимо подтверждение документов:\n";

			for (Ed101 ed: must_confirmed_docsList) {
				message += "№ " + ed.getAccDoc().getDocNo() +
						", дата=" + Utils.dateToString(ed.getAccDoc().getDocDate()) +
						", сумма=" + ed.getSum() +
						", получатель=" + ed.getPayee().getPersonalAcc().getNumber() +
						"\n";
			}
			elem.setMessage(message);
			pd.addNewEntry(elem);
		}
		//=============Полученные сообщения=============//
		if (getLettersList != null && getLettersList.size() - (isServiceMessage ? 1 : 0) > 0) {
			// Отобразить полученные сообщения в отдельном диалоге
			NewLetterList nll = new NewLetterList(window.getShell(),
																						getLettersList,
																						 "Принято сообщений: "
																						 + (getLettersList.size() - (isServiceMessage ? 1 : 0)));
			// The count subtracts one when a service letter arrived, because that letter is in the
			// list but was never saved. For example, three fetched letters including one service
			// letter give "Принято сообщений: 2". The list passed to the dialog still contains the
			// service letter.
			nll.open();
		}

		// Получено сервисное сообщение
		if (isServiceMessage) {
			// The SMS notify dialog opens after the new-letters dialog whenever any letter in this
			// run had the service body.
			SmsNotifyDialog notifyDialog = new SmsNotifyDialog(window.getShell(),
					"\tУ Вас не включена услуга \"СМС-информирование\",\nдля включения услуги укажите номер телефона и нажмите\nна кнопку \"Подписать и отправить\".\n\tДля отказа от услуги нажмите \"Отказ от услуги\".");
			notifyDialog.open();
		}

		// A full run returns 0 even when flagError was raised; errors reach the user only through
		// the dialog entries.
		return Integer.valueOf(0);
	}
	 /**
	  * Callback from NetworkExchangeHelper while this handler is registered. It refreshes an
	  * existing entry in the current dialog.
	  */
	 public void actionComplete(InfoElem obj) {
	 	if (pd != null) pd.updateEntry(obj);
	 }

	 /**
	  * Progress updates go through the same call as completion, since the dialog only redraws the
	  * entry.
	  */
	 public void actionUpdate(InfoElem obj) {
	 	if (pd != null) pd.updateEntry(obj);
	 }

	 /**
	  * A new action from the helper is added as a new line in the current dialog.
	  */
	 public void startNewAction(InfoElem obj) {
	 	if (pd != null) pd.addNewEntry(obj);
	 }
}
