package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IPackedObject;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.EdPacket;
import ru.telronor.bclient.protos.exchange.EdPacketsRequestProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.SendStatementRequestProtos;
import ru.telronor.bclient.protos.exchange.StateCashRequestProtos;
import ru.telronor.bclient.protos.exchange.StateStatementRequestProtos;
import ru.telronor.bclient.protos.exchange.StatementFieldProtos;
import ru.telronor.bclient.protos.exchange.StatementResultsProtos;

/**
 * Every public call first installs its own callback in done and its own channel in channel, then
 * sends, and reads the result from a field that the callback fills. These fields are overwritten
 * on each call, so one instance should run one call at a time.
 */
public class ServiceExchange {

    /**
     * The callbacks call requestId.equals(...), so it must be non-null before any response is
     * handled. A response is accepted only when its envelope carries this same id.
     */
    String requestId;
    private Log log = LogFactory.getLog(ServiceExchange.class);

    // Процедуры выполнения удаленных вызовов
    protected RpcCallback<Message> done;
    protected RpcChannel channel;

    //
    // ПОЛУЧЕНИЕ СТАТУСА ПАЧЕК СОСТАВЛЕННЫХ ДОКУМЕНТОВ ИЗ СПИСКА
    //
    private HashMap<String, IStatusDoc> incompleteDocsCollection;
    // синх. вызов отправки запроса
    public List<EdPacket> getEdPacketsStatus(AuthenticationData authData,
                                             HashMap<String, IStatusDoc> incompleteDocsCollection) {
        this.incompleteDocsCollection = incompleteDocsCollection;    // сохраняем для последующих нужд CallBack-а
        try {
            // This must run before newStub(channel), because the stub is bound to whatever channel
            // the field holds at that moment.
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
                // Each map value is cast to IPackedObject, Ed101 and BaseObject in turn. A value
                // that is not all three throws ClassCastException, which the catch below logs, and
                // no request is sent.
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
            // tearDown runs only when the call returns normally; an exception skips it and goes
            // straight to the log.
            tearDown();
        } catch (Exception e) {
            final String msg = "Отправка документов на уточнение статусов: ";
            log.error(msg + e.getMessage());
        }
        return getEdPacketsStatus_result;
    }
    private List<EdPacket> getEdPacketsStatus_result;

    //
    // СТАТУС ЗАЯВЛЕНИЙ/ЗАЯВОК
    //
    private List<Statement> getStatementState_result;
    // синх. вызов отправки запроса (возвращает обновленный список)
    public List<Statement> getStatusStatement(AuthenticationData authData, List<Statement> statements_for_getStatusStatement) {
        try {
            setUpGetStatementsStatus();
            // The caller's list is stored before the call because the callback searches it and
            // updates matching entries in place. The same list object is returned, or null if the
            // callback reports a failure.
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
                // The response is assumed to be StatementResults; any other message type throws
                // ClassCastException inside the callback.
                StatementResultsProtos.StatementResults result = (StatementResultsProtos.StatementResults) msg;
                // Ищем в массиве принятых пакетов ответ на наш запрос, разбираем документ результата
                if ((result.getEnvelope().getResult().toString() == "Ok") &&
                    requestId.equals(result.getEnvelope().getRequestId())) {
                    // Разбираем структуру полученных данных
                    List<StatementResultsProtos.StatementResults.StatementResult> results = result.getResultsList();
                    // An accepted response with no results is treated as an unknown outcome, and
                    // the caller gets null.
                    if (results.size() != 0) {
                        // One matching oid is enough for an OK state. Requested statements with no
                        // matching result keep their old values.
                        boolean docProcessed = false;
                        // Перебираем полученные результаты
                        for (StatementResultsProtos.StatementResults.StatementResult resultStatementStatus : results) {
                            // Пытаемся определить документ, для которого получен ответ
                            for (Statement statement_for_getStatementStatus : getStatementState_result) {
                                // Every result is compared with every requested statement, so
                                // duplicate oids are all updated, and a later result for the same
                                // oid overwrites an earlier one.
                                if (statement_for_getStatementStatus.getOid().equals(resultStatementStatus.getOid())) {
                                    // Получены данные по нужному нам документу
                                    docProcessed = true;
                                    // An empty comment from the server keeps the comment the
                                    // statement already had.
                                    if (!resultStatementStatus.getComment().isEmpty())
                                        statement_for_getStatementStatus.setComment(resultStatementStatus.getComment());
                                    // A fresh DocCompleteInfo always replaces the previous one.
                                    // Empty strings and operator codes of zero or less are left
                                    // unset in it.
                                    DocCompleteInfo objInfo_for_getStatementStatus = new DocCompleteInfo();
                                    if (!resultStatementStatus.getOidBank().isEmpty())
                                        objInfo_for_getStatementStatus.setBankOid(resultStatementStatus.getOidBank());
                                    // The completion time arrives as milliseconds since the epoch
                                    // in decimal text, e.g. "1000" becomes one second after the
                                    // epoch. Non-numeric text throws NumberFormatException from
                                    // the callback.
                                    if (!resultStatementStatus.getCompleteTime().isEmpty())
                                        objInfo_for_getStatementStatus.setCompleteTime(new Date(Long.parseLong(
                                                resultStatementStatus.getCompleteTime())));
                                    if (resultStatementStatus.getOperatorCode() > 0)
                                        objInfo_for_getStatementStatus.setOperatorCode(resultStatementStatus.getOperatorCode());
                                    if (!resultStatementStatus.getOperatorName().isEmpty())
                                        objInfo_for_getStatementStatus.setOperatorName(resultStatementStatus.getOperatorName());
                                    if (!resultStatementStatus.getSignature().isEmpty())
                                        objInfo_for_getStatementStatus.setSignature(resultStatementStatus.getSignature());
                                    statement_for_getStatementStatus.setDocCompleteInfo(objInfo_for_getStatementStatus);
                                    // Status codes 0 to 6 map to display labels. Any other code
                                    // leaves the statement's status unchanged.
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
                    // The id check is repeated to tell a response for another request apart from a
                    // server-reported error with a matching id.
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
                // The operation name is fixed per channel. The method, controller and done
                // arguments are not used in this body.
                call(request, responsePrototype, "getStatementState");
                return;
            }
        };
    }

    //
    //  ОТПРАВКА ДОКУМЕНТА (ЗАЯВКИ/ЗАЯВЛЕНИЯ)
    //
    private Statement statement_for_send;
    // Основной метод вызова
    public Statement sendStatement(AuthenticationData authData,
                                            Statement statement, Sign aSign) {
        try {
            setUpSendStatement();
            // The callback updates this same object in place. It becomes null on any failure
            // reported by the response.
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
            // ByteString.copyFrom copies the bytes, so later changes to the signature array do not
            // reach the request. A null aSign throws here and the send is only logged.
            document.setSignature(ByteString.copyFrom(aSign.getSignature()));
            document.setOwner(aSign.getOwner());
            document.setAlgName(aSign.getAlgName());
            // The signing time uses Utils.dateTimeToString, while the creation date uses
            // Utils.DateToString.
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
        // Generated protobuf setters reject null, so a null oid, account, creation string or field
        // value aborts the whole send through the catch in sendStatement.
        document.setOid(statement.getOid());
        document.setIdDic(statement.getStatementDic().getId());
        document.setCreated(Utils.DateToString(statement.getCreated()));
        document.setAccount(statement.getAccount());
        // Поля заполнения
        for (StatementField statementField : statement.getFields()) {
            StatementFieldProtos.StatementField.Builder field =
                    StatementFieldProtos.StatementField.newBuilder();
            // Each field is sent by its dictionary field id, so getDicField() must be non-null for
            // every field.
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
                            // Results for other oids are ignored. If several results carry the
                            // sent oid, the last one wins.
                            if (statement_for_send.getOid().equals(docOid)) {

                                // Получены данные по нужному нам документу
                                docProcessed = true;
                                // The sent time is the local clock when the response is handled,
                                // not a time reported by the server.
                                statement_for_send.setSentTime(new Date());
                                // This replaces any earlier comment, even with an empty string.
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
                        // If no result matched the sent oid, the caller gets null even though the
                        // server answered Ok.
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
    private List<Cash> getCashState_result;
    // синх. вызов отправки запроса (возвращает обновленный список)
    public List<Cash> getStatusCash(AuthenticationData authData, List<Cash> cashStatement_for_getStatus) {
        try {
            setUpGetCashsStatus();
            // As with statements, the caller's list is stored before the call so the response can
            // update its entries in place. The same list is returned.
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
            // The request carries only the envelope and the oids of the cash documents, in list
            // order.
            stub.callMethod(method, null, request, done);
            tearDown();
        } catch (Exception e) {
            final String msg = "Уточнение статуса заявления/заявки: ";
            log.error(msg + e.getMessage());
        }
        return getCashState_result;
    }
}
