/*
 * Talks to a bank server by sending protobuf requests over HTTP POST, one remote operation per
 * pair of methods. For each operation a setUp method puts a response callback in the shared done
 * field and a channel whose callMethod forwards to call under a fixed method name. The public
 * method then builds the request around a fresh envelope, runs it through the generated stub,
 * calls tearDown and returns a result field. call posts the request and runs done on the parsed
 * reply before the stub returns, so the callback has already written the result field and the
 * state/message pair by the time the public method reads them. requestId, done, channel, the
 * result fields and the two date formatters are instance fields shared by every operation, so one
 * operation must finish before the next one starts on the same instance.
 */
package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.CreditDicProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.AccDoc;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashField;
import ru.telronor.bclient.model.ClientAccess;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditDicField;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IPackedObject;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.model.DocStatus;
import ru.telronor.bclient.net.EdPacket;
import ru.telronor.bclient.net.IExchange;
import ru.telronor.bclient.net.Packet;
import ru.telronor.bclient.net.VersionInfo;
import ru.telronor.bclient.protos.exchange.AccessProtos;
import ru.telronor.bclient.protos.exchange.AccessResponseProtos;
import ru.telronor.bclient.protos.exchange.AuthenticationDataProtos;
import ru.telronor.bclient.protos.exchange.BanksBicProtos;
import ru.telronor.bclient.protos.exchange.BanksSprProtos;
import ru.telronor.bclient.protos.exchange.CashFieldProtos;
import ru.telronor.bclient.protos.exchange.CashResultsProtos;
import ru.telronor.bclient.protos.exchange.CertRequestProtos;
import ru.telronor.bclient.protos.exchange.CertResponseProtos;
import ru.telronor.bclient.protos.exchange.CertificateX509Protos;
import ru.telronor.bclient.protos.exchange.CreditFieldProtos;
import ru.telronor.bclient.protos.exchange.CreditResultsProtos;
import ru.telronor.bclient.protos.exchange.DocCompleteInfoProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeResultsProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmResultsProtos;
import ru.telronor.bclient.protos.exchange.DocForConfirmProtos;
import ru.telronor.bclient.protos.exchange.DocPacketProtos;
import ru.telronor.bclient.protos.exchange.DocStatusProtos;
import ru.telronor.bclient.protos.exchange.ED101Protos;
import ru.telronor.bclient.protos.exchange.EdPacketsRequestProtos;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.ExtractProtos;
import ru.telronor.bclient.protos.exchange.ExtractRequestProtos;
import ru.telronor.bclient.protos.exchange.ExtractResponseProtos;
import ru.telronor.bclient.protos.exchange.GetLetterResponseProtos;
import ru.telronor.bclient.protos.exchange.GetZpDocStatusRequestProtos;
import ru.telronor.bclient.protos.exchange.HwKeyRequestProtos;
import ru.telronor.bclient.protos.exchange.HwKeyResponseProtos;
import ru.telronor.bclient.protos.exchange.KeyRequestProtos;
import ru.telronor.bclient.protos.exchange.LetterResultsProtos;
import ru.telronor.bclient.protos.exchange.RemoteDateProtos;
import ru.telronor.bclient.protos.exchange.SendCashRequestProtos;
import ru.telronor.bclient.protos.exchange.SendCreditRequestProtos;
import ru.telronor.bclient.protos.exchange.SendLetterIdsProtos;
import ru.telronor.bclient.protos.exchange.SendLetterRequestProtos;
import ru.telronor.bclient.protos.exchange.SendProcessListRequestProtos;
import ru.telronor.bclient.protos.exchange.SendStatementRequestProtos;
import ru.telronor.bclient.protos.exchange.SendTextPacketProtos;
import ru.telronor.bclient.protos.exchange.SendZpDocRequestProtos;
import ru.telronor.bclient.protos.exchange.SignEnvelopeProtos;
import ru.telronor.bclient.protos.exchange.SignProtos;
import ru.telronor.bclient.protos.exchange.StateCashRequestProtos;
import ru.telronor.bclient.protos.exchange.StateCreditRequestProtos;
import ru.telronor.bclient.protos.exchange.StateLetterRequestProtos;
import ru.telronor.bclient.protos.exchange.StateStatementRequestProtos;
import ru.telronor.bclient.protos.exchange.StatementFieldProtos;
import ru.telronor.bclient.protos.exchange.StatementResultsProtos;
import ru.telronor.bclient.protos.exchange.TransactionProtos;
import ru.telronor.bclient.protos.exchange.VersionInfoProtos;
import ru.telronor.bclient.protos.exchange.ZpDocResultsProtos;
import ru.telronor.bclient.protos.exchange.ZpRecepientProtos;

public class ServiceExchange {

	/**
	 * Most failures in the public methods are logged here and not rethrown. The return value and
	 * getState/getStateMesage are then the only signals a caller gets.
	 */
	private Log log = LogFactory.getLog(ServiceExchange.class);

	/**
	 * Version byte that writeRequestHeader writes right after REQUEST_MAGIC.
	 */
	private static final byte REQUEST_VER = 2;
	/**
	 * Six bytes that writeRequestHeader writes before REQUEST_VER, so that header is seven bytes
	 * long.
	 */
	private static final byte[] REQUEST_MAGIC = { 0x03, 0x0f, 0x0a, 0x07, 0x0e, 0x0d };

	
	/**
	 * These names must match method names in the ExchangeService2 descriptor. call looks each one
	 * up with findMethodByName and writes its index. A name the descriptor lacks gives a null
	 * descriptor and a NullPointerException, which call turns into a failed state. Several setUp
	 * methods pass literal strings with the same text instead of these constants.
	 */
	private static final String METHOD_GET_REMOTE_DATE = "getRemoteDate";
	private static final String METHOD_GET_ACCESS = "getAccess";
	private static final String METHOD_SEND_PROCESS_LIST = "sendProcessList";
	private static final String METHOD_SEND_ZP_DOC = "sendZpDoc";
	private static final String METHOD_GET_ZP_DOC_STATUS = "getStatusZpDoc";
	private static final String METHOD_GET_LETTER = "getLetter";
	private static final String METHOD_SEND_GET_LETTER_IDS = "sendGetLetterIds";
	private static final String METHOD_SEND_LETTER = "sendLetter";
	private static final String METHOD_GET_LETTER_STATUS = "getLetterState";
	private static final String METHOD_GET_LAST_SPR_UPDATE_DATE = "getLastSprUpdateDate";
	private static final String METHOD_GET_SPR_UPDATE = "getSprUpdate";
	private static final String METHOD_GET_VERSION_INFO = "getVersionInfo";
	private static final String METHOD_SEND_TEXT_PACKET = "sendTextPacket";
	private static final String METHOD_GET_PACKET_STATUS = "getPacketStatus";
	private static final String METHOD_GET_DOC_STATUS = "getDocStatus";
	private static final String METHOD_GET_DOC_COMPLETE_INFO = "getDocCompleteInfo";
	private static final String METHOD_GET_EXTRACTS = "getExtract";
	private static final String METHOD_SEND_DOCUMENT_FOR_CONFIRM = "sendDocumentsForConfirm"; 
	private static final String METHOD_SEND_DOCUMENT_CONFIRM_CODE = "sendDocConfirmCode";
	private static final String METHOD_SEND_KEY_REQUEST = "sendKey";
	private static final String METHOD_SEND_CERTIFICATE_REQUEST = "sendCertificate";
	private static final String METHOD_GET_KEY_REQUEST = "getKey";
	private static final String METHOD_SEND_HWKEY_REQUEST = "sendHwKey";
	private static final String METHOD_GET_HWKEY_REQUEST = "getHwKey";
	private static final String METHOD_GET_ED_PACKETS_STATUS = "getEdPacketsStatus"; 
	private static final String METHOD_SEND_CASH = "sendCash";
	private static final String METHOD_GET_CASH_STATUS = "getCashState";
	private static final String METHOD_SEND_CREDIT = "sendCredit";
	private static final String METHOD_GET_CREDIT_STATUS = "getCreditState";
	private static final String METHOD_SEND_STATEMENT = "sendStatement";
	private static final String METHOD_GET_STATEMENT_STATUS = "getStatementState";

	/**
	 * Becomes false only when a call fails with an exact "Connection refused" or "Connection timed
	 * out" message; each call resets it to true first, and other failures leave it true.
	 */
	private boolean connectin_result = true;
	
	/**
	 * Keeps the last non-empty date the server returned. It starts as the empty string, and a
	 * failed, empty or unanswered call leaves the previous value in place.
	 */
	private String remoteDate_result = ""; 
	/**
	 * Same lifecycle as remoteDate_result, for the text returned by getLastSprUpdateDate. It is
	 * stored exactly as received, without parsing.
	 */
	private String lastSprUpdateDate_result = "";
	
	/**
	 * Replaced by a new ClientAccess only when the getAccess callback succeeds. It is null until
	 * the first success.
	 */
	private ClientAccess clientAccess_result;
	
	
	/**
	 * Holds the caller's letter while sendLetter runs. The callback updates it in place, or sets
	 * it to null when the reply does not confirm it, so sendLetter returns either the same object
	 * or null.
	 */
	private Letter letter_for_send;
	/**
	 * Built by the getLetter callback, which creates a new list only when the reply holds at least
	 * one letter.
	 */
	private List<Letter> getLetter_result;
	/**
	 * Points at the caller's list during getStatusLetter. Matching letters are updated in place,
	 * and the reference becomes null when nothing in the reply matched or the server refused.
	 */
	private List<Letter> getLetterState_result;
	
	/**
	 * Holds the caller's salary document while sendZpDoc runs. It is updated in place on a
	 * matching reply and set to null otherwise.
	 */
	private ZpDoc zpDoc_for_send;
	/**
	 * Points at the caller's list during getStatusZpDoc. The same in-place update or null rule
	 * applies as for zpDoc_for_send.
	 */
	private List<ZpDoc> zpDocs_for_get_status;

	/**
	 * Filled from its last index downward by the getExtract callback, so the first extract in the
	 * reply lands at the highest index. It is null after an empty or refused reply.
	 */
	private Extract[] getExtracts_result;
	
	/**
	 * Holds the cash document being sent. It follows the same in-place update or null rule as the
	 * other *_for_send fields.
	 */
	private Cash cash_for_send;
	/**
	 * Points at the caller's cash list during getStatusCash, and becomes null when the reply
	 * matched nothing or was refused.
	 */
	private List<Cash> getCashState_result;

	/**
	 * Holds the credit being sent by sendCredit. It is updated in place or set to null by the
	 * callback.
	 */
	private Credit credit_for_send;
	/**
	 * Points at the caller's credit list during getStatusCredit. For completed credits the
	 * callback may also create and save extra records.
	 */
	private List<Credit> getCreditState_result;

	/**
	 * Holds the statement being sent by sendStatement, with the same in-place update or null rule.
	 */
	private Statement statement_for_send;
	/**
	 * Points at the caller's statement list during getStatusStatement.
	 */
	private List<Statement> getStatementState_result;

	/**
	 * Replaced by a new list each time the getSprUpdate reply holds at least one bank. Banks whose
	 * modified time fails to parse are left out of it.
	 */
	private List<BankLoad> sprBankLoad_result;

	/**
	 * Replaced on a successful getVersionInfo reply, and set to null when the build date in that
	 * reply cannot be parsed.
	 */
	private VersionInfo versionInfo_result;

	/**
	 * A new DocStatus is created inside the sendTextPacket callback for every reply. It carries
	 * the packet oid from the server, or an empty oid when the send failed.
	 */
	private DocStatus baseObject_for_send;
	/**
	 * Preset by getPacketStatus with the requested oid, which the callback compares against the
	 * oid in the reply.
	 */
	private Packet packetStatus_result;
	/**
	 * Preset by getDocStatus with the sender document oid, which the callback compares against the
	 * reply.
	 */
	private DocStatus docStatus_result;
	/**
	 * Preset by getDocCompleteInfo with the requested oid as bank oid. The callback overwrites
	 * that with the oid from the reply.
	 */
	private DocCompleteInfo docCompleteInfo_result;
	
	/**
	 * Created before the call by sendDocumentsForConfirm, filled with the code id and phone mask
	 * on success, and set to null on failure.
	 */
	private DocumentConfirm docConfirm_result;

	
	/**
	 * Rebuilt on every successful getEdPacketsStatus reply. It holds only packets whose oid was
	 * found in incompleteDocsCollection.
	 */
	private List<EdPacket> getEdPacketsStatus_result; 
	/**
	 * Keyed by packet oid, because the callback looks up each returned packet by its packet oid.
	 * It must be stored before the call is made.
	 */
	private HashMap<String, IStatusDoc> incompleteDocsCollection;

	/**
	 * Created before the call by sendDocConfirmCode and filled or set to null by its callback.
	 */
	private DocumentConfirm docConfirmCode_result;

	/**
	 * Set to false by sendKey before the call, and set to true only by a successful reply.
	 */
	private boolean sendKeyRequest_result;
	/**
	 * Return value of sendCertificate. It is set to true only by a successful reply.
	 */
	private boolean sendCertificate_result;
	/**
	 * Certificate text from the last getKey reply that carried one. A failed reply resets it to
	 * the empty string.
	 */
	private String getKeyRequest_result = "";
	
	/**
	 * Return value of sendHwKey. Its callback sets it to true on success and false on failure.
	 */
	private boolean sendHwKeyRequest_result;
	/**
	 * Hardware key text from the last getHwKey reply that carried one. A failed reply resets it to
	 * the empty string.
	 */
	private String getHwKeyRequest_result = "";
	

	
	/**
	 * A new client is created in every call, so proxy changes take effect on the next request.
	 * tearDown drops the reference.
	 */
	private HttpClient client;
	/**
	 * The callback installed by the latest setUp method. call invokes this field directly, not the
	 * callback the stub passes to the channel.
	 */
	protected RpcCallback<Message> done;
	/**
	 * The channel installed by the latest setUp method. Every variant forwards to call and ignores
	 * the controller and callback it is given.
	 */
	protected RpcChannel channel;
	
	/**
	 * Target of every POST, passed unchanged to PostMethod.
	 */
	private String server;
	/**
	 * May be null, which means a direct connection with no proxy.
	 */
	private IExchange.ProxySettings proxySettings;
	/**
	 * Success flag of the latest operation. It starts false and is overwritten by each callback or
	 * by a transport failure in call.
	 */
	private boolean state = false;
	private String errorMesage;
	/**
	 * Package-private and overwritten by every getEnvelope call with the current time in
	 * milliseconds as a decimal string. Each callback compares it with the id in the reply. Two
	 * envelopes built within the same millisecond get the same id.
	 */
	String requestId;
	/**
	 * Pattern with date and seconds, used for bank modified times, version build dates, signing
	 * times and packet or document status times. SimpleDateFormat instances are not thread-safe,
	 * which adds to the one-call-at-a-time rule.
	 */
	private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Date-only pattern used for extract request bounds, extract and transaction dates, and
	 * payment document dates.
	 */
	private DateFormat short_formatter = new SimpleDateFormat("dd.MM.yyyy");

	
	/**
	 * Folder for incoming letter attachments. Each getLetter sets it, and its callback replaces an
	 * empty value with "in\\".
	 */
	private String pathInFiles;
	
	/**
	 * Only stores the target and proxy settings. Nothing touches the network until the first
	 * operation.
	 */
	public ServiceExchange(String server, IExchange.ProxySettings proxySettings) {
		this.server = server;
		this.proxySettings = proxySettings;
	}
	
	void setState(boolean state, String errorMesage)
	{
		// The flag and the message are always written together, and the last write wins. Example:
		// the getLetter callback first sets true/"OK", and a later hash mismatch on one file sets
		// false with a warning, which is what the caller then sees.
		this.state = state;
		this.errorMesage = errorMesage;
		
	}
	
	public boolean getState()
	{
		// Reflects only the most recent operation, because every callback and every transport
		// failure overwrites it.
		return state;
	}
	
	public String getStateMesage()
	{
		// Holds "OK", a message from the server, or a local error text. It can be null when a
		// caught exception had no message.
		return errorMesage;
	}
	
	public boolean getConnectionResult(){
		// False only when the latest call caught a ConnectException. Any other failure leaves it
		// true, so getState must still be checked.
		return connectin_result;
	}
	
	// Request body: method index, payload length, payload; response body: length, payload.
	void call(Message request, Message responsePrototype, String method)
	{
		// A new client per request picks up the current proxy settings. connectin_result is reset
		// so that a refused earlier call does not colour this one.
		client = setupClient();
		connectin_result = true;
		
		PostMethod post = new PostMethod(server);
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);
		    // writeInt writes four big-endian bytes. Example: method index 5 and a 10-byte payload
		    // give 00 00 00 05, then 00 00 00 0A, then the ten payload bytes, 18 bytes in all.
		    dos.writeInt(ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(method).getIndex());
			byte[] array = request.toByteArray();
		    dos.writeInt(array.length);
		    dos.write(array);
		    dos.flush();
		    byte[] toSend = baos.toByteArray();
		    post.setRequestEntity(new ByteArrayRequestEntity(toSend));
		    // executeMethod blocks until the server answers. Any status other than 200 ends the
		    // call here with the status text as message and the callback never runs, so the result
		    // field keeps whatever the public method set before the call.
		    int statusCode = client.executeMethod(post);
		    if (statusCode!= HttpStatus.SC_OK) {
		    	setState(false, post.getStatusText());
		    	return;
			}
		    DataInputStream dis = new DataInputStream(post.getResponseBodyAsStream());
		    // The reply body is a four-byte length followed by that many protobuf bytes. Any bytes
		    // after that count are never read.
		    int size = dis.readInt();
		    array = readResponseBody(dis, size);
		    // A builder from the response prototype gives the concrete message class the callback
		    // casts to. The callback runs on this thread before call returns, and any exception it
		    // throws is caught below as a failed state, keeping whatever it had already changed.
		    done.run(responsePrototype.newBuilderForType().mergeFrom(array).build());
		} catch (Exception e) {
			// Every ConnectException gets the fixed message below and clears connectin_result,
			// whatever its own text. All other exceptions keep connectin_result true and report
			// their own message.
			if (e instanceof java.net.ConnectException){ // "Connection refused: connect" on Windows, "Connection refused" elsewhere
			   setState(false, "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f \u0441 \u0411\u0430\u043d\u043a\u043e\u043c, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0442\u044c\u044e \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442!");
			   connectin_result=false;
			}
			else{
			   // For exceptions without a message, such as the EOFException from readResponseBody,
			   // the stored message becomes null.
			   setState(false, e.getMessage());
			}
		}
		finally {
			// Runs on every path, including the early return for a non-200 status and any
			// exception.
			post.releaseConnection();
		}
	}

	/**
	 * Reads exactly size bytes in chunks of at most 8192. Example: size 20000 takes reads of up to
	 * 8192, 8192 and 3616 bytes, or more reads if the stream returns less each time. A size of
	 * zero yields an empty array, which parses as a message with all default values.
	 */
	private static byte[] readResponseBody(DataInputStream dis, int size) throws IOException {
		// A negative length read from the reply is rejected before any allocation. call reports
		// the IOException text as a failed state.
		if (size < 0) {
			throw new IOException("Invalid response length: " + size);
		}
		// The initial capacity is capped at 8192, so a large claimed size does not allocate its
		// whole buffer before any data arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
			// The stream ended before the announced number of bytes arrived.
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private HttpClient setupClient() {
		HttpClient client = new HttpClient();
		// A proxy is used only when settings exist and are enabled. Credentials are registered for
		// any auth scope only when the user name is not blank, otherwise the proxy is contacted
		// without credentials.
		if (proxySettings != null) {
			if (proxySettings.isEnabled()) {
				UsernamePasswordCredentials creds = null;
				if (proxySettings.getUser() != null && !(proxySettings.getUser().trim().isEmpty())) {
					creds = new UsernamePasswordCredentials(proxySettings.getUser(), new String(
							proxySettings.getPassword()));
					client.getState().setProxyCredentials(AuthScope.ANY, creds);
				}
				HostConfiguration config = client.getHostConfiguration();
				config.setProxy(proxySettings.getHostName(), proxySettings.getPort());
			}
		}
		return client;
	}

	protected void tearDown() throws Exception {
		// Clears only the client reference. done and channel stay in place until the next setUp
		// method replaces them.
		client = null;
	}

	private void writeRequestHeader(DataOutputStream dos) throws IOException
	{
			// Writes the six magic bytes followed by the version byte.
			dos.write(REQUEST_MAGIC);
			dos.write(REQUEST_VER);		
	}
	
	protected EnvelopeProtos.Envelope.Builder getEnvelope(AuthenticationData authData) { 		
		EnvelopeProtos.Envelope.Builder envelope = EnvelopeProtos.Envelope.newBuilder();
		
		// Overwrites the shared requestId, so the envelope built last decides which reply id the
		// callback accepts. Each public method builds exactly one envelope per request.
		requestId  = new Long(System.currentTimeMillis()).toString();
		envelope.setRequestId(requestId);
		// The hardware identification code goes both into the envelope's installation code and
		// into the nested authentication data.
		envelope.setClientInstallationCode(authData.getHwIdentCode());
		envelope.setClientVersion(authData.getVersionInfo());
		
		AuthenticationDataProtos.AuthenticationData.Builder _authData = 	AuthenticationDataProtos.AuthenticationData.newBuilder();
		_authData.setHwIdentCode(authData.getHwIdentCode());
		_authData.setKeySerialNumber(authData.getKeySerialNumber());
		// ByteString.copyFrom copies the arrays, so later changes to the arrays in authData do not
		// alter this request. Generated protobuf setters reject null with a NullPointerException,
		// so every string and array used here must be non-null.
		_authData.setSignature(ByteString.copyFrom(authData.getSignature()));
		_authData.setData(ByteString.copyFrom(authData.getData()));
		_authData.setAlgName(authData.getAlgName());

		
		_authData.setMac(authData.getMac());
		
		envelope.setAuthData(_authData);

		return envelope;
	}
	
	
	

	private void setUpGetRemoteDate() throws Exception
	{
	   // Reply handling shared by every callback in this class: a result of Ok with a matching id
	   // counts as success; otherwise a mismatched id is reported first, and only a matching id
	   // shows the server's own error message.
	   done = new RpcCallback<Message>() {
	      @Override
	      public
	      void run(Message message)  {
		    	RemoteDateProtos.RemoteDate response = (RemoteDateProtos.RemoteDate) message;

			    if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId()))
			    	{  
			    	String remoteDate = response.getRemoteDate();
			    	
						// An empty date counts as failure and leaves the previous
						// remoteDate_result unchanged.
						if (remoteDate.isEmpty())	
						{
							setState(false, "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d!");
						}
						else
						{
							setState(true, "OK");
							remoteDate_result = response.getRemoteDate(); 
						}
		    		}
			   else if(!(requestId.equals(response.getEnvelope().getRequestId())))  {
				   setState(false, "\u041e\u0448\u0438\u0431\u043a\u0430! \u041d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u044e\u0442 \u0438\u0434 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0438 \u043e\u0442\u0432\u0435\u0442\u0430!");
			   }
			   else{
				   setState(false, response.getEnvelope().getErrorMsg());
			   }
		
	      }
	    }; 

	   
		 // The channel ignores the method descriptor it receives and always posts under the
		 // constant name. That name must therefore agree with the descriptor the public method
		 // hands to the stub.
		 channel = new RpcChannel() {
	      @Override
	      public void callMethod(Descriptors.MethodDescriptor method,
	                             RpcController controller, 
	                             Message request, 
	                             Message responsePrototype, 
	                             RpcCallback<Message> done) {
	    	  call(request, responsePrototype, METHOD_GET_REMOTE_DATE );
	      }
	      
	   };
	}

	
	public String getRemoteDate(AuthenticationData authData)
	{
		try {
			// setUp must run before the stub is created, because newStub captures the channel
			// field as it is at that moment.
			setUpGetRemoteDate();

			// The generated stub routes the call by descriptor to channel.callMethod. It passes a
			// default instance of the method's declared reply type as the prototype, and the
			// request must be of the method's declared input type.
			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			
			Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(METHOD_GET_REMOTE_DATE);
			
			// For this method the request is just the envelope, with no other payload.
			Message message = getEnvelope(authData).build();
				    
			stub.callMethod(method, null, message, done);
				    
			// Exceptions thrown before the request is sent, such as a null authData inside
			// getEnvelope, are logged below and the stored date is returned unchanged.
			tearDown();
			
		}catch (Exception e) {
			log.error("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0434\u0430\u0442\u044b-\u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u043d\u044b\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u044b: "+e.getMessage());
		}
		
		// Returns the new date on success, otherwise the previous value, which is "" before the
		// first success, so callers should check getState.
		return remoteDate_result;
	}
	
	
	
	
	private void setUpGetAccessDocumentTypes() throws Exception
	{
	   done = new RpcCallback<Message>() {
	      @Override
	      public
	      void run(Message message)  {
	    	  // The reply nests the envelope together with an Access message whose five flags are
	    	  // copied below.
	    	  AccessResponseProtos.AccessResponse response = (AccessResponseProtos.AccessResponse) message;
	    	
			    if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId()))
			    	{  
			    	AccessProtos.Access access =  response.getAccess();
			    		
			    	if (access == null)	
						{
							setState(false, "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d!");
						}
						else
						{
							setState(true, "OK");
							// A new ClientAccess is made on every success, so an object returned
							// by an earlier call is never changed.
							clientAccess_result = new ClientAccess();
							clientAccess_result.setEd101Access(access.getEd101Access());
							clientAccess_result.setExtractAccess(access.getExtractAccess());
							clientAccess_result.setMessageAccess(access.getMessageAccess());
							clientAccess_result.setSprAccess(access.getSprAccess());
							clientAccess_result.setZpDocAccess(access.getZpDocAccess());
						}
		    		}
			   else if(!(requestId.equals(response.getEnvelope().getRequestId())))  {
				   setState(false, "\u041e\u0448\u0438\u0431\u043a\u0430! \u041d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u044e\u0442 \u0438\u0434 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0438 \u043e\u0442\u0432\u0435\u0442\u0430!");
			   }
			   else{
				   setState(false, response.getEnvelope().getErrorMsg());
			   }
		
	      }
	   }; 
		 channel = new RpcChannel() {
	      @Override
	      public void callMethod(Descriptors.MethodDescriptor method,
	                             RpcController controller, 
	                             Message request, 
	                             Message responsePrototype, 
	                             RpcCallback<Message> done) {
	    	  call(request, responsePrototype, METHOD_GET_ACCESS );
	      }
	      
	   };
	}

	
	/**
	 * Returns null before the first success, and the last successful result after a failed call.
	 */
	public ClientAccess getAccessDocumentTypes(AuthenticationData authData)
	{
		try {
			
			setUpGetAccessDocumentTypes();
			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(METHOD_GET_ACCESS);
			Message message = getEnvelope(authData).build();
		    stub.callMethod(method, null, message, done);
		    
			tearDown();
			
		}catch (Exception e) {
			log.error("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0441\u043f\u0438\u0441\u043a\u0430 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u043d\u044b\u0445 \u0434\u043b\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u0432\u0438\u0434\u043e\u0432 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432: "+e.getMessage());
		}
		
		return clientAccess_result;
	}
	
	

	
	private void setUpSendProcessList() throws Exception
	{
	   done = new RpcCallback<Message>() {
	      @Override
	      public
	      void run(Message message)  {
	    	  // This reply is a bare envelope with no payload, so only the state and its message
	    	  // change.
	    	  EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;  

			    if (response.getResult().toString() == "Ok" && requestId.equals(response.getRequestId()))
			    	{  
						setState(true, "OK");
	    		}
			   else if(!(requestId.equals(response.getRequestId())))  {
				   setState(false, "\u041e\u0448\u0438\u0431\u043a\u0430! \u041d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u044e\u0442 \u0438\u0434 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0438 \u043e\u0442\u0432\u0435\u0442\u0430!");
			   }
			   else{
				   setState(false, response.getErrorMsg());
			   }
	      }
	   }; 
		 channel = new RpcChannel() {
	      @Override
	      public void callMethod(Descriptors.MethodDescriptor method,
	                             RpcController controller, 
	                             Message request, 
	                             Message responsePrototype, 
	                             RpcCallback<Message> done) {
	    	  call(request, responsePrototype, METHOD_SEND_PROCESS_LIST );
	      }
	      
	   };
	}

	
	/**
	 * Returns nothing. The outcome is available only through getState and getStateMesage.
	 */
	public void sendProcessList(AuthenticationData authData, String processes)
	{
		try {
			
			setUpSendProcessList();
			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
				    
			SendProcessListRequestProtos.SendProcessListRequest.Builder list = SendProcessListRequestProtos.SendProcessListRequest.newBuilder(); 
		    // The whole process list travels as one string, in whatever format the caller
		    // prepared.
		    list.setProcessList(processes);
		    list.setEnvelope(getEnvelope(authData).build());
		    stub.callMethod(ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(METHOD_SEND_PROCESS_LIST), null, list.build(), done);
		    
			tearDown();
		
		}catch (Exception e) {
			log.error("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u0434\u0430\u0447: "+e.getMessage());
		}
		
	}
	
	
	//конвертер документа в документ для сендинга
	private void convertZpDocuments(SendZpDocRequestProtos.SendZpDocRequest.Builder document, ZpDoc zpDoc){
		
		  // Copies header fields from zpDoc.getHead(). The head, every recipient and each
		  // recipient's personal account must be non-null, and so must every string value, or a
		  // NullPointerException aborts sendZpDoc before anything is sent.
		  document.setDt(zpDoc.getDt());
		  document.setId(zpDoc.getOid());
		  document.setOrganization(zpDoc.getHead().getOrganization());
		  document.setPeriod(zpDoc.getHead().getPeriod());
		  document.setDocNumbers(zpDoc.getHead().getDocNumbers());
		  document.setDateDocs(zpDoc.getHead().getDatePP());
		  document.setFioBoss(zpDoc.getHead().getFioBoss());
		  document.setFioGbuh(zpDoc.getHead().getFioGlavBuh());
		  document.setFioSender(zpDoc.getHead().getFioSender());
		  document.setNumDateDoverennost(zpDoc.getHead().getNumDateDoverennost());
		  ZpRecepientProtos.ZpRecepient.Builder recepient_ = ZpRecepientProtos.ZpRecepient.newBuilder(); 
		  
		  for (ZpRecepient recepient : zpDoc.getRecepients()){
			  
			  // A new builder per recipient keeps fields from the previous recipient out of this
			  // one. addRecepients builds the builder at the moment it is added.
			  recepient_ = ZpRecepientProtos.ZpRecepient.newBuilder();

			  recepient_.setNum(recepient.getNumber());
			  recepient_.setAccount(recepient.getPersonalAcc().getNumber());
			  recepient_.setFirstName(recepient.getFirstName());
			  recepient_.setLastName(recepient.getLastName());
			  recepient_.setMiddleName(recepient.getMiddleName());
			  recepient_.setSumma(recepient.getSum());
			  recepient_.setId(recepient.getOid());
			  recepient_.setIdDoc(recepient.getOidDoc());
			  
			  document.addRecepients(recepient_);
		  }
		  
	}



    private void setUpSendZpDoc() throws Exception {
        // Обработчик для получения ответа по отправке док-та
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                // The reply lists results by document oid. Only entries matching the sent
                // document's oid are applied, and when several match, each is applied in turn and
                // the last one wins.
                ZpDocResultsProtos.ZpDocResults response =
                        (ZpDocResultsProtos.ZpDocResults) message;
                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    List<ZpDocResultsProtos.ZpDocResults.ZpResult> rez =
                            response.getResultsList();
                    if (rez.size() != 0) {
                        boolean Ok_flag = false;
                        for (ZpDocResultsProtos.ZpDocResults.ZpResult list : rez) {
                            if (zpDoc_for_send.getOid().equals(list.getOid())) {
                                Ok_flag = true;

                                zpDoc_for_send.setSentTime(new Date()); //дата отправки

                                zpDoc_for_send.setComment(list.getComment());

                                //дополнительная информация по исполнению
                                DocCompleteInfo docCompleteInfo = new DocCompleteInfo();
                                if (!list.getOidBank().isEmpty()) docCompleteInfo.setBankOid(list.getOidBank());
                                // The completion time is milliseconds since the epoch in text
                                // form. Text that is not a number throws NumberFormatException out
                                // of the callback, which call reports as a failed state with the
                                // document partly updated.
                                if (!list.getCompleteTime().isEmpty()) docCompleteInfo.setCompleteTime(new Date(Long.parseLong(list.getCompleteTime())));
                                // The operator code is copied only when positive, so zero or a
                                // negative code leaves the default in DocCompleteInfo.
                                if (list.getOperatorCode() > 0) docCompleteInfo.setOperatorCode(list.getOperatorCode());
                                if (!list.getOperatorName().isEmpty()) docCompleteInfo.setOperatorName(list.getOperatorName());
                                zpDoc_for_send.setDocCompleteInfo(docCompleteInfo);
                                //дополнительная информация по исполнению END
                                //в зависимости от принятого статуса устанавливаем статус документа
                                switch (list.getStatus()) {
                                    case 0: {
                                        zpDoc_for_send.setStatus("новый");
                                        break;
                                    }
                                    case 1: {
                                        zpDoc_for_send.setStatus("подписан");
                                        break;
                                    }
                                    case 2: {
                                        zpDoc_for_send.setStatus("доставлен");
                                        break;
                                    }
                                    case 3: {
                                        zpDoc_for_send.setStatus("на исполнении");
                                        break;
                                    }
                                    case 4: {
                                        zpDoc_for_send.setStatus("исполнен");
                                        break;
                                    }
                                    case 5: {
                                        zpDoc_for_send.setStatus("отвергнут");
                                        break;
                                    }
                                    case 6: {
                                        zpDoc_for_send.setStatus("не найден");
                                        break;
                                    }
                                }
                            }
                        }
                        // Success needs at least one entry in the reply whose oid matches the
                        // document. Without one the callback sets the document to null, so
                        // sendZpDoc returns null.
                        if (Ok_flag) {
                            setState(true, "OK");
                        } else {
                            setState(false, "Результат неизвестен!");
                            zpDoc_for_send = null;
                        }
                    } else {
                        setState(false, "Результат неизвестен!");
                        zpDoc_for_send = null;
                    }
                } else {
                    zpDoc_for_send = null;
                    if (!requestId.equals(response.getEnvelope().getRequestId())) {
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    } else {
                        setState(false, response.getEnvelope().getErrorMsg());
                    }
                }
            }
        };

        channel = new RpcChannel() {
            @Override
            public void callMethod(final Descriptors.MethodDescriptor method, final RpcController controller, final Message request,
                                   final Message responsePrototype, final RpcCallback<Message> done) {
                // Same text as METHOD_SEND_ZP_DOC, given here as a literal.
                call(request, responsePrototype, "sendZpDoc");
            }
        };
    }

    /**
     * Returns the caller's ZpDoc updated in place, or null when the server did not confirm it.
     * When the HTTP exchange itself fails the callback never runs and the input comes back
     * unchanged, so getState decides which case occurred.
     */
    public ZpDoc sendZpDoc(AuthenticationData authData, ZpDoc zpDoc, Sign signature) {
        try {
            //Подготовка обработчика
            setUpSendZpDoc();
            //запоминаем док-т, который отправляем
            zpDoc_for_send = zpDoc;
            //Создание класса сервиса свзи
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);

            Descriptors.MethodDescriptor sendZpDocMethod =
                    ExchangeServiceProtos.ExchangeService2.getDescriptor()
                            .findMethodByName("sendZpDoc");
            //Заполняем данные

            SendZpDocRequestProtos.SendZpDocRequest.Builder request =
                    SendZpDocRequestProtos.SendZpDocRequest.newBuilder();
            //Конверт
            EnvelopeProtos.Envelope.Builder envelope = getEnvelope(authData);
            request.setEnvelope(envelope.build());

            // Заполняем данные по зарплатному документу
            convertZpDocuments(request, zpDoc);

            // Данные сертификата ключа подписи
            request.setSignature(ByteString.copyFrom(signature.getSignature()));
            request.setOwner(signature.getOwner());
            request.setAlgName(signature.getAlgName());
            // A null controller is acceptable because the channel never uses it.
            stub.callMethod(sendZpDocMethod, null, request.build(), done);
            tearDown();
        } catch (Exception t) {
            log.error("Отправка зарплатного документа: " + t.getMessage());
        }
        return zpDoc_for_send;
    }

    private void setUpGetZpDocStatus() throws Exception {

        done = new RpcCallback<Message>() {
            public void run(Message message) {
                ZpDocResultsProtos.ZpDocResults response =
                        (ZpDocResultsProtos.ZpDocResults) message;

                // Replies are matched to the caller's list by oid below, one pass over the whole
                // list for each result entry.
                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    List<ZpDocResultsProtos.ZpDocResults.ZpResult> rez =
                            response.getResultsList();
                    if (rez.size() != 0) {

                        boolean Ok_flag = false;
                        for (ZpDocResultsProtos.ZpDocResults.ZpResult list : rez) {

                            String this_oid = list.getOid();
                            // Every document in the list whose oid matches gets updated, so
                            // duplicate oids in the list are all changed. The cost grows with
                            // results times documents.
                            for (int i = 0; i < zpDocs_for_get_status.size(); i++) {
                                if (zpDocs_for_get_status.get(i).getOid().equals(this_oid)) {

                                    Ok_flag = true;

                                    zpDocs_for_get_status.get(i).setComment(list.getComment());

                                    //дополнительная информация по исполнению
                                    DocCompleteInfo docCompleteInfo = new DocCompleteInfo();
                                    if (!list.getOidBank().isEmpty()) docCompleteInfo.setBankOid(list.getOidBank());
                                    if (!list.getCompleteTime().isEmpty()) docCompleteInfo.setCompleteTime(new Date(Long.parseLong(list.getCompleteTime())));
                                    if (list.getOperatorCode() > 0) docCompleteInfo.setOperatorCode(list.getOperatorCode());
                                    if (!list.getOperatorName().isEmpty()) docCompleteInfo.setOperatorName(list.getOperatorName());
                                    zpDocs_for_get_status.get(i).setDocCompleteInfo(docCompleteInfo);
                                    //дополнительная информация по исполнению END
                                    //в зависимости от принятого статуса устанавливаем статус документа
                                    switch (list.getStatus()) {
                                        case 0: {
                                            zpDocs_for_get_status.get(i).setStatus("новый");
                                            break;
                                        }
                                        case 1: {
                                            zpDocs_for_get_status.get(i).setStatus("подписан");
                                            break;
                                        }
                                        case 2: {
                                            zpDocs_for_get_status.get(i).setStatus("доставлен");
                                            break;
                                        }
                                        case 3: {
                                            zpDocs_for_get_status.get(i).setStatus("на исполнении");
                                            break;
                                        }
                                        case 4: {
                                            zpDocs_for_get_status.get(i).setStatus("исполнен");
                                            break;
                                        }
                                        case 5: {
                                            zpDocs_for_get_status.get(i).setStatus("отвергнут");
                                            break;
                                        }
                                        case 6: {
                                            zpDocs_for_get_status.get(i).setStatus("не найден");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Success needs at least one matching entry. Otherwise the whole list
                        // reference becomes null, though documents already changed keep those
                        // changes.
                        if (Ok_flag) {
                            setState(true, "OK");
                        } else {
                            setState(false, "Результат неизвестен!");
                            zpDocs_for_get_status = null;
                        }
                    } else {
                        setState(false, "Результат неизвестен!");
                        zpDocs_for_get_status = null;
                    }
                } else {
                    zpDocs_for_get_status = null;
                    if (!requestId.equals(response.getEnvelope().getRequestId())) {
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    } else {
                        setState(false, response.getEnvelope().getErrorMsg());
                    }
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(final Descriptors.MethodDescriptor method, final RpcController controller,
                                   final Message request, final Message responsePrototype,
                                   final RpcCallback<Message> done) {

                call(request, responsePrototype, "getStatusZpDoc");
            }
        };
    }

    /**
     * Returns the same list with documents updated in place, null when nothing matched or the
     * server refused, or the list unchanged when the exchange failed before the callback ran.
     */
    public List<ZpDoc> getStatusZpDoc(AuthenticationData authData, List<ZpDoc> zpDocs_list) {
        try {
            //Подготовка обработчика
            setUpGetZpDocStatus();
            //запоминаем док-т, который получаем oid
            zpDocs_for_get_status = zpDocs_list;
            //Создание класса сервиса свзи
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);

            Descriptors.MethodDescriptor getStatusZpDoc =
                    ExchangeServiceProtos.ExchangeService2.getDescriptor()
                            .findMethodByName("getStatusZpDoc");
            //Заполняем данные

            GetZpDocStatusRequestProtos.GetZpDocStatusRequest.Builder request =
                    GetZpDocStatusRequestProtos.GetZpDocStatusRequest.newBuilder();
            //Конверт
            EnvelopeProtos.Envelope.Builder envelope = getEnvelope(authData);

            request.setEnvelope(envelope.build());

            //список документов
            for (int y = 0; y < zpDocs_list.size(); y++) request.addIds(zpDocs_list.get(y).getOid());

            stub.callMethod(getStatusZpDoc, null, request.build(), done);
            tearDown();
        } catch (Exception t) {
            log.error("Уточнение статуса зарплатного документа: " + t.getMessage());
        }
        return zpDocs_for_get_status;
    }

    private void setUpGetLetter() throws Exception {

        // The state is set to success before attachments are processed. A failure on any
        // attachment then turns it false for the whole call, while the letters stay in the result.
        done = new RpcCallback<Message>() {
            public void run(Message message) {

                GetLetterResponseProtos.GetLetterResponse response =
                        (GetLetterResponseProtos.GetLetterResponse) message;
                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    setState(true, "OK");
                    List<GetLetterResponseProtos.GetLetterResponse.Letter> rez =
                            response.getLetList();
                    // With an empty letter list getLetter_result is left as it was, not replaced
                    // by an empty list.
                    if (rez.size() > 0) {

                        // A new list per reply, so a list returned by an earlier call is not
                        // changed.
                        getLetter_result = new ArrayList<Letter>();
                        for (GetLetterResponseProtos.GetLetterResponse.Letter list : rez) {

                            Letter letter = new Letter();
                            letter.setLetDate(new Date(new Long(list.getMsgdate())));
                            letter.setSubject(list.getSubject());
                            letter.setBody(list.getBody());
                            letter.setRecipient(list.getRecipient());
                            letter.setAccount(list.getAccount());
                            letter.setIdABS(list.getId());
                            // имя файла
                            letter.setSendFileName(list.getFilename());
                            // путь на сервере
                            letter.setPathSendFile(list.getFilepath());
                            //хеш-сумма
                            letter.setHashFile(list.getHashfile());
                            // The letter is added before its attachment is saved, so it appears in
                            // the result even when saving fails.
                            getLetter_result.add(letter);
                            // если нет файла, то запоминать его не нужно

                            if (!list.getFile().isEmpty()) {

                                try {
                                    byte[] file = list.getFile().toByteArray();

                                    // считаем хеш присланного файла
                                    String newfHash = DigestUtils.md5Hex(file);

                                    // сохраняем присланный файл в систему
                                    if (pathInFiles.isEmpty()) { // если путь куда сохранять входящие документы не задан
                                        // то сохраним их в папку in в рабочей папке клиента ДБО
                                        pathInFiles = "in\\";
                                    }
                                    // A folder that cannot be created makes an exception that the
                                    // catch below turns into a failed state. The letter then keeps
                                    // the server's file name.
                                    if (!Utils.createDirIfNotExists(pathInFiles)) {
                                        throw new Exception("невозможно создать папку для входящих файлов: " + pathInFiles);
                                    }
                                    // проверяем не существует ли файл с таким именем
                                    String newFileName = Utils.createFileName(pathInFiles, baseFileName(list.getFilename()));
                                    // new File(parent, child) joins the folder and the chosen
                                    // name, so the file is written inside pathInFiles.
                                    java.io.OutputStream oFile = new FileOutputStream(new File(pathInFiles, newFileName)); // in the folder, as createFileName checks
                                    try {
                                        oFile.write(file);
                                    } finally {
                                        oFile.close();
                                    }
                                    // хеш посчитали и файл сохранили, проверим хеш-суммы
                                    // если не совпали, то выведем предупреждение
                                    if (!newfHash.equals(letter.getHashFile())) {
                                        setState(false, "Предупреждение! Не верная хеш-сумма файла! " + letter.getHashFile() + ":" + newfHash);
                                    }
                                    // установим имя файла, под которым он хранится на диске в нашей системе
                                    letter.setSendFileName(newFileName);

                                } catch (Exception t) {
                                    // A failure on one attachment does not stop the loop. Later
                                    // letters are still processed, but the state stays false
                                    // unless another setState call changes it.
                                    setState(false, t.getMessage());
                                }
                            }
                        }
                    }
                } else {
                    if (!requestId.equals(response.getEnvelope().getRequestId())) {
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    } else {
                        setState(false, response.getEnvelope().getErrorMsg());
                    }
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(final Descriptors.MethodDescriptor method, final RpcController controller,
                                   final Message request, final Message responsePrototype,
                                   final RpcCallback<Message> done) {

                call(request, responsePrototype, "getLetter");
            }
        };
    }

    // имя файла без каталогов, чтобы файл сохранялся только в папку входящих
    private static String baseFileName(String name) {
        // Takes the text after the last slash or backslash. Example: "a/b\\c.txt" gives "c.txt",
        // "dir/" gives "", and a name with no separator is kept whole because pos is -1.
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(pos + 1);
        // Bare "." or ".." would point at the folder itself or its parent, so they become an empty
        // name.
        if (base.equals(".") || base.equals("..")) {
            base = "";
        }
        return base;
    }

    /**
     * pathInFiles must be stored before the call, because the callback reads it while saving
     * attachments.
     */
    public List<Letter> getLetter(AuthenticationData authData, String pathInFiles) {
        try {
            //путь куда сохранть входящие документы
            this.pathInFiles = pathInFiles;
            //Подготовка обработчика
            setUpGetLetter();
            //Создание класса сервиса свзи
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);

            Descriptors.MethodDescriptor getLetter =
                    ExchangeServiceProtos.ExchangeService2.getDescriptor()
                            .findMethodByName("getLetter");
            //Заполняем данные

            //Конверт
            EnvelopeProtos.Envelope.Builder envelope = getEnvelope(authData);
            // The request for this method is only the envelope.
            stub.callMethod(getLetter, null, envelope.build(), done);
            tearDown();
        } catch (Exception t) {
            log.error("Получение списка сообщений: " + t.getMessage());
        }
        // Returns the list built by the callback. It is null before any letter was ever received,
        // and keeps the earlier list when the reply was empty or the call failed.
        return getLetter_result;
    }

    private void setUpsendGetLetterIds() throws Exception {

        done = new RpcCallback<Message>() {
            public void run(Message message) {

                // The acknowledgement reply is a bare envelope, so only the state changes.
                EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;
                if (response.getResult().toString() == "Ok" && requestId.equals(response.getRequestId())) {
                    setState(true, "OK");
                } else {
                    if (!requestId.equals(response.getRequestId())) {
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    } else {
                        setState(false, response.getErrorMsg());
                    }
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(final Descriptors.MethodDescriptor method, final RpcController controller,
                                   final Message request, final Message responsePrototype,
                                   final RpcCallback<Message> done) {

                call(request, responsePrototype, "sendGetLetterIds");
            }
        };
    }


/**
 * Handles message exchange with the server: sending letters and letter ids,
 * checking letter states, and requesting the last reference-data update date
 * and the bank list.
 */

	public void sendGetLetterIds(AuthenticationData authData,
			List<Letter> letters) {

		// Sends the idABS of each letter, which getLetter filled from the server's letter id.
		// Letters without an idABS make addIds throw, and the request is not sent.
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

	private void convertLetters(SendLetterRequestProtos.SendLetterRequest.Builder request, Letter l) throws IOException {

		// Every text field copied here must be non-null, because protobuf setters reject null.
		request.setMsgdate(l.getLetDate());
		request.setSubject(l.getSubject());
		request.setRecipient(l.getRecipient());
		request.setBody(l.getBody());
		request.setId(l.getOid());
		// An attachment is described only when a hash is set. The file's bytes are added only if
		// the path exists and is readable; otherwise the file name goes out without content.
		if ((l.getHashFile()!=null)&&(l.getHashFile()!="")) {
			request.setFilename(l.getSendFileName());
			// When a hash is set, getPathSendFile must be non-null, because new File(null) throws
			// a NullPointerException.
			File sendFile = new File(l.getPathSendFile());
			if (sendFile.exists() && sendFile.canRead())
				request.setFile(ByteString.copyFrom(Utils
						.getBytesFromFile(sendFile)));
		}else{
			request.setFilename("");
		}
		// The hash and path fall back to empty strings, because protobuf setters reject null.
		request.setHashfile(l.getHashFile()!= null ? l.getHashFile() : "");
		request.setPathSendFile(l.getPathSendFile() != null ? l
				.getPathSendFile() : "");
		request.setInout(l.getInout());
		request.setAccount(l.getAccount());
	}

	private void setUpSendLetter() throws Exception {
		done = new RpcCallback<Message>() {

			@Override
			public void run(Message msg) {
				// Letter replies use their own status codes, 0 to 3, unlike the 0 to 6 scale used
				// for documents.
				LetterResultsProtos.LetterResults lr = (LetterResultsProtos.LetterResults) msg;

				if (lr.getEnvelope().getResult().toString() == "Ok"
						&& requestId.equals(lr.getEnvelope().getRequestId())) {

					List<LetterResultsProtos.LetterResults.LetterResult> lList = lr.getResultsList();
					if (lList.size() != 0) {
						boolean flag = false;
						for (LetterResultsProtos.LetterResults.LetterResult letter : lList) {
							if (letter_for_send.getOid().equals(
									letter.getOid())) {
								flag = true;
								letter_for_send.setSentTime(new Date());
								letter_for_send.setComment(letter.getComment());
								// Stores the server's own id for the letter from the reply's bank
								// oid field.
								letter_for_send.setIdABS(letter.getOidBank());
								// Any status code outside 0 to 3 leaves the letter's status
								// unchanged.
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
	 * Returns the same Letter updated in place, null when the server did not confirm it, or the
	 * unchanged input when the exchange failed before the callback ran.
	 */
	public Letter sendLetter(AuthenticationData authData, Letter letter, Sign sign) {

		try {
			setUpSendLetter();

			// Assigned before the call so the callback can match the reply against this letter.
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

			// After a confirmed send of a letter with an attachment, the local file at the send
			// path is deleted if it is writable and not a directory. The result of delete is
			// ignored, so a file that cannot be deleted stays on disk silently.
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
							// Matching is by the client's own oid, the same value getStatusLetter
							// sends as ids, not by idABS.
							String idAbs = letter.getOid();
							for (int i = 0; i < getLetterState_result.size(); i++) {
								if (getLetterState_result.get(i).getOid()
										.equals(idAbs)) {
									flag = true;
									getLetterState_result.get(i).setComment(
											letter.getComment());
									
									// информация о завершении обработки сообщения
									DocCompleteInfo docCompleteInfo = new DocCompleteInfo();
									
									if (!letter.getOidBank().isEmpty())
										docCompleteInfo.setBankOid(letter.getOidBank());
									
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
									
									// Same 0 to 3 letter scale as in sendLetter. Other codes keep
									// the previous status.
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
	 * Returns the caller's list updated in place, null when nothing matched or the server refused,
	 * or the list unchanged if the exchange failed before the callback ran.
	 */
	public List<Letter> getStatusLetter(AuthenticationData authData, List<Letter> letter_list) {

		try {
			setUpGetLetterStatus();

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

		// The same BanksSpr message type serves as both request and reply for this method.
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
	 * sprId goes into the sprType field and tells the server which reference book is meant. The
	 * result is the date text as the server sent it, or the previous value after a failure.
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

		// Rebuilds the bank list from the reply. One Calendar is reused for every entry, but
		// getTime returns a new Date each time, so entries do not share date objects.
		done = new RpcCallback<Message>() {

			@Override
			public void run(Message msg) {
				BanksBicProtos.BanksBic bBic = (BanksBicProtos.BanksBic) msg;
				if (bBic.getEnvelope().getResult().toString() == "Ok"
						&& requestId.equals(bBic.getEnvelope().getRequestId())) {
					List<BanksBicProtos.BanksBic.Bank> lList = bBic.getBanksList();
					// An empty bank list counts as failure and leaves sprBankLoad_result
					// unchanged.
					if (lList.size() != 0) {
						setState(true, "OK");

						Calendar cal = Calendar.getInstance();
						sprBankLoad_result = new ArrayList<BankLoad>();

						for (BanksBicProtos.BanksBic.Bank bank : lList) {

							try {
								BankLoad _bank = new BankLoad();
								_bank.setBic(bank.getBic());
								_bank.setCorrAccount(bank.getCorrAccount());
								_bank.setName(bank.getName());
								_bank.setActive(bank.getActive());
								// The modified time must match "dd.MM.yyyy HH:mm:ss". A bank whose
								// time fails to parse is logged and left out, while the others are
								// kept and the state stays OK.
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


/**
 * Сервис обмена пакетами и справочниками
 */

    /**
     * Услуга для получения справочника. Получаем в дальнейшем, то что вернет сервис.
     */
    public List<BankLoad> getSprUpdate(AuthenticationData authData,
	    String sprId, Date startDate) {
	// Returns the freshly built bank list on success. After a failure or an empty reply it returns
	// whatever the field already held, null before the first success.
	try {
	    setUpGetSprUpdate();
	    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	    Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
		    .findMethodByName("getSprUpdate");
	    BanksSprProtos.BanksSpr.Builder documents = BanksSprProtos.BanksSpr.newBuilder();
	    documents.setSprType(sprId);
	    // Without a start date no datetime field is set, and the request carries only the type and
	    // the envelope.
	    if (startDate != null) {
        	    Calendar cal = Calendar.getInstance();
        	    cal.setTime(startDate);
        	    // The start date is sent in the "dd.MM.yyyy HH:mm:ss" pattern of formatter.
        	    documents.setDatetime(formatter.format(cal.getTime())); 
	    }
            documents.setEnvelope(getEnvelope(authData).build());
            
	    service.callMethod(method, null, documents.build(), done);
	    tearDown();
	} catch (Exception e) {
	    log.error("Запрос обновления справочника: " + e.getMessage());
	}
	return sprBankLoad_result;
    }

    /**
     * Услуга для получения информации о версии.
     */
    private void setUpGetVersionInfo() throws Exception {

	// Copies the version fields from the reply. A build date that does not parse with formatter
	// discards the whole result and sets the state to failure.
	done = new RpcCallback<Message>() {
	    public void run(Message message) {
		VersionInfoProtos.VersionInfo response = (VersionInfoProtos.VersionInfo) message;
		
		if (response.getEnvelope().getResult().toString() == "Ok"
		    && requestId.equals(response.getEnvelope().getRequestId())) {
		    
		    VersionInfoProtos.VersionInfo.Version result = response.getVersion();
		    if(result == null){
        		setState(false,"Результат неизвестен!");
        	    } else {
        		try{
        		    // Fully qualified to make clear this is the client model class, not the
        		    // protobuf VersionInfo message used for the reply.
        		    versionInfo_result = new ru.telronor.bclient.net.VersionInfo();
        		    versionInfo_result.setMajorVersion(result.getMajorVersion());
        		    versionInfo_result.setMinorVersion(result.getMinorVersion());
        		    versionInfo_result.setBuild(result.getBuild());
        		    versionInfo_result.setBuildId(result.getBuildId());
        		    Calendar cal = Calendar.getInstance();
        		    cal.setTime(formatter.parse(result.getBuildDate()));
        		    versionInfo_result.setBuildDate(cal.getTime());
        		    versionInfo_result.setDescription(result.getDescription());
        		    versionInfo_result.setModuleId(result.getModuleId());
        		    versionInfo_result.setImportant(result.getImportant());
        		    setState(true, "OK");
        		} catch (ParseException e) {
        		    log.error(e.getMessage());
        		    setState(false,"Результат неизвестен!");
        		    versionInfo_result = null;
        		}
        	    }
		} else {
	        	if (!requestId.equals(response.getEnvelope().getRequestId())) {
	        	    setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
	        	} else {
	        	    setState(false, response.getEnvelope().getErrorMsg());
	        	}
	        }
	    }
	};

	// Выполнение операции с сервисом
	channel = new RpcChannel() {
	    @Override
	    public void callMethod(Descriptors.MethodDescriptor method,
		    RpcController controller, Message parameter,
		    Message responsePrototype, RpcCallback<Message> done) {
		call(parameter, responsePrototype, "getVersionInfo");
	    }
	};
    }

    /**
     * Услуга для получения информации о текущей версии. На вход принимает текущую дату
     * сборки. В ответе получаем информацию о версии.
     */
    public VersionInfo getVersionInfo(AuthenticationData authData,
	    Date currBuildDate) {
	// Получение информации о версии программного модуля системы
	try {
	    setUpGetVersionInfo();
	    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	    Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
		    .findMethodByName("getVersionInfo");
	    // The request reuses the RemoteDate message and carries the caller's current build date,
	    // formatted with formatter, in its remoteDate field.
	    RemoteDateProtos.RemoteDate.Builder documents = RemoteDateProtos.RemoteDate.newBuilder();
	    Calendar cal = Calendar.getInstance();
	    // A null currBuildDate throws a NullPointerException here. It is logged below, no request
	    // is made, and the previous versionInfo_result is returned.
	    cal.setTime(currBuildDate);
	    documents.setRemoteDate(formatter.format(cal.getTime()));

	    documents.setEnvelope(getEnvelope(authData).build());

	    service.callMethod(method, null, documents.build(), done);
	    tearDown();
	    
	} catch (Exception e) {
	    log.error("Получение информации о версии программного модуля системы: "
		    + e.getMessage());
	}
	return versionInfo_result;
    }

    /**
     * Конвертация эл. документов ЕД101.
     */
    private void convertED101Documents(ED101Protos.ED101.Builder document, BaseObject bo) {
	// Does something only for Ed101 objects. Any other BaseObject leaves the builder empty, and
	// sendTextPacket still sends it. The status is always written as "новый", whatever status the
	// object holds.
	if (bo instanceof Ed101) {
	    Calendar validity = Calendar.getInstance();
	    document.setOid(bo.getOid());
	    document.setComment(((Ed101) bo).getComment());
	    document.setStatus("новый");
	    document.setSum(((Ed101) bo).getSum());
	    document.setPaytKind(((Ed101) bo).getPaytKind());
	    document.setPurpose(((Ed101) bo).getPurpose());
	    document.setPriority(((Ed101) bo).getPriority());
	    document.setKoduin(((Ed101) bo).getKoduin());
	    document.setPoid(((Ed101) bo).getPacketOid());
	    document.setTypeDoc(((Ed101) bo).getTypeDoc());
	    document.setOtherPayer(((Ed101) bo).getOtherPayer());
	    document.setCodePurpose(((Ed101) bo).getCodePurpose());

	    // DepartmentalInfo
	    if (((Ed101) bo).getDepartmentalInfo() != null) {
		ED101Protos.ED101.DepartmentalInfo.Builder departmentalInfo = ED101Protos.ED101.DepartmentalInfo
			.newBuilder();

		departmentalInfo.setDrawerStatus(((Ed101) bo)
			.getDepartmentalInfo().getDrawerStatus());
		departmentalInfo.setCbc(((Ed101) bo).getDepartmentalInfo()
			.getCbc());
		departmentalInfo.setOkato(((Ed101) bo).getDepartmentalInfo()
			.getOkato());
		departmentalInfo.setPaytReason(((Ed101) bo)
			.getDepartmentalInfo().getPaytReason());
		departmentalInfo.setTaxPeriod(((Ed101) bo).getDepartmentalInfo()
			.getTaxPeriod());
		departmentalInfo
			.setDocNo(((Ed101) bo).getDepartmentalInfo().getDocNo());
		departmentalInfo
        		.setDocDate(((Ed101) bo).getDepartmentalInfo().getDocDate());
		departmentalInfo.setTaxPaytKind(((Ed101) bo)
			.getDepartmentalInfo().getTaxPaytKind());

		document.setDepartmentalInfo(departmentalInfo.build());
	    }

	    // Платежное поручение 
	    ED101Protos.ED101.AccDoc.Builder accDoc = ED101Protos.ED101.AccDoc.newBuilder();
	    accDoc.setDocNo(((Ed101) bo).getAccDoc().getDocNo());
	    // The payment document date is required and is sent in the date-only pattern of
	    // short_formatter.
	    validity.setTime(((Ed101) bo).getAccDoc().getDocDate());
	    accDoc.setDocDate(short_formatter.format(validity.getTime()));
	    
	    document.setAccDoc(accDoc.build());
	    
	    // Плательщик
	    ED101Protos.ED101.Customer.Builder payer = ED101Protos.ED101.Customer.newBuilder();
	    payer.setName(((Ed101) bo).getPayer().getName());
	    payer.setInn(((Ed101) bo).getPayer().getInn());
	    payer.setKpp(((Ed101) bo).getPayer().getKpp());

	    ED101Protos.ED101.Bank.Builder bank_payer = ED101Protos.ED101.Bank.newBuilder();
	    bank_payer.setBic((((Ed101) bo).getPayer()).getBank().getBic());
	    bank_payer.setName((((Ed101) bo).getPayer()).getBank().getName());

	    ED101Protos.ED101.Account.Builder corrAccount_payer = ED101Protos.ED101.Account
		    .newBuilder();
	    corrAccount_payer.setNumber(((Ed101) bo).getPayer().getBank()
		    .getCorrAccount().getNumber());

	    bank_payer.setCorrAccount(corrAccount_payer.build());

	    payer.setBank(bank_payer.build());

	    ED101Protos.ED101.Account.Builder personalAcc_payer = ED101Protos.ED101.Account
		    .newBuilder();
	    personalAcc_payer.setNumber(((Ed101) bo).getPayer()
		    .getPersonalAcc().getNumber());
	    payer.setPersonalAcc(personalAcc_payer.build());

	    document.setPayer(payer.build());

	    // Получатель
	    ED101Protos.ED101.Customer.Builder payee = ED101Protos.ED101.Customer.newBuilder();
	    payee.setName(((Ed101) bo).getPayee().getName());
	    payee.setInn(((Ed101) bo).getPayee().getInn());
	    payee.setKpp(((Ed101) bo).getPayee().getKpp());

	    ED101Protos.ED101.Bank.Builder bank_payee = ED101Protos.ED101.Bank.newBuilder();
	    bank_payee.setBic((((Ed101) bo).getPayee()).getBank().getBic());
	    bank_payee.setName((((Ed101) bo).getPayee()).getBank().getName());

	    ED101Protos.ED101.Account.Builder corrAccount_payee = ED101Protos.ED101.Account
		    .newBuilder();
	    corrAccount_payee.setNumber(((Ed101) bo).getPayee().getBank()
		    .getCorrAccount().getNumber());

	    bank_payee.setCorrAccount(corrAccount_payee.build());

	    payee.setBank(bank_payee.build());

	    ED101Protos.ED101.Account.Builder personalAcc_payee = ED101Protos.ED101.Account
		    .newBuilder();
	    personalAcc_payee.setNumber(((Ed101) bo).getPayee()
		    .getPersonalAcc().getNumber());
	    payee.setPersonalAcc(personalAcc_payee.build());
	    
	    document.setPayee(payee.build());
	}
    }

    /**
     * Конвертация подписи документов
     */
    private void convertDocumentsSign(SignProtos.Sign.Builder _sign, ru.telronor.bclient.model.Sign sign) {
        // The signing time is required and is sent in the pattern of formatter, which includes
        // seconds.
        Calendar validity = Calendar.getInstance();
        
        _sign.setDocOid(sign.getDocOid());
        _sign.setOwner(sign.getOwner());
        _sign.setSignature(ByteString.copyFrom(sign.getSignature()));
        validity.setTime(sign.getSigned());
        _sign.setSigned(formatter.format(validity.getTime()));
        _sign.setAlgName(sign.getAlgName());
    }

    /**
     * Услуга для пересылки пакета документа. В ответе получаем статус отправленного.
     * 
     * @throws Exception
     */
    private void setUpSendTextPacket() throws Exception {

	// Обработка ответа
	done = new RpcCallback<Message>() {
	    // The reply is a bare envelope whose msg field carries the packet oid given by the server.
	    public void run(Message message) {
		EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;

		// A new DocStatus is made for every reply, so the object returned by an earlier call is
		// never changed.
		baseObject_for_send = new DocStatus();
		
		// Success also needs a non-empty msg, because an empty one would leave the packet without
		// an oid.
		if (response.getResult().toString() == "Ok"
		    && requestId.equals(response.getRequestId())
		    && response.getMsg() != null && !response.getMsg().isEmpty()) {
		    setState(true, "OK");
		    baseObject_for_send.setPackOid(response.getMsg());
		    // The error message field doubles as a status here. It is copied as the status only
		    // when it equals one of the six labels listed, and in any other case the status is
		    // left unset.
		    if (response.getErrorMsg() != null && !response.getErrorMsg().isEmpty() && 
			    (response.getErrorMsg().equals("требует подтверждения") || 
			     response.getErrorMsg().equals("доставлен") || 
			     response.getErrorMsg().equals("на исполнении") || 
			     response.getErrorMsg().equals("исполнен") || 
			     response.getErrorMsg().equals("отвергнут") || 
			     response.getErrorMsg().equals("не найден"))) {
			    baseObject_for_send.setStatus(response.getErrorMsg());
		    }
		} else {
		    if (!requestId.equals(response.getRequestId())) {
			setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
		    } else {
			setState(false, response.getErrorMsg());
		    }
		    // A failed send is marked by an empty packet oid in the returned object, as well as by
		    // the state.
		    baseObject_for_send.setPackOid("");
		}
	    }
	};

	channel = new RpcChannel() {
	    @Override
	    public void callMethod(Descriptors.MethodDescriptor method,
		    RpcController controller, Message parameter,
		    Message responsePrototype, RpcCallback<Message> done) {
		call(parameter, responsePrototype, "sendTextPacket");
	    }
	};
    }

    /**
     * Sends one payment document together with its signature and returns the DocStatus built by
     * the callback. Callers should check getState or an empty packet oid to detect failure.
     */
    public DocStatus sendTextPacket(AuthenticationData authData, ru.telronor.bclient.model.Sign sign,
	    BaseObject bo) {

	try {
	    setUpSendTextPacket();
	    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	    Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
		    .findMethodByName("sendTextPacket");
	    SendTextPacketProtos.SendTextPacket.Builder textPacket = SendTextPacketProtos.SendTextPacket.newBuilder();
	    SignEnvelopeProtos.SignEnvelope.Builder signEnvelope = SignEnvelopeProtos.SignEnvelope.newBuilder();
	    ED101Protos.ED101.Builder ed101 = ED101Protos.ED101.newBuilder();
	    // The document and its signature are wrapped in a SignEnvelope, which becomes the content
	    // of the text packet next to the authentication envelope.
	    convertED101Documents(ed101, bo);
	    
	    signEnvelope.setData(ed101.build());

	    SignProtos.Sign.Builder _sign = SignProtos.Sign.newBuilder();
	    convertDocumentsSign(_sign, sign);
	    
	    signEnvelope.setSign(_sign.build());
	    
	    textPacket.setEnvelope(getEnvelope(authData).build());
	    
	    textPacket.setContent(signEnvelope.build());

	    service.callMethod(method, null, textPacket.build(), done);
	    tearDown();

	} catch (Exception e) {
	    log.error("Отправка платежного поручения: " + e.getMessage());
	}
	return baseObject_for_send;
    }

    /**
     * Услуга позволяет узнать проведен или нет платеж. В ответе получаем пакет
     * документов с полями comment, status, tm.
     * 
     * @throws Exception
     */
    private void setUpGetPacketStatus() throws Exception {
	// Обработка ответа
	done = new RpcCallback<Message>() {
	    public void run(Message message) {
		DocPacketProtos.DocPacket response = (DocPacketProtos.DocPacket) message;
		if (response.getEnvelope().getResult().toString() == "Ok"
		    && requestId.equals(response.getEnvelope().getRequestId())) {
		    // The reply counts only if its oid is non-empty and equals the requested oid stored in
		    // packetStatus_result; otherwise the result becomes null.
		    if (!response.getOid().isEmpty() && packetStatus_result.getOid().equals(response.getOid())) {
		        setState(true, "OK");
		        if (response.getComment() != null) {
		            packetStatus_result.setComment(response.getComment());
		        }
		        packetStatus_result.setStatus(response.getStatus());
		        // Calendar.getInstance holds the current time. If the server's time fails to
		        // parse, tm is set to the moment the reply was processed, not the server's time.
		        Calendar calend = Calendar.getInstance();
		        try {
		            calend.setTime(formatter.parse(response.getTm()));
		        } catch (ParseException ex) {
		            log.error(ex.getMessage());
		        }
		        packetStatus_result.setTm(calend.getTime());
		    } else {
		        setState(false, "Ошибка уточнения статуса документа");
		        log.error("Уточнение статуса документа: получен пустой ответ");
		        packetStatus_result = null;
		    }
		} else {
		    if (!requestId.equals(response.getEnvelope().getRequestId())) {
		        log.error("Уточнение статуса документа: Не совпадают ид запроса и ответа!");
		        setState(false, "Ошибка уточнения статуса документа");
		    } else {
		        setState(false, response.getEnvelope().getErrorMsg());
		    }
		    packetStatus_result = null;
		}
	    }
	};

	channel = new RpcChannel() {
	    @Override
	    public void callMethod(Descriptors.MethodDescriptor method,
		    RpcController controller, Message parameter,
		    Message responsePrototype, RpcCallback<Message> done) {
		call(parameter, responsePrototype, "getPacketStatus");
	    }
	};
    }




	//getPacketStatus
	//-----------------
	public Packet getPacketStatus(AuthenticationData authData, String poid){

          // The oid is stored in packetStatus_result before the call, because the callback
          // compares the reply against it.
          try{
  		setUpGetPacketStatus();

  		packetStatus_result = new Packet();
  		packetStatus_result.setOid(poid);

  		ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(this.channel);
  		Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getPacketStatus");

  		DocPacketProtos.DocPacket.Builder packet = DocPacketProtos.DocPacket.newBuilder();
  		packet.setEnvelope(getEnvelope(authData).build());
  		packet.setOid(poid);

  		stub.callMethod(method,null, packet.build(), this.done);

 		tearDown();
  	  }catch(Exception e){
  	    log.error("Получение информации о пакете: " + e.getMessage());
  	  }

	// Returns the updated Packet, null on a mismatch or refusal, or the preset Packet holding only
	// the oid when the exchange failed before the callback ran.
	return packetStatus_result;
	}

	//getDocStatus
	//-----------------------
	public DocStatus getDocStatus(AuthenticationData authData, String docOid) {

		 try{
		  		setUpGetDocStatus();

		  		// The sender oid is preset so the callback can check that the reply concerns the
		  		// same document.
		  		docStatus_result = new DocStatus();
		  		docStatus_result.setSenderDocOid(docOid);

		  		ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
		  		Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getDocStatus");

		  		DocStatusProtos.DocStatus.Builder document = DocStatusProtos.DocStatus.newBuilder();
		  		document.setEnvelope(getEnvelope(authData).build());
		  		document.setSenderDocOid(docOid);

		  		stub.callMethod(method,null, document.build(), this.done);

		 		tearDown();
		  	  }catch(Exception e){
		  	    log.error("Получение информации о документе ed101: " + e.getMessage());
		  	  }

		return docStatus_result;
	}

	private void setUpGetDocStatus() throws Exception {
	    this.done = new RpcCallback<Message>() {
	      public void run(Message message) {


	        DocStatusProtos.DocStatus result = (DocStatusProtos.DocStatus) message;

		    if(result.getEnvelope().getResult().toString() == "Ok" && requestId.equals(result.getEnvelope().getRequestId()))
		    {
		    	  // An empty sender oid or one that differs from the requested one counts as
		    	  // failure, and the result becomes null.
		    	  if (result.getSenderDocOid().isEmpty() || !docStatus_result.getSenderDocOid().equals(result.getSenderDocOid()))
		    	  {
		    		  setState(false, "Ошибка получения информации о пакете!");
				      log.error("Ошибка получения информации о пакете: пустой ответ");
		    		  docStatus_result = null;
		    	  }
		    	  else{
		    	  setState(true, "OK");

		    	  if(result.getComment() != null)
		    		  docStatus_result.setComment(result.getComment());

		    	  docStatus_result.setStatus(result.getStatus());

		    	  // As in getPacketStatus, a server time that fails to parse is replaced by the
		    	  // time the reply was processed.
		    	  Calendar tm_out = Calendar.getInstance();
		    	  try{
		    		  tm_out.setTime(formatter.parse(result.getTm()));
		    		  }
		    	    catch (ParseException e) {
		    		    log.error(e.getMessage());
		    		  }

		    	  docStatus_result.setTm(tm_out.getTime());
		    	  }

		    }else {
		    	if (!requestId.equals(result.getEnvelope().getRequestId()))
		    	{
		    		setState(false, "Ошибка получения информации о пакете!");
		    		log.error("Ошибка получения информации о пакете: Не совпадают ид запроса и ответа!");
		    	}else setState(false, result.getEnvelope().getErrorMsg());

		    	docStatus_result = null;
		    }
	      }
	    };

	    this.channel = new RpcChannel() {
	  	      public void callMethod(Descriptors.MethodDescriptor method,
	  	                             RpcController controller,
	  	                             Message request,
	  	                             Message responsePrototype,
	  	                             RpcCallback<Message> done) {
	  	          call(request, responsePrototype, "getDocStatus");
	  	       }
	    };
	}

	//getDocCompleteInfo
	//--------------------
	public DocCompleteInfo getDocCompleteInfo(AuthenticationData authData, String docOid){

			try{
	  		setUpGetDocCompleteInfo();

	  		// The requested oid is preset as bank oid. The callback does not compare it with the
	  		// reply; it only needs a non-empty bank oid and then overwrites it.
	  		docCompleteInfo_result = new DocCompleteInfo();
	  		docCompleteInfo_result.setBankOid(docOid);

	  		ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	  		Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getDocCompleteInfo");

	  		DocCompleteInfoProtos.DocCompleteInfo.Builder document = DocCompleteInfoProtos.DocCompleteInfo.newBuilder();
	  		document.setEnvelope(getEnvelope(authData).build());
	  		document.setBankOid(docOid);

	  		stub.callMethod(method,null, document.build(), this.done);
	 		tearDown();
		  	  }catch(Exception e){
		  	    log.error("Получение информации о документе ed101: " + e.getMessage());
		  	  }

		return docCompleteInfo_result;
	}

	private void setUpGetDocCompleteInfo() throws Exception {
	    this.done = new RpcCallback<Message>() {
	      public void run(Message message) {

	    	  DocCompleteInfoProtos.DocCompleteInfo result = (DocCompleteInfoProtos.DocCompleteInfo) message;

		    if(result.getEnvelope().getResult().toString() == "Ok" &&
		    		requestId.equals(result.getEnvelope().getRequestId()))
		    {

		    	  if (result.getBankOid().isEmpty())
		    	  {
		    		  setState(false, "Ошибка получения информации о документе!");
				      log.error("Ошибка получения информации о документе: пустой ответ!");
		    		  docCompleteInfo_result = null;
		    	  }
		    	  else
		    	  {
			    	  setState(true, "OK");

			    	  if(result.getOperatorName() != null)
			    		  docCompleteInfo_result.setOperatorName(result.getOperatorName());

			    	  // Unlike the other callbacks, the operator code is copied here even when
			    	  // zero or negative.
			    	  docCompleteInfo_result.setOperatorCode(result.getOperatorCode());

			    	  Calendar tm_out = Calendar.getInstance();
			    	  try{
			    		  // The completion time in this reply is text in the pattern of formatter,
			    		  // not milliseconds as in the document status callbacks. On a parse
			    		  // failure it falls back to the current time.
			    		  tm_out.setTime(formatter.parse(result.getCompleteTime()));
			    	  }
		    	        catch (ParseException e) {
			    		    log.error(e.getMessage());
			    		 }

			    	  docCompleteInfo_result.setCompleteTime(tm_out.getTime());

			    	  docCompleteInfo_result.setBankOid(result.getBankOid());
		    	  	  }
		    }
		    else {
		    	if (!requestId.equals(result.getEnvelope().getRequestId()))
		    	{
		    		setState(false, "Ошибка получения информации о документе!");
		    		log.error("Ошибка получения информации о документе: Не совпадают ид запроса и ответа!");
		    	}else setState(false, result.getEnvelope().getErrorMsg());

		    	docCompleteInfo_result = null;
		    }
	      }
	    };

	    this.channel = new RpcChannel() {
	  	      public void callMethod(Descriptors.MethodDescriptor method,
	  	                             RpcController controller,
	  	                             Message request,
	  	                             Message responsePrototype,
	  	                             RpcCallback<Message> done) {
	  	          call(request, responsePrototype, "getDocCompleteInfo");
	  	       }
	    };
	}

	//sendDocumentsForConfirm
	//-------------------------
	public DocumentConfirm sendDocumentsForConfirm(AuthenticationData authData, List<Ed101> docs){

		    // Created before the try so the method has an object to return even if setup fails. It
		    // is null only after a failed or empty reply.
		    docConfirm_result = new DocumentConfirm();

		    try{

	  		setSendDocumentsForConfirm();

	  		ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	  		Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendDocumentsForConfirm");

	  		DocConfirmProtos.DocConfirm.Builder document = DocConfirmProtos.DocConfirm.newBuilder();
	  		document.setEnvelope(getEnvelope(authData).build());

	  		//заполняем тело запроса
	  		for (int i=0; i<docs.size(); i++){
	  			// Each document contributes its oid, number, sum, payee name and payee account.
	  			// The payment document, the payee and its personal account must be non-null.
	  			DocForConfirmProtos.DocForConfirm.Builder dfc = DocForConfirmProtos.DocForConfirm.newBuilder();

	  			dfc.setDocOid(docs.get(i).getOid());
	  			dfc.setDocno(docs.get(i).getAccDoc().getDocNo());
	  			dfc.setSum(docs.get(i).getSum());
	  			dfc.setPayeeName(docs.get(i).getPayee().getName());
	  			dfc.setPayeeAccountNumber(docs.get(i).getPayee().getPersonalAcc().getNumber());
	  			document.addDocs(dfc);
	  		}
	  		stub.callMethod(method,null, document.build(), this.done);

	 		tearDown();
		  	  }catch(Exception e){
		  	    log.error("Отправка документов на подтверждение: " + e.getMessage());
		  	  }

		return docConfirm_result;
	}

	private void setSendDocumentsForConfirm() throws Exception {
	    this.done = new RpcCallback<Message>() {
	      public void run(Message message) {

	        DocConfirmResultsProtos.DocConfirmResults result = (DocConfirmResultsProtos.DocConfirmResults) message;

		    if(result.getEnvelope().getResult().toString() == "Ok" &&
		    		requestId.equals(result.getEnvelope().getRequestId()))
		    {

		    	  // A reply without a code id counts as failure and the result becomes null.
		    	  if (result.getCodeId().isEmpty())
		    	  {
				      log.error("Отправка документов на подтверждение: получен пустой ответ!");
		    		  setState(false, "Ошибка отправки документов на подтверждение!");
		    		  docConfirm_result = null;
		    	  }
		    	  else{
		    	  setState(true, "OK");
		    	  docConfirm_result.setCode_id(result.getCodeId());

		    	  // The phone mask is copied next to the code id. Protobuf getters return an empty
		    	  // string rather than null when the field is absent.
		    	  if(result.getPhoneMask() != null)
		    		  docConfirm_result.setPhone(result.getPhoneMask());
		    	  }

		    }else {
		    	if (!requestId.equals(result.getEnvelope().getRequestId()))
		    	{
		    		log.error("Отправка документов на подтверждение: не совпадают ид запроса и ответа!");
		    		setState(false, "Ошибка отправки документов на подтверждение!");
		    	}else setState(false, result.getEnvelope().getErrorMsg());

		    	docConfirm_result = null;
		    }
	      }
	    };
	    this.channel = new RpcChannel() {
	  	      public void callMethod(Descriptors.MethodDescriptor method,
	  	                             RpcController controller,
	  	                             Message request,
	  	                             Message responsePrototype,
	  	                             RpcCallback<Message> done) {
	  	          call(request, responsePrototype, "sendDocumentsForConfirm");
	  	       }
	    };
	}


    /**
     * Общая часть для метода сервиса {@link #sendDocConfirmCode(AuthenticationData, String, String, List)}
     */
    private void setSendDocConfirmCode() throws Exception {
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message message) {
                DocConfirmCodeResultsProtos.DocConfirmCodeResults response = (DocConfirmCodeResultsProtos.DocConfirmCodeResults) message;

                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    if (!response.getCodeId().isEmpty()) {
                        setState(true, "OK");
                        // Copies the code id, confirmation flag and expiry, then rebuilds the
                        // per-document statuses listed in the reply.
                        docConfirmCode_result.setCode_id(response.getCodeId());
                        docConfirmCode_result.setConfirm(response.getConfirm());
                        docConfirmCode_result.setExpires(response.getExpires());

                        List<DocConfirmCodeResultsProtos.DocConfirmCodeResults.DocStatus> docs = response.getDocsList();
                        List<ru.telronor.bclient.model.DocStatus> _docs = new ArrayList<>();
                        for (DocConfirmCodeResultsProtos.DocConfirmCodeResults.DocStatus doc : docs) {
                            ru.telronor.bclient.model.DocStatus _doc = new ru.telronor.bclient.model.DocStatus();
                            _doc.setSenderDocOid(doc.getSenderDocOid());
                            _doc.setComment(doc.getComment());
                            _doc.setStatus(doc.getStatus());
                            Calendar calendar = Calendar.getInstance();
                            // A time that fails to parse leaves tm unset on that status, unlike
                            // the packet and document status callbacks, which fall back to the
                            // current time.
                            try {
                                calendar.setTime(formatter.parse(doc.getTm()));
                                _doc.setTm(calendar.getTime());
                            } catch (ParseException e) {
                                log.error(e.getMessage());
                            }
                            _docs.add(_doc);
                        }
                        docConfirmCode_result.setDocs(_docs);
                    } else {
                        log.error("Отправка кода подтверждения: получен пустой ответ!");
                        setState(false, "Ошибка отправки кода подтверждения!");
                        docConfirmCode_result = null;
                    }
                } else {
                    // результат ошибки
                    if (!requestId.equals(response.getEnvelope().getRequestId())) {
                        log.error("Отправка кода подтверждения: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка отправки кода подтверждения!");
                    } else {
                        setState(false, response.getEnvelope().getErrorMsg());
                    }
                    docConfirmCode_result = null;
                }
            }
        };

        channel = new RpcChannel() {
            @Override
            public void callMethod(Descriptors.MethodDescriptor method,
                                   RpcController controller,
                                   Message request,
                                   Message responsePrototype,
                                   RpcCallback<Message> done) {
                call(request, responsePrototype, "sendDocConfirmCode");
            }
        };
    }

    /**
     * Метод сервиса отправки кода подтверждения документов.
     *
     * @param authData аутентификационные данные
     * @param code     код подтверждения
     * @param code_id  идентификатор кода
     * @param docs     подтверждаемые документы
     * @return результат подтверждения
     */
    public DocumentConfirm sendDocConfirmCode(AuthenticationData authData, String code, String code_id,
                                              List<Ed101> docs) {
        // Created before the try so the method has an object to return even if setup fails. It is
        // set to null by a failed or empty reply.
        docConfirmCode_result = new DocumentConfirm();
        try {
            setSendDocConfirmCode();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendDocConfirmCode");

            DocConfirmCodeProtos.DocConfirmCode.Builder document = DocConfirmCodeProtos.DocConfirmCode.newBuilder();
            document.setEnvelope(getEnvelope(authData).build());
            document.setCode(code);
            document.setCodeId(code_id);
            // The document list is built exactly as in sendDocumentsForConfirm, with the same
            // non-null requirements.
            for (int i = 0; i < docs.size(); i++) {
                DocForConfirmProtos.DocForConfirm.Builder dfc = DocForConfirmProtos.DocForConfirm.newBuilder();
                dfc.setDocOid(docs.get(i).getOid());
                dfc.setDocno(docs.get(i).getAccDoc().getDocNo());
                dfc.setSum(docs.get(i).getSum());
                dfc.setPayeeName(docs.get(i).getPayee().getName());
                dfc.setPayeeAccountNumber(docs.get(i).getPayee().getPersonalAcc().getNumber());
                document.addDocs(dfc);
            }

            stub.callMethod(method, null, document.build(), done);
            tearDown();
        } catch (Exception e) {
            log.error("Отправка кода подтверждения: " + e.getMessage());
        }
        return docConfirmCode_result;
    }

    /**
     * Общая часть для метода сервиса {@link #getExtracts(AuthenticationData, String, java.util.Date, java.util.Date)}
     */
    private void setUpGetExtracts() throws Exception {
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message message) {
                ExtractResponseProtos.ExtractResponse response = (ExtractResponseProtos.ExtractResponse) message;

                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {

                    List<ExtractProtos.Extract> list = response.getExtrractsList();
                    // An empty extract list counts as failure and the result becomes null.
                    if (list.size() != 0) {

                        int j = list.size();
                        // The array is filled from its end. Example: with three extracts in the
                        // reply the first goes to index 2, the second to 1 and the third to 0.
                        getExtracts_result = new Extract[j];
                        for (ExtractProtos.Extract result : list) {

                            Extract extract = new Extract();
                            extract.setAccount(result.getAccount());
                            Date dt = null;

                            try {
                                // Extract, balance and transaction dates use the date-only
                                // pattern. A parse failure is logged and processing continues.
                                dt = short_formatter.parse(result.getDate());
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }

                            extract.setDate(dt);
                            Saldo saldo = new Saldo();
                            saldo.setAccount(result.getSaldo().getAccount());
                            saldo.setCreditTurn(result.getSaldo().getCreditTurn());

                            try {
                                dt = short_formatter.parse(result.getSaldo().getDate());
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }

                            saldo.setDate(dt);
                            saldo.setDebitTurn(result.getSaldo().getDebitTurn());
                            saldo.setInSum(result.getSaldo().getInSum());
                            saldo.setOutSum(result.getSaldo().getOutSum());

                            try {
                                dt = short_formatter.parse(result.getSaldo().getPrevWorkDate());
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }


                            saldo.setPrevWorkDate(dt);
                            // The balance's timestamp is the time the reply was processed, not a
                            // value from the server.
                            saldo.setTm(new Date());
                            saldo.setSumBlock(result.getSaldo().getSumBlock());
                            saldo.setStop(result.getSaldo().getIsStop());
                            saldo.setSummaBlockedByCreditUser(result.getSaldo().getSummaBlockedByCreditUser());
                            extract.setSaldo(saldo);


                            //transactions
                            List<TransactionProtos.Transaction> _transactions = result.getTransactionsList();
                            // Transactions keep their order from the reply, filled from index 0
                            // upward, unlike the extracts.
                            Transaction[] transactions = new Transaction[_transactions.size()];
                            int i = 0;
                            for (TransactionProtos.Transaction _transaction : _transactions) {

                                Transaction transaction = new Transaction();

                                AccDoc accDoc = new AccDoc();
                                try {
                                    dt = short_formatter.parse(_transaction.getAccDoc().getDocDate());
                                } catch (Exception e) {
                                    log.error(e.getMessage());
                                }

                                accDoc.setDocDate(dt);
                                accDoc.setDocNo(_transaction.getAccDoc().getDocNo());
                                transaction.setAccDoc(accDoc);

                                DepartmentalInfo departmentalInfo = new DepartmentalInfo();
                                departmentalInfo.setCbc(_transaction.getDepartInfo().getCbc());
                                departmentalInfo.setDocDate(_transaction.getDepartInfo().getDocDate());
                                departmentalInfo.setDocNo(_transaction.getDepartInfo().getDocNo());
                                departmentalInfo.setDrawerStatus(_transaction.getDepartInfo().getDrawerStatus());
                                departmentalInfo.setOkato(_transaction.getDepartInfo().getOkato());
                                departmentalInfo.setPaytReason(_transaction.getDepartInfo().getPaytReason());
                                departmentalInfo.setTaxPaytKind(_transaction.getDepartInfo().getTaxPaytKind());
                                departmentalInfo.setTaxPeriod(_transaction.getDepartInfo().getTaxPeriod());
                                transaction.setDepartmentalInfo(departmentalInfo);
                                transaction.setDocTypeCode(_transaction.getDocTypeCode());

                                try {
                                    dt = short_formatter.parse(_transaction.getOpDate());
                                } catch (Exception e) {
                                    log.error(e.getMessage());
                                }

                                transaction.setOpDate(dt);
                                Customer customer = new Customer();
                                Bank bank = new Bank();
                                bank.setBic(_transaction.getPayee().getBank().getBic());
                                // Every transaction must carry payee and payer data with a bank
                                // and accounts; their text values go into new Account objects
                                // built from the numbers.
                                Account account = new Account(_transaction.getPayee().getBank().getCorrAccount().getNumber());

                                bank.setCorrAccount(account);
                                bank.setName(_transaction.getPayee().getBank().getName());
                                customer.setBank(bank);
                                customer.setInn(_transaction.getPayee().getInn());
                                customer.setKpp(_transaction.getPayee().getKpp());
                                customer.setName(_transaction.getPayee().getName());
                                account = new Account(_transaction.getPayee().getPersonalAcc().getNumber());
                                customer.setPersonalAcc(account);
                                transaction.setPayee(customer);
                                customer = new Customer();

                                bank = new Bank();
                                bank.setBic(_transaction.getPayer().getBank().getBic());
                                account = new Account(_transaction.getPayer().getBank().getCorrAccount().getNumber());

                                bank.setCorrAccount(account);
                                bank.setName(_transaction.getPayer().getBank().getName());
                                customer.setBank(bank);
                                customer.setInn(_transaction.getPayer().getInn());
                                customer.setKpp(_transaction.getPayer().getKpp());
                                customer.setName(_transaction.getPayer().getName());
                                account = new Account(_transaction.getPayer().getPersonalAcc().getNumber());
                                customer.setPersonalAcc(account);
                                transaction.setPayer(customer);

                                transaction.setPriority(_transaction.getPriority());
                                transaction.setPurpose(_transaction.getPurpose());
                                transaction.setSum(_transaction.getSum());
                                try {
                                    dt = short_formatter.parse(_transaction.getDeliverydate());
                                } catch (Exception e) {
                                    // ошибка разбора даты не логируется
                                }
                                transaction.setDeliveryDate(dt);
                                // The model's koduin value is filled from the reply field named
                                // rezerv.
                                transaction.setKoduin(_transaction.getRezerv());
                                transaction.setKeyOwnerName(_transaction.getKeyOwnerName());
                                transaction.setCodePurpose(_transaction.getCodePurpose());

                                transactions[i++] = transaction;

                            }


                            extract.setTransactions(transactions);
                            // --j walks backward from the array length, completing the reverse
                            // placement described above.
                            getExtracts_result[--j] = extract;
                        }

                        setState(true, "OK");
                    } else {
                        setState(false, "Результат неизвестен!");
                        getExtracts_result = null;
                    }
                } else {
                    getExtracts_result = null;
                    // результат ошибки
                    if (!requestId.equals(response.getEnvelope().getRequestId())) {
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    } else {
                        setState(false, response.getEnvelope().getErrorMsg());
                    }
                }
            }
        };

        channel = new RpcChannel() {
            @Override
            public void callMethod(Descriptors.MethodDescriptor method,
                                   RpcController controller,
                                   Message request,
                                   Message responsePrototype,
                                   RpcCallback<Message> done) {
                call(request, responsePrototype, "getExtract");
            }
        };
    }

    /* #################################################################################################### */
    /* ################################ СЕРВИС ПОЛУЧЕНИЯ ВЫПИСКИ ######################################## */
    /* #################################################################################################### */

    /**
     * Метод сервиса получения выписки.
     *
     * @param authData аутентификационные данные
     * @param account  счет клиента
     * @param date     дата выписки
     * @return Extract выписка
     */
    public Extract getExtract(AuthenticationData authData, String account, Date date) {
        // Asks for a one-day range and returns index 0, which holds the last extract in the reply
        // because of the reverse fill. It returns null when no array came back or the array was
        // empty.
        Extract[] result = getExtracts(authData, account, date, date);
        if (result != null && result.length > 0) {
            return result[0];
        } else {
            return null;
        }
    }

    /**
     * Метод сервиса получения выписки.
     *
     * @param authData  аутентификационные данные
     * @param account   счет клиента
     * @param startDate дата с
     * @param endDate   дата по
     * @return Extract массив выписок
     */
    public Extract[] getExtracts(AuthenticationData authData, String account, Date startDate, Date endDate) {
        // Both bounds are sent in the date-only pattern. A null date throws before the request is
        // sent; that is logged, and whatever getExtracts_result already held is returned.
        try {
            setUpGetExtracts();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getExtract");
            ExtractRequestProtos.ExtractRequest.Builder documents = ExtractRequestProtos.ExtractRequest.newBuilder();
            documents.setEnvelope(getEnvelope(authData).build());
            documents.setAccount(account);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            documents.setDtIn(short_formatter.format(calendar.getTime()));
            calendar.setTime(endDate);
            documents.setDtOut(short_formatter.format(calendar.getTime()));

            stub.callMethod(method, null, documents.build(), done);
            tearDown();
        } catch (Exception e) {
            log.error("Получение выписок: " + e.getMessage());
        }
        // Returns the array the callback built, null after an empty or refused reply.
        return getExtracts_result;
    }

    /* #################################################################################################### */
    /* ################################### МЕТОД ОТПРАВКИ НОВОГО КЛЮЧА ################################### */
    /* #################################################################################################### */

    /**
     * Общая часть для метода сервиса {@link #sendKey(AuthenticationData, String, String, String, String, String, String, String)}
     */
    private void setUpSendKey() throws Exception {
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message message) {
                // The reply is a bare envelope, so only the flag and the state change.
                EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;

                if (response.getResult().toString() == "Ok" && requestId.equals(response.getRequestId())) {
                    setState(true, "OK");
                    sendKeyRequest_result = true;
                } else {
                    // результат ошибки
                    if (!requestId.equals(response.getRequestId())) {
                        log.error("Отправка запроса на новый ключ: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка отправки запроса на новый ключ!");
                    } else {
                        setState(false, response.getErrorMsg());
                    }
                    sendKeyRequest_result = false;
                }
            }
        };

        channel = new RpcChannel() {
            @Override
            public void callMethod(Descriptors.MethodDescriptor method,
                                   RpcController controller,
                                   Message request,
                                   Message responsePrototype,
                                   RpcCallback<Message> done) {
                call(request, responsePrototype, "sendKey");
            }
        };
    }

    /**
     * Метод сервиса отправки нового ключа.
     *
     * @param authData  аутентификационные данные
     * @param login     логин
     * @param pass      пароль
     * @param keyId     идентификатор ключа подписи
     * @param key       ключ подписи
     * @param typekey   тип этого ключа
     * @param signature подпись
     * @param signKeyId идентификатор ключа подписи запроса
     */
    public boolean sendKey(AuthenticationData authData, String login,
                           String pass, String keyId, String key, String typekey,
                           String signature, String signKeyId) {

        // Preset to false so that a call failing before the callback runs reports false.
        sendKeyRequest_result = false;

        // Запрос на новый ключ
        try {
            setUpSendKey();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendKey");

            // Every string parameter must be non-null, because protobuf setters reject null.
            KeyRequestProtos.KeyRequest.Builder document = KeyRequestProtos.KeyRequest.newBuilder();
            document.setEnvelope(getEnvelope(authData).build());
            document.setLogin(login);
            document.setPass(pass);
            document.setKeyId(keyId);
            document.setKey(key);
            document.setTypekey(typekey);
            document.setSignature(signature);
            document.setSignKeyId(signKeyId);

            stub.callMethod(method, null, document.build(), done);
            tearDown();
        } catch (Exception e) {
            log.error("Отправка запроса на новый ключ: " + e.getMessage());
        }

        return sendKeyRequest_result;
    }



    private void setUpGetKey() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                CertResponseProtos.CertResponse response = (CertResponseProtos.CertResponse) message;
                if (response.getEnvelope().getResult().toString() == ("Ok")
                        && requestId.equals(response.getEnvelope().getRequestId())) {
                    setState(true, "OK");
                    // The certificate text is stored only when the reply carries one. A successful
                    // reply without it leaves getKeyRequest_result as it was.
                    if (response.hasCert()) {
                        getKeyRequest_result = response.getCert();
                    }
                } else {
                    if (!requestId.equals(response.getEnvelope().getRequestId())) {
                        log.error("Получение запроса на новый ключ: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка получения запроса на новый ключ!");
                    } else
                        setState(false, response.getEnvelope().getErrorMsg());
                    getKeyRequest_result = "";
                }
            }
        };

        channel = new RpcChannel() {
            // The fourth parameter is the response prototype whatever its name, and it is what
            // call receives. The fifth parameter is ignored, as in the other channels.
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   com.google.protobuf.Message request, Message defaultInstanceForType,
                                   RpcCallback<Message> responsePrototype) {
                call(request, defaultInstanceForType, "getKey");
            }
        };
    }

    //Передача серта на сервер
    public boolean sendCertificate(AuthenticationData authData,
                                   String login,
                                   String pass,
                                   String keyId,
                                   byte[] certificate,
                                   String typekey,
                                   String signature,
                                   String sign_keyId) {

        // Preset before the call. The callback overwrites it only if it runs, so the value stays
        // false when no response is handled.
        sendCertificate_result = false;

        try {
            // The certificate bytes are copied into the request body. Every string parameter must
            // be non-null.
            setUpSendCertificate();

            // the stub transmits requests over the channel
            ExchangeServiceProtos.ExchangeService2.Stub blockingService = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            // Despite the variable name, this is the same asynchronous-style stub used elsewhere;
            // it completes synchronously only because call runs the callback inline.
            Descriptors.MethodDescriptor descriptor = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendCertificate");

            CertificateX509Protos.CertificateX509.Builder certificate2 = CertificateX509Protos.CertificateX509.newBuilder();
            certificate2.setEnvelope((getEnvelope(authData)).build());
            certificate2.setLogin(login);
            certificate2.setPass(pass);
            certificate2.setKeyId(keyId);
            certificate2.setBody(ByteString.copyFrom(certificate));
            certificate2.setTypekey(typekey);
            certificate2.setSignature(signature);
            certificate2.setSignKeyId(sign_keyId);
            blockingService.callMethod(descriptor, null, certificate2.build(), done);

            tearDown();
        } catch (Exception ex) {
            log.error("Отправка запроса на регистрацию сертификата: " + ex.getMessage());
        }

        return sendCertificate_result;
    }

    private void setUpSendCertificate() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {

                EnvelopeProtos.Envelope responsePacket = (EnvelopeProtos.Envelope) message;
                if (responsePacket.getResult().toString() == ("Ok")
                        && requestId.equals(responsePacket.getRequestId())) {
                    setState(true, "OK");
                    sendCertificate_result = true;
                } else {
                    if (!requestId.equals(responsePacket.getRequestId())) {
                        log.error("Отправка запроса на новый ключ: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка отправки запроса на новый ключ!");
                    } else
                        setState(false, responsePacket.getErrorMsg());

                    sendCertificate_result = false;
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   com.google.protobuf.Message request, Message defaultInstanceForType,
                                   RpcCallback<Message> responsePrototype) {
                call(request, defaultInstanceForType, "sendCertificate");
            }
        };
    }

    //Запрос нового ключа
    public String getKey(AuthenticationData authData,
                         String login,
                         String pass,
                         String keyId,
                         String signature,
                         String sign_keyId) {

        // Returns the certificate text from a successful reply, "" after a refused reply, or the
        // previous value when no certificate came back or the exchange failed before the callback
        // ran.
        try {
            setUpGetKey();

            // the stub transmits requests over the channel
            ExchangeServiceProtos.ExchangeService2.Stub blockingService = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor descriptor = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getKey");

            CertRequestProtos.CertRequest.Builder certrequest = CertRequestProtos.CertRequest.newBuilder();
            certrequest.setEnvelope((getEnvelope(authData)).build());
            certrequest.setLogin(login);
            certrequest.setPass(pass);
            certrequest.setKeyId(keyId);
            certrequest.setSignature(signature);
            certrequest.setSignKeyId(sign_keyId);

            blockingService.callMethod(descriptor, null, certrequest.build(), done);

            tearDown();
        } catch (Exception ex) {
            log.error("Запрос на подписанный новый ключ: " + ex.getMessage());
        }

        return getKeyRequest_result;
    }

    /*------------------------------ Методы аппаратного комплекса */
    private void setUpSendHwKey() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                // The reply is a bare envelope. Success sets sendHwKeyRequest_result to true and
                // any refusal sets it to false.
                EnvelopeProtos.Envelope responsePacket = (EnvelopeProtos.Envelope) message;
                if (responsePacket.getResult().toString() == ("Ok")
                        && requestId.equals(responsePacket.getRequestId())) {
                    setState(true, "OK");
                    sendHwKeyRequest_result = true;
                } else {
                    if (!requestId.equals(responsePacket.getRequestId())) {
                        log.error("Отправка запроса на регистрационный ключ: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка отправки запроса на регистрационный ключ!");
                    } else
                        setState(false, responsePacket.getErrorMsg());

                    sendHwKeyRequest_result = false;
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   com.google.protobuf.Message request, Message defaultInstanceForType,
                                   RpcCallback<Message> responsePrototype) {
                call(request, defaultInstanceForType, "sendHwKey");
            }
        };
    }

    //Передачи кода аппаратного комплекса на сервер
    public boolean sendHwKey(AuthenticationData authData,
                             String code) {

        sendHwKeyRequest_result = true;

        try {
            setUpSendHwKey();

            // the stub transmits requests over the channel
            ExchangeServiceProtos.ExchangeService2.Stub blockingService = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor descriptor = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendHwKey");

            // The hardware code goes into the request's cod field next to the envelope.
            HwKeyRequestProtos.HwKeyRequest.Builder hwkeyrequest = HwKeyRequestProtos.HwKeyRequest.newBuilder();
            hwkeyrequest.setEnvelope((getEnvelope(authData)).build());
            hwkeyrequest.setCod(code);
            blockingService.callMethod(descriptor, null, hwkeyrequest.build(), done);

            tearDown();
        } catch (Exception ex) {
            log.error("Отправка запроса на регистрационный ключ: " + ex.getMessage());

        }

        return sendHwKeyRequest_result;
    }

    private void setUpGetHwKey() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {

                HwKeyResponseProtos.HwKeyResponse responsePacket = (HwKeyResponseProtos.HwKeyResponse) message;

                if (responsePacket.getEnvelope().getResult().toString() == ("Ok")
                        && requestId.equals(responsePacket.getEnvelope().getRequestId())) {
                    setState(true, "OK");
                    // The key is stored only when the reply carries one. A successful reply
                    // without it leaves the previous value.
                    if (responsePacket.hasHwkey()) {
                        getHwKeyRequest_result = responsePacket.getHwkey();
                    }
                } else {
                    if (!requestId.equals(responsePacket.getEnvelope().getRequestId())) {
                        log.error("Получение запроса на регистрационный ключ: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка получения запроса на новый ключ!");
                    } else
                        setState(false, responsePacket.getEnvelope().getErrorMsg());

                    getHwKeyRequest_result = "";
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   com.google.protobuf.Message request, Message defaultInstanceForType,
                                   RpcCallback<Message> responsePrototype) {
                call(request, defaultInstanceForType, "getHwKey");
            }
        };
    }

    //Запрос регистрационного ключа для аппаратного комплекса
    public String getHwKey(AuthenticationData authData, String code) {

        try {
            setUpGetHwKey();

            // the stub transmits requests over the channel
            ExchangeServiceProtos.ExchangeService2.Stub blockingService = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor descriptor = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getHwKey");

            // Uses the same HwKeyRequest message as sendHwKey, with only the envelope and the code
            // set.
            HwKeyRequestProtos.HwKeyRequest.Builder hwrequest = HwKeyRequestProtos.HwKeyRequest.newBuilder();
            hwrequest.setEnvelope((getEnvelope(authData)).build());
            hwrequest.setCod(code);
            blockingService.callMethod(descriptor, null, hwrequest.build(), done);

            tearDown();
        } catch (Exception ex) {
            log.error("Запрос на регистрационный ключ: " + ex.getMessage());

        }

        return getHwKeyRequest_result;
    }

    private void setUpGetEdPacketsStatus() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                EdPacketsRequestProtos.EdPacketsRequest responsePacket = (EdPacketsRequestProtos.EdPacketsRequest) message;
                // A refusal or id mismatch sets the result to null and returns before any packet
                // is read.
                if (responsePacket.getEnvelope().getResult().toString() != ("Ok")
                        || !requestId.equals(responsePacket.getEnvelope().getRequestId())) {

                    getEdPacketsStatus_result = null;

                    if (!requestId.equals(responsePacket.getEnvelope().getRequestId()))
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    else
                        setState(false, responsePacket.getEnvelope().getErrorMsg());

                    return;
                }

                setState(true, "OK");
                List<EdPacketsRequestProtos.EdPacketsRequest.EdPacket> response_list = responsePacket.getPacketsList();

                // A new list per reply. Packets without an oid, or whose oid is not a key in
                // incompleteDocsCollection, are skipped, so an empty list can still come with a
                // successful state.
                getEdPacketsStatus_result = new ArrayList<EdPacket>();

                Date dt = null;

                for (EdPacketsRequestProtos.EdPacketsRequest.EdPacket response_packet : response_list) {
                    if (response_packet.getPacketOid() != null && !response_packet.getPacketOid().isEmpty()) {
                        IStatusDoc sourceDoc = incompleteDocsCollection.get(response_packet.getPacketOid());  //поиск ед пакета по ИД
                        if (sourceDoc != null) {
                            // EdPacket wraps the caller's original document found by packet oid,
                            // then adds the hash, packet, document status and completion info from
                            // the reply.
                            EdPacket edPacket = new EdPacket(sourceDoc);

                            if (response_packet.getPacketHash() != null && !response_packet.getPacketHash().isEmpty())
                                edPacket.setHash(response_packet.getPacketHash());

                            if (response_packet.getPacket() != null) {
                                ru.telronor.bclient.net.Packet packet = new ru.telronor.bclient.net.Packet();
                                packet.setOid(response_packet.getPacket().getOid());
                                if (response_packet.getPacket().getTm() != null && !response_packet.getPacket().getTm().isEmpty()) {
                                    try {
                                        // Times here use the pattern of formatter. A time that
                                        // fails to parse is logged and left unset.
                                        dt = formatter.parse(response_packet.getPacket().getTm());
                                        packet.setTm(dt);
                                    } catch (Exception ex) {
                                        log.error(ex.getMessage());
                                    }
                                }
                                packet.setStatus(response_packet.getPacket().getStatus());
                                if (response_packet.getPacket().getComment() != null && !response_packet.getPacket().getComment().isEmpty())
                                    packet.setComment(response_packet.getPacket().getComment());

                                edPacket.setPacket(packet);

                                // Document status is read only inside the packet branch, and
                                // completion info only inside the document status branch.
                                if (response_packet.getDocStatus() != null) {
                                    DocStatus docStatus = new DocStatus();

                                    if (response_packet.getDocStatus().getOid() != null && !response_packet.getDocStatus().getOid().isEmpty())
                                        docStatus.setSenderDocOid(response_packet.getDocStatus().getOid());

                                    if (response_packet.getDocStatus().getStatus() != null && !response_packet.getDocStatus().getStatus().isEmpty())
                                        docStatus.setStatus(response_packet.getDocStatus().getStatus());

                                    if (response_packet.getDocStatus().getComment() != null && !response_packet.getDocStatus().getComment().isEmpty())
                                        docStatus.setComment(response_packet.getDocStatus().getComment());

                                    if (response_packet.getDocStatus().getTm() != null && !response_packet.getDocStatus().getTm().isEmpty()) {
                                        try {
                                            dt = formatter.parse(response_packet.getDocStatus().getTm());
                                            docStatus.setTm(dt);
                                        } catch (Exception ex) {
                                            log.error(ex.getMessage());
                                        }
                                    }
                                    edPacket.setDocStatus(docStatus);

                                    if (response_packet.getDocCompleteInfo() != null) {
                                        DocCompleteInfo dci = new DocCompleteInfo();
                                        if (response_packet.getDocCompleteInfo().getBankOid() != null && !response_packet.getDocCompleteInfo().getBankOid().isEmpty())
                                            dci.setBankOid(response_packet.getDocCompleteInfo().getBankOid());

                                        if (response_packet.getDocCompleteInfo().getCompleteTime() != null && !response_packet.getDocCompleteInfo().getCompleteTime().isEmpty()) {
                                            try {
                                                dt = formatter.parse(response_packet.getDocCompleteInfo().getCompleteTime());
                                                dci.setCompleteTime(dt);
                                            } catch (Exception ex) {
                                                log.error(ex.getMessage());
                                            }
                                        }
                                        if (response_packet.getDocCompleteInfo().getOperatorName() != null && !response_packet.getDocCompleteInfo().getOperatorName().isEmpty())
                                            dci.setOperatorName(response_packet.getDocCompleteInfo().getOperatorName());

                                        // The operator code is copied as-is, including zero.
                                        dci.setOperatorCode(response_packet.getDocCompleteInfo().getOperatorCode());
                                        edPacket.setDci(dci);
                                    }
                                }
                            }
                            getEdPacketsStatus_result.add(edPacket);
                        }
                    }
                }
            }
        };

        channel = new RpcChannel() {
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   com.google.protobuf.Message request, Message defaultInstanceForType,
                                   RpcCallback<Message> responsePrototype) {
                call(request, defaultInstanceForType, "getEdPacketsStatus");
            }
        };
    }


    //
    // ПОЛУЧЕНИЕ СТАТУСА ПАЧЕК СОСТАВЛЕННЫХ ДОКУМЕНТОВ ИЗ СПИСКА
    //
    // синх. вызов отправки запроса
    public List<EdPacket> getEdPacketsStatus(AuthenticationData authData,
                                             HashMap<String, IStatusDoc> incompleteDocsCollection) {
        // Must be stored before the call, because the callback looks up each returned packet in
        // this map.
        this.incompleteDocsCollection = incompleteDocsCollection;    // сохраняем для последующих нужд CallBack-а
        try {
            setUpGetEdPacketsStatus();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
                    .findMethodByName("getEdPacketsStatus");
            // Описание тела запроса (собственно, объекты данных)
            EdPacketsRequestProtos.EdPacketsRequest.Builder document =
                    EdPacketsRequestProtos.EdPacketsRequest.newBuilder();
            document.setEnvelope(getEnvelope(authData).build());
            // Id пачек передаваемых документов
            for (Map.Entry<String, IStatusDoc> entry : incompleteDocsCollection.entrySet())
            {
                IStatusDoc packet = entry.getValue();   // Упакованный в пакет ЭРД
                // Every value in the map must be an IPackedObject, an Ed101 and a BaseObject at
                // once. Any other value throws ClassCastException, which is logged, and no request
                // is sent.
                IPackedObject iPacked = (IPackedObject)packet;
                EdPacketsRequestProtos.EdPacketsRequest.EdPacket.Builder pack =
                        EdPacketsRequestProtos.EdPacketsRequest.EdPacket.newBuilder();
                pack.setPacketOid(iPacked.getPacketOid());
                pack.setPacketHash(((Ed101)packet).getPacketHash());
                String docOid = ((BaseObject)packet).getOid();
                pack.setDocOid(docOid);
                document.addPackets(pack);
            }
            // Вызов запроса
            stub.callMethod(method, null, document.build(), done);
            tearDown();
        } catch (Exception e) {
            final String msg = "Отправка документов на уточнение статусов: ";
            log.error(msg + e.getMessage());
        }
        return getEdPacketsStatus_result;
    }

    //
    // СТАТУС ЗАЯВЛЕНИЙ/ЗАЯВОК
    //
    // синх. вызов отправки запроса (возвращает обновленный список)
    public List<Statement> getStatusStatement(AuthenticationData authData, List<Statement> statements_for_getStatusStatement) {
        try {
            setUpGetStatementsStatus();
            // Assigned after setUp and before the call, so the callback matches replies against
            // the caller's list and updates it in place.
            getStatementState_result = statements_for_getStatusStatement;
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
                    .findMethodByName("getStatementState");
            // Описание тела запроса (собственно, объекты данных)
            StateStatementRequestProtos.StateStatementRequest.Builder documents =
                    StateStatementRequestProtos.StateStatementRequest.newBuilder();
            documents.setEnvelope(getEnvelope(authData).build());
            // Id запрашиваемых документов
            for (Statement statement : statements_for_getStatusStatement)
                documents.addIds(statement.getOid());
            // Вызов запроса
            StateStatementRequestProtos.StateStatementRequest request = documents.build();
            stub.callMethod(method, null, request, done);
            tearDown();
        } catch (Exception e) {
            final String msg = "Уточнение статуса заявления/заявки: ";
            log.error(msg + e.getMessage());
        }
        return getStatementState_result;
    }
    // Инфраструктура для выполнения удаленного вызова
    private void setUpGetStatementsStatus() throws Exception {
        // CallBack функция на прием ответа от сервера
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message msg) {
                StatementResultsProtos.StatementResults result = (StatementResultsProtos.StatementResults) msg;
                // Ищем в массиве принятых пакетов ответ на наш запрос, разбираем документ результата
                if ((result.getEnvelope().getResult().toString() == "Ok") &&
                    requestId.equals(result.getEnvelope().getRequestId())) {
                    // Разбираем структуру полученных данных
                    List<StatementResultsProtos.StatementResults.StatementResult> results = result.getResultsList();
                    if (results.size() != 0) {
                        boolean docProcessed = false;
                        // Перебираем полученные результаты
                        for (StatementResultsProtos.StatementResults.StatementResult resultStatementStatus : results) {
                            // Пытаемся определить документ, для которого получен ответ
                            for (Statement statement_for_getStatementStatus : getStatementState_result) {
                                // Every statement in the list with a matching oid is updated, so
                                // duplicate oids are all changed. The comment is replaced only
                                // when the reply's comment is not empty.
                                if (statement_for_getStatementStatus.getOid().equals(resultStatementStatus.getOid())) {
                                    // Получены данные по нужному нам документу
                                    docProcessed = true;
                                    if (!resultStatementStatus.getComment().isEmpty())
                                        statement_for_getStatementStatus.setComment(resultStatementStatus.getComment());
                                    DocCompleteInfo objInfo_for_getStatementStatus = new DocCompleteInfo();
                                    if (!resultStatementStatus.getOidBank().isEmpty())
                                        objInfo_for_getStatementStatus.setBankOid(resultStatementStatus.getOidBank());
                                    if (!resultStatementStatus.getCompleteTime().isEmpty())
                                        objInfo_for_getStatementStatus.setCompleteTime(new Date(Long.parseLong(
                                                resultStatementStatus.getCompleteTime())));
                                    if (resultStatementStatus.getOperatorCode() > 0)
                                        objInfo_for_getStatementStatus.setOperatorCode(resultStatementStatus.getOperatorCode());
                                    if (!resultStatementStatus.getOperatorName().isEmpty())
                                        objInfo_for_getStatementStatus.setOperatorName(resultStatementStatus.getOperatorName());
                                    // Statement replies also carry a signature, which is copied
                                    // into DocCompleteInfo when non-empty.
                                    if (!resultStatementStatus.getSignature().isEmpty())
                                        objInfo_for_getStatementStatus.setSignature(resultStatementStatus.getSignature());
                                    statement_for_getStatementStatus.setDocCompleteInfo(objInfo_for_getStatementStatus);
                                    // Codes 0 to 6 map to the labels below. Any other code keeps
                                    // the previous status.
                                    switch (resultStatementStatus.getStatus()){
                                        case 0:
                                            statement_for_getStatementStatus.setStatus("новый");
                                            break;
                                        case 1:
                                            statement_for_getStatementStatus.setStatus("подписан");
                                            break;
                                        case 2:
                                            statement_for_getStatementStatus.setStatus("доставлен");
                                            break;
                                        case 3:
                                            statement_for_getStatementStatus.setStatus("на исполнении");
                                            break;
                                        case 4:
                                            statement_for_getStatementStatus.setStatus("исполнен");
                                            break;
                                        case 5:
                                            statement_for_getStatementStatus.setStatus("отвергнут");
                                            break;
                                        case 6:
                                            statement_for_getStatementStatus.setStatus("не найден");
                                            break;
                                        default:
                                            break;
                                    }
                                }

                            }
                        }
                        if (docProcessed)
                            setState(true, "OK");
                        else {
                            setState(false, "Результат неизвестен!");
                            getStatementState_result = null;
                        }
                    } else {
                        setState(false, "Результат неизвестен!");
                        getStatementState_result = null;
                    }
                } else {
                    getStatementState_result = null;
                    if (!requestId.equals(result.getEnvelope().getRequestId()))
                        setState(false,
                                "Ошибка! Не совпадают ид запроса и ответа!");
                    else
                        setState(false, result.getEnvelope().getErrorMsg());
                }
            }
        };
        //
        // Непоср. вызов запроса
        //
        channel = new RpcChannel() {
            @Override
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   Message request, Message responsePrototype, RpcCallback<Message> done) {
                call(request, responsePrototype, "getStatementState");
                return;
            }
        };
    }

    //
    //  ОТПРАВКА ДОКУМЕНТА (ЗАЯВКИ/ЗАЯВЛЕНИЯ)
    //
    // Основной метод вызова
    public Statement sendStatement(AuthenticationData authData,
                                            Statement statement, Sign aSign) {
        try {
            setUpSendStatement();
            // Assigned before the call because the callback compares the reply's oid with this
            // statement's oid.
            statement_for_send = statement;
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
                    .findMethodByName("sendStatement");
            // Описание тела запроса (собственно, объекты данных)
            SendStatementRequestProtos.SendStatementRequest.Builder document =
                    SendStatementRequestProtos.SendStatementRequest.newBuilder();
            document.setEnvelope(getEnvelope(authData).build());
            // Документ
            convertStatement(document, statement);
            document.setSignature(ByteString.copyFrom(aSign.getSignature()));
            document.setOwner(aSign.getOwner());
            document.setAlgName(aSign.getAlgName());
            // The signing time is formatted by Utils.dateTimeToString, not by this class's
            // formatter.
            document.setSignTm(Utils.dateTimeToString(aSign.getSigned()));
            // Вызов запроса
            stub.callMethod(method, null, document.build(), done);
            tearDown();
        } catch (Exception e) {
            final String msg = "Отправка заявления/заявки: ";
            log.error(msg + e.getMessage());
        }
        return statement_for_send;
    }

    // Функция заполнения запроса данными объекта-заявки/заявления
    private void convertStatement(SendStatementRequestProtos.SendStatementRequest.Builder document,
                                  Statement statement) throws IOException {
        // The statement's dictionary must be set, because its id tells the server which form the
        // field values belong to.
        document.setOid(statement.getOid());
        document.setIdDic(statement.getStatementDic().getId());
        document.setCreated(Utils.DateToString(statement.getCreated()));
        document.setAccount(statement.getAccount());
        // Поля заполнения
        for (StatementField statementField : statement.getFields()) {
            StatementFieldProtos.StatementField.Builder field =
                    StatementFieldProtos.StatementField.newBuilder();
            // Each field is sent as its dictionary field id plus its value. The dictionary field
            // and the value must be non-null.
            field.setId(statementField.getDicField().getId());
            field.setValue(statementField.getFieldValue());
            document.addFields(field);

        }
    }

    // Функция упр-я транспортом и вызова удаленной процедуры
    private void setUpSendStatement() throws Exception {
        // CallBack функция на прием ответа от сервера
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message msg) {
                StatementResultsProtos.StatementResults result =
                        (StatementResultsProtos.StatementResults) msg;
                // Ищем в массиве принятых пакетов ответ на наш запрос, разбираем документ результата
                if ((result.getEnvelope().getResult().toString() == "Ok") &&
                        requestId.equals(result.getEnvelope().getRequestId())) {
                    // Разбираем структуру полученных данных
                    List<StatementResultsProtos.StatementResults.StatementResult> results = result.getResultsList();
                    if (results.size() != 0) {
                        // иниц. флаг результата ответа от сервера
                        boolean docProcessed = false;
                        // Перебираем полученные результаты
                        for (StatementResultsProtos.StatementResults.StatementResult res : results) {
                            // Пытаемся определить документ, для которого получен ответ
                            String docOid = res.getOid();
                            // Only the entry whose oid matches the sent statement is applied.
                            // Other entries are ignored.
                            if (statement_for_send.getOid().equals(docOid)) {

                                // Получены данные по нужному нам документу
                                docProcessed = true;
                                statement_for_send.setSentTime(new Date());
                                statement_for_send.setComment(res.getComment());
                                // Извлечение данных об исполнении
                                DocCompleteInfo completeInfo = new DocCompleteInfo();
                                if (!res.getOidBank().isEmpty())
                                    completeInfo.setBankOid(res.getOidBank());
                                if (!res.getCompleteTime().isEmpty())
                                    completeInfo.setCompleteTime(new Date(Long.parseLong(res.getCompleteTime())));
                                if (res.getOperatorCode() > 0)
                                    completeInfo.setOperatorCode(res.getOperatorCode());
                                if (!res.getOperatorName().isEmpty())
                                    completeInfo.setOperatorName(res.getOperatorName());
                                if (!res.getSignature().isEmpty())
                                    completeInfo.setSignature(res.getSignature());
                                // The completion info replaces any earlier one on the statement.
                                // The comment was already set unconditionally a few steps above,
                                // and the step below only rewrites it with the same non-empty
                                // text.
                                statement_for_send.setDocCompleteInfo(completeInfo);
                                // Комментарий
                                if (!res.getComment().isEmpty())
                                    statement_for_send.setComment(res.getComment());
                                switch (res.getStatus()){
                                    case 0:
                                        statement_for_send.setStatus("новый");
                                        break;
                                    case 1:
                                        statement_for_send.setStatus("подписан");
                                        break;
                                    case 2:
                                        statement_for_send.setStatus("доставлен");
                                        break;
                                    case 3:
                                        statement_for_send.setStatus("на исполнении");
                                        break;
                                    case 4:
                                        statement_for_send.setStatus("исполнен");
                                        break;
                                    case 5:
                                        statement_for_send.setStatus("отвергнут");
                                        break;
                                    case 6:
                                        statement_for_send.setStatus("не найден");
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                        if (docProcessed)
                            setState(true, "OK");
                        else {
                            setState(false, "Результат неизвестен!");
                            statement_for_send = null;
                        }
                    } else {
                        setState(false, "Результат неизвестен!");
                        statement_for_send = null;
                    }
                } else {
                    statement_for_send = null;
                    if (!requestId.equals(result.getEnvelope().getRequestId()))
                        setState(false,
                                "Ошибка! Не совпадают ид запроса и ответа!");
                    else
                        setState(false, result.getEnvelope().getErrorMsg());
                }
            }
        };
        //
        // Непоср. вызов запроса
        //
        channel = new RpcChannel() {
            @Override
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   Message request, Message responsePrototype, RpcCallback<Message> done) {
                call(request, responsePrototype, "sendStatement");
                return;
            }
        };
    }

    //
    // ЗАПРОС СТАТУСА КАССОВЫХ ДОКУМЕНТОВ
    //
    // синх. вызов отправки запроса (возвращает обновленный список)
    public List<Cash> getStatusCash(AuthenticationData authData, List<Cash> cashStatement_for_getStatus) {
        try {
            setUpGetCashsStatus();
            // Assigned after setUp and before the call so the callback updates the caller's cash
            // documents in place.
            getCashState_result = cashStatement_for_getStatus;
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
                    .findMethodByName("getCashState");
            // Описание тела запроса (собственно, объекты данных)
            StateCashRequestProtos.StateCashRequest.Builder documents =
                    StateCashRequestProtos.StateCashRequest.newBuilder();
            documents.setEnvelope(getEnvelope(authData).build());
            // Документ
            for (Cash cashSt : cashStatement_for_getStatus)
                documents.addIds(cashSt.getOid());
            // Вызов запроса
            StateCashRequestProtos.StateCashRequest request = documents.build();
            stub.callMethod(method, null, request, done);
            tearDown();
        } catch (Exception e) {
            final String msg = "Уточнение статуса заявления/заявки: ";
            log.error(msg + e.getMessage());
        }
        return getCashState_result;
    }

    
    
	
	
	
	
	
		
	
	
	private void setUpGetCashsStatus() throws Exception{
	   done = new RpcCallback <Message>()  {
			public void run (Message message) {
				// Same structure as the statement status callback, applied to cash documents.
				CashResultsProtos.CashResults response = (CashResultsProtos.CashResults)message;
				
				if ( (response.getEnvelope().getResult().toString() == "Ok") && (requestId.equals(response.getEnvelope().getRequestId()))) {  //success

						List <CashResultsProtos.CashResults.CashResult> a = response.getResultsList();
						if(a.size()!=0){
							Iterator<CashResultsProtos.CashResults.CashResult> iterator = a.iterator();
							boolean isOK=false;
							 while (iterator.hasNext()) {
								 CashResultsProtos.CashResults.CashResult cashResult=iterator.next();
								 // Every cash document with a matching oid is updated. Codes 0 to
								 // 6 map to status labels, and any other code keeps the previous
								 // status because the switch has no default.
								 for(Cash cash_serv:getCashState_result){
									 if(cash_serv.getOid().equals(cashResult.getOid())){
										 isOK=true;
										 if(!cashResult.getComment().isEmpty())cash_serv.setComment(cashResult.getComment());
										 DocCompleteInfo docCompleteInfo=new DocCompleteInfo();  
										 if(!cashResult.getOidBank().isEmpty())docCompleteInfo.setBankOid(cashResult.getOidBank());  
										 // The completion time is milliseconds since the epoch in
										 // text form, parsed with Long.parseLong.
										 if(!cashResult.getCompleteTime().isEmpty())docCompleteInfo.setCompleteTime(new Date(Long.parseLong(cashResult.getCompleteTime())));  
										 if(cashResult.getOperatorCode()>0)docCompleteInfo.setOperatorCode(cashResult.getOperatorCode());  
										 if(!cashResult.getOperatorName().isEmpty())docCompleteInfo.setOperatorName(cashResult.getOperatorName());  
										 if(!cashResult.getSignature().isEmpty())docCompleteInfo.setSignature(cashResult.getSignature());  
										 cash_serv.setDocCompleteInfo(docCompleteInfo);
										 switch(cashResult.getStatus()){
										 	case 0:{
										 			cash_serv.setStatus("новый");
										 			break;
										 		   }
										 	case 1:{
										 			cash_serv.setStatus("подписан");
										 			break;
										 		   }
										 	case 2:{
									 			cash_serv.setStatus("доставлен");
									 			break;
									 		   }
										 	case 3:{
									 			cash_serv.setStatus("на исполнении");
									 			break;
									 		   }
										 	case 4:{
									 			cash_serv.setStatus("исполнен");
									 			break;
									 		   }
										 	case 5:{
									 			cash_serv.setStatus("отвергнут");
									 			break;
									 		   }
										 	case 6:{
									 			cash_serv.setStatus("не найден");
									 			break;
									 		   }
								 		}
								 	}
								 }
							 }
						
							 // Success needs at least one matching document. Otherwise the list
							 // reference becomes null, while documents already changed keep their
							 // changes.
							 if(isOK)setState(true, "OK");
							 else {
								 setState(false, "Результат неизвестен!");
								 getCashState_result=null;
							 }
						 }
						 else {
							 setState(false, "Результат неизвестен!");
							 getCashState_result=null;
						 }
				}
				else{
					getCashState_result=null;
					if(!requestId.equals(response.getEnvelope().getRequestId())){
						setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
					} 
					else{
					   setState(false, response.getEnvelope().getErrorMsg());
					}
				}
			}
	   };
	
	  channel = new RpcChannel() {
	    public void callMethod (Descriptors.MethodDescriptor method, RpcController controller, Message request, final Message responsePrototype, RpcCallback <Message> done) {
	    	call(request, responsePrototype, "getCashState");
	    }
	   };
	}
	
	private void convertCash(SendCashRequestProtos.SendCashRequest.Builder sendCashRequest, Cash cash) throws IOException{
       	// The cash dictionary, creation time, account and every field value must be non-null. The
       	// creation time is formatted by Utils.DateToString.
       	sendCashRequest.setOid(cash.getOid());
       	sendCashRequest.setIdDic(cash.getCashDic().getId());
       	sendCashRequest.setCreated(Utils.DateToString(cash.getCreated()));
       	sendCashRequest.setAccount(cash.getAccount());
       	     
		for (CashField f: cash.getFields()) {
			CashFieldProtos.CashField.Builder cashField=CashFieldProtos.CashField.newBuilder();
			cashField.setId(f.getDicField().getId());
		    cashField.setValue(f.getFieldValue());
		    sendCashRequest.addFields(cashField);
		}
	}
	
	
	private void setUpSendCash() throws Exception{
		   done = new RpcCallback <Message>()  {
				public void run (Message message) {
					// Applies the reply to cash_for_send only when an entry's oid matches it.
					// Without a match the reply counts as failure and the result becomes null.
					CashResultsProtos.CashResults response = (CashResultsProtos.CashResults)message;
					if ( (response.getEnvelope().getResult().toString() == "Ok") && (requestId.equals(response.getEnvelope().getRequestId()))) {  //success
						
							List <CashResultsProtos.CashResults.CashResult> a=response.getResultsList();
							if(a.size()!=0){
							Iterator<CashResultsProtos.CashResults.CashResult> iterator = a.iterator();
							boolean isOK=false;
							 while (iterator.hasNext()) {
								 CashResultsProtos.CashResults.CashResult cashResult=iterator.next();
								 String key=cashResult.getOid();
								 if(cash_for_send.getOid().equals(key)){
									 isOK=true;
									 cash_for_send.setSentTime(new Date());
									 cash_for_send.setComment(cashResult.getComment());
									 DocCompleteInfo	docCompleteInfo=new DocCompleteInfo();  
									 if(!cashResult.getOidBank().isEmpty())docCompleteInfo.setBankOid(cashResult.getOidBank());  
									 if(!cashResult.getCompleteTime().isEmpty())docCompleteInfo.setCompleteTime(new Date(Long.parseLong(cashResult.getCompleteTime())));  
									 if(cashResult.getOperatorCode()>0)docCompleteInfo.setOperatorCode(cashResult.getOperatorCode());  
									 if(!cashResult.getOperatorName().isEmpty())docCompleteInfo.setOperatorName(cashResult.getOperatorName());  
									 if(!cashResult.getSignature().isEmpty())docCompleteInfo.setSignature(cashResult.getSignature());  
									 cash_for_send.setDocCompleteInfo(docCompleteInfo);
									 if(!cashResult.getComment().isEmpty()) cash_for_send.setComment(cashResult.getComment());
									 switch(cashResult.getStatus()){
									 case 0: cash_for_send.setStatus("новый"); break; 
									 case 1: cash_for_send.setStatus("подписан"); break;
									 case 2: cash_for_send.setStatus("доставлен"); break;
									 case 3: cash_for_send.setStatus("на исполнении"); break;
									 case 4: cash_for_send.setStatus("исполнен"); break;
									 case 5: cash_for_send.setStatus("отвергнут"); break;
									 case 6: cash_for_send.setStatus("не найден"); break;
									 }
								 	}
							 }
						
							 if(isOK)setState(true, "OK");
							 else {
								 setState(false, "Результат неизвестен!");
								 cash_for_send=null;
							 }
						 }
						 else {
							 setState(false, "Результат неизвестен!");
							 cash_for_send=null;
						 }
					}
					else{
						cash_for_send=null;
						if(!requestId.equals(response.getEnvelope().getRequestId())){
							setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
						} 
						else{
						   setState(false, response.getEnvelope().getErrorMsg());
						}
					}
				}
		   };
		
		  channel = new RpcChannel() {
		    public void callMethod (Descriptors.MethodDescriptor method, RpcController controller, Message request, final Message responsePrototype, RpcCallback <Message> done) {
		    	call(request,responsePrototype,"sendCash");
		    }
		   };
		}
	
	
	public Cash sendCash(AuthenticationData authenticationData,
			Cash cash,
			Sign sign){
		try{
			setUpSendCash();
			// Assigned before the call so the callback can match the reply against this cash
			// document.
			cash_for_send =cash;
		    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
		    Descriptors.MethodDescriptor method= ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendCash");
		    SendCashRequestProtos.SendCashRequest.Builder sendCashRequest = SendCashRequestProtos.SendCashRequest.newBuilder();
		    sendCashRequest.setEnvelope(getEnvelope(authenticationData).build());
		    convertCash(sendCashRequest,cash);
		    sendCashRequest.setSignature(ByteString.copyFrom(sign.getSignature()));
		    sendCashRequest.setOwner(sign.getOwner());
		    sendCashRequest.setAlgName(sign.getAlgName());
		    // The signing time is formatted by Utils.dateTimeToString and sent next to the
		    // signature bytes, owner and algorithm name.
		    sendCashRequest.setSignTm(Utils.dateTimeToString(sign.getSigned()));
		    SendCashRequestProtos.SendCashRequest r = sendCashRequest.build();
		    service.callMethod(method, null, r, done);
		    tearDown();
		}
		catch(Exception e){
			log.error("Отправка заявления/заявки: "+e.getMessage());
		}    
		return cash_for_send;

    } 
	
	
	public List<Credit> getStatusCredit(AuthenticationData authenticationData,
			List<Credit> creditlist){
		try{
			setUpGetCreditsStatus();
			// Assigned after setUp and before the call so the callback updates the caller's
			// credits in place.
			getCreditState_result=creditlist;
		    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
		    Descriptors.MethodDescriptor method= ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getCreditState");
		    StateCreditRequestProtos.StateCreditRequest.Builder creditRequest=StateCreditRequestProtos.StateCreditRequest.newBuilder();
		    creditRequest.setEnvelope(getEnvelope(authenticationData).build());
			for(Credit c:creditlist) creditRequest.addIds(c.getOid());
		    StateCreditRequestProtos.StateCreditRequest r = creditRequest.build();
		    service.callMethod(method, null, r, done);
		    tearDown();
		}
		catch(Exception e){
			log.error("Уточнение статуса заявления/заявки на кредит: "+e.getMessage());
		}    
		return getCreditState_result;
    } 	
	
	
	
	private void setUpGetCreditsStatus() throws Exception{
		   done = new RpcCallback <Message>()  {
				public void run (Message message) {
					// Same matching scheme as the other status callbacks. A completed credit (code
					// 4) may additionally create and store records, depending on its dictionary
					// id.
					CreditResultsProtos.CreditResults response = (CreditResultsProtos.CreditResults)message;
					
					if ( (response.getEnvelope().getResult().toString() == "Ok") && (requestId.equals(response.getEnvelope().getRequestId()))) {  //success

							List <CreditResultsProtos.CreditResults.CreditResult> a = response.getResultList();
							if(a.size()!=0){
								Iterator<CreditResultsProtos.CreditResults.CreditResult> iterator = a.iterator();
								boolean isOK=false;
								 while (iterator.hasNext()) {
									 CreditResultsProtos.CreditResults.CreditResult creditResult=iterator.next();
									 for(Credit credit_serv:getCreditState_result){
										 if(credit_serv.getOid().equals(creditResult.getOid())){
											 isOK=true;
											 if(!creditResult.getComment().isEmpty())credit_serv.setComment(creditResult.getComment());
											 DocCompleteInfo docCompleteInfo=new DocCompleteInfo();  
											 if(!creditResult.getOidBank().isEmpty())docCompleteInfo.setBankOid(creditResult.getOidBank());  
											 if(!creditResult.getCompleteTime().isEmpty())docCompleteInfo.setCompleteTime(new Date(Long.parseLong(creditResult.getCompleteTime())));  
											 if(creditResult.getOperatorCode()>0)docCompleteInfo.setOperatorCode(creditResult.getOperatorCode());  
											 if(!creditResult.getOperatorName().isEmpty())docCompleteInfo.setOperatorName(creditResult.getOperatorName());  
											 if(!creditResult.getSignature().isEmpty())docCompleteInfo.setSignature(creditResult.getSignature());  
											 credit_serv.setDocCompleteInfo(docCompleteInfo);
											 
											 switch(creditResult.getStatus()){
											 	case 0:{
											 			credit_serv.setStatus("новый");
											 			break;
											 		   }
											 	case 1:{
											 			credit_serv.setStatus("подписан");
											 			break;
											 		   }
											 	case 2:{
										 			credit_serv.setStatus("доставлен");
										 			break;
										 		   }
											 	case 3:{
										 			credit_serv.setStatus("на исполнении");
										 			break;
										 		   }
											 	case 4:{
												    // The status from before the update is kept, so it
												    // can be restored if storing the extra records
												    // fails.
												    String statusBefore = credit_serv.getStatus();
												    credit_serv.setStatus("исполнен");
												    // On completion, dictionary id 1 saves the credit
												    // from makeUrgent plus its file, id 2 saves only the
												    // file. On a DatabaseException the credit keeps its
												    // old status, so the next exchange asks for it again.
												    try {
													    // The credit's dictionary must be non-null here, or
													    // a NullPointerException ends the callback and call
													    // reports a failed state.
													    if (credit_serv.getCreditDic().getId() == 1) {
													    	makeUrgentCommitment(credit_serv, creditResult);
													    }
													    if (credit_serv.getCreditDic().getId() == 2) {
													    	saveUrgentCommitmentPDF(credit_serv, creditResult);
													    }
												    } catch (DatabaseException e) {
														e.printStackTrace();
														// Restores the earlier status after a
														// DatabaseException, so the credit does not appear
														// completed locally.
														credit_serv.setStatus(statusBefore);
													}
										 			break;
										 		   }
											 	case 5:{
										 			credit_serv.setStatus("отвергнут");
										 			break;
										 		   }
											 	case 6:{
										 			credit_serv.setStatus("не найден");
										 			break;
										 		   }
									 		}
									 	}
									 }
								 }
							
								 // Success needs at least one matching credit. Otherwise the list
								 // reference becomes null.
								 if(isOK)setState(true, "OK");
								 else {
									 setState(false, "Результат неизвестен!");
									 getCreditState_result=null;
								 }
							 }
							 else {
								 setState(false, "Результат неизвестен!");
								 getCreditState_result=null;
							 }


					}
					else{
						getCreditState_result=null;
						if(!requestId.equals(response.getEnvelope().getRequestId())){
						setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
						} 
						else {
							setState(false, response.getEnvelope().getErrorMsg());
						}
					}
				}
		   };
		
		  channel = new RpcChannel() {
		    public void callMethod (Descriptors.MethodDescriptor method, RpcController controller, Message request, final Message responsePrototype, RpcCallback <Message> done) {
		    	call(request, responsePrototype, "getCreditState");
		    }
		   };
		}
	
	/**
	 * Writes the bytes to filePath, relative to the working directory when not absolute, and
	 * replaces any existing file. It returns false after an IOException, including failure to open
	 * the file, and true once the bytes are written and the stream is closed.
	 */
	public boolean saveCredit(String filePath, ByteString file){
        try {
				FileOutputStream fos = new FileOutputStream(filePath);
				try {
					fos.write(file.toByteArray());
				} finally {
					fos.close();
				}
		    	log.info("Сохранено "+file.size()+" байт в "+filePath);			
			} 
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		System.out.println("Urgent Commitment "+filePath);
        return true;
   	 } 
	
	
	/**
	 * Both providers are obtained once, when the instance is created, and are used only by the
	 * credit completion steps.
	 */
	private CreditProvider provider = CreditProvider.getProvider();
	private CreditDicProvider creditDicProvider = CreditDicProvider.getProvider();
	
	private void saveUrgentCommitmentPDF(Credit credit, CreditResultsProtos.CreditResults.CreditResult creditResult) throws DatabaseException {
		 System.out.println("========================================================");
		 System.out.println(credit);
		 System.out.println(creditResult.getMessage());
		 // The file name is the credit oid followed by "_signed_signed.pdf". Example: oid "abc"
		 // gives "abc_signed_signed.pdf" in the working directory.
		 boolean isOK = saveCredit(credit.getOid() + "_signed_signed.pdf", creditResult.getFile());
		 // When the status callback then finds its matched credit, it overwrites this state with
		 // true/"OK", so this message is not what the caller sees after getStatusCredit.
		 if(isOK)setState(true, "received Urgent Commitment");
	     System.out.println("---------------------------------------");
	}
	
	private void makeUrgentCommitment(Credit credit, CreditResultsProtos.CreditResults.CreditResult creditResult) throws DatabaseException {
		// The new credit is stored before its file is written. A DatabaseException from save skips
		// the file, while a failed file write only returns false and throws nothing.
		Credit mycredit = makeUrgent(credit, creditResult);
		 provider.save(mycredit);
		 boolean isOK = saveCredit( mycredit.getOid()+".pdf", creditResult.getFile());
		 if(isOK)setState(true, "UrgentCommitment "+mycredit.getOid()+".pdf received");
	}
	
	
	private Credit makeUrgent(Credit credit, CreditResultsProtos.CreditResults.CreditResult cr) throws DatabaseException {
		// The new credit gets a random UUID as oid, so it never reuses the oid of the credit it
		// was made from.
		String oid = UUID.randomUUID().toString();
		Credit credit2 = new Credit();
		credit2.setOid(oid);
		credit2.setStatus(null);
		credit2.setAccount(credit.getAccount());
		credit2.setCreated(credit.getCreated());
		credit2.setCreated(new Date());
		credit2.setStatus("новый");
		credit2.setVerificationStatus(VerificationStatus.OK);
		// The dictionary with id 2 is loaded through creditDicProvider. This is the same id that
		// sendCredit checks before attaching a signed PDF.
		credit2.setCreditDic(creditDicProvider.getCreditDicById(2));
		List<CreditField> fields = new ArrayList<CreditField>();
		
		CreditField f;
		// Thirteen fields, numbered 101 to 113, are created. Each gets its own random UUID, a
		// value from the reply and a field definition with the type name and label given inline.
		f = new CreditField(UUID.randomUUID().toString(), cr.getUrgent().getAgreementNumber(),
				new CreditDicField(101, 2, "string", "Номер договора об открытии кредитной линии", 50));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getUrgent().getAgreementDate(),
				new CreditDicField(102, 2, "date", "Дата договора об открытии кредитной линии", 10));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getUgrentDate(),
				new CreditDicField(103, 2, "date", "Дата срочного обязательства", 10));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getUrgentSum(),
				new CreditDicField(104, 2, "string", "Сумма срочного обязательства, руб.", 16));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getUrgentBet(),
				new CreditDicField(105, 2, "string", "Ставка, %", 16));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getLoanerAddress(),
				new CreditDicField(106, 2, "string", "Адрес заемщика", 500));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getLoanerPhone(),
				new CreditDicField(107, 2, "string", "Телефон заемщика", 50));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getAccountPrincipal(),
				new CreditDicField(108, 2, "account", "Счет основного долга", 20));
		fields.add(f);

		f = new CreditField(UUID.randomUUID().toString(), cr.getAccountUsing(),
				new CreditDicField(109, 2, "account", "Счет начислений за пользование кредитом", 20));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getLoanDate(),
				new CreditDicField(110, 2, "date", "Дата полного погашения кредита", 10));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getLender(),
				new CreditDicField(111, 2, "string", "Кредитор", 160));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getBranch(),
				new CreditDicField(112, 2, "string", "Филиал", 160));
		fields.add(f);
		
		f = new CreditField(UUID.randomUUID().toString(), cr.getLoaner(),
				new CreditDicField(113, 2, "string", "Заемщик", 160));
		fields.add(f);
		
		credit2.setFields(fields);
		return credit2;
		
	}
	
	private void convertCredit(SendCreditRequestProtos.SendCreditRequest.Builder c, Credit credit) throws IOException {
		// The dictionary, creation time, account and every field value must be non-null. The
		// creation time is formatted by Utils.DateToString.
		c.setOid(credit.getOid());
		c.setIdDic(credit.getCreditDic().getId());
		c.setCreated(Utils.DateToString(credit.getCreated()));
		c.setAccount(credit.getAccount());
		for (CreditField cf : credit.getFields()) {
			CreditFieldProtos.CreditField.Builder cfb = CreditFieldProtos.CreditField.newBuilder();
			cfb.setId(cf.getDicField().getId());
			cfb.setValue(cf.getFieldValue());
			c.addFields(cfb);
		}
	}

	private void setUpSendCredit() throws Exception {
		done = new RpcCallback<Message>() {
			public void run(Message message) {
				CreditResultsProtos.CreditResults msg = (CreditResultsProtos.CreditResults) message;
				// A refusal or id mismatch sets the result to null and returns early. The mismatch
				// message takes precedence over the server's error text.
				if (msg.getEnvelope().getResult().toString()!="Ok" || !requestId.equals(msg.getEnvelope().getRequestId())) {
					credit_for_send=null;
					if(!requestId.equals(msg.getEnvelope().getRequestId())) setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
					else setState(false, msg.getEnvelope().getErrorMsg());
					return;
				}
				List<CreditResultsProtos.CreditResults.CreditResult> crl = msg.getResultList();
				// An empty result list counts as failure and the result becomes null.
				if(crl.size()==0) {
					setState(false,  "Результат неизвестен!");
					credit_for_send=null;
					return;
				}
				boolean result = false;
				for (CreditResultsProtos.CreditResults.CreditResult cr : crl) {
					String id = cr.getOid();
					// Entries for other oids are skipped. Every entry matching the sent credit is
					// applied, and the last one wins.
					if(!credit_for_send.getOid().equals(id)) continue;
					result=true;
				
					credit_for_send.setSentTime(new Date());
					credit_for_send.setComment(cr.getComment());
					DocCompleteInfo docComplete = new DocCompleteInfo();
					
					if (!cr.getOidBank().isEmpty()){
						String oidBank = cr.getOidBank();
						docComplete.setBankOid(oidBank);
					}
					if (!cr.getCompleteTime().isEmpty()){
						// The completion time is milliseconds since the epoch in text form.
						// Non-numeric text ends the callback with a NumberFormatException, which
						// call reports as a failed state.
						Date date = new Date(Long.parseLong(cr.getCompleteTime()));
						docComplete.setCompleteTime(date);
					}
					if (cr.getOperatorCode() > 0){
						int operatorCode = cr.getOperatorCode();
						docComplete.setOperatorCode(operatorCode);
					}
					if (!cr.getOperatorName().isEmpty()) {
						String operatorName = cr.getOperatorName();
						docComplete.setOperatorName(operatorName);
					}
					if (!cr.getSignature().isEmpty()) {
						String sign = cr.getSignature();
						docComplete.setSignature(sign);
					}
					credit_for_send.setDocCompleteInfo(docComplete);
				
				
					if (!cr.getComment().isEmpty()){
						credit_for_send.setComment(cr.getComment());
					}
				
					// Codes 0 to 6 map to status labels. Any other code keeps the previous status.
					switch (cr.getStatus()) {
					case 0:
						credit_for_send.setStatus("новый");
						break;
					case 1:
						credit_for_send.setStatus("подписан");
						break;
					case 2:
						credit_for_send.setStatus("доставлен");
						break;
					case 3:
						credit_for_send.setStatus("на исполнении");
						break;
					case 4:
						credit_for_send.setStatus("исполнен");
						break;
					case 5:
						credit_for_send.setStatus("отвергнут");
						break;
					case 6:
						credit_for_send.setStatus("не найден");
						
					}
				
				}
				if(result) setState(true, "OK");
				else {
					setState(false,  "Результат неизвестен!");
					credit_for_send=null;
				}
				
			}
		};
		
		channel = new RpcChannel() {
			@Override
			public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
					Message request, Message responsePrototype, RpcCallback<Message> done) {
				call(request, responsePrototype, "sendCredit");
			}
		};
	}	
	
	public Credit sendCredit(AuthenticationData authData, Credit credit, Sign sign) {
		try {
			setUpSendCredit();
			// Assigned before the call so the callback can match the reply against this credit.
			credit_for_send=credit;
			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			
			Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendCredit");	
			SendCreditRequestProtos.SendCreditRequest.Builder c = SendCreditRequestProtos.SendCreditRequest.newBuilder();
			c.setEnvelope(getEnvelope(authData).build());
			
			convertCredit(c,credit);
			
			// For dictionary 2, a file named by the oid plus "_signed.pdf" in the working
			// directory is attached with its hash and name when it exists. Otherwise the credit
			// goes out without a file.
			if(credit.getCreditDic().getId()==2){
				 String fileName = credit.getOid() +"_signed"+".pdf";

				 if(Utils.isFileExists(fileName)){
				   byte[] bb = Utils.readFileToByte(fileName);
				   c.setFilePDF(ByteString.copyFrom(bb));
				   c.setFileHash(Utils.byteToMd5(bb));
				   c.setFileName(fileName);
				 }
			}
			
			c.setSignature(ByteString.copyFrom(sign.getSignature()));
			c.setOwner(sign.getOwner());
			c.setAlgName(sign.getAlgName());
			c.setSignTm(Utils.dateTimeToString(sign.getSigned()));
			
			SendCreditRequestProtos.SendCreditRequest request = c.build();

			stub.callMethod(method, null, request, done);
			tearDown();
		} catch (Exception ex) {
			log.error("Отправка заявления/заявки: "+ex.getMessage());
		}
		// Returns the same Credit updated in place, null when the server did not confirm it, or
		// the unchanged input when the exchange failed before the callback ran.
		return credit_for_send;
	}


}
