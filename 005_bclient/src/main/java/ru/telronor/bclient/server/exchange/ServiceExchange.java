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
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.ClientAccess;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.DocStatus;
import ru.telronor.bclient.net.EdPacket;
import ru.telronor.bclient.net.IExchange;
import ru.telronor.bclient.net.Packet;
import ru.telronor.bclient.net.VersionInfo;
import ru.telronor.bclient.protos.exchange.AccessProtos;
import ru.telronor.bclient.protos.exchange.AccessResponseProtos;
import ru.telronor.bclient.protos.exchange.AuthenticationDataProtos;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.RemoteDateProtos;
import ru.telronor.bclient.protos.exchange.SendProcessListRequestProtos;
import ru.telronor.bclient.protos.exchange.SendZpDocRequestProtos;
import ru.telronor.bclient.protos.exchange.ZpRecepientProtos;

/**
 * Each call keeps its state in instance fields (done, channel, requestId, state and the *_result
 * fields), so one instance must not run two calls at the same time; a second call would replace
 * the callback and request id of the first.
 */
public class ServiceExchange {

	private Log log = LogFactory.getLog(ServiceExchange.class);

	private static final byte REQUEST_VER = 2;
	private static final byte[] REQUEST_MAGIC = { 0x03, 0x0f, 0x0a, 0x07, 0x0e, 0x0d };

	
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
	 * out" message; other failures leave it unchanged.
	 */
	private boolean connectin_result = true;
	
	/**
	 * The *_result fields are written only on success, so after a failed call they still hold the
	 * value from an earlier call (or the initial value); callers must check getState().
	 */
	private String remoteDate_result = ""; 
	private String lastSprUpdateDate_result = "";
	
	private ClientAccess clientAccess_result;
	
	
	private Letter letter_for_send;
	private List<Letter> getLetter_result;
	private List<Letter> getLetterState_result;
	
	private ZpDoc zpDoc_for_send;
	private List<ZpDoc> zpDocs_for_get_status;

	private Extract[] getExtracts_result;
	
	private Cash cash_for_send;
	private List<Cash> getCashState_result;

	private Credit credit_for_send;
	private List<Credit> getCreditState_result;

	private Statement statement_for_send;
	private List<Statement> getStatementState_result;

	private List<BankLoad> sprBankLoad_result;

	private VersionInfo versionInfo_result;

	private DocStatus baseObject_for_send;
	private Packet packetStatus_result;
	private DocStatus docStatus_result;
	private DocCompleteInfo docCompleteInfo_result;
	
	private DocumentConfirm docConfirm_result;

	
	private List<EdPacket> getEdPacketsStatus_result; 
	private HashMap<String, IStatusDoc> incompleteDocsCollection;

	private DocumentConfirm docConfirmCode_result;

	private boolean sendKeyRequest_result;
	private boolean sendCertificate_result;
	private String getKeyRequest_result = "";
	
	private boolean sendHwKeyRequest_result;
	private String getHwKeyRequest_result = "";
	

	
	private HttpClient client;
	/**
	 * Each setUp method replaces both fields; call() runs this field, not the callback the stub
	 * hands to the channel.
	 */
	protected RpcCallback<Message> done;
	protected RpcChannel channel;
	
	private String server;
	private IExchange.ProxySettings proxySettings;
	private boolean state = false;
	private String errorMesage;
	/**
	 * Set by getEnvelope() and compared by the callbacks against the response's request id.
	 */
	String requestId;
	private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private DateFormat short_formatter = new SimpleDateFormat("dd.MM.yyyy");

	
	private String pathInFiles;
	
	public ServiceExchange(String server, IExchange.ProxySettings proxySettings) {
		this.server = server;
		this.proxySettings = proxySettings;
	}
	
	void setState(boolean state, String errorMesage)
	{
		this.state = state;
		this.errorMesage = errorMesage;
		
	}
	
	public boolean getState()
	{
		return state;
	}
	
	public String getStateMesage()
	{
		return errorMesage;
	}
	
	public boolean getConnectionResult(){
		return connectin_result;
	}
	
	// Request body: method index, payload length, payload; response body: length, payload.
	void call(Message request, Message responsePrototype, String method)
	{
		// A new HttpClient is built per call, so changes to the proxy settings apply on the next
		// call.
		client = setupClient();
		
		PostMethod post = new PostMethod(server);
		try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);
		    // The index comes from the method name argument, not the descriptor the stub passes.
		    // An unknown name makes findMethodByName return null; the NullPointerException is
		    // caught below and the state becomes false. Both ints are big-endian, so a 10-byte
		    // payload gives 4 + 4 + 10 = 18 bytes.
		    dos.writeInt(ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(method).getIndex());
			byte[] array = request.toByteArray();
		    dos.writeInt(array.length);
		    dos.write(array);
		    dos.flush();
		    byte[] toSend = baos.toByteArray();
		    post.setRequestEntity(new ByteArrayRequestEntity(toSend));
		    int statusCode = client.executeMethod(post);
		    // On a non-200 status the callback never runs and no result field changes.
		    if (statusCode!= HttpStatus.SC_OK) {
		    	setState(false, post.getStatusText());
		    	return;
			}
		    DataInputStream dis = new DataInputStream(post.getResponseBodyAsStream());
		    int size = dis.readInt();
		    array = readResponseBody(dis, size);
		    // The callback runs synchronously here, inside the caller's stub.callMethod. A body
		    // that does not parse throws InvalidProtocolBufferException, which the catch below
		    // handles.
		    done.run(responsePrototype.newBuilderForType().mergeFrom(array).build());
		} catch (Exception e) {
			// Only these exact message texts count as "no connection". A null message falls to the
			// generic branch and leaves a null error text.
			if ("Connection refused: connect".equals(e.getMessage())||"Connection timed out: connect".equals(e.getMessage())){
			   setState(false, "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f \u0441 \u0411\u0430\u043d\u043a\u043e\u043c, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0442\u044c\u044e \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442!");
			   connectin_result=false;
			}
			else{
			   setState(false, e.getMessage());
			}
		}
		finally {
			// Runs on every path, including the early return for a non-200 status.
			post.releaseConnection();
		}
	}

	private static byte[] readResponseBody(DataInputStream dis, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid response length: " + size);
		}
		// Initial capacity is capped, so a large declared length does not allocate its full size
		// before any bytes arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			// read() may return fewer bytes than asked, so the loop continues until the declared
			// length is met. For a size of 20000 with full reads, that is 8192, 8192, then 3616
			// bytes.
			int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
			// The stream ended before the declared length was reached.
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
		if (proxySettings != null) {
			if (proxySettings.isEnabled()) {
				UsernamePasswordCredentials creds = null;
				// Credentials are set only for a non-blank user name. Without them the proxy is
				// still used, but with no authentication.
				if (proxySettings.getUser() != null && !(proxySettings.getUser().trim().isEmpty())) {
					creds = new UsernamePasswordCredentials(proxySettings.getUser(), new String(
							proxySettings.getPassword()));
					// AuthScope.ANY offers these credentials to any proxy host and realm.
					client.getState().setProxyCredentials(AuthScope.ANY, creds);
				}
				HostConfiguration config = client.getHostConfiguration();
				config.setProxy(proxySettings.getHostName(), proxySettings.getPort());
			}
		}
		return client;
	}

	protected void tearDown() throws Exception {
		client = null;
	}

	private void writeRequestHeader(DataOutputStream dos) throws IOException
	{
			// Six magic bytes followed by one version byte, seven bytes in total.
			dos.write(REQUEST_MAGIC);
			dos.write(REQUEST_VER);		
	}
	
	protected EnvelopeProtos.Envelope.Builder getEnvelope(AuthenticationData authData) { 		
		EnvelopeProtos.Envelope.Builder envelope = EnvelopeProtos.Envelope.newBuilder();
		
		// Two envelopes built in the same millisecond get the same id. The field is overwritten on
		// every call, so the callback checks the id of the latest envelope.
		requestId  = new Long(System.currentTimeMillis()).toString();
		envelope.setRequestId(requestId);
		envelope.setClientInstallationCode(authData.getHwIdentCode());
		envelope.setClientVersion(authData.getVersionInfo());
		
		AuthenticationDataProtos.AuthenticationData.Builder _authData = 	AuthenticationDataProtos.AuthenticationData.newBuilder();
		_authData.setHwIdentCode(authData.getHwIdentCode());
		_authData.setKeySerialNumber(authData.getKeySerialNumber());
		// ByteString.copyFrom copies the array, so later changes to authData do not reach the
		// envelope.
		_authData.setSignature(ByteString.copyFrom(authData.getSignature()));
		_authData.setData(ByteString.copyFrom(authData.getData()));
		_authData.setAlgName(authData.getAlgName());

		
		_authData.setMac(authData.getMac());
		
		envelope.setAuthData(_authData);

		return envelope;
	}
	
	
	

	private void setUpGetRemoteDate() throws Exception
	{
	   done = new RpcCallback<Message>() {
	      @Override
	      public
	      void run(Message message)  {
		    	RemoteDateProtos.RemoteDate response = (RemoteDateProtos.RemoteDate) message;

			    // Success needs both an Ok result and a matching id. When the ids differ, the
			    // mismatch message is reported even if the result is not Ok. The server's error
			    // text is used only when the ids match.
			    if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId()))
			    	{  
			    	String remoteDate = response.getRemoteDate();
			    	
						// An empty date counts as a failure, and the previous remoteDate_result is
						// kept.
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

	   
		 channel = new RpcChannel() {
	      @Override
	      public void callMethod(Descriptors.MethodDescriptor method,
	                             RpcController controller, 
	                             Message request, 
	                             Message responsePrototype, 
	                             RpcCallback<Message> done) {
	    	  // The descriptor and callback passed in by the stub are ignored; the fixed method
	    	  // name and the done field decide the call.
	    	  call(request, responsePrototype, METHOD_GET_REMOTE_DATE );
	      }
	      
	   };
	}

	
	public String getRemoteDate(AuthenticationData authData)
	{
		try {
			setUpGetRemoteDate();

			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			
			Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(METHOD_GET_REMOTE_DATE);
			
			Message message = getEnvelope(authData).build();
				    
			// Returns only after call() has run the callback, so state and remoteDate_result are
			// already updated when tearDown() runs.
			stub.callMethod(method, null, message, done);
				    
			// Drops the client reference; the next call builds a new one.
			tearDown();
			
		}catch (Exception e) {
			// Exceptions are logged, not rethrown, and the method still returns the stored value.
			log.error("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0434\u0430\u0442\u044b-\u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u043d\u044b\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u044b: "+e.getMessage());
		}
		
		// This may be a value from an earlier call; check getState() to tell whether this call
		// succeeded.
		return remoteDate_result;
	}
	
	
	
	
	private void setUpGetAccessDocumentTypes() throws Exception
	{
	   done = new RpcCallback<Message>() {
	      @Override
	      public
	      void run(Message message)  {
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
							// A new object is created on each success; the field is null until the
							// first success.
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
		
		// May be null, or the result of an earlier call, when this call failed.
		return clientAccess_result;
	}
	
	

	
	private void setUpSendProcessList() throws Exception
	{
	   done = new RpcCallback<Message>() {
	      @Override
	      public
	      void run(Message message)  {
	    	  // For this method the response is a bare envelope with no payload.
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
	 * Returns nothing; the outcome is available only through getState() and getStateMesage().
	 */
	public void sendProcessList(AuthenticationData authData, String processes)
	{
		try {
			
			setUpSendProcessList();
			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
				    
			SendProcessListRequestProtos.SendProcessListRequest.Builder list = SendProcessListRequestProtos.SendProcessListRequest.newBuilder(); 
		    list.setProcessList(processes);
		    // The envelope is built right before the call, so requestId matches this request.
		    list.setEnvelope(getEnvelope(authData).build());
		    stub.callMethod(ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName(METHOD_SEND_PROCESS_LIST), null, list.build(), done);
		    
			tearDown();
		
		}catch (Exception e) {
			log.error("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043f\u0438\u0441\u043a\u0430 \u0437\u0430\u0434\u0430\u0447: "+e.getMessage());
		}
		
	}
	
	
	//конвертер документа в документ для сендинга
	private void convertZpDocuments(SendZpDocRequestProtos.SendZpDocRequest.Builder document, ZpDoc zpDoc){
		
		  // getHead() and every copied value must be non-null; protobuf setters throw
		  // NullPointerException on null.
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
			  
			  // A fresh builder for each recipient keeps one recipient's fields from carrying over
			  // to the next.
			  recepient_ = ZpRecepientProtos.ZpRecepient.newBuilder();

			  recepient_.setNum(recepient.getNumber());
			  // Each recipient needs a non-null personal account.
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

}
