package ru.telronor.bclient.server.exchange;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.DocStatus;
import ru.telronor.bclient.net.Packet;
import ru.telronor.bclient.protos.exchange.DocCompleteInfoProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmResultsProtos;
import ru.telronor.bclient.protos.exchange.DocForConfirmProtos;
import ru.telronor.bclient.protos.exchange.DocPacketProtos;
import ru.telronor.bclient.protos.exchange.DocStatusProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;

/**
 * Each call replaces the shared done, channel and result fields, so one instance must not serve
 * overlapping calls.
 */
public class ServiceExchange{

	private Log log = LogFactory.getLog(ServiceExchange.class);

	private Packet packetStatus_result;
	private DocStatus docStatus_result;
	private DocCompleteInfo docCompleteInfo_result;
	private DocumentConfirm docConfirm_result;


	protected RpcCallback<Message> done;
	protected RpcChannel channel;

	String requestId;

	/**
	 * Server times arrive as day.month.year with 24-hour time to the second. This one formatter is
	 * shared by every callback.
	 */
	private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");



	//getPacketStatus
	//-----------------
	public Packet getPacketStatus(AuthenticationData authData, String poid){

          try{
  		// This must run before newStub below, because the stub keeps the channel that exists when
  		// it is created.
  		setUpGetPacketStatus();

  		packetStatus_result = new Packet();
  		// The result object is created and given the requested oid before the call, so the reply
  		// handling has an object to work with.
  		packetStatus_result.setOid(poid);

  		ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(this.channel);
  		Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getPacketStatus");

  		DocPacketProtos.DocPacket.Builder packet = DocPacketProtos.DocPacket.newBuilder();
  		packet.setEnvelope(getEnvelope(authData).build());
  		packet.setOid(poid);

  		stub.callMethod(method,null, packet.build(), this.done);

 		// This is skipped when any step above throws. The exception is only logged, and the field
 		// is returned as it stands.
 		tearDown();
  	  }catch(Exception e){
  	    log.error("Получение информации о пакете: " + e.getMessage());
  	  }

	return packetStatus_result;
	}

	//getDocStatus
	//-----------------------
	public DocStatus getDocStatus(AuthenticationData authData, String docOid) {

		 try{
		  		setUpGetDocStatus();

		  		// The callback compares the reply's sender oid with this value and writes status,
		  		// comment and time into this object. On any failure it sets the field to null
		  		// instead.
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

		    // Only an Ok result whose request id equals requestId is accepted, so requestId must
		    // hold the current request's id when the reply arrives.
		    if(result.getEnvelope().getResult().toString() == "Ok" && requestId.equals(result.getEnvelope().getRequestId()))
		    {
		    	  // An empty oid, or one that differs from the requested oid, is treated as an
		    	  // empty reply and yields null.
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

		    	  // If the time does not parse, the error is logged and the current time is stored
		    	  // instead.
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
		    	// A mismatched request id gets a fixed message. Otherwise the server's own error
		    	// text is passed on.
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
	  	          // The done argument from the stub is ignored. Only the request, the response
	  	          // prototype and the method name go to call.
	  	          call(request, responsePrototype, "getDocStatus");
	  	       }
	    };
	}

	//getDocCompleteInfo
	//--------------------
	public DocCompleteInfo getDocCompleteInfo(AuthenticationData authData, String docOid){

			try{
	  		setUpGetDocCompleteInfo();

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

		    	  // Only emptiness is checked here. The bank oid from the reply then replaces the
		    	  // requested one.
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

			    	  docCompleteInfo_result.setOperatorCode(result.getOperatorCode());

			    	  // The same fallback applies here: an unparsable completion time becomes the
			    	  // current time.
			    	  Calendar tm_out = Calendar.getInstance();
			    	  try{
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

		    // This is created outside the try, so an exception returns this fresh object rather
		    // than a result left from an earlier call.
		    docConfirm_result = new DocumentConfirm();

		    try{

	  		setSendDocumentsForConfirm();

	  		ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	  		Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendDocumentsForConfirm");

	  		DocConfirmProtos.DocConfirm.Builder document = DocConfirmProtos.DocConfirm.newBuilder();
	  		document.setEnvelope(getEnvelope(authData).build());

	  		//заполняем тело запроса
	  		for (int i=0; i<docs.size(); i++){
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

		    	  // A reply without a code id counts as empty and yields null. The phone mask is
		    	  // copied only when a code id is present.
		    	  if (result.getCodeId().isEmpty())
		    	  {
				      log.error("Отправка документов на подтверждение: получен пустой ответ!");
		    		  setState(false, "Ошибка отправки документов на подтверждение!");
		    		  docConfirm_result = null;
		    	  }
		    	  else{
		    	  setState(true, "OK");
		    	  docConfirm_result.setCode_id(result.getCodeId());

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

}
