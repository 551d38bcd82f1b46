package ru.telronor.bclient.server.exchange;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import ru.telronor.bclient.model.AccDoc;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeProtos;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeResultsProtos;
import ru.telronor.bclient.protos.exchange.DocForConfirmProtos;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.ExtractProtos;
import ru.telronor.bclient.protos.exchange.ExtractRequestProtos;
import ru.telronor.bclient.protos.exchange.ExtractResponseProtos;
import ru.telronor.bclient.protos.exchange.KeyRequestProtos;
import ru.telronor.bclient.protos.exchange.TransactionProtos;

public class ServiceExchange {

    private Log log = LogFactory.getLog(ServiceExchange.class);

    protected RpcCallback<Message> done;
    protected RpcChannel channel;

    String requestId;

    /**
     * SimpleDateFormat is not thread-safe. These formatters, together with done, channel and the
     * result fields, are shared by every call on this object, so one instance should serve one
     * call at a time.
     */
    private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private DateFormat short_formatter = new SimpleDateFormat("dd.MM.yyyy");

    private DocumentConfirm docConfirmCode_result;

    /**
     * Общая часть для метода сервиса {@link #sendDocConfirmCode(AuthenticationData, String, String, List)}
     */
    private void setSendDocConfirmCode() throws Exception {
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message message) {
                DocConfirmCodeResultsProtos.DocConfirmCodeResults response = (DocConfirmCodeResultsProtos.DocConfirmCodeResults) message;

                // Success needs both an "Ok" result and a request id that matches the one sent. A
                // mismatched id is treated as an error even when the result says Ok.
                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    // An Ok answer with an empty code id counts as a failure. The caller then gets
                    // null instead of a partly filled result.
                    if (!response.getCodeId().isEmpty()) {
                        setState(true, "OK");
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
                            try {
                                // The time must match "dd.MM.yyyy HH:mm:ss". If it does not parse,
                                // the error is logged, tm stays unset and the status is still
                                // added to the list.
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
        // The result is created before the call because the callback fills it in. If an exception
        // is thrown before the callback runs, the caller gets this empty object rather than null.
        docConfirmCode_result = new DocumentConfirm();
        try {
            // The callback and the channel are rebuilt on every call. This must happen before
            // newStub, because the stub wraps the channel assigned here.
            setSendDocConfirmCode();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendDocConfirmCode");

            DocConfirmCodeProtos.DocConfirmCode.Builder document = DocConfirmCodeProtos.DocConfirmCode.newBuilder();
            document.setEnvelope(getEnvelope(authData).build());
            document.setCode(code);
            document.setCodeId(code_id);
            // Each document must have a non-null AccDoc, payee and payee personal account. A null
            // anywhere, or a null docs list, throws before anything is sent. The exception is only
            // logged.
            for (int i = 0; i < docs.size(); i++) {
                DocForConfirmProtos.DocForConfirm.Builder dfc = DocForConfirmProtos.DocForConfirm.newBuilder();
                dfc.setDocOid(docs.get(i).getOid());
                dfc.setDocno(docs.get(i).getAccDoc().getDocNo());
                dfc.setSum(docs.get(i).getSum());
                dfc.setPayeeName(docs.get(i).getPayee().getName());
                dfc.setPayeeAccountNumber(docs.get(i).getPayee().getPersonalAcc().getNumber());
                document.addDocs(dfc);
            }

            // The request is built in full before this call. The callback is what sets the result
            // field returned below.
            stub.callMethod(method, null, document.build(), done);
            tearDown();
        } catch (Exception e) {
            log.error("Отправка кода подтверждения: " + e.getMessage());
        }
        return docConfirmCode_result;
    }

    private Extract[] getExtracts_result;

    /**
     * Общая часть для метода сервиса {@link #getExtracts(AuthenticationData, String, java.util.Date, java.util.Date)}
     */
    private void setUpGetExtracts() throws Exception {
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message message) {
                ExtractResponseProtos.ExtractResponse response = (ExtractResponseProtos.ExtractResponse) message;

                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {

                    // An empty extract list is reported as an unknown result and yields null, not
                    // an empty array.
                    List<ExtractProtos.Extract> list = response.getExtrractsList();
                    if (list.size() != 0) {

                        // The array is filled from the end. With three extracts, j starts at 3, so
                        // the first extract goes to index 2 and the last to index 0. The array is
                        // in reverse of the response order.
                        int j = list.size();
                        getExtracts_result = new Extract[j];
                        for (ExtractProtos.Extract result : list) {

                            Extract extract = new Extract();
                            extract.setAccount(result.getAccount());
                            // dt is not reset between the parses below. When one parse fails, the
                            // value from the previous successful parse in this loop is stored in
                            // its place.
                            Date dt = null;

                            try {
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
                            // This timestamp is the local time the response was processed, not a
                            // value from the response.
                            saldo.setTm(new Date());
                            saldo.setSumBlock(result.getSaldo().getSumBlock());
                            saldo.setStop(result.getSaldo().getIsStop());
                            saldo.setSummaBlockedByCreditUser(result.getSaldo().getSummaBlockedByCreditUser());
                            extract.setSaldo(saldo);


                            //transactions
                            List<TransactionProtos.Transaction> _transactions = result.getTransactionsList();
                            // Transactions keep the response order, unlike the extracts, because i
                            // counts upward.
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
                                // The correspondent account comes from the nested bank message.
                                // Only its number is carried over.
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
                                // A new Customer and a new Bank are created for the payer.
                                // Otherwise the payer fields would overwrite the payee object
                                // already set on the transaction.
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
                                // A failed delivery date parse is swallowed without logging, and
                                // dt keeps the operation date parsed above.
                                try {
                                    dt = short_formatter.parse(_transaction.getDeliverydate());
                                } catch (Exception e) {
                                    // ошибка разбора даты не логируется
                                }
                                transaction.setDeliveryDate(dt);
                                transaction.setKoduin(_transaction.getRezerv());
                                transaction.setKeyOwnerName(_transaction.getKeyOwnerName());
                                transaction.setCodePurpose(_transaction.getCodePurpose());

                                transactions[i++] = transaction;

                            }


                            extract.setTransactions(transactions);
                            // Pre-decrement puts the first extract at the last index. j reaches 0
                            // exactly when the list is exhausted.
                            getExtracts_result[--j] = extract;
                        }

                        setState(true, "OK");
                    } else {
                        setState(false, "Результат неизвестен!");
                        getExtracts_result = null;
                    }
                } else {
                    // Any error clears the result, so the caller sees null.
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
                // The server method name is "getExtract" even though this sets up getExtracts.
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
        // A single day is requested by passing the same date as start and end.
        Extract[] result = getExtracts(authData, account, date, date);
        if (result != null && result.length > 0) {
            // Because getExtracts fills its array in reverse, index 0 holds the last extract of
            // the response. If the server returns one extract for the day, it is that one.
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
        try {
            setUpGetExtracts();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            // The stub is created on the channel just set up. The descriptor name must exist in
            // ExchangeService2, or method is null.
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("getExtract");
            ExtractRequestProtos.ExtractRequest.Builder documents = ExtractRequestProtos.ExtractRequest.newBuilder();
            documents.setEnvelope(getEnvelope(authData).build());
            documents.setAccount(account);
            Calendar calendar = Calendar.getInstance();
            // Only the day part is sent. short_formatter drops the time of day from both dates, so
            // the range covers whole days.
            calendar.setTime(startDate);
            documents.setDtIn(short_formatter.format(calendar.getTime()));
            calendar.setTime(endDate);
            documents.setDtOut(short_formatter.format(calendar.getTime()));

            stub.callMethod(method, null, documents.build(), done);
            tearDown();
        } catch (Exception e) {
            log.error("Получение выписок: " + e.getMessage());
        }
        // This value is whatever the callback last stored.
        return getExtracts_result;
    }

    /* #################################################################################################### */
    /* ################################### МЕТОД ОТПРАВКИ НОВОГО КЛЮЧА ################################### */
    /* #################################################################################################### */
    private boolean sendKeyRequest_result;

    /**
     * Общая часть для метода сервиса {@link #sendKey(AuthenticationData, String, String, String, String, String, String, String)}
     */
    private void setUpSendKey() throws Exception {
        done = new RpcCallback<Message>() {
            @Override
            public void run(Message message) {
                // The key request answer is a bare Envelope with no payload, so success is judged
                // only from its result and request id.
                EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;

                // The same rule as for the other services applies: an "Ok" result with a matching
                // request id is required for true.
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

        // The flag is reset before the call. If an exception is thrown before the callback runs,
        // false is returned instead of the value from an earlier call.
        sendKeyRequest_result = false;

        // Запрос на новый ключ
        try {
            setUpSendKey();
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor method = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendKey");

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
}
