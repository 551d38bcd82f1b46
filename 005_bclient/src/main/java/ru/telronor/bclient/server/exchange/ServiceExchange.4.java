package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import ru.telronor.bclient.model.AccDoc;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.DocStatus;
import ru.telronor.bclient.net.Packet;
import ru.telronor.bclient.net.VersionInfo;
import ru.telronor.bclient.protos.exchange.BanksSprProtos;
import ru.telronor.bclient.protos.exchange.DocPacketProtos;
import ru.telronor.bclient.protos.exchange.ED101Protos;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.RemoteDateProtos;
import ru.telronor.bclient.protos.exchange.SendTextPacketProtos;
import ru.telronor.bclient.protos.exchange.SignEnvelopeProtos;
import ru.telronor.bclient.protos.exchange.SignProtos;
import ru.telronor.bclient.protos.exchange.VersionInfoProtos;

/**
 * Сервис обмена пакетами и справочниками
 */
public class ServiceExchange {
    private Log log = LogFactory.getLog(ServiceExchange.class);

    // Результат запроса на изменения справочников
    private List<BankLoad> sprBankLoad_result;
    // Информация о версии
    private VersionInfo versionInfo_result;
    // Результат отправки пакета
    private DocStatus baseObject_for_send;
    // Результат запроса статуса отправленного 
    private Packet packetStatus_result;

    /**
     * Each setUp method replaces this callback and the channel, so the setUp must run right before
     * the stub is built from the channel. Otherwise responses go to the handler of an earlier
     * operation.
     */
    protected RpcCallback<Message> done;
    protected RpcChannel channel;
    /**
     * Response handlers compare this with the request id in the reply envelope. It must hold the
     * id of the request in flight; if it is null, the handlers throw on equals.
     */
    String requestId;
    // Формат даты
    private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private DateFormat short_formatter = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Услуга для получения справочника. Получаем в дальнейшем, то что вернет сервис.
     */
    public List<BankLoad> getSprUpdate(AuthenticationData authData,
	    String sprId, Date startDate) {
	// The result field is not reset here. If an exception is caught before the callback stores a
	// new list, the list from the previous call is returned.
	try {
	    setUpGetSprUpdate();
	    ExchangeServiceProtos.ExchangeService2.Stub service = ExchangeServiceProtos.ExchangeService2.newStub(channel);
	    Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor()
		    .findMethodByName("getSprUpdate");
	    BanksSprProtos.BanksSpr.Builder documents = BanksSprProtos.BanksSpr.newBuilder();
	    documents.setSprType(sprId);
	    // With a null start date the datetime field is left unset rather than sent empty.
	    if (startDate != null) {
        	    Calendar cal = Calendar.getInstance();
        	    cal.setTime(startDate);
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

	done = new RpcCallback<Message>() {
	    public void run(Message message) {
		VersionInfoProtos.VersionInfo response = (VersionInfoProtos.VersionInfo) message;
		
		// The request id check comes before reading the error message. A reply to another request
		// is reported as an id mismatch even if it also carries an error.
		if (response.getEnvelope().getResult().toString() == "Ok"
		    && requestId.equals(response.getEnvelope().getRequestId())) {
		    
		    VersionInfoProtos.VersionInfo.Version result = response.getVersion();
		    if(result == null){
        		setState(false,"Результат неизвестен!");
        	    } else {
        		try{
        		    versionInfo_result = new ru.telronor.bclient.net.VersionInfo();
        		    versionInfo_result.setMajorVersion(result.getMajorVersion());
        		    versionInfo_result.setMinorVersion(result.getMinorVersion());
        		    versionInfo_result.setBuild(result.getBuild());
        		    versionInfo_result.setBuildId(result.getBuildId());
        		    Calendar cal = Calendar.getInstance();
        		    // If the build date does not match the full pattern, every field set above is
        		    // discarded and the result becomes null.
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
	    // The method descriptor and the callback passed in are not used; the operation name is
	    // fixed per setUp.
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
	    RemoteDateProtos.RemoteDate.Builder documents = RemoteDateProtos.RemoteDate.newBuilder();
	    Calendar cal = Calendar.getInstance();
	    // currBuildDate must not be null. Calendar.setTime throws on null, the exception is
	    // logged, and the previous version result is returned.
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
	// Only an Ed101 fills the builder. For any other type it stays empty and is still sent as the
	// document data.
	if (((BaseObject) bo) instanceof Ed101) {
	    Calendar validity = Calendar.getInstance();
	    document.setOid(bo.getOid());
	    document.setComment(((Ed101) bo).getComment());
	    // Every outgoing document is sent with status "новый", whatever status the model object
	    // holds.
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
	    validity.setTime(((Ed101) bo).getAccDoc().getDocDate());
	    // Document date is sent as day.month.year only, with no time part.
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
        Calendar validity = Calendar.getInstance();
        
        _sign.setDocOid(sign.getDocOid());
        _sign.setOwner(sign.getOwner());
        // copyFrom copies the signature bytes, so later changes to the model array do not affect
        // the message.
        _sign.setSignature(ByteString.copyFrom(sign.getSignature()));
        validity.setTime(sign.getSigned());
        // Signing time uses the full date-time pattern, unlike the document date.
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
	    public void run(Message message) {
		EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;

		// A new DocStatus is created for every reply, so nothing from a previous send carries
		// over.
		baseObject_for_send = new DocStatus();
		
		// Success also needs a non-empty msg, because msg carries the packet oid stored below.
		if (response.getResult().toString() == "Ok"
		    && requestId.equals(response.getRequestId())
		    && response.getMsg() != null && !response.getMsg().isEmpty()) {
		    setState(true, "OK");
		    baseObject_for_send.setPackOid(response.getMsg());
		    // On success errorMsg carries the document status, but only these exact values are
		    // copied. Any other text leaves the status unset.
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
		    // An empty pack oid marks a failed send, so callers can tell failure from success by
		    // it.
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
     * Sends one Ed101 with its signature. Returns the status from the reply, or the previous
     * result if an exception is caught before the reply is handled.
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
	    // The document data goes into the sign envelope before the signature. Both are built from
	    // the model objects before the request envelope is attached.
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
		    // packetStatus_result must already hold the packet whose oid is being queried. The
		    // reply is accepted only for that same non-empty oid. After any failure the field
		    // becomes null, so it must be set again before the next query.
		    if (!response.getOid().isEmpty() && packetStatus_result.getOid().equals(response.getOid())) {
		        setState(true, "OK");
		        if (response.getComment() != null) {
		            packetStatus_result.setComment(response.getComment());
		        }
		        packetStatus_result.setStatus(response.getStatus());
		        Calendar calend = Calendar.getInstance();
		        try {
		            // If tm cannot be parsed, the error is only logged and tm is set to the
		            // current time.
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
}
