package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.protos.exchange.BanksBicProtos;
import ru.telronor.bclient.protos.exchange.BanksSprProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.LetterResultsProtos;
import ru.telronor.bclient.protos.exchange.SendLetterIdsProtos;
import ru.telronor.bclient.protos.exchange.SendLetterRequestProtos;
import ru.telronor.bclient.protos.exchange.StateLetterRequestProtos;

/**
 * Handles message exchange with the server: sending letters and letter ids,
 * checking letter states, and requesting the last reference-data update date
 * and the bank list.
 */
public class ServiceExchange {

	private Log log = LogFactory.getLog(ServiceExchange.class);

	private String lastSprUpdateDate_result = "";
	private Letter letter_for_send;
	private List<Letter> getLetterState_result;
	private ZpDoc zpDoc_for_send;
	private List<BankLoad> sprBankLoad_result;
	/**
	 * Each public call replaces done and channel with its own pair, so one instance handles one
	 * exchange at a time. Results come back through the fields here, not from the stub call.
	 */
	protected RpcCallback<Message> done;
	protected RpcChannel channel;
	private boolean state = false;
	String requestId;
	/**
	 * SimpleDateFormat keeps mutable parse state, so this shared formatter must not be used by
	 * several threads at once. The pattern is day.month.four-digit year, then 24-hour time with
	 * seconds.
	 */
	private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Reports the bank ids (idABS) of received letters back to the server. An empty list still
	 * sends the envelope with no ids. Failures are only logged, so the caller gets no signal.
	 */
	public void sendGetLetterIds(AuthenticationData authData,
			List<Letter> letters) {

		try {
			setUpsendGetLetterIds();
			ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			Descriptors.MethodDescriptor methodDescriptor = ExchangeServiceProtos.ExchangeService2
					.getDescriptor().findMethodByName("sendGetLetterIds");
			SendLetterIdsProtos.SendLetterIds.Builder prodobToInt = SendLetterIdsProtos.SendLetterIds
					.newBuilder();
			prodobToInt.setEnvelope(getEnvelope(authData).build());
			for (int i = 0; i < letters.size(); i++) {
				prodobToInt.addIds(letters.get(i).getIdABS());

			}

			service.callMethod(methodDescriptor, null, prodobToInt.build(),
					done);
			tearDown();

		} catch (Exception e) {
			log.error("Отправка ид полученных сообщений: " + e.getMessage());
		}
	}

	/**
	 * Copies letter fields into the request. Protobuf setters reject null, hence the empty-string
	 * fallbacks for hash and path.
	 */
	private void convertLetters(SendLetterRequestProtos.SendLetterRequest.Builder request, Letter l) throws IOException {

		request.setMsgdate(l.getLetDate());
		request.setSubject(l.getSubject());
		request.setRecipient(l.getRecipient());
		request.setBody(l.getBody());
		request.setId(l.getOid());
		// With a hash, the file name is always sent, but the file bytes go only when the file
		// exists and is readable. Without a hash, the file name is sent empty.
		if ((l.getHashFile()!=null)&&(l.getHashFile()!="")) {
			request.setFilename(l.getSendFileName());
			File sendFile = new File(l.getPathSendFile());
			if (sendFile.exists() && sendFile.canRead())
				request.setFile(ByteString.copyFrom(Utils
						.getBytesFromFile(sendFile)));
		}else{
			request.setFilename("");
		}
		request.setHashfile(l.getHashFile()!= null ? l.getHashFile() : "");
		request.setPathSendFile(l.getPathSendFile() != null ? l
				.getPathSendFile() : "");
		request.setInout(l.getInout());
		request.setAccount(l.getAccount());
	}

	/**
	 * The channel ignores the method descriptor, controller and callback it is given. It forwards
	 * only the request, the response prototype and the fixed name "sendLetter" to call.
	 */
	private void setUpSendLetter() throws Exception {
		done = new RpcCallback<Message>() {

			@Override
			public void run(Message msg) {
				LetterResultsProtos.LetterResults lr = (LetterResultsProtos.LetterResults) msg;

				// The response is used only when the envelope result is Ok and its request id
				// matches requestId. Any failure nulls letter_for_send, which sendLetter then
				// returns.
				if (lr.getEnvelope().getResult().toString() == "Ok"
						&& requestId.equals(lr.getEnvelope().getRequestId())) {

					List<LetterResultsProtos.LetterResults.LetterResult> lList = lr.getResultsList();
					if (lList.size() != 0) {
						boolean flag = false;
						// Results are matched by oid. A match stamps the sent time, the comment
						// and the bank id. Status codes 0 to 3 map to the texts below; any other
						// code leaves the status unchanged.
						for (LetterResultsProtos.LetterResults.LetterResult letter : lList) {
							if (letter_for_send.getOid().equals(
									letter.getOid())) {
								flag = true;
								letter_for_send.setSentTime(new Date());
								letter_for_send.setComment(letter.getComment());
								letter_for_send.setIdABS(letter.getOidBank());
								switch (letter.getStatus()) {
								case 0:
									letter_for_send.setStatus("доставлен");
									break;
								case 1:
									letter_for_send.setStatus("прочитан");
									break;
								case 2:
									letter_for_send.setStatus("отвергнут");
									break;
								case 3:
									letter_for_send.setStatus("не найден");
									break;
								default:
									break;
								}
							}
						}
						if (flag) {
							setState(true, "OK");
						} else {
							setState(false, "Результат неизвестен!");
							letter_for_send = null;
						}
					} else {
						setState(false, "Результат неизвестен!");
						letter_for_send = null;
					}
				} else {
					letter_for_send = null;
					if (!requestId.equals(lr.getEnvelope().getRequestId())) {
						setState(false,
								"Ошибка! Не совпадают ид запроса и ответа!");
					} else {
						setState(false, lr.getEnvelope().getErrorMsg());
					}
				}
			}
		};
		channel = new RpcChannel() {

			@Override
			public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
					Message request, Message responsePrototype, RpcCallback<Message> done) {
				call(request, responsePrototype, "sendLetter");
			}
		};
	}

	/**
	 * Returns the same Letter updated in place on success. Returns null when the callback rejected
	 * the response or found no matching result.
	 */
	public Letter sendLetter(AuthenticationData authData, Letter letter, Sign sign) {

		try {
			setUpSendLetter();

			// This must be assigned before callMethod, because the callback reads and may null
			// this field.
			letter_for_send = letter;

			ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			Descriptors.MethodDescriptor methodDescriptor = ExchangeServiceProtos.ExchangeService2
					.getDescriptor().findMethodByName("sendLetter");
			SendLetterRequestProtos.SendLetterRequest.Builder prodobToInt = SendLetterRequestProtos.SendLetterRequest
					.newBuilder();
			prodobToInt.setEnvelope(getEnvelope(authData).build());
			convertLetters(prodobToInt, letter);
			prodobToInt.setSignature(ByteString.copyFrom(sign.getSignature()));
			prodobToInt.setOwner(sign.getOwner());
			prodobToInt.setAlgName(sign.getAlgName());
			service.callMethod(methodDescriptor, null, prodobToInt.build(),
					done);
			tearDown();

			// The local attachment is deleted only after a successful exchange. Directories and
			// unwritable files are kept.
			if ((letter.getHashFile() != null) && (letter.getHashFile() != "") && (state)) {

				File f = new File(letter.getPathSendFile());
				if ((f.exists() && f.canWrite()) && (!f.isDirectory()))
					f.delete();

			}

		} catch (Exception e) {
			log.error("Отправка сообщения: " + e.getMessage());
		}
		return letter_for_send;
	}

	/**
	 * This follows the sendLetter flow, but each result is checked against the whole requested
	 * list by oid. Every letter sharing that oid gets updated.
	 */
	private void setUpGetLetterStatus() throws Exception {
		done = new RpcCallback<Message>() {

			@Override
			public void run(Message msg) {
				LetterResultsProtos.LetterResults lr = (LetterResultsProtos.LetterResults) msg;

				if (lr.getEnvelope().getResult().toString() == "Ok"
						&& requestId.equals(lr.getEnvelope().getRequestId())) {
					List<LetterResultsProtos.LetterResults.LetterResult> lList = lr.getResultsList();
					if (lList.size() != 0) {
						boolean flag = false;
						for (LetterResultsProtos.LetterResults.LetterResult letter : lList) {
							String idAbs = letter.getOid();
							for (int i = 0; i < getLetterState_result.size(); i++) {
								if (getLetterState_result.get(i).getOid()
										.equals(idAbs)) {
									flag = true;
									getLetterState_result.get(i).setComment(
											letter.getComment());
									
									// информация о завершении обработки сообщения
									DocCompleteInfo docCompleteInfo = new DocCompleteInfo();
									
									// Unset proto strings read as empty and unset ints as zero. So
									// empty or zero fields count as absent and are left out of the
									// info.
									if (!letter.getOidBank().isEmpty())
										docCompleteInfo.setBankOid(letter.getOidBank());
									
									// completeTime holds epoch milliseconds as text; for example,
									// "60000" is one minute after the epoch. A non-numeric value
									// throws NumberFormatException out of the callback.
									if (!letter.getCompleteTime().isEmpty())
										docCompleteInfo.setCompleteTime(new Date(Long.parseLong(letter.getCompleteTime())));

									if (letter.getOperatorCode() > 0)
										docCompleteInfo.setOperatorCode(letter.getOperatorCode());
									
									if (!letter.getOperatorName().isEmpty())
										docCompleteInfo.setOperatorName(letter.getOperatorName());
									
									// получил информацию, заменил в оригинальном объекте
									getLetterState_result.get(i).setDocCompleteInfo(docCompleteInfo);
									
									// причина отклонения сообщения
									if(!letter.getComment().isEmpty())
										getLetterState_result.get(i).setComment(letter.getComment());
									
									switch (letter.getStatus()) {
									case 0:
										getLetterState_result.get(i).setStatus(
												"доставлен");
										break;
									case 1:
										getLetterState_result.get(i).setStatus(
												"прочитан");
										break;
									case 2:
										getLetterState_result.get(i).setStatus(
												"отвергнут");
										break;
									case 3:
										getLetterState_result.get(i).setStatus(
												"не найден");
										break;
									default:
										break;
									}
								}
							}
						}
						if (flag) {
							setState(true, "OK");
						} else {
							setState(false, "Результат неизвестен!");
							getLetterState_result = null;
						}
					} else {
						setState(false, "Результат неизвестен!");
						getLetterState_result = null;
					}
				} else {
					getLetterState_result = null;
					if (!requestId.equals(lr.getEnvelope().getRequestId())) {
						setState(false,
								"Ошибка! Не совпадают ид запроса и ответа!");
					} else {
						setState(false, lr.getEnvelope().getErrorMsg());
					}
				}
			}
		};

		channel = new RpcChannel() {
			@Override
			public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
					Message request, Message responsePrototype, RpcCallback<Message> done) {
				call(request, responsePrototype, "getLetterState");
			}
		};
	}

	/**
	 * Updates the caller's Letter objects in place, queried by oid, and returns the same list.
	 * Returns null if no result matched or the response was rejected.
	 */
	public List<Letter> getStatusLetter(AuthenticationData authData, List<Letter> letter_list) {

		try {
			setUpGetLetterStatus();

			// This is the caller's list itself, so the callback's changes are visible through
			// letter_list.
			getLetterState_result = letter_list;
			ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			Descriptors.MethodDescriptor methodDescriptor = ExchangeServiceProtos.ExchangeService2
					.getDescriptor().findMethodByName("getLetterState");
			StateLetterRequestProtos.StateLetterRequest.Builder prodobToInt = StateLetterRequestProtos.StateLetterRequest
					.newBuilder();
			prodobToInt.setEnvelope(getEnvelope(authData).build());

			for (int i = 0; i < letter_list.size(); i++) {
				prodobToInt.addIds(letter_list.get(i).getOid());
			}

			service.callMethod(methodDescriptor, null, prodobToInt.build(),
					done);
			tearDown();

		} catch (Exception e) {
			log.error("Уточнение статуса сообщений: " + e.getMessage());
		}
		return getLetterState_result;
	}

	// get last spr update date
	private void setUpGetLastSprUpdateDate() throws Exception {

		done = new RpcCallback<Message>() {

			@Override
			public void run(Message msg) {
				BanksSprProtos.BanksSpr bSpr = (BanksSprProtos.BanksSpr) msg;

				if (bSpr.getEnvelope().getResult().toString() == "Ok"
						&& requestId.equals(bSpr.getEnvelope().getRequestId())) {

					String rs = bSpr.getDatetime();
					if (rs.isEmpty()) {
						setState(false, "Результат неизвестен!");
					} else {
						setState(true, "OK");
						lastSprUpdateDate_result = bSpr.getDatetime();
					}
				} else {
					if (!requestId.equals(bSpr.getEnvelope().getRequestId())) {
						setState(false,
								"Ошибка! Не совпадают ид запроса и ответа!");
					} else {
						setState(false, bSpr.getEnvelope().getErrorMsg());
					}
				}
			}
		};
		channel = new RpcChannel() {

			@Override
			public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
					Message request, Message responsePrototype, RpcCallback<Message> done) {
				call(request, responsePrototype, "getLastSprUpdateDate");
			}
		};
	}

	/**
	 * lastSprUpdateDate_result is never reset here. A failed request therefore returns the value
	 * from the last successful call, or "" if there was none.
	 */
	public String getLastSprUpdateDate(AuthenticationData authData, String sprId) {
		try {
			setUpGetLastSprUpdateDate();
			ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			Descriptors.MethodDescriptor methodDescriptor = ExchangeServiceProtos.ExchangeService2
					.getDescriptor().findMethodByName("getLastSprUpdateDate");
			BanksSprProtos.BanksSpr.Builder bt = BanksSprProtos.BanksSpr.newBuilder();
			bt.setSprType(sprId);
			bt.setEnvelope(getEnvelope(authData).build());
			service.callMethod(methodDescriptor, null, bt.build(), done);
			tearDown();

		} catch (Exception e) {
			log.error("Запрос информации о дате последнего обновления справочника: "
					+ e.getMessage());
		}
		return lastSprUpdateDate_result;
	}

	// get spr update
	private void setUpGetSprUpdate() throws Exception {

		done = new RpcCallback<Message>() {

			@Override
			public void run(Message msg) {
				BanksBicProtos.BanksBic bBic = (BanksBicProtos.BanksBic) msg;
				if (bBic.getEnvelope().getResult().toString() == "Ok"
						&& requestId.equals(bBic.getEnvelope().getRequestId())) {
					List<BanksBicProtos.BanksBic.Bank> lList = bBic.getBanksList();
					// The bank list is replaced only when the server returned banks. An empty
					// reply keeps the previous sprBankLoad_result.
					if (lList.size() != 0) {
						setState(true, "OK");

						// One Calendar is reused for all banks. getTime returns a new Date each
						// time, so entries do not share a Date object.
						Calendar cal = Calendar.getInstance();
						sprBankLoad_result = new ArrayList<BankLoad>();

						for (BanksBicProtos.BanksBic.Bank bank : lList) {

							// A bank whose modified value fails to parse is logged and skipped;
							// the remaining banks still load.
							try {
								BankLoad _bank = new BankLoad();
								_bank.setBic(bank.getBic());
								_bank.setCorrAccount(bank.getCorrAccount());
								_bank.setName(bank.getName());
								_bank.setActive(bank.getActive());
								cal.setTime(formatter.parse(bank.getModified()));
								_bank.setModified(cal.getTime());
								sprBankLoad_result.add(_bank);
							} catch (ParseException e) {
								log.error(e.getMessage());
							}

						}
					} else {
						setState(false, "Результат неизвестен!");
					}
				} else {
					if (!requestId.equals(bBic.getEnvelope().getRequestId())) {
						setState(false,
								"Ошибка! Не совпадают ид запроса и ответа!");
					} else {
						setState(false, bBic.getEnvelope().getErrorMsg());
					}
				}
			}
		};
		channel = new RpcChannel() {

			@Override
			public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
					Message request, Message responsePrototype, RpcCallback<Message> done) {
				call(request, responsePrototype, "getSprUpdate");
			}
		};
	}

}
