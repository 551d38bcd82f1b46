package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.CreditDicProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashField;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.protos.exchange.CashFieldProtos;
import ru.telronor.bclient.protos.exchange.CashResultsProtos;
import ru.telronor.bclient.protos.exchange.CreditResultsProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.SendCashRequestProtos;
import ru.telronor.bclient.protos.exchange.StateCreditRequestProtos;

/**
 * Each public call replaces done, channel and its result field before sending, so one instance
 * serves one call at a time.
 */
public class ServiceExchange {
	
	private Log log= LogFactory.getLog(ServiceExchange.class);
	

	
	private Cash cash_for_send;
	private List<Cash> getCashState_result;
	private List<Credit> getCreditState_result;
	
	
	

	protected RpcCallback <Message> done;
    protected RpcChannel channel;
    
    String requestId;
    
    
	
	
	
	
	
		
	
	
	private void setUpGetCashsStatus() throws Exception{
	   done = new RpcCallback <Message>()  {
			public void run (Message message) {
				CashResultsProtos.CashResults response = (CashResultsProtos.CashResults)message;
				
				// A response is applied only when its envelope reports Ok and echoes requestId;
				// any other response clears the result list so the caller gets null.
				if ( (response.getEnvelope().getResult().toString() == "Ok") && (requestId.equals(response.getEnvelope().getRequestId()))) {  //success

						List <CashResultsProtos.CashResults.CashResult> a = response.getResultsList();
						if(a.size()!=0){
							Iterator<CashResultsProtos.CashResults.CashResult> iterator = a.iterator();
							boolean isOK=false;
							 while (iterator.hasNext()) {
								 CashResultsProtos.CashResults.CashResult cashResult=iterator.next();
								 // Each result is matched by oid against every local item; items
								 // with no matching result keep their previous state.
								 for(Cash cash_serv:getCashState_result){
									 if(cash_serv.getOid().equals(cashResult.getOid())){
										 isOK=true;
										 if(!cashResult.getComment().isEmpty())cash_serv.setComment(cashResult.getComment());
										 DocCompleteInfo docCompleteInfo=new DocCompleteInfo();  
										 if(!cashResult.getOidBank().isEmpty())docCompleteInfo.setBankOid(cashResult.getOidBank());  
										 // The completion time is read as milliseconds since the
										 // epoch; Long.parseLong throws NumberFormatException on
										 // non-numeric text.
										 if(!cashResult.getCompleteTime().isEmpty())docCompleteInfo.setCompleteTime(new Date(Long.parseLong(cashResult.getCompleteTime())));  
										 // Zero is treated as no operator code, so only positive
										 // codes are copied.
										 if(cashResult.getOperatorCode()>0)docCompleteInfo.setOperatorCode(cashResult.getOperatorCode());  
										 if(!cashResult.getOperatorName().isEmpty())docCompleteInfo.setOperatorName(cashResult.getOperatorName());  
										 if(!cashResult.getSignature().isEmpty())docCompleteInfo.setSignature(cashResult.getSignature());  
										 cash_serv.setDocCompleteInfo(docCompleteInfo);
										 // Codes 0 to 6 map to display statuses; any other code
										 // leaves the status unchanged.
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
						
							 // One matched oid is enough for success; a response whose oids all
							 // miss counts as an unknown result.
							 if(isOK)setState(true, "OK");
							 else {
								 setState(false, "Результат неизвестен!");
								 // Null tells the caller of the status request that nothing was
								 // applied.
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
	
	  // The method descriptor and callback passed in are not used; the remote method is fixed by
	  // the name given to call.
	  channel = new RpcChannel() {
	    public void callMethod (Descriptors.MethodDescriptor method, RpcController controller, Message request, final Message responsePrototype, RpcCallback <Message> done) {
	    	call(request, responsePrototype, "getCashState");
	    }
	   };
	}
	
	/**
	 * Adds one CashField per field in list order, each keyed by its dictionary field id.
	 */
	private void convertCash(SendCashRequestProtos.SendCashRequest.Builder sendCashRequest, Cash cash) throws IOException{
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
					CashResultsProtos.CashResults response = (CashResultsProtos.CashResults)message;
					if ( (response.getEnvelope().getResult().toString() == "Ok") && (requestId.equals(response.getEnvelope().getRequestId()))) {  //success
						
							List <CashResultsProtos.CashResults.CashResult> a=response.getResultsList();
							if(a.size()!=0){
							Iterator<CashResultsProtos.CashResults.CashResult> iterator = a.iterator();
							boolean isOK=false;
							 while (iterator.hasNext()) {
								 CashResultsProtos.CashResults.CashResult cashResult=iterator.next();
								 String key=cashResult.getOid();
								 // Only the result carrying the sent document's oid is applied;
								 // results for other oids are ignored.
								 if(cash_for_send.getOid().equals(key)){
									 isOK=true;
									 // Sent time is the local time the response is handled, not a
									 // server time.
									 cash_for_send.setSentTime(new Date());
									 // Set unconditionally, so an empty server comment clears the
									 // previous one.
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
	
	
	/**
	 * Returns the same Cash updated in place, or null when the server rejects or does not confirm
	 * it. On an exception the error is only logged and whatever cash_for_send holds is returned.
	 */
	public Cash sendCash(AuthenticationData authenticationData,
			Cash cash,
			Sign sign){
		try{
			// Must run before newStub, which binds the channel assigned here.
			setUpSendCash();
			// Assigned before the call because the callback reads and updates this field.
			cash_for_send =cash;
		    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
		    Descriptors.MethodDescriptor method= ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendCash");
		    SendCashRequestProtos.SendCashRequest.Builder sendCashRequest = SendCashRequestProtos.SendCashRequest.newBuilder();
		    sendCashRequest.setEnvelope(getEnvelope(authenticationData).build());
		    convertCash(sendCashRequest,cash);
		    sendCashRequest.setSignature(ByteString.copyFrom(sign.getSignature()));
		    sendCashRequest.setOwner(sign.getOwner());
		    sendCashRequest.setAlgName(sign.getAlgName());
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
	
	
	/**
	 * Credits in the list are updated in place and the same list is returned, or null when the
	 * response is rejected or matches no oid.
	 */
	public List<Credit> getStatusCredit(AuthenticationData authenticationData,
			List<Credit> creditlist){
		try{
			setUpGetCreditsStatus();
			getCreditState_result=creditlist;
		    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
		    Descriptors.MethodDescriptor method= ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getCreditState");
		    StateCreditRequestProtos.StateCreditRequest.Builder creditRequest=StateCreditRequestProtos.StateCreditRequest.newBuilder();
		    creditRequest.setEnvelope(getEnvelope(authenticationData).build());
			// Sends one id per credit, in list order.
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
												    credit_serv.setStatus("исполнен");
												    // On completion, dictionary id 1 saves the credit
												    // from makeUrgent plus its file, id 2 saves only the
												    // file. A DatabaseException is printed and the
												    // status stays set.
												    try {
													    if (credit_serv.getCreditDic().getId() == 1) {
													    	makeUrgentCommitment(credit_serv, creditResult);
													    }
													    if (credit_serv.getCreditDic().getId() == 2) {
													    	saveUrgentCommitmentPDF(credit_serv, creditResult);
													    }
												    } catch (DatabaseException e) {
														e.printStackTrace();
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
	 * Writes the bytes to filePath, replacing any existing file; a relative path resolves against
	 * the working directory. Returns false on IOException.
	 */
	public boolean saveCredit(String filePath, ByteString file){
        try {
				FileOutputStream fos = new FileOutputStream(filePath);
				fos.write(file.toByteArray());
				fos.close();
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
	 * Both providers are obtained once when the instance is created.
	 */
	private CreditProvider provider = CreditProvider.getProvider();
	private CreditDicProvider creditDicProvider = CreditDicProvider.getProvider();
	
	private void saveUrgentCommitmentPDF(Credit credit, CreditResultsProtos.CreditResults.CreditResult creditResult) throws DatabaseException {
		 System.out.println("========================================================");
		 System.out.println(credit);
		 System.out.println(creditResult.getMessage());
		 // With oid "A1" the file is "A1_signed_signed.pdf".
		 boolean isOK = saveCredit(credit.getOid() + "_signed_signed.pdf", creditResult.getFile());
		 // This message is replaced by the final setState after the results loop, which runs
		 // whether or not this save succeeded.
		 if(isOK)setState(true, "received Urgent Commitment");
	     System.out.println("---------------------------------------");
	}
	
	private void makeUrgentCommitment(Credit credit, CreditResultsProtos.CreditResults.CreditResult creditResult) throws DatabaseException {
		Credit mycredit = makeUrgent(credit, creditResult);
		 // The credit is saved before the file is written, so a DatabaseException here skips the
		 // file.
		 provider.save(mycredit);
		 // With oid "A1" the file is "A1.pdf", named after the credit returned by makeUrgent.
		 boolean isOK = saveCredit( mycredit.getOid()+".pdf", creditResult.getFile());
		 if(isOK)setState(true, "UrgentCommitment "+mycredit.getOid()+".pdf received");
	}
}
