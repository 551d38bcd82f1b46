package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.GetLetterResponseProtos;
import ru.telronor.bclient.protos.exchange.GetZpDocStatusRequestProtos;
import ru.telronor.bclient.protos.exchange.SendZpDocRequestProtos;
import ru.telronor.bclient.protos.exchange.ZpDocResultsProtos;

/**
 * Each public call rebuilds the shared fields done and channel and then fills a result field, so
 * one instance can run only one exchange at a time. The setUp method must run before the stub is
 * created, because the stub is bound to the current channel.
 */
public class ServiceExchange {

    private Log log = LogFactory.getLog(ServiceExchange.class);

    private List<Letter> getLetter_result;
    private ZpDoc zpDoc_for_send;
    private List<ZpDoc> zpDocs_for_get_status;

    protected RpcCallback<Message> done;

    protected RpcChannel channel;

    String requestId;

    private String pathInFiles;

    private void setUpSendZpDoc() throws Exception {
        // Обработчик для получения ответа по отправке док-та
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                ZpDocResultsProtos.ZpDocResults response =
                        (ZpDocResultsProtos.ZpDocResults) message;
                // A response counts only if its request id equals requestId. On any other outcome
                // the document is dropped and sendZpDoc returns null.
                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    List<ZpDocResultsProtos.ZpDocResults.ZpResult> rez =
                            response.getResultsList();
                    // If the server returns no results, the outcome is treated as unknown rather
                    // than as success.
                    if (rez.size() != 0) {
                        boolean Ok_flag = false;
                        for (ZpDocResultsProtos.ZpDocResults.ZpResult list : rez) {
                            // Only the result whose oid matches the sent document is applied.
                            // Results for other oids are ignored.
                            if (zpDoc_for_send.getOid().equals(list.getOid())) {
                                Ok_flag = true;

                                zpDoc_for_send.setSentTime(new Date()); //дата отправки

                                zpDoc_for_send.setComment(list.getComment());

                                //дополнительная информация по исполнению
                                DocCompleteInfo docCompleteInfo = new DocCompleteInfo();
                                // Empty strings and a non-positive operator code leave that field
                                // unset. The document still gets a new DocCompleteInfo, which
                                // replaces any earlier one even when every field is empty.
                                if (!list.getOidBank().isEmpty()) docCompleteInfo.setBankOid(list.getOidBank());
                                // completeTime is read as epoch milliseconds, so "1000" is one
                                // second past the epoch. A non-numeric value throws
                                // NumberFormatException out of run.
                                if (!list.getCompleteTime().isEmpty()) docCompleteInfo.setCompleteTime(new Date(Long.parseLong(list.getCompleteTime())));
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
                        // Without a matching oid the caller gets null, even when the server sent
                        // results.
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
                // The method name string chooses the server operation. The descriptor, controller
                // and callback arguments are not passed on.
                call(request, responsePrototype, "sendZpDoc");
            }
        };
    }

    /**
     * Returns the same ZpDoc object updated in place, or null when the response is rejected.
     * Exceptions are logged, not rethrown, and the return value is whatever zpDoc_for_send holds
     * at that moment.
     */
    public ZpDoc sendZpDoc(AuthenticationData authData, ZpDoc zpDoc, Sign signature) {
        try {
            //Подготовка обработчика
            setUpSendZpDoc();
            //запоминаем док-т, который отправляем
            zpDoc_for_send = zpDoc;
            //Создание класса сервиса свзи
            ExchangeServiceProtos.ExchangeService2.Stub stub = ExchangeServiceProtos.ExchangeService2.newStub(channel);

            // The name must match a method in the ExchangeService2 definition.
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
            // The controller is null. The returned value is read after this call, so it only
            // reflects the response if done has run by then.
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

                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    List<ZpDocResultsProtos.ZpDocResults.ZpResult> rez =
                            response.getResultsList();
                    if (rez.size() != 0) {

                        boolean Ok_flag = false;
                        for (ZpDocResultsProtos.ZpDocResults.ZpResult list : rez) {

                            String this_oid = list.getOid();
                            // Every document with a matching oid is updated, including duplicates
                            // in the list. Documents the server does not mention keep their old
                            // status.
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
                        // One matching result is enough for OK. A partly answered list is not
                        // reported as a failure.
                        if (Ok_flag) {
                            setState(true, "OK");
                        } else {
                            setState(false, "Результат неизвестен!");
                            // On failure the caller gets null instead of the list, and any
                            // documents updated before this point have already been changed in
                            // place.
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
     * Returns the caller's own list with its documents updated in place, or null.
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
        // This is the same list object that was passed in, not a copy.
        return zpDocs_for_get_status;
    }

    private void setUpGetLetter() throws Exception {

        done = new RpcCallback<Message>() {
            public void run(Message message) {

                GetLetterResponseProtos.GetLetterResponse response =
                        (GetLetterResponseProtos.GetLetterResponse) message;
                if (response.getEnvelope().getResult().toString() == "Ok" && requestId.equals(response.getEnvelope().getRequestId())) {
                    // OK is set before any file is stored. File problems later call
                    // setState(false, ...) for the same call.
                    setState(true, "OK");
                    List<GetLetterResponseProtos.GetLetterResponse.Letter> rez =
                            response.getLetList();
                    // getLetter_result is assigned only when letters arrive. With an empty list,
                    // getLetter returns whatever the previous call left, or null on the first
                    // call.
                    if (rez.size() > 0) {

                        getLetter_result = new ArrayList<Letter>();
                        for (GetLetterResponseProtos.GetLetterResponse.Letter list : rez) {

                            Letter letter = new Letter();
                            // msgdate is taken as epoch milliseconds.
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
                            // The letter is added before its file is written, so a failed save
                            // still leaves it in the list with the server's file name.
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
                                    // pathInFiles is used as a prefix without a separator being
                                    // added, so it has to end with one. The default "in\\" does.
                                    if (!Utils.createDirIfNotExists(pathInFiles)) {
                                        throw new Exception("невозможно создать папку для входящих файлов: " + pathInFiles);
                                    }
                                    // проверяем не существует ли файл с таким именем
                                    String newFileName = Utils.createFileName(pathInFiles, baseFileName(list.getFilename()));
                                    // The name comes from baseFileName, so a name sent by the
                                    // server cannot place the file outside pathInFiles.
                                    java.io.OutputStream oFile = new FileOutputStream(pathInFiles + newFileName);
                                    oFile.write(file);
                                    oFile.close();
                                    // хеш посчитали и файл сохранили, проверим хеш-суммы
                                    // если не совпали, то выведем предупреждение
                                    if (!newfHash.equals(letter.getHashFile())) {
                                        // A mismatch only warns, and the file stays saved. md5Hex
                                        // gives 32 lowercase hex characters and equals is
                                        // case-sensitive, so a server hash in upper case also
                                        // counts as a mismatch.
                                        setState(false, "Предупреждение! Не верная хеш-сумма файла! " + letter.getHashFile() + ":" + newfHash);
                                    }
                                    // установим имя файла, под которым он хранится на диске в нашей системе
                                    letter.setSendFileName(newFileName);

                                } catch (Exception t) {
                                    // A failure here is reported and the loop moves on to the
                                    // remaining letters.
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
        // Takes the text after the last '/' or '\\'. For example, "a/b\\c.txt" gives "c.txt". With
        // no separator, pos is -1 and the whole name is kept.
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(pos + 1);
        // "." and ".." would point at the folder itself or its parent, so they become "". A name
        // ending in a separator, such as "dir/", also gives "".
        if (base.equals(".") || base.equals("..")) {
            base = "";
        }
        return base;
    }

    /**
     * pathInFiles must not be null, because the callback calls isEmpty on it. An empty value is
     * replaced by "in\\", and that value stays in the field for later calls on this instance.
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
            // The envelope alone is the request, so no other data is sent.
            stub.callMethod(getLetter, null, envelope.build(), done);
            tearDown();
        } catch (Exception t) {
            log.error("Получение списка сообщений: " + t.getMessage());
        }
        return getLetter_result;
    }

    /**
     * Here the response is a bare Envelope with no payload, so only its result and request id are
     * checked.
     */
    private void setUpsendGetLetterIds() throws Exception {

        done = new RpcCallback<Message>() {
            public void run(Message message) {

                EnvelopeProtos.Envelope response = (EnvelopeProtos.Envelope) message;
                // The outcome is recorded only through setState, and no result field is changed.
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

}
