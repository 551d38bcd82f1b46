package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.CreditDicProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditDicField;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.protos.exchange.CreditFieldProtos;
import ru.telronor.bclient.protos.exchange.CreditResultsProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.SendCreditRequestProtos;

public class ServiceExchange {
	private Log log = LogFactory.getLog(ServiceExchange.class);
	
	private CreditDicProvider creditDicProvider =  CreditDicProvider.getProvider();
	

	private Credit credit_for_send;
	

	protected RpcChannel channel;
	protected RpcCallback<Message> done;
	String requestId;
	
	
	/**
	 * Builds a new dictionary-2 credit with a fresh oid, taking the account from the source
	 * credit. Fields 101 to 113 come from the urgent result, each under its own random id.
	 */
	private Credit makeUrgent(Credit credit, CreditResultsProtos.CreditResults.CreditResult cr) throws DatabaseException {
		String oid = UUID.randomUUID().toString();
		Credit credit2 = new Credit();
		credit2.setOid(oid);
		credit2.setStatus(null);
		credit2.setAccount(credit.getAccount());
		credit2.setCreated(credit.getCreated());
		credit2.setCreated(new Date());
		credit2.setStatus("новый");
		credit2.setVerificationStatus(VerificationStatus.OK);
		credit2.setCreditDic(creditDicProvider.getCreditDicById(2));
		List<CreditField> fields = new ArrayList<CreditField>();
		
		CreditField f;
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
	
	/**
	 * Fields are copied in list order, each as its dictionary field id plus value.
	 */
	private void convertCredit(SendCreditRequestProtos.SendCreditRequest.Builder c, Credit credit) throws IOException {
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
				// A reply whose request id differs from requestId is discarded, even if its result
				// is good. The credit is cleared so the caller sees no result.
				if (msg.getEnvelope().getResult().toString()!="Ok" || !requestId.equals(msg.getEnvelope().getRequestId())) {
					credit_for_send=null;
					if(!requestId.equals(msg.getEnvelope().getRequestId())) setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
					else setState(false, msg.getEnvelope().getErrorMsg());
					return;
				}
				List<CreditResultsProtos.CreditResults.CreditResult> crl = msg.getResultList();
				// An empty result list counts as failure, not as success with nothing to update.
				if(crl.size()==0) {
					setState(false,  "Результат неизвестен!");
					credit_for_send=null;
					return;
				}
				boolean result = false;
				for (CreditResultsProtos.CreditResults.CreditResult cr : crl) {
					String id = cr.getOid();
					// Results for other oids are skipped. Only an entry matching the credit being
					// sent updates it, and several matching entries are applied in list order.
					if(!credit_for_send.getOid().equals(id)) continue;
					result=true;
				
					credit_for_send.setSentTime(new Date());
					credit_for_send.setComment(cr.getComment());
					DocCompleteInfo docComplete = new DocCompleteInfo();
					
					// Empty strings here mean the bank sent no value, so the matching
					// DocCompleteInfo field stays unset.
					if (!cr.getOidBank().isEmpty()){
						String oidBank = cr.getOidBank();
						docComplete.setBankOid(oidBank);
					}
					if (!cr.getCompleteTime().isEmpty()){
						// CompleteTime is read as epoch milliseconds, e.g. "0" gives 1970-01-01
						// 00:00 UTC. A non-numeric value throws NumberFormatException.
						Date date = new Date(Long.parseLong(cr.getCompleteTime()));
						docComplete.setCompleteTime(date);
					}
					// Zero is the protobuf default for an unset int, so only positive operator
					// codes are stored.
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
				
					// Codes 0 to 6 map to local status names. Any other code leaves the current
					// status unchanged.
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
				// If no entry matched, credit_for_send is cleared, so sendCredit returns null for
				// this outcome as well.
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
				// The method descriptor is not consulted. The operation name is fixed to
				// "sendCredit".
				call(request, responsePrototype, "sendCredit");
			}
		};
	}	
	
	public Credit sendCredit(AuthenticationData authData, Credit credit, Sign sign) {
		try {
			// The stub below binds to channel, so the channel has to exist first.
			setUpSendCredit();
			// The callback reads credit_for_send, so it must be set before callMethod runs.
			credit_for_send=credit;
			ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
			
			Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendCredit");	
			SendCreditRequestProtos.SendCreditRequest.Builder c = SendCreditRequestProtos.SendCreditRequest.newBuilder();
			c.setEnvelope(getEnvelope(authData).build());
			
			convertCredit(c,credit);
			
			// Dictionary id 2 is the one makeUrgent builds. Its signed PDF is looked up as oid +
			// "_signed.pdf", e.g. "abc_signed.pdf". If the file is absent, the request goes
			// without file fields.
			if(credit.getCreditDic().getId()==2){
				 String fileName = credit.getOid() +"_signed"+".pdf";

				 if(Utils.isFileExists(fileName)){
				   byte[] bb = Utils.readFileToByte(fileName);
				   c.setFilePDF(ByteString.copyFrom(bb));
				   c.setFileHash(Utils.byteToMd5(bb));
				   c.setFileName(fileName);
				 }
			}
			
			// sign must be non-null. Its bytes are copied into the request.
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
		return credit_for_send;
	}


}
