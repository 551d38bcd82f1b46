package ru.telronor.bclient.server.exchange;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.DocStatus;
import ru.telronor.bclient.net.EdPacket;
import ru.telronor.bclient.protos.exchange.CertRequestProtos;
import ru.telronor.bclient.protos.exchange.CertResponseProtos;
import ru.telronor.bclient.protos.exchange.CertificateX509Protos;
import ru.telronor.bclient.protos.exchange.EdPacketsRequestProtos;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos;
import ru.telronor.bclient.protos.exchange.HwKeyRequestProtos;
import ru.telronor.bclient.protos.exchange.HwKeyResponseProtos;

/**
 * Each public call replaces the shared done and channel fields and writes its outcome to an
 * instance field. Calls on one instance must therefore run one at a time, or one call's callback
 * and result can overwrite another's.
 */
public class ServiceExchange {
    protected RpcCallback<Message> done;
    protected RpcChannel channel;
    String requestId;
    private Log log = LogFactory.getLog(ServiceExchange.class);
    private boolean sendCertificate_result;
    private String getKeyRequest_result = "";
    private boolean sendHwKeyRequest_result;
    private String getHwKeyRequest_result = "";
    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by every callback, so status
     * responses must not be handled concurrently on one object.
     */
    private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private List<EdPacket> getEdPacketsStatus_result;
    private HashMap<String, IStatusDoc> incompleteDocsCollection;


    private void setUpGetKey() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                CertResponseProtos.CertResponse response = (CertResponseProtos.CertResponse) message;
                // A response is accepted only when the envelope result is "Ok" and its request id
                // equals requestId. Any other case counts as a failure.
                if (response.getEnvelope().getResult().toString() == ("Ok")
                        && requestId.equals(response.getEnvelope().getRequestId())) {
                    setState(true, "OK");
                    if (response.hasCert()) {
                        getKeyRequest_result = response.getCert();
                    }
                } else {
                    // A request id mismatch is reported with a fixed message instead of the
                    // server's error text.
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
            // The stub passes the response prototype fourth and the callback fifth, whatever the
            // parameter names say. Only the request, the prototype and a fixed method name are
            // forwarded; the callback argument is not used here.
            public void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                   com.google.protobuf.Message request, Message defaultInstanceForType,
                                   RpcCallback<Message> responsePrototype) {
                // The method name string must match the name looked up on the service descriptor,
                // or the request goes out under a different method than the stub chose.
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
        // true when no response is handled.
        sendCertificate_result = true;

        try {
            setUpSendCertificate();

            // the stub transmits requests over the channel
            ExchangeServiceProtos.ExchangeService2.Stub blockingService = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            // findMethodByName returns null for a name that is not in the service definition, so
            // this string must match it exactly.
            Descriptors.MethodDescriptor descriptor = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendCertificate");

            CertificateX509Protos.CertificateX509.Builder certificate2 = CertificateX509Protos.CertificateX509.newBuilder();
            certificate2.setEnvelope((getEnvelope(authData)).build());
            certificate2.setLogin(login);
            certificate2.setPass(pass);
            certificate2.setKeyId(keyId);
            // copyFrom takes a copy, so changing the array after this line does not affect the
            // request.
            certificate2.setBody(ByteString.copyFrom(certificate));
            certificate2.setTypekey(typekey);
            certificate2.setSignature(signature);
            certificate2.setSignKeyId(sign_keyId);
            // The result field is read right after this call, so it reflects the response only if
            // done has already run by the time callMethod returns.
            blockingService.callMethod(descriptor, null, certificate2.build(), done);

            tearDown();
        } catch (Exception ex) {
            log.error("Отправка запроса на регистрацию сертификата: " + ex.getMessage());
        }

        return sendCertificate_result;
    }

    /**
     * Callback for certificate upload. The response is a bare envelope with no payload.
     */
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

        // Returns whatever the callback last stored. The field is cleared only on a failed or
        // mismatched response, so an accepted response without a cert leaves the previous value in
        // place.
        return getKeyRequest_result;
    }

    /*------------------------------ Методы аппаратного комплекса */
    private void setUpSendHwKey() throws Exception {
        // Callback for sending the hardware code. The response is a bare envelope, and success is
        // recorded in sendHwKeyRequest_result.
        done = new RpcCallback<Message>() {
            public void run(Message message) {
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

        // Preset before the call. The callback overwrites it only if it runs, so the value stays
        // true when no response is handled.
        sendHwKeyRequest_result = true;

        try {
            setUpSendHwKey();

            // the stub transmits requests over the channel
            ExchangeServiceProtos.ExchangeService2.Stub blockingService = ExchangeServiceProtos.ExchangeService2.newStub(channel);
            Descriptors.MethodDescriptor descriptor = ExchangeServiceProtos.ExchangeService2.getDescriptor().findMethodByName("sendHwKey");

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

    /**
     * Callback for fetching the hardware registration key from an HwKeyResponse.
     */
    private void setUpGetHwKey() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {

                HwKeyResponseProtos.HwKeyResponse responsePacket = (HwKeyResponseProtos.HwKeyResponse) message;

                if (responsePacket.getEnvelope().getResult().toString() == ("Ok")
                        && requestId.equals(responsePacket.getEnvelope().getRequestId())) {
                    setState(true, "OK");
                    if (responsePacket.hasHwkey()) {
                        getHwKeyRequest_result = responsePacket.getHwkey();
                    }
                } else {
                    if (!requestId.equals(responsePacket.getEnvelope().getRequestId())) {
                        log.error("Получение запроса на регистрационный ключ: не совпадают ид запроса и ответа!");
                        setState(false, "Ошибка получения запроса на новый ключ!");
                    } else
                        setState(false, responsePacket.getEnvelope().getErrorMsg());

                    // Any failed or mismatched response clears the key, so callers see an empty
                    // string.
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

            HwKeyRequestProtos.HwKeyRequest.Builder hwrequest = HwKeyRequestProtos.HwKeyRequest.newBuilder();
            hwrequest.setEnvelope((getEnvelope(authData)).build());
            hwrequest.setCod(code);
            blockingService.callMethod(descriptor, null, hwrequest.build(), done);

            tearDown();
        } catch (Exception ex) {
            log.error("Запрос на регистрационный ключ: " + ex.getMessage());

        }

        // Returns whatever the callback last stored. An accepted response without an hwkey leaves
        // the earlier value unchanged.
        return getHwKeyRequest_result;
    }

    /**
     * Builds the callback for the packet status exchange, which matches each returned packet
     * against incompleteDocsCollection by packet oid. That map must be set before a response
     * arrives, since the callback reads it without a null check.
     */
    private void setUpGetEdPacketsStatus() throws Exception {
        done = new RpcCallback<Message>() {
            public void run(Message message) {
                EdPacketsRequestProtos.EdPacketsRequest responsePacket = (EdPacketsRequestProtos.EdPacketsRequest) message;
                // On a failed result or a request id mismatch the result becomes null rather than
                // an empty list, so callers can tell a failed exchange from a successful one that
                // matched nothing.
                if (responsePacket.getEnvelope().getResult().toString() != ("Ok")
                        || !requestId.equals(responsePacket.getEnvelope().getRequestId())) {

                    // The failure path leaves the fields of the previous successful list
                    // untouched; only the reference is replaced with null.
                    getEdPacketsStatus_result = null;

                    if (!requestId.equals(responsePacket.getEnvelope().getRequestId()))
                        setState(false, "Ошибка! Не совпадают ид запроса и ответа!");
                    else
                        setState(false, responsePacket.getEnvelope().getErrorMsg());

                    return;
                }

                setState(true, "OK");
                List<EdPacketsRequestProtos.EdPacketsRequest.EdPacket> response_list = responsePacket.getPacketsList();

                // A fresh list is created for each accepted response, so entries from an earlier
                // exchange never carry over.
                getEdPacketsStatus_result = new ArrayList<EdPacket>();

                Date dt = null;

                for (EdPacketsRequestProtos.EdPacketsRequest.EdPacket response_packet : response_list) {
                    if (response_packet.getPacketOid() != null && !response_packet.getPacketOid().isEmpty()) {
                        // Packets with an empty oid, or with an oid not in
                        // incompleteDocsCollection, are dropped without a log entry. The returned
                        // list can therefore be shorter than the server's list.
                        IStatusDoc sourceDoc = incompleteDocsCollection.get(response_packet.getPacketOid());  //поиск ед пакета по ИД
                        if (sourceDoc != null) {
                            EdPacket edPacket = new EdPacket(sourceDoc);

                            if (response_packet.getPacketHash() != null && !response_packet.getPacketHash().isEmpty())
                                edPacket.setHash(response_packet.getPacketHash());

                            if (response_packet.getPacket() != null) {
                                ru.telronor.bclient.net.Packet packet = new ru.telronor.bclient.net.Packet();
                                packet.setOid(response_packet.getPacket().getOid());
                                if (response_packet.getPacket().getTm() != null && !response_packet.getPacket().getTm().isEmpty()) {
                                    // Timestamps must use the "dd.MM.yyyy HH:mm:ss" pattern. A
                                    // value that fails to parse is logged, its timestamp is left
                                    // unset, and the rest of the packet is still kept.
                                    try {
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

                                        // The operator code is copied as is, with no emptiness
                                        // check, unlike the string fields around it.
                                        dci.setOperatorCode(response_packet.getDocCompleteInfo().getOperatorCode());
                                        edPacket.setDci(dci);
                                    }
                                }
                            }
                            // The packet is added even when the nested packet data was absent,
                            // carrying only its source document and hash.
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
}
