/*
 * Defines client and server bindings for one RPC service of 31 methods, built on the protobuf RPC
 * API. A static initializer builds the file descriptor from serialized data and from the
 * descriptors of the message files it depends on. Every dispatch, stub call and prototype lookup
 * finds its method through that descriptor. On the server side, an Interface or BlockingInterface
 * implementation is wrapped into a Service or BlockingService, which switches on the method index,
 * casts the request and forwards it. On the client side, Stub and BlockingStub send each typed
 * call through a channel, passing the method descriptor at the same index and the reply type's
 * default instance. Indices 0 to 30 must agree across the switches, the getMethods().get(n) calls
 * and the descriptor's method order.
 */
package ru.telronor.bclient.protos.exchange;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.RpcUtil;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

/**
 * Acts as a static holder for the file descriptor and the nested service types. The constructor is
 * private, so code outside the class cannot create an instance.
 */
public final class ExchangeServiceProtos
{
  /**
   * Written once, by the assigner in the static block, with the built file descriptor, and null
   * before that. Every getDescriptor() call in the nested types reads through this field, so none
   * of them can work until class initialization has finished.
   */
  private static Descriptors.FileDescriptor descriptor;

  // Inner classes

  public static abstract class ExchangeService2
  implements Service
  {
    /**
     * The subclasses in this file are the anonymous class from newReflectiveService and Stub. The
     * abstract class implements callMethod and both prototype lookups once and leaves the 31 typed
     * methods abstract for subclasses to fill in.
     */
    protected ExchangeService2()
    {
    }

    /**
     * Asynchronous contract for server implementations: each method receives its request and a
     * done callback typed to its reply. The implementation answers by passing a reply to done and
     * can report an error through the controller. The declaration order matches indices 0 to 30 in
     * callMethod.
     */
    public interface Interface {
      /**
       * Index 0. Takes a RemoteDate and answers with a VersionInfo. RemoteDate is the request type
       * here, while getRemoteDate at index 3 returns it as the reply.
       */
      public abstract void getVersionInfo(RpcController controller,
          RemoteDateProtos.RemoteDate request,
          RpcCallback<VersionInfoProtos.VersionInfo> done);

      /**
       * Index 1. Request and reply are both BanksSpr, so the reply is built as the same message
       * type that arrives, not as a separate result type.
       */
      public abstract void getLastSprUpdateDate(RpcController controller,
          BanksSprProtos.BanksSpr request,
          RpcCallback<BanksSprProtos.BanksSpr> done);

      /**
       * Index 2. Shares the BanksSpr request type with index 1 but replies with BanksBic. Because
       * both methods accept BanksSpr, dispatch goes by method index and never by request type.
       */
      public abstract void getSprUpdate(RpcController controller,
          BanksSprProtos.BanksSpr request,
          RpcCallback<BanksBicProtos.BanksBic> done);

      /**
       * Index 3. Takes an Envelope and replies with RemoteDate. Envelope is also the request type
       * of getAccess (index 10) and getLetter (index 14).
       */
      public abstract void getRemoteDate(RpcController controller,
          EnvelopeProtos.Envelope request,
          RpcCallback<RemoteDateProtos.RemoteDate> done);

      /**
       * Index 4. Takes SendTextPacket and replies with Envelope. Envelope is the reply type of six
       * methods: indices 4, 11, 15, 19, 21 and 24.
       */
      public abstract void sendTextPacket(RpcController controller,
          SendTextPacketProtos.SendTextPacket request,
          RpcCallback<EnvelopeProtos.Envelope> done);

      /**
       * Index 5. DocPacket is both the request type and the reply type.
       */
      public abstract void getPacketStatus(RpcController controller,
          DocPacketProtos.DocPacket request,
          RpcCallback<DocPacketProtos.DocPacket> done);

      /**
       * Index 6. Request and reply are both DocStatus messages.
       */
      public abstract void getDocStatus(RpcController controller,
          DocStatusProtos.DocStatus request,
          RpcCallback<DocStatusProtos.DocStatus> done);

      /**
       * Index 7. DocCompleteInfo is used as both the request and the reply.
       */
      public abstract void getDocCompleteInfo(RpcController controller,
          DocCompleteInfoProtos.DocCompleteInfo request,
          RpcCallback<DocCompleteInfoProtos.DocCompleteInfo> done);

      /**
       * Index 8. Takes DocConfirm and replies with DocConfirmResults.
       */
      public abstract void sendDocumentsForConfirm(RpcController controller,
          DocConfirmProtos.DocConfirm request,
          RpcCallback<DocConfirmResultsProtos.DocConfirmResults> done);

      /**
       * Index 9. Takes DocConfirmCode and replies with DocConfirmCodeResults. Its reply type
       * differs from index 8's despite the similar names, so the two callbacks are not
       * interchangeable.
       */
      public abstract void sendDocConfirmCode(RpcController controller,
          DocConfirmCodeProtos.DocConfirmCode request,
          RpcCallback<DocConfirmCodeResultsProtos.DocConfirmCodeResults> done);

      /**
       * Index 10. Takes an Envelope and replies with AccessResponse.
       */
      public abstract void getAccess(RpcController controller,
          EnvelopeProtos.Envelope request,
          RpcCallback<AccessResponseProtos.AccessResponse> done);

      /**
       * Index 11. Takes SendProcessListRequest and replies with Envelope.
       */
      public abstract void sendProcessList(RpcController controller,
          SendProcessListRequestProtos.SendProcessListRequest request,
          RpcCallback<EnvelopeProtos.Envelope> done);

      /**
       * Index 12. Takes SendZpDocRequest and replies with ZpDocResults; index 13 uses the same
       * reply type.
       */
      public abstract void sendZpDoc(RpcController controller,
          SendZpDocRequestProtos.SendZpDocRequest request,
          RpcCallback<ZpDocResultsProtos.ZpDocResults> done);

      /**
       * Index 13. Takes GetZpDocStatusRequest, a different request type from index 12, but replies
       * with the same ZpDocResults.
       */
      public abstract void getStatusZpDoc(RpcController controller,
          GetZpDocStatusRequestProtos.GetZpDocStatusRequest request,
          RpcCallback<ZpDocResultsProtos.ZpDocResults> done);

      /**
       * Index 14. Takes an Envelope and replies with GetLetterResponse.
       */
      public abstract void getLetter(RpcController controller,
          EnvelopeProtos.Envelope request,
          RpcCallback<GetLetterResponseProtos.GetLetterResponse> done);

      /**
       * Index 15. Takes SendLetterIds and replies with Envelope.
       */
      public abstract void sendGetLetterIds(RpcController controller,
          SendLetterIdsProtos.SendLetterIds request,
          RpcCallback<EnvelopeProtos.Envelope> done);

      /**
       * Index 16. Takes SendLetterRequest and replies with LetterResults; index 17 uses the same
       * reply type.
       */
      public abstract void sendLetter(RpcController controller,
          SendLetterRequestProtos.SendLetterRequest request,
          RpcCallback<LetterResultsProtos.LetterResults> done);

      /**
       * Index 17. Takes StateLetterRequest and replies with LetterResults.
       */
      public abstract void getLetterState(RpcController controller,
          StateLetterRequestProtos.StateLetterRequest request,
          RpcCallback<LetterResultsProtos.LetterResults> done);

      /**
       * Index 18. Takes ExtractRequest and replies with ExtractResponse.
       */
      public abstract void getExtract(RpcController controller,
          ExtractRequestProtos.ExtractRequest request,
          RpcCallback<ExtractResponseProtos.ExtractResponse> done);

      /**
       * Index 19. Takes KeyRequest and replies with Envelope. getKey at index 20 takes a
       * CertRequest, not a KeyRequest.
       */
      public abstract void sendKey(RpcController controller,
          KeyRequestProtos.KeyRequest request,
          RpcCallback<EnvelopeProtos.Envelope> done);

      /**
       * Index 20. Takes CertRequest and replies with CertResponse.
       */
      public abstract void getKey(RpcController controller,
          CertRequestProtos.CertRequest request,
          RpcCallback<CertResponseProtos.CertResponse> done);

      /**
       * Index 21. Takes HwKeyRequest and replies with Envelope; index 22 uses the same request
       * type.
       */
      public abstract void sendHwKey(RpcController controller,
          HwKeyRequestProtos.HwKeyRequest request,
          RpcCallback<EnvelopeProtos.Envelope> done);

      /**
       * Index 22. Takes HwKeyRequest and replies with HwKeyResponse.
       */
      public abstract void getHwKey(RpcController controller,
          HwKeyRequestProtos.HwKeyRequest request,
          RpcCallback<HwKeyResponseProtos.HwKeyResponse> done);

      /**
       * Index 23. EdPacketsRequest is both the request type and the reply type.
       */
      public abstract void getEdPacketsStatus(RpcController controller,
          EdPacketsRequestProtos.EdPacketsRequest request,
          RpcCallback<EdPacketsRequestProtos.EdPacketsRequest> done);

      /**
       * Index 24. Takes CertificateX509 and replies with Envelope.
       */
      public abstract void sendCertificate(RpcController controller,
          CertificateX509Protos.CertificateX509 request,
          RpcCallback<EnvelopeProtos.Envelope> done);

      /**
       * Index 25. Takes SendStatementRequest and replies with StatementResults; index 26 uses the
       * same reply type.
       */
      public abstract void sendStatement(RpcController controller,
          SendStatementRequestProtos.SendStatementRequest request,
          RpcCallback<StatementResultsProtos.StatementResults> done);

      /**
       * Index 26. Takes StateStatementRequest and replies with StatementResults.
       */
      public abstract void getStatementState(RpcController controller,
          StateStatementRequestProtos.StateStatementRequest request,
          RpcCallback<StatementResultsProtos.StatementResults> done);

      /**
       * Index 27. Takes SendCashRequest and replies with CashResults; index 28 uses the same reply
       * type.
       */
      public abstract void sendCash(RpcController controller,
          SendCashRequestProtos.SendCashRequest request,
          RpcCallback<CashResultsProtos.CashResults> done);

      /**
       * Index 28. Takes StateCashRequest and replies with CashResults.
       */
      public abstract void getCashState(RpcController controller,
          StateCashRequestProtos.StateCashRequest request,
          RpcCallback<CashResultsProtos.CashResults> done);

      /**
       * Index 29. Takes SendCreditRequest and replies with CreditResults; index 30 uses the same
       * reply type.
       */
      public abstract void sendCredit(RpcController controller,
          SendCreditRequestProtos.SendCreditRequest request,
          RpcCallback<CreditResultsProtos.CreditResults> done);

      /**
       * Index 30, the last. Takes StateCreditRequest and replies with CreditResults. A method
       * placed after it would need index 31 in every switch, in every prototype table and in the
       * stubs' getMethods().get(n) calls.
       */
      public abstract void getCreditState(RpcController controller,
          StateCreditRequestProtos.StateCreditRequest request,
          RpcCallback<CreditResultsProtos.CreditResults> done);
    }

    /**
     * Adapts an Interface implementation to Service. The returned anonymous subclass inherits
     * callMethod and both prototype lookups from ExchangeService2, so a call runs: index switch,
     * request cast, this.getX, impl.getX. The impl reference is captured without a null check; a
     * null impl is accepted here and fails with NullPointerException on the first call.
     */
    public static Service newReflectiveService(final Interface impl) {
      // Each override below forwards its three arguments unchanged, with no copying and no error
      // handling. An exception thrown by impl therefore propagates out of callMethod to whoever
      // invoked it.
      return new ExchangeService2() {
        public void getVersionInfo(RpcController controller,
                                RemoteDateProtos.RemoteDate request,
                                RpcCallback<VersionInfoProtos.VersionInfo> done) {
          // The done callback is passed on as received, so answering the call is left entirely to
          // impl.
          impl.getVersionInfo(controller, request, done);
        }

        public void getLastSprUpdateDate(RpcController controller,
                                BanksSprProtos.BanksSpr request,
                                RpcCallback<BanksSprProtos.BanksSpr> done) {
          impl.getLastSprUpdateDate(controller, request, done);
        }

        public void getSprUpdate(RpcController controller,
                                BanksSprProtos.BanksSpr request,
                                RpcCallback<BanksBicProtos.BanksBic> done) {
          impl.getSprUpdate(controller, request, done);
        }

        public void getRemoteDate(RpcController controller,
                                EnvelopeProtos.Envelope request,
                                RpcCallback<RemoteDateProtos.RemoteDate> done) {
          impl.getRemoteDate(controller, request, done);
        }

        public void sendTextPacket(RpcController controller,
                                SendTextPacketProtos.SendTextPacket request,
                                RpcCallback<EnvelopeProtos.Envelope> done) {
          impl.sendTextPacket(controller, request, done);
        }

        public void getPacketStatus(RpcController controller,
                                DocPacketProtos.DocPacket request,
                                RpcCallback<DocPacketProtos.DocPacket> done) {
          impl.getPacketStatus(controller, request, done);
        }

        public void getDocStatus(RpcController controller,
                                DocStatusProtos.DocStatus request,
                                RpcCallback<DocStatusProtos.DocStatus> done) {
          impl.getDocStatus(controller, request, done);
        }

        public void getDocCompleteInfo(RpcController controller,
                                DocCompleteInfoProtos.DocCompleteInfo request,
                                RpcCallback<DocCompleteInfoProtos.DocCompleteInfo> done) {
          impl.getDocCompleteInfo(controller, request, done);
        }

        public void sendDocumentsForConfirm(RpcController controller,
                                DocConfirmProtos.DocConfirm request,
                                RpcCallback<DocConfirmResultsProtos.DocConfirmResults> done) {
          impl.sendDocumentsForConfirm(controller, request, done);
        }

        public void sendDocConfirmCode(RpcController controller,
                                DocConfirmCodeProtos.DocConfirmCode request,
                                RpcCallback<DocConfirmCodeResultsProtos.DocConfirmCodeResults> done) {
          impl.sendDocConfirmCode(controller, request, done);
        }

        public void getAccess(RpcController controller,
                                EnvelopeProtos.Envelope request,
                                RpcCallback<AccessResponseProtos.AccessResponse> done) {
          impl.getAccess(controller, request, done);
        }

        public void sendProcessList(RpcController controller,
                                SendProcessListRequestProtos.SendProcessListRequest request,
                                RpcCallback<EnvelopeProtos.Envelope> done) {
          impl.sendProcessList(controller, request, done);
        }

        public void sendZpDoc(RpcController controller,
                                SendZpDocRequestProtos.SendZpDocRequest request,
                                RpcCallback<ZpDocResultsProtos.ZpDocResults> done) {
          impl.sendZpDoc(controller, request, done);
        }

        public void getStatusZpDoc(RpcController controller,
                                GetZpDocStatusRequestProtos.GetZpDocStatusRequest request,
                                RpcCallback<ZpDocResultsProtos.ZpDocResults> done) {
          impl.getStatusZpDoc(controller, request, done);
        }

        public void getLetter(RpcController controller,
                                EnvelopeProtos.Envelope request,
                                RpcCallback<GetLetterResponseProtos.GetLetterResponse> done) {
          impl.getLetter(controller, request, done);
        }

        public void sendGetLetterIds(RpcController controller,
                                SendLetterIdsProtos.SendLetterIds request,
                                RpcCallback<EnvelopeProtos.Envelope> done) {
          impl.sendGetLetterIds(controller, request, done);
        }

        public void sendLetter(RpcController controller,
                                SendLetterRequestProtos.SendLetterRequest request,
                                RpcCallback<LetterResultsProtos.LetterResults> done) {
          impl.sendLetter(controller, request, done);
        }

        public void getLetterState(RpcController controller,
                                StateLetterRequestProtos.StateLetterRequest request,
                                RpcCallback<LetterResultsProtos.LetterResults> done) {
          impl.getLetterState(controller, request, done);
        }

        public void getExtract(RpcController controller,
                                ExtractRequestProtos.ExtractRequest request,
                                RpcCallback<ExtractResponseProtos.ExtractResponse> done) {
          impl.getExtract(controller, request, done);
        }

        public void sendKey(RpcController controller,
                                KeyRequestProtos.KeyRequest request,
                                RpcCallback<EnvelopeProtos.Envelope> done) {
          impl.sendKey(controller, request, done);
        }

        public void getKey(RpcController controller,
                                CertRequestProtos.CertRequest request,
                                RpcCallback<CertResponseProtos.CertResponse> done) {
          impl.getKey(controller, request, done);
        }

        public void sendHwKey(RpcController controller,
                                HwKeyRequestProtos.HwKeyRequest request,
                                RpcCallback<EnvelopeProtos.Envelope> done) {
          impl.sendHwKey(controller, request, done);
        }

        public void getHwKey(RpcController controller,
                                HwKeyRequestProtos.HwKeyRequest request,
                                RpcCallback<HwKeyResponseProtos.HwKeyResponse> done) {
          impl.getHwKey(controller, request, done);
        }

        public void getEdPacketsStatus(RpcController controller,
                                EdPacketsRequestProtos.EdPacketsRequest request,
                                RpcCallback<EdPacketsRequestProtos.EdPacketsRequest> done) {
          impl.getEdPacketsStatus(controller, request, done);
        }

        public void sendCertificate(RpcController controller,
                                CertificateX509Protos.CertificateX509 request,
                                RpcCallback<EnvelopeProtos.Envelope> done) {
          impl.sendCertificate(controller, request, done);
        }

        public void sendStatement(RpcController controller,
                                SendStatementRequestProtos.SendStatementRequest request,
                                RpcCallback<StatementResultsProtos.StatementResults> done) {
          impl.sendStatement(controller, request, done);
        }

        public void getStatementState(RpcController controller,
                                StateStatementRequestProtos.StateStatementRequest request,
                                RpcCallback<StatementResultsProtos.StatementResults> done) {
          impl.getStatementState(controller, request, done);
        }

        public void sendCash(RpcController controller,
                                SendCashRequestProtos.SendCashRequest request,
                                RpcCallback<CashResultsProtos.CashResults> done) {
          impl.sendCash(controller, request, done);
        }

        public void getCashState(RpcController controller,
                                StateCashRequestProtos.StateCashRequest request,
                                RpcCallback<CashResultsProtos.CashResults> done) {
          impl.getCashState(controller, request, done);
        }

        public void sendCredit(RpcController controller,
                                SendCreditRequestProtos.SendCreditRequest request,
                                RpcCallback<CreditResultsProtos.CreditResults> done) {
          impl.sendCredit(controller, request, done);
        }

        public void getCreditState(RpcController controller,
                                StateCreditRequestProtos.StateCreditRequest request,
                                RpcCallback<CreditResultsProtos.CreditResults> done) {
          impl.getCreditState(controller, request, done);
        }

      };
    }

    /**
     * Synchronous counterpart of newReflectiveService. The returned BlockingService does its own
     * index switch because BlockingInterface methods return the reply directly instead of calling
     * a callback. A ServiceException thrown by impl leaves callBlockingMethod unchanged.
     */
    public static BlockingService newReflectiveBlockingService(final BlockingInterface impl) {
      return new BlockingService() {
        // Returns the same ServiceDescriptor object that the identity checks below compare
        // against.
        public final Descriptors.ServiceDescriptor getDescriptorForType() {
          return ExchangeService2.getDescriptor();
        }

        public final Message callBlockingMethod(Descriptors.MethodDescriptor method,
            RpcController controller, Message request)
            throws ServiceException {
          // Uses an identity comparison, not equality, so the method descriptor must come from
          // this class's own descriptor tree. A descriptor for another service's method, or for
          // this service parsed separately, is rejected with IllegalArgumentException before any
          // cast is attempted.
          if (method.getService() != ExchangeService2.getDescriptor()) {
            throw new IllegalArgumentException(
              "Service.callBlockingMethod() given method descriptor for wrong " +
              "service type.");
          }
          // getIndex() is the method's position in the service descriptor, so case n here
          // corresponds to getMethods().get(n) in the stubs. Example: a descriptor at position 16
          // reaches sendLetter with the request cast to SendLetterRequest. A request of any other
          // message type throws ClassCastException.
          switch(method.getIndex()) {
            case 0:
              // Returns the implementation's reply as a plain Message. The impl method's declared
              // return type, VersionInfo here, is the same type getResponsePrototype gives for
              // index 0.
              return impl.getVersionInfo(controller, (RemoteDateProtos.RemoteDate)request);
            case 1:
              return impl.getLastSprUpdateDate(controller, (BanksSprProtos.BanksSpr)request);
            case 2:
              // Uses the same cast target as case 1. Both methods take BanksSpr, so only the index
              // tells them apart.
              return impl.getSprUpdate(controller, (BanksSprProtos.BanksSpr)request);
            case 3:
              // Envelope is the cast target for three different indices (3, 10 and 14).
              return impl.getRemoteDate(controller, (EnvelopeProtos.Envelope)request);
            case 4:
              return impl.sendTextPacket(controller, (SendTextPacketProtos.SendTextPacket)request);
            case 5:
              return impl.getPacketStatus(controller, (DocPacketProtos.DocPacket)request);
            case 6:
              return impl.getDocStatus(controller, (DocStatusProtos.DocStatus)request);
            case 7:
              return impl.getDocCompleteInfo(controller, (DocCompleteInfoProtos.DocCompleteInfo)request);
            case 8:
              return impl.sendDocumentsForConfirm(controller, (DocConfirmProtos.DocConfirm)request);
            case 9:
              return impl.sendDocConfirmCode(controller, (DocConfirmCodeProtos.DocConfirmCode)request);
            case 10:
              return impl.getAccess(controller, (EnvelopeProtos.Envelope)request);
            case 11:
              return impl.sendProcessList(controller, (SendProcessListRequestProtos.SendProcessListRequest)request);
            case 12:
              return impl.sendZpDoc(controller, (SendZpDocRequestProtos.SendZpDocRequest)request);
            case 13:
              return impl.getStatusZpDoc(controller, (GetZpDocStatusRequestProtos.GetZpDocStatusRequest)request);
            case 14:
              return impl.getLetter(controller, (EnvelopeProtos.Envelope)request);
            case 15:
              return impl.sendGetLetterIds(controller, (SendLetterIdsProtos.SendLetterIds)request);
            case 16:
              return impl.sendLetter(controller, (SendLetterRequestProtos.SendLetterRequest)request);
            case 17:
              return impl.getLetterState(controller, (StateLetterRequestProtos.StateLetterRequest)request);
            case 18:
              return impl.getExtract(controller, (ExtractRequestProtos.ExtractRequest)request);
            case 19:
              return impl.sendKey(controller, (KeyRequestProtos.KeyRequest)request);
            case 20:
              return impl.getKey(controller, (CertRequestProtos.CertRequest)request);
            case 21:
              return impl.sendHwKey(controller, (HwKeyRequestProtos.HwKeyRequest)request);
            case 22:
              // Casts to the same HwKeyRequest as case 21; only the method called, and so the
              // reply type, differs.
              return impl.getHwKey(controller, (HwKeyRequestProtos.HwKeyRequest)request);
            case 23:
              // The reply for this index has the same type as its request.
              return impl.getEdPacketsStatus(controller, (EdPacketsRequestProtos.EdPacketsRequest)request);
            case 24:
              return impl.sendCertificate(controller, (CertificateX509Protos.CertificateX509)request);
            case 25:
              return impl.sendStatement(controller, (SendStatementRequestProtos.SendStatementRequest)request);
            case 26:
              return impl.getStatementState(controller, (StateStatementRequestProtos.StateStatementRequest)request);
            case 27:
              return impl.sendCash(controller, (SendCashRequestProtos.SendCashRequest)request);
            case 28:
              return impl.getCashState(controller, (StateCashRequestProtos.StateCashRequest)request);
            case 29:
              return impl.sendCredit(controller, (SendCreditRequestProtos.SendCreditRequest)request);
            case 30:
              return impl.getCreditState(controller, (StateCreditRequestProtos.StateCreditRequest)request);
            default:
              // Reached only for an index beyond 30 that still passed the service check, that is,
              // a descriptor listing more methods than this switch handles. AssertionError is an
              // Error, so handlers that catch only Exception do not intercept it.
              throw new AssertionError("Can't get here.");
          }
        }

        // Lets a caller turn raw request bytes into the right message type by building from the
        // returned immutable default instance. Example: index 2 returns BanksSpr, the same as
        // index 1.
        public final Message getRequestPrototype(
            Descriptors.MethodDescriptor method) {
          // The same identity check as callBlockingMethod, so a foreign descriptor fails here
          // before any lookup.
          if (method.getService() != ExchangeService2.getDescriptor()) {
            throw new IllegalArgumentException(
              "Service.getRequestPrototype() given method " +
              "descriptor for wrong service type.");
          }
          switch(method.getIndex()) {
            case 0:
              // The cases mirror the casts in callBlockingMethod. If a case here named a different
              // type from the cast there, parsing would succeed but the later cast would throw.
              return RemoteDateProtos.RemoteDate.getDefaultInstance();
            case 1:
              return BanksSprProtos.BanksSpr.getDefaultInstance();
            case 2:
              return BanksSprProtos.BanksSpr.getDefaultInstance();
            case 3:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 4:
              return SendTextPacketProtos.SendTextPacket.getDefaultInstance();
            case 5:
              return DocPacketProtos.DocPacket.getDefaultInstance();
            case 6:
              return DocStatusProtos.DocStatus.getDefaultInstance();
            case 7:
              return DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance();
            case 8:
              return DocConfirmProtos.DocConfirm.getDefaultInstance();
            case 9:
              return DocConfirmCodeProtos.DocConfirmCode.getDefaultInstance();
            case 10:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 11:
              return SendProcessListRequestProtos.SendProcessListRequest.getDefaultInstance();
            case 12:
              return SendZpDocRequestProtos.SendZpDocRequest.getDefaultInstance();
            case 13:
              return GetZpDocStatusRequestProtos.GetZpDocStatusRequest.getDefaultInstance();
            case 14:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 15:
              return SendLetterIdsProtos.SendLetterIds.getDefaultInstance();
            case 16:
              return SendLetterRequestProtos.SendLetterRequest.getDefaultInstance();
            case 17:
              return StateLetterRequestProtos.StateLetterRequest.getDefaultInstance();
            case 18:
              return ExtractRequestProtos.ExtractRequest.getDefaultInstance();
            case 19:
              return KeyRequestProtos.KeyRequest.getDefaultInstance();
            case 20:
              return CertRequestProtos.CertRequest.getDefaultInstance();
            case 21:
              return HwKeyRequestProtos.HwKeyRequest.getDefaultInstance();
            case 22:
              return HwKeyRequestProtos.HwKeyRequest.getDefaultInstance();
            case 23:
              return EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance();
            case 24:
              return CertificateX509Protos.CertificateX509.getDefaultInstance();
            case 25:
              return SendStatementRequestProtos.SendStatementRequest.getDefaultInstance();
            case 26:
              return StateStatementRequestProtos.StateStatementRequest.getDefaultInstance();
            case 27:
              return SendCashRequestProtos.SendCashRequest.getDefaultInstance();
            case 28:
              return StateCashRequestProtos.StateCashRequest.getDefaultInstance();
            case 29:
              return SendCreditRequestProtos.SendCreditRequest.getDefaultInstance();
            case 30:
              return StateCreditRequestProtos.StateCreditRequest.getDefaultInstance();
            default:
              // Reached only when the service check passed but the index has no case above.
              throw new AssertionError("Can't get here.");
          }
        }

        // Returns the reply prototype for each index. Example: index 23 returns EdPacketsRequest,
        // the same type as its request, while index 22 returns HwKeyResponse.
        public final Message getResponsePrototype(
            Descriptors.MethodDescriptor method) {
          if (method.getService() != ExchangeService2.getDescriptor()) {
            throw new IllegalArgumentException(
              "Service.getResponsePrototype() given method " +
              "descriptor for wrong service type.");
          }
          switch(method.getIndex()) {
            case 0:
              // The cases mirror the return types declared in BlockingInterface, so a reply parsed
              // from this prototype has the type the implementation returns.
              return VersionInfoProtos.VersionInfo.getDefaultInstance();
            case 1:
              return BanksSprProtos.BanksSpr.getDefaultInstance();
            case 2:
              return BanksBicProtos.BanksBic.getDefaultInstance();
            case 3:
              return RemoteDateProtos.RemoteDate.getDefaultInstance();
            case 4:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 5:
              return DocPacketProtos.DocPacket.getDefaultInstance();
            case 6:
              return DocStatusProtos.DocStatus.getDefaultInstance();
            case 7:
              return DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance();
            case 8:
              return DocConfirmResultsProtos.DocConfirmResults.getDefaultInstance();
            case 9:
              return DocConfirmCodeResultsProtos.DocConfirmCodeResults.getDefaultInstance();
            case 10:
              return AccessResponseProtos.AccessResponse.getDefaultInstance();
            case 11:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 12:
              return ZpDocResultsProtos.ZpDocResults.getDefaultInstance();
            case 13:
              return ZpDocResultsProtos.ZpDocResults.getDefaultInstance();
            case 14:
              return GetLetterResponseProtos.GetLetterResponse.getDefaultInstance();
            case 15:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 16:
              return LetterResultsProtos.LetterResults.getDefaultInstance();
            case 17:
              return LetterResultsProtos.LetterResults.getDefaultInstance();
            case 18:
              return ExtractResponseProtos.ExtractResponse.getDefaultInstance();
            case 19:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 20:
              return CertResponseProtos.CertResponse.getDefaultInstance();
            case 21:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 22:
              return HwKeyResponseProtos.HwKeyResponse.getDefaultInstance();
            case 23:
              return EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance();
            case 24:
              return EnvelopeProtos.Envelope.getDefaultInstance();
            case 25:
              return StatementResultsProtos.StatementResults.getDefaultInstance();
            case 26:
              return StatementResultsProtos.StatementResults.getDefaultInstance();
            case 27:
              return CashResultsProtos.CashResults.getDefaultInstance();
            case 28:
              return CashResultsProtos.CashResults.getDefaultInstance();
            case 29:
              return CreditResultsProtos.CreditResults.getDefaultInstance();
            case 30:
              return CreditResultsProtos.CreditResults.getDefaultInstance();
            default:
              // Unreachable for indices 0 to 30.
              throw new AssertionError("Can't get here.");
          }
        }

      };
    }

    /**
     * Abstract counterparts of Interface, with the same order and signatures. ExchangeService2
     * itself implements only Service; Stub adds Interface, and the reflective wrapper simply
     * overrides these. callMethod case 0 calls this method with the request already cast to
     * RemoteDate.
     */
    public abstract void getVersionInfo(RpcController controller,
        RemoteDateProtos.RemoteDate request,
        RpcCallback<VersionInfoProtos.VersionInfo> done);

    /**
     * Called from callMethod case 1 with a BanksSpr request.
     */
    public abstract void getLastSprUpdateDate(RpcController controller,
        BanksSprProtos.BanksSpr request,
        RpcCallback<BanksSprProtos.BanksSpr> done);

    /**
     * Called from case 2; the request type is the same as case 1's.
     */
    public abstract void getSprUpdate(RpcController controller,
        BanksSprProtos.BanksSpr request,
        RpcCallback<BanksBicProtos.BanksBic> done);

    /**
     * Called from case 3 with an Envelope request.
     */
    public abstract void getRemoteDate(RpcController controller,
        EnvelopeProtos.Envelope request,
        RpcCallback<RemoteDateProtos.RemoteDate> done);

    /**
     * Called from case 4; the callback expects an Envelope.
     */
    public abstract void sendTextPacket(RpcController controller,
        SendTextPacketProtos.SendTextPacket request,
        RpcCallback<EnvelopeProtos.Envelope> done);

    /**
     * Called from case 5; DocPacket is both the request and the reply.
     */
    public abstract void getPacketStatus(RpcController controller,
        DocPacketProtos.DocPacket request,
        RpcCallback<DocPacketProtos.DocPacket> done);

    /**
     * Called from case 6 with a DocStatus request.
     */
    public abstract void getDocStatus(RpcController controller,
        DocStatusProtos.DocStatus request,
        RpcCallback<DocStatusProtos.DocStatus> done);

    /**
     * Called from case 7 with a DocCompleteInfo request.
     */
    public abstract void getDocCompleteInfo(RpcController controller,
        DocCompleteInfoProtos.DocCompleteInfo request,
        RpcCallback<DocCompleteInfoProtos.DocCompleteInfo> done);

    /**
     * Called from case 8; the callback expects DocConfirmResults.
     */
    public abstract void sendDocumentsForConfirm(RpcController controller,
        DocConfirmProtos.DocConfirm request,
        RpcCallback<DocConfirmResultsProtos.DocConfirmResults> done);

    /**
     * Called from case 9; the callback expects DocConfirmCodeResults.
     */
    public abstract void sendDocConfirmCode(RpcController controller,
        DocConfirmCodeProtos.DocConfirmCode request,
        RpcCallback<DocConfirmCodeResultsProtos.DocConfirmCodeResults> done);

    /**
     * Called from case 10 with an Envelope request.
     */
    public abstract void getAccess(RpcController controller,
        EnvelopeProtos.Envelope request,
        RpcCallback<AccessResponseProtos.AccessResponse> done);

    /**
     * Called from case 11; the callback expects an Envelope.
     */
    public abstract void sendProcessList(RpcController controller,
        SendProcessListRequestProtos.SendProcessListRequest request,
        RpcCallback<EnvelopeProtos.Envelope> done);

    /**
     * Called from case 12; the callback expects ZpDocResults.
     */
    public abstract void sendZpDoc(RpcController controller,
        SendZpDocRequestProtos.SendZpDocRequest request,
        RpcCallback<ZpDocResultsProtos.ZpDocResults> done);

    /**
     * Called from case 13; the reply type is the same as case 12's.
     */
    public abstract void getStatusZpDoc(RpcController controller,
        GetZpDocStatusRequestProtos.GetZpDocStatusRequest request,
        RpcCallback<ZpDocResultsProtos.ZpDocResults> done);

    /**
     * Called from case 14 with an Envelope request.
     */
    public abstract void getLetter(RpcController controller,
        EnvelopeProtos.Envelope request,
        RpcCallback<GetLetterResponseProtos.GetLetterResponse> done);

    /**
     * Called from case 15; the callback expects an Envelope.
     */
    public abstract void sendGetLetterIds(RpcController controller,
        SendLetterIdsProtos.SendLetterIds request,
        RpcCallback<EnvelopeProtos.Envelope> done);

    /**
     * Called from case 16; the callback expects LetterResults.
     */
    public abstract void sendLetter(RpcController controller,
        SendLetterRequestProtos.SendLetterRequest request,
        RpcCallback<LetterResultsProtos.LetterResults> done);

    /**
     * Called from case 17; the reply type is the same as case 16's.
     */
    public abstract void getLetterState(RpcController controller,
        StateLetterRequestProtos.StateLetterRequest request,
        RpcCallback<LetterResultsProtos.LetterResults> done);

    /**
     * Called from case 18; the callback expects ExtractResponse.
     */
    public abstract void getExtract(RpcController controller,
        ExtractRequestProtos.ExtractRequest request,
        RpcCallback<ExtractResponseProtos.ExtractResponse> done);

    /**
     * Called from case 19; the callback expects an Envelope.
     */
    public abstract void sendKey(RpcController controller,
        KeyRequestProtos.KeyRequest request,
        RpcCallback<EnvelopeProtos.Envelope> done);

    /**
     * Called from case 20 with a CertRequest.
     */
    public abstract void getKey(RpcController controller,
        CertRequestProtos.CertRequest request,
        RpcCallback<CertResponseProtos.CertResponse> done);

    /**
     * Called from case 21 with a HwKeyRequest.
     */
    public abstract void sendHwKey(RpcController controller,
        HwKeyRequestProtos.HwKeyRequest request,
        RpcCallback<EnvelopeProtos.Envelope> done);

    /**
     * Called from case 22; the request type is the same as case 21's.
     */
    public abstract void getHwKey(RpcController controller,
        HwKeyRequestProtos.HwKeyRequest request,
        RpcCallback<HwKeyResponseProtos.HwKeyResponse> done);

    /**
     * Called from case 23; EdPacketsRequest is both the request and the reply.
     */
    public abstract void getEdPacketsStatus(RpcController controller,
        EdPacketsRequestProtos.EdPacketsRequest request,
        RpcCallback<EdPacketsRequestProtos.EdPacketsRequest> done);

    /**
     * Called from case 24 with a CertificateX509 request.
     */
    public abstract void sendCertificate(RpcController controller,
        CertificateX509Protos.CertificateX509 request,
        RpcCallback<EnvelopeProtos.Envelope> done);

    /**
     * Called from case 25; the callback expects StatementResults.
     */
    public abstract void sendStatement(RpcController controller,
        SendStatementRequestProtos.SendStatementRequest request,
        RpcCallback<StatementResultsProtos.StatementResults> done);

    /**
     * Called from case 26; the reply type is the same as case 25's.
     */
    public abstract void getStatementState(RpcController controller,
        StateStatementRequestProtos.StateStatementRequest request,
        RpcCallback<StatementResultsProtos.StatementResults> done);

    /**
     * Called from case 27; the callback expects CashResults.
     */
    public abstract void sendCash(RpcController controller,
        SendCashRequestProtos.SendCashRequest request,
        RpcCallback<CashResultsProtos.CashResults> done);

    /**
     * Called from case 28; the reply type is the same as case 27's.
     */
    public abstract void getCashState(RpcController controller,
        StateCashRequestProtos.StateCashRequest request,
        RpcCallback<CashResultsProtos.CashResults> done);

    /**
     * Called from case 29; the callback expects CreditResults.
     */
    public abstract void sendCredit(RpcController controller,
        SendCreditRequestProtos.SendCreditRequest request,
        RpcCallback<CreditResultsProtos.CreditResults> done);

    /**
     * Called from case 30, the highest index.
     */
    public abstract void getCreditState(RpcController controller,
        StateCreditRequestProtos.StateCreditRequest request,
        RpcCallback<CreditResultsProtos.CreditResults> done);

    /**
     * Returns the service at position 0 of the file descriptor. That ServiceDescriptor object is
     * shared by every caller, which is what makes the != checks in callMethod and in the blocking
     * wrapper work. The first call runs ExchangeServiceProtos initialization if it has not run
     * yet.
     */
    public static final Descriptors.ServiceDescriptor 
    getDescriptor() {
      return (Descriptors.ServiceDescriptor) ExchangeServiceProtos.getDescriptor().getServices().get(0);
    }

    /**
     * Instance form required by Service. It is final, so a subclass cannot report a different
     * descriptor and break the checks in callMethod.
     */
    public final Descriptors.ServiceDescriptor 
    getDescriptorForType() {
      return getDescriptor();
    }

    /**
     * Server entry point. It is final, so subclasses cannot change the dispatch and only implement
     * the typed methods. A foreign descriptor throws IllegalArgumentException, a request of the
     * wrong type throws ClassCastException, and an index without a case throws AssertionError.
     */
    public final void callMethod(Descriptors.MethodDescriptor method,
                                 RpcController controller,
                                 Message request,
                                 RpcCallback<Message> done) {
      // Rejects descriptors from outside this service before the request is cast.
      if (method.getService() != getDescriptor()) {
        throw new IllegalArgumentException(
          "Service.callMethod() given method descriptor for wrong " +
          "service type.");
      }
      // Case n must call the method at position n of the service descriptor. Reordering methods in
      // the descriptor without reordering these cases would send requests to the wrong method or
      // make the cast fail.
      switch(method.getIndex()) {
        case 0:
          // specializeCallback is an unchecked cast of done from RpcCallback<Message> to the typed
          // callback. No conversion happens, so whatever the method passes to done reaches the
          // original callback as is.
          this.getVersionInfo(controller, (RemoteDateProtos.RemoteDate)request,
            RpcUtil.specializeCallback(
              done));
          // The return stops fall-through into the next case, which would call a second method
          // with a wrongly cast request.
          return;
        case 1:
          this.getLastSprUpdateDate(controller, (BanksSprProtos.BanksSpr)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 2:
          this.getSprUpdate(controller, (BanksSprProtos.BanksSpr)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 3:
          this.getRemoteDate(controller, (EnvelopeProtos.Envelope)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 4:
          this.sendTextPacket(controller, (SendTextPacketProtos.SendTextPacket)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 5:
          this.getPacketStatus(controller, (DocPacketProtos.DocPacket)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 6:
          this.getDocStatus(controller, (DocStatusProtos.DocStatus)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 7:
          this.getDocCompleteInfo(controller, (DocCompleteInfoProtos.DocCompleteInfo)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 8:
          this.sendDocumentsForConfirm(controller, (DocConfirmProtos.DocConfirm)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 9:
          this.sendDocConfirmCode(controller, (DocConfirmCodeProtos.DocConfirmCode)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 10:
          this.getAccess(controller, (EnvelopeProtos.Envelope)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 11:
          this.sendProcessList(controller, (SendProcessListRequestProtos.SendProcessListRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 12:
          this.sendZpDoc(controller, (SendZpDocRequestProtos.SendZpDocRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 13:
          this.getStatusZpDoc(controller, (GetZpDocStatusRequestProtos.GetZpDocStatusRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 14:
          this.getLetter(controller, (EnvelopeProtos.Envelope)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 15:
          this.sendGetLetterIds(controller, (SendLetterIdsProtos.SendLetterIds)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 16:
          this.sendLetter(controller, (SendLetterRequestProtos.SendLetterRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 17:
          this.getLetterState(controller, (StateLetterRequestProtos.StateLetterRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 18:
          this.getExtract(controller, (ExtractRequestProtos.ExtractRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 19:
          this.sendKey(controller, (KeyRequestProtos.KeyRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 20:
          this.getKey(controller, (CertRequestProtos.CertRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 21:
          this.sendHwKey(controller, (HwKeyRequestProtos.HwKeyRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 22:
          this.getHwKey(controller, (HwKeyRequestProtos.HwKeyRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 23:
          this.getEdPacketsStatus(controller, (EdPacketsRequestProtos.EdPacketsRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 24:
          this.sendCertificate(controller, (CertificateX509Protos.CertificateX509)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 25:
          this.sendStatement(controller, (SendStatementRequestProtos.SendStatementRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 26:
          this.getStatementState(controller, (StateStatementRequestProtos.StateStatementRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 27:
          this.sendCash(controller, (SendCashRequestProtos.SendCashRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 28:
          this.getCashState(controller, (StateCashRequestProtos.StateCashRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 29:
          this.sendCredit(controller, (SendCreditRequestProtos.SendCreditRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        case 30:
          this.getCreditState(controller, (StateCreditRequestProtos.StateCreditRequest)request,
            RpcUtil.specializeCallback(
              done));
          return;
        default:
          // Unreachable while the descriptor lists exactly the 31 methods handled above.
          throw new AssertionError("Can't get here.");
      }
    }

    /**
     * Same mapping as the blocking wrapper's getRequestPrototype. The two tables are separate
     * copies and must change together.
     */
    public final Message getRequestPrototype(
    Descriptors.MethodDescriptor method) {
      if (method.getService() != getDescriptor()) {
        throw new IllegalArgumentException(
          "Service.getRequestPrototype() given method " +
          "descriptor for wrong service type.");
      }
      switch(method.getIndex()) {
        case 0:
          // Index 0 takes RemoteDate, matching the cast in callMethod case 0.
          return RemoteDateProtos.RemoteDate.getDefaultInstance();
        case 1:
          return BanksSprProtos.BanksSpr.getDefaultInstance();
        case 2:
          return BanksSprProtos.BanksSpr.getDefaultInstance();
        case 3:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 4:
          return SendTextPacketProtos.SendTextPacket.getDefaultInstance();
        case 5:
          return DocPacketProtos.DocPacket.getDefaultInstance();
        case 6:
          return DocStatusProtos.DocStatus.getDefaultInstance();
        case 7:
          return DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance();
        case 8:
          return DocConfirmProtos.DocConfirm.getDefaultInstance();
        case 9:
          return DocConfirmCodeProtos.DocConfirmCode.getDefaultInstance();
        case 10:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 11:
          return SendProcessListRequestProtos.SendProcessListRequest.getDefaultInstance();
        case 12:
          return SendZpDocRequestProtos.SendZpDocRequest.getDefaultInstance();
        case 13:
          return GetZpDocStatusRequestProtos.GetZpDocStatusRequest.getDefaultInstance();
        case 14:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 15:
          return SendLetterIdsProtos.SendLetterIds.getDefaultInstance();
        case 16:
          return SendLetterRequestProtos.SendLetterRequest.getDefaultInstance();
        case 17:
          return StateLetterRequestProtos.StateLetterRequest.getDefaultInstance();
        case 18:
          return ExtractRequestProtos.ExtractRequest.getDefaultInstance();
        case 19:
          return KeyRequestProtos.KeyRequest.getDefaultInstance();
        case 20:
          return CertRequestProtos.CertRequest.getDefaultInstance();
        case 21:
          return HwKeyRequestProtos.HwKeyRequest.getDefaultInstance();
        case 22:
          return HwKeyRequestProtos.HwKeyRequest.getDefaultInstance();
        case 23:
          return EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance();
        case 24:
          return CertificateX509Protos.CertificateX509.getDefaultInstance();
        case 25:
          return SendStatementRequestProtos.SendStatementRequest.getDefaultInstance();
        case 26:
          return StateStatementRequestProtos.StateStatementRequest.getDefaultInstance();
        case 27:
          return SendCashRequestProtos.SendCashRequest.getDefaultInstance();
        case 28:
          return StateCashRequestProtos.StateCashRequest.getDefaultInstance();
        case 29:
          return SendCreditRequestProtos.SendCreditRequest.getDefaultInstance();
        case 30:
          return StateCreditRequestProtos.StateCreditRequest.getDefaultInstance();
        default:
          throw new AssertionError("Can't get here.");
      }
    }

    /**
     * Same mapping as the blocking wrapper's getResponsePrototype, kept as a separate copy.
     */
    public final Message getResponsePrototype(
    Descriptors.MethodDescriptor method) {
      if (method.getService() != getDescriptor()) {
        throw new IllegalArgumentException(
          "Service.getResponsePrototype() given method " +
          "descriptor for wrong service type.");
      }
      switch(method.getIndex()) {
        case 0:
          // Index 0 replies with VersionInfo, the type its callback expects.
          return VersionInfoProtos.VersionInfo.getDefaultInstance();
        case 1:
          return BanksSprProtos.BanksSpr.getDefaultInstance();
        case 2:
          return BanksBicProtos.BanksBic.getDefaultInstance();
        case 3:
          return RemoteDateProtos.RemoteDate.getDefaultInstance();
        case 4:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 5:
          return DocPacketProtos.DocPacket.getDefaultInstance();
        case 6:
          return DocStatusProtos.DocStatus.getDefaultInstance();
        case 7:
          return DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance();
        case 8:
          return DocConfirmResultsProtos.DocConfirmResults.getDefaultInstance();
        case 9:
          return DocConfirmCodeResultsProtos.DocConfirmCodeResults.getDefaultInstance();
        case 10:
          return AccessResponseProtos.AccessResponse.getDefaultInstance();
        case 11:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 12:
          return ZpDocResultsProtos.ZpDocResults.getDefaultInstance();
        case 13:
          return ZpDocResultsProtos.ZpDocResults.getDefaultInstance();
        case 14:
          return GetLetterResponseProtos.GetLetterResponse.getDefaultInstance();
        case 15:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 16:
          return LetterResultsProtos.LetterResults.getDefaultInstance();
        case 17:
          return LetterResultsProtos.LetterResults.getDefaultInstance();
        case 18:
          return ExtractResponseProtos.ExtractResponse.getDefaultInstance();
        case 19:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 20:
          return CertResponseProtos.CertResponse.getDefaultInstance();
        case 21:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 22:
          return HwKeyResponseProtos.HwKeyResponse.getDefaultInstance();
        case 23:
          return EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance();
        case 24:
          return EnvelopeProtos.Envelope.getDefaultInstance();
        case 25:
          return StatementResultsProtos.StatementResults.getDefaultInstance();
        case 26:
          return StatementResultsProtos.StatementResults.getDefaultInstance();
        case 27:
          return CashResultsProtos.CashResults.getDefaultInstance();
        case 28:
          return CashResultsProtos.CashResults.getDefaultInstance();
        case 29:
          return CreditResultsProtos.CreditResults.getDefaultInstance();
        case 30:
          return CreditResultsProtos.CreditResults.getDefaultInstance();
        default:
          throw new AssertionError("Can't get here.");
      }
    }

    /**
     * Client factory. The channel is stored as given, including null, and every call on the
     * returned stub goes through it.
     */
    public static Stub newStub(
        RpcChannel channel) {
      return new Stub(channel);
    }

    /**
     * Client-side implementation of both ExchangeService2 and Interface. Each method looks up its
     * own descriptor by index, sends the request over the channel and adapts the typed callback to
     * the channel's Message callback. Being a Service as well, a Stub could also be handed to
     * callMethod, which would route back into these same channel calls.
     */
    public static final class Stub extends ExchangeService2 implements Interface {
      private Stub(RpcChannel channel) {
        // Only newStub calls this private constructor.
        this.channel = channel;
      }

      /**
       * Fixed at construction and used by every method, so a Stub cannot be moved to a different
       * channel.
       */
      private final RpcChannel channel;

      /**
       * Returns the same object that was given to newStub.
       */
      public RpcChannel getChannel() {
        return channel;
      }

      public  void getVersionInfo(RpcController controller,
                          RemoteDateProtos.RemoteDate request,
                          RpcCallback<VersionInfoProtos.VersionInfo> done) {
        // Hands the channel the method descriptor at index 0, the request, and the default
        // VersionInfo as the prototype from which the reply is built. generalizeCallback wraps
        // done so it accepts a plain Message; if the channel delivers a different class, the
        // wrapper copies it into a VersionInfo through the prototype's builder. Whether done runs
        // before or after this method returns depends on the channel.
        channel.callMethod(
          getDescriptor().getMethods().get(0),
          controller,
          request,
          VersionInfoProtos.VersionInfo.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            VersionInfoProtos.VersionInfo.class,
            VersionInfoProtos.VersionInfo.getDefaultInstance()));
      }

      public  void getLastSprUpdateDate(RpcController controller,
                          BanksSprProtos.BanksSpr request,
                          RpcCallback<BanksSprProtos.BanksSpr> done) {
        // Index 1: BanksSpr serves as the request, the reply prototype and the callback's target
        // type.
        channel.callMethod(
          getDescriptor().getMethods().get(1),
          controller,
          request,
          BanksSprProtos.BanksSpr.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            BanksSprProtos.BanksSpr.class,
            BanksSprProtos.BanksSpr.getDefaultInstance()));
      }

      public  void getSprUpdate(RpcController controller,
                          BanksSprProtos.BanksSpr request,
                          RpcCallback<BanksBicProtos.BanksBic> done) {
        // Index 2: same request type as index 1. The prototype switches to BanksBic, and that
        // prototype decides how the reply is built.
        channel.callMethod(
          getDescriptor().getMethods().get(2),
          controller,
          request,
          BanksBicProtos.BanksBic.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            BanksBicProtos.BanksBic.class,
            BanksBicProtos.BanksBic.getDefaultInstance()));
      }

      public  void getRemoteDate(RpcController controller,
                          EnvelopeProtos.Envelope request,
                          RpcCallback<RemoteDateProtos.RemoteDate> done) {
        // Index 3: Envelope request; both the reply prototype and the callback type are
        // RemoteDate.
        channel.callMethod(
          getDescriptor().getMethods().get(3),
          controller,
          request,
          RemoteDateProtos.RemoteDate.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            RemoteDateProtos.RemoteDate.class,
            RemoteDateProtos.RemoteDate.getDefaultInstance()));
      }

      public  void sendTextPacket(RpcController controller,
                          SendTextPacketProtos.SendTextPacket request,
                          RpcCallback<EnvelopeProtos.Envelope> done) {
        // Index 4: the reply is built from the Envelope prototype.
        channel.callMethod(
          getDescriptor().getMethods().get(4),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EnvelopeProtos.Envelope.class,
            EnvelopeProtos.Envelope.getDefaultInstance()));
      }

      public  void getPacketStatus(RpcController controller,
                          DocPacketProtos.DocPacket request,
                          RpcCallback<DocPacketProtos.DocPacket> done) {
        // Index 5: DocPacket is used on both sides of the call.
        channel.callMethod(
          getDescriptor().getMethods().get(5),
          controller,
          request,
          DocPacketProtos.DocPacket.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            DocPacketProtos.DocPacket.class,
            DocPacketProtos.DocPacket.getDefaultInstance()));
      }

      public  void getDocStatus(RpcController controller,
                          DocStatusProtos.DocStatus request,
                          RpcCallback<DocStatusProtos.DocStatus> done) {
        // Index 6: DocStatus is used on both sides of the call.
        channel.callMethod(
          getDescriptor().getMethods().get(6),
          controller,
          request,
          DocStatusProtos.DocStatus.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            DocStatusProtos.DocStatus.class,
            DocStatusProtos.DocStatus.getDefaultInstance()));
      }

      public  void getDocCompleteInfo(RpcController controller,
                          DocCompleteInfoProtos.DocCompleteInfo request,
                          RpcCallback<DocCompleteInfoProtos.DocCompleteInfo> done) {
        // Index 7: DocCompleteInfo is used on both sides of the call.
        channel.callMethod(
          getDescriptor().getMethods().get(7),
          controller,
          request,
          DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            DocCompleteInfoProtos.DocCompleteInfo.class,
            DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance()));
      }

      public  void sendDocumentsForConfirm(RpcController controller,
                          DocConfirmProtos.DocConfirm request,
                          RpcCallback<DocConfirmResultsProtos.DocConfirmResults> done) {
        // Index 8: the reply is built as DocConfirmResults. If getMethods().get(8) pointed at
        // another method, the server would receive this request under that method's name.
        channel.callMethod(
          getDescriptor().getMethods().get(8),
          controller,
          request,
          DocConfirmResultsProtos.DocConfirmResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            DocConfirmResultsProtos.DocConfirmResults.class,
            DocConfirmResultsProtos.DocConfirmResults.getDefaultInstance()));
      }

      public  void sendDocConfirmCode(RpcController controller,
                          DocConfirmCodeProtos.DocConfirmCode request,
                          RpcCallback<DocConfirmCodeResultsProtos.DocConfirmCodeResults> done) {
        // Index 9: the reply is built as DocConfirmCodeResults.
        channel.callMethod(
          getDescriptor().getMethods().get(9),
          controller,
          request,
          DocConfirmCodeResultsProtos.DocConfirmCodeResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            DocConfirmCodeResultsProtos.DocConfirmCodeResults.class,
            DocConfirmCodeResultsProtos.DocConfirmCodeResults.getDefaultInstance()));
      }

      public  void getAccess(RpcController controller,
                          EnvelopeProtos.Envelope request,
                          RpcCallback<AccessResponseProtos.AccessResponse> done) {
        // Index 10: Envelope request, AccessResponse reply.
        channel.callMethod(
          getDescriptor().getMethods().get(10),
          controller,
          request,
          AccessResponseProtos.AccessResponse.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            AccessResponseProtos.AccessResponse.class,
            AccessResponseProtos.AccessResponse.getDefaultInstance()));
      }

      public  void sendProcessList(RpcController controller,
                          SendProcessListRequestProtos.SendProcessListRequest request,
                          RpcCallback<EnvelopeProtos.Envelope> done) {
        // Index 11: the reply is built as an Envelope.
        channel.callMethod(
          getDescriptor().getMethods().get(11),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EnvelopeProtos.Envelope.class,
            EnvelopeProtos.Envelope.getDefaultInstance()));
      }

      public  void sendZpDoc(RpcController controller,
                          SendZpDocRequestProtos.SendZpDocRequest request,
                          RpcCallback<ZpDocResultsProtos.ZpDocResults> done) {
        // Index 12: uses the ZpDocResults prototype, the same one as index 13.
        channel.callMethod(
          getDescriptor().getMethods().get(12),
          controller,
          request,
          ZpDocResultsProtos.ZpDocResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            ZpDocResultsProtos.ZpDocResults.class,
            ZpDocResultsProtos.ZpDocResults.getDefaultInstance()));
      }

      public  void getStatusZpDoc(RpcController controller,
                          GetZpDocStatusRequestProtos.GetZpDocStatusRequest request,
                          RpcCallback<ZpDocResultsProtos.ZpDocResults> done) {
        // Index 13: the request type differs from index 12 but the reply prototype is the same.
        channel.callMethod(
          getDescriptor().getMethods().get(13),
          controller,
          request,
          ZpDocResultsProtos.ZpDocResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            ZpDocResultsProtos.ZpDocResults.class,
            ZpDocResultsProtos.ZpDocResults.getDefaultInstance()));
      }

      public  void getLetter(RpcController controller,
                          EnvelopeProtos.Envelope request,
                          RpcCallback<GetLetterResponseProtos.GetLetterResponse> done) {
        // Index 14: Envelope request, GetLetterResponse reply.
        channel.callMethod(
          getDescriptor().getMethods().get(14),
          controller,
          request,
          GetLetterResponseProtos.GetLetterResponse.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            GetLetterResponseProtos.GetLetterResponse.class,
            GetLetterResponseProtos.GetLetterResponse.getDefaultInstance()));
      }

      public  void sendGetLetterIds(RpcController controller,
                          SendLetterIdsProtos.SendLetterIds request,
                          RpcCallback<EnvelopeProtos.Envelope> done) {
        // Index 15: the reply is built as an Envelope.
        channel.callMethod(
          getDescriptor().getMethods().get(15),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EnvelopeProtos.Envelope.class,
            EnvelopeProtos.Envelope.getDefaultInstance()));
      }

      public  void sendLetter(RpcController controller,
                          SendLetterRequestProtos.SendLetterRequest request,
                          RpcCallback<LetterResultsProtos.LetterResults> done) {
        // Index 16: uses the LetterResults prototype, the same one as index 17.
        channel.callMethod(
          getDescriptor().getMethods().get(16),
          controller,
          request,
          LetterResultsProtos.LetterResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            LetterResultsProtos.LetterResults.class,
            LetterResultsProtos.LetterResults.getDefaultInstance()));
      }

      public  void getLetterState(RpcController controller,
                          StateLetterRequestProtos.StateLetterRequest request,
                          RpcCallback<LetterResultsProtos.LetterResults> done) {
        // Index 17: the reply is built as LetterResults.
        channel.callMethod(
          getDescriptor().getMethods().get(17),
          controller,
          request,
          LetterResultsProtos.LetterResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            LetterResultsProtos.LetterResults.class,
            LetterResultsProtos.LetterResults.getDefaultInstance()));
      }

      public  void getExtract(RpcController controller,
                          ExtractRequestProtos.ExtractRequest request,
                          RpcCallback<ExtractResponseProtos.ExtractResponse> done) {
        // Index 18: the reply is built as ExtractResponse.
        channel.callMethod(
          getDescriptor().getMethods().get(18),
          controller,
          request,
          ExtractResponseProtos.ExtractResponse.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            ExtractResponseProtos.ExtractResponse.class,
            ExtractResponseProtos.ExtractResponse.getDefaultInstance()));
      }

      public  void sendKey(RpcController controller,
                          KeyRequestProtos.KeyRequest request,
                          RpcCallback<EnvelopeProtos.Envelope> done) {
        // Index 19: the reply is built as an Envelope.
        channel.callMethod(
          getDescriptor().getMethods().get(19),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EnvelopeProtos.Envelope.class,
            EnvelopeProtos.Envelope.getDefaultInstance()));
      }

      public  void getKey(RpcController controller,
                          CertRequestProtos.CertRequest request,
                          RpcCallback<CertResponseProtos.CertResponse> done) {
        // Index 20: the reply is built as CertResponse.
        channel.callMethod(
          getDescriptor().getMethods().get(20),
          controller,
          request,
          CertResponseProtos.CertResponse.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            CertResponseProtos.CertResponse.class,
            CertResponseProtos.CertResponse.getDefaultInstance()));
      }

      public  void sendHwKey(RpcController controller,
                          HwKeyRequestProtos.HwKeyRequest request,
                          RpcCallback<EnvelopeProtos.Envelope> done) {
        // Index 21: the reply is built as an Envelope; the HwKeyRequest request type is shared
        // with index 22.
        channel.callMethod(
          getDescriptor().getMethods().get(21),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EnvelopeProtos.Envelope.class,
            EnvelopeProtos.Envelope.getDefaultInstance()));
      }

      public  void getHwKey(RpcController controller,
                          HwKeyRequestProtos.HwKeyRequest request,
                          RpcCallback<HwKeyResponseProtos.HwKeyResponse> done) {
        // Index 22: the reply is built as HwKeyResponse.
        channel.callMethod(
          getDescriptor().getMethods().get(22),
          controller,
          request,
          HwKeyResponseProtos.HwKeyResponse.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            HwKeyResponseProtos.HwKeyResponse.class,
            HwKeyResponseProtos.HwKeyResponse.getDefaultInstance()));
      }

      public  void getEdPacketsStatus(RpcController controller,
                          EdPacketsRequestProtos.EdPacketsRequest request,
                          RpcCallback<EdPacketsRequestProtos.EdPacketsRequest> done) {
        // Index 23: EdPacketsRequest is both the request and the reply prototype.
        channel.callMethod(
          getDescriptor().getMethods().get(23),
          controller,
          request,
          EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EdPacketsRequestProtos.EdPacketsRequest.class,
            EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance()));
      }

      public  void sendCertificate(RpcController controller,
                          CertificateX509Protos.CertificateX509 request,
                          RpcCallback<EnvelopeProtos.Envelope> done) {
        // Index 24: the reply is built as an Envelope.
        channel.callMethod(
          getDescriptor().getMethods().get(24),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            EnvelopeProtos.Envelope.class,
            EnvelopeProtos.Envelope.getDefaultInstance()));
      }

      public  void sendStatement(RpcController controller,
                          SendStatementRequestProtos.SendStatementRequest request,
                          RpcCallback<StatementResultsProtos.StatementResults> done) {
        // Index 25: uses the StatementResults prototype, the same one as index 26.
        channel.callMethod(
          getDescriptor().getMethods().get(25),
          controller,
          request,
          StatementResultsProtos.StatementResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            StatementResultsProtos.StatementResults.class,
            StatementResultsProtos.StatementResults.getDefaultInstance()));
      }

      public  void getStatementState(RpcController controller,
                          StateStatementRequestProtos.StateStatementRequest request,
                          RpcCallback<StatementResultsProtos.StatementResults> done) {
        // Index 26: the reply is built as StatementResults.
        channel.callMethod(
          getDescriptor().getMethods().get(26),
          controller,
          request,
          StatementResultsProtos.StatementResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            StatementResultsProtos.StatementResults.class,
            StatementResultsProtos.StatementResults.getDefaultInstance()));
      }

      public  void sendCash(RpcController controller,
                          SendCashRequestProtos.SendCashRequest request,
                          RpcCallback<CashResultsProtos.CashResults> done) {
        // Index 27: uses the CashResults prototype, the same one as index 28.
        channel.callMethod(
          getDescriptor().getMethods().get(27),
          controller,
          request,
          CashResultsProtos.CashResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            CashResultsProtos.CashResults.class,
            CashResultsProtos.CashResults.getDefaultInstance()));
      }

      public  void getCashState(RpcController controller,
                          StateCashRequestProtos.StateCashRequest request,
                          RpcCallback<CashResultsProtos.CashResults> done) {
        // Index 28: the reply is built as CashResults.
        channel.callMethod(
          getDescriptor().getMethods().get(28),
          controller,
          request,
          CashResultsProtos.CashResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            CashResultsProtos.CashResults.class,
            CashResultsProtos.CashResults.getDefaultInstance()));
      }

      public  void sendCredit(RpcController controller,
                          SendCreditRequestProtos.SendCreditRequest request,
                          RpcCallback<CreditResultsProtos.CreditResults> done) {
        // Index 29: uses the CreditResults prototype, the same one as index 30.
        channel.callMethod(
          getDescriptor().getMethods().get(29),
          controller,
          request,
          CreditResultsProtos.CreditResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            CreditResultsProtos.CreditResults.class,
            CreditResultsProtos.CreditResults.getDefaultInstance()));
      }

      public  void getCreditState(RpcController controller,
                          StateCreditRequestProtos.StateCreditRequest request,
                          RpcCallback<CreditResultsProtos.CreditResults> done) {
        // Index 30: get(30) is the last valid position for a 31-method service; a higher index
        // would throw from the descriptor list.
        channel.callMethod(
          getDescriptor().getMethods().get(30),
          controller,
          request,
          CreditResultsProtos.CreditResults.getDefaultInstance(),
          RpcUtil.generalizeCallback(
            done,
            CreditResultsProtos.CreditResults.class,
            CreditResultsProtos.CreditResults.getDefaultInstance()));
      }
    }

    /**
     * Returns the interface type. BlockingStub is private, so callers see only BlockingInterface.
     */
    public static BlockingInterface newBlockingStub(
        BlockingRpcChannel channel) {
      return new BlockingStub(channel);
    }

    /**
     * Synchronous variant of Interface: each method returns its reply instead of passing it to a
     * callback, and failures surface as ServiceException. The declaration order matches indices 0
     * to 30.
     */
    public interface BlockingInterface {
      /**
       * Index 0; newReflectiveBlockingService's case 0 returns this method's result directly.
       */
      public VersionInfoProtos.VersionInfo getVersionInfo(RpcController controller,
          RemoteDateProtos.RemoteDate request)
          throws ServiceException;

      public BanksSprProtos.BanksSpr getLastSprUpdateDate(RpcController controller,
          BanksSprProtos.BanksSpr request)
          throws ServiceException;

      /**
       * Index 2; takes the same BanksSpr request as index 1 but returns BanksBic.
       */
      public BanksBicProtos.BanksBic getSprUpdate(RpcController controller,
          BanksSprProtos.BanksSpr request)
          throws ServiceException;

      public RemoteDateProtos.RemoteDate getRemoteDate(RpcController controller,
          EnvelopeProtos.Envelope request)
          throws ServiceException;

      public EnvelopeProtos.Envelope sendTextPacket(RpcController controller,
          SendTextPacketProtos.SendTextPacket request)
          throws ServiceException;

      /**
       * Index 5; returns the same message type it receives.
       */
      public DocPacketProtos.DocPacket getPacketStatus(RpcController controller,
          DocPacketProtos.DocPacket request)
          throws ServiceException;

      public DocStatusProtos.DocStatus getDocStatus(RpcController controller,
          DocStatusProtos.DocStatus request)
          throws ServiceException;

      public DocCompleteInfoProtos.DocCompleteInfo getDocCompleteInfo(RpcController controller,
          DocCompleteInfoProtos.DocCompleteInfo request)
          throws ServiceException;

      public DocConfirmResultsProtos.DocConfirmResults sendDocumentsForConfirm(RpcController controller,
          DocConfirmProtos.DocConfirm request)
          throws ServiceException;

      public DocConfirmCodeResultsProtos.DocConfirmCodeResults sendDocConfirmCode(RpcController controller,
          DocConfirmCodeProtos.DocConfirmCode request)
          throws ServiceException;

      public AccessResponseProtos.AccessResponse getAccess(RpcController controller,
          EnvelopeProtos.Envelope request)
          throws ServiceException;

      public EnvelopeProtos.Envelope sendProcessList(RpcController controller,
          SendProcessListRequestProtos.SendProcessListRequest request)
          throws ServiceException;

      public ZpDocResultsProtos.ZpDocResults sendZpDoc(RpcController controller,
          SendZpDocRequestProtos.SendZpDocRequest request)
          throws ServiceException;

      public ZpDocResultsProtos.ZpDocResults getStatusZpDoc(RpcController controller,
          GetZpDocStatusRequestProtos.GetZpDocStatusRequest request)
          throws ServiceException;

      public GetLetterResponseProtos.GetLetterResponse getLetter(RpcController controller,
          EnvelopeProtos.Envelope request)
          throws ServiceException;

      public EnvelopeProtos.Envelope sendGetLetterIds(RpcController controller,
          SendLetterIdsProtos.SendLetterIds request)
          throws ServiceException;

      public LetterResultsProtos.LetterResults sendLetter(RpcController controller,
          SendLetterRequestProtos.SendLetterRequest request)
          throws ServiceException;

      public LetterResultsProtos.LetterResults getLetterState(RpcController controller,
          StateLetterRequestProtos.StateLetterRequest request)
          throws ServiceException;

      public ExtractResponseProtos.ExtractResponse getExtract(RpcController controller,
          ExtractRequestProtos.ExtractRequest request)
          throws ServiceException;

      public EnvelopeProtos.Envelope sendKey(RpcController controller,
          KeyRequestProtos.KeyRequest request)
          throws ServiceException;

      public CertResponseProtos.CertResponse getKey(RpcController controller,
          CertRequestProtos.CertRequest request)
          throws ServiceException;

      /**
       * Index 21; returns an Envelope, while index 22 returns HwKeyResponse for the same request
       * type.
       */
      public EnvelopeProtos.Envelope sendHwKey(RpcController controller,
          HwKeyRequestProtos.HwKeyRequest request)
          throws ServiceException;

      public HwKeyResponseProtos.HwKeyResponse getHwKey(RpcController controller,
          HwKeyRequestProtos.HwKeyRequest request)
          throws ServiceException;

      /**
       * Index 23; returns the same message type it receives.
       */
      public EdPacketsRequestProtos.EdPacketsRequest getEdPacketsStatus(RpcController controller,
          EdPacketsRequestProtos.EdPacketsRequest request)
          throws ServiceException;

      public EnvelopeProtos.Envelope sendCertificate(RpcController controller,
          CertificateX509Protos.CertificateX509 request)
          throws ServiceException;

      public StatementResultsProtos.StatementResults sendStatement(RpcController controller,
          SendStatementRequestProtos.SendStatementRequest request)
          throws ServiceException;

      public StatementResultsProtos.StatementResults getStatementState(RpcController controller,
          StateStatementRequestProtos.StateStatementRequest request)
          throws ServiceException;

      public CashResultsProtos.CashResults sendCash(RpcController controller,
          SendCashRequestProtos.SendCashRequest request)
          throws ServiceException;

      public CashResultsProtos.CashResults getCashState(RpcController controller,
          StateCashRequestProtos.StateCashRequest request)
          throws ServiceException;

      public CreditResultsProtos.CreditResults sendCredit(RpcController controller,
          SendCreditRequestProtos.SendCreditRequest request)
          throws ServiceException;

      /**
       * Index 30; the last method, with a reply type shared with index 29.
       */
      public CreditResultsProtos.CreditResults getCreditState(RpcController controller,
          StateCreditRequestProtos.StateCreditRequest request)
          throws ServiceException;
    }

    /**
     * Synchronous client: each method calls the channel with the method descriptor at its index
     * and the reply's default instance, then casts the returned Message to the reply type.
     */
    private static final class BlockingStub implements BlockingInterface {
      private BlockingStub(BlockingRpcChannel channel) {
        // The channel is stored without a null check; a null channel fails on the first call.
        this.channel = channel;
      }

      /**
       * Fixed at construction and used by every call.
       */
      private final BlockingRpcChannel channel;

      public VersionInfoProtos.VersionInfo getVersionInfo(RpcController controller,
          RemoteDateProtos.RemoteDate request)
          throws ServiceException {
        // Blocking call for index 0. The channel builds the reply from the VersionInfo default
        // instance, and the cast assumes the channel returns that type; any other class throws
        // ClassCastException here.
        return (VersionInfoProtos.VersionInfo) channel.callBlockingMethod(
          getDescriptor().getMethods().get(0),
          controller,
          request,
          VersionInfoProtos.VersionInfo.getDefaultInstance());
      }


      public BanksSprProtos.BanksSpr getLastSprUpdateDate(RpcController controller,
          BanksSprProtos.BanksSpr request)
          throws ServiceException {
        // Index 1: BanksSpr is both the request and the reply prototype.
        return (BanksSprProtos.BanksSpr) channel.callBlockingMethod(
          getDescriptor().getMethods().get(1),
          controller,
          request,
          BanksSprProtos.BanksSpr.getDefaultInstance());
      }


      public BanksBicProtos.BanksBic getSprUpdate(RpcController controller,
          BanksSprProtos.BanksSpr request)
          throws ServiceException {
        // Index 2: the cast to BanksBic matches the prototype passed on the same call.
        return (BanksBicProtos.BanksBic) channel.callBlockingMethod(
          getDescriptor().getMethods().get(2),
          controller,
          request,
          BanksBicProtos.BanksBic.getDefaultInstance());
      }


      public RemoteDateProtos.RemoteDate getRemoteDate(RpcController controller,
          EnvelopeProtos.Envelope request)
          throws ServiceException {
        // Index 3: Envelope request, RemoteDate reply.
        return (RemoteDateProtos.RemoteDate) channel.callBlockingMethod(
          getDescriptor().getMethods().get(3),
          controller,
          request,
          RemoteDateProtos.RemoteDate.getDefaultInstance());
      }


      public EnvelopeProtos.Envelope sendTextPacket(RpcController controller,
          SendTextPacketProtos.SendTextPacket request)
          throws ServiceException {
        // Index 4: the reply is cast to Envelope.
        return (EnvelopeProtos.Envelope) channel.callBlockingMethod(
          getDescriptor().getMethods().get(4),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance());
      }


      public DocPacketProtos.DocPacket getPacketStatus(RpcController controller,
          DocPacketProtos.DocPacket request)
          throws ServiceException {
        // Index 5: DocPacket is used on both sides of the call.
        return (DocPacketProtos.DocPacket) channel.callBlockingMethod(
          getDescriptor().getMethods().get(5),
          controller,
          request,
          DocPacketProtos.DocPacket.getDefaultInstance());
      }


      public DocStatusProtos.DocStatus getDocStatus(RpcController controller,
          DocStatusProtos.DocStatus request)
          throws ServiceException {
        // Index 6: DocStatus is used on both sides of the call.
        return (DocStatusProtos.DocStatus) channel.callBlockingMethod(
          getDescriptor().getMethods().get(6),
          controller,
          request,
          DocStatusProtos.DocStatus.getDefaultInstance());
      }


      public DocCompleteInfoProtos.DocCompleteInfo getDocCompleteInfo(RpcController controller,
          DocCompleteInfoProtos.DocCompleteInfo request)
          throws ServiceException {
        // Index 7: DocCompleteInfo is used on both sides of the call.
        return (DocCompleteInfoProtos.DocCompleteInfo) channel.callBlockingMethod(
          getDescriptor().getMethods().get(7),
          controller,
          request,
          DocCompleteInfoProtos.DocCompleteInfo.getDefaultInstance());
      }


      public DocConfirmResultsProtos.DocConfirmResults sendDocumentsForConfirm(RpcController controller,
          DocConfirmProtos.DocConfirm request)
          throws ServiceException {
        // Index 8: the reply is cast to DocConfirmResults.
        return (DocConfirmResultsProtos.DocConfirmResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(8),
          controller,
          request,
          DocConfirmResultsProtos.DocConfirmResults.getDefaultInstance());
      }


      public DocConfirmCodeResultsProtos.DocConfirmCodeResults sendDocConfirmCode(RpcController controller,
          DocConfirmCodeProtos.DocConfirmCode request)
          throws ServiceException {
        // Index 9: the reply is cast to DocConfirmCodeResults.
        return (DocConfirmCodeResultsProtos.DocConfirmCodeResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(9),
          controller,
          request,
          DocConfirmCodeResultsProtos.DocConfirmCodeResults.getDefaultInstance());
      }


      public AccessResponseProtos.AccessResponse getAccess(RpcController controller,
          EnvelopeProtos.Envelope request)
          throws ServiceException {
        // Index 10: the reply is cast to AccessResponse.
        return (AccessResponseProtos.AccessResponse) channel.callBlockingMethod(
          getDescriptor().getMethods().get(10),
          controller,
          request,
          AccessResponseProtos.AccessResponse.getDefaultInstance());
      }


      public EnvelopeProtos.Envelope sendProcessList(RpcController controller,
          SendProcessListRequestProtos.SendProcessListRequest request)
          throws ServiceException {
        // Index 11: the reply is cast to Envelope.
        return (EnvelopeProtos.Envelope) channel.callBlockingMethod(
          getDescriptor().getMethods().get(11),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance());
      }


      public ZpDocResultsProtos.ZpDocResults sendZpDoc(RpcController controller,
          SendZpDocRequestProtos.SendZpDocRequest request)
          throws ServiceException {
        // Index 12: the reply is cast to ZpDocResults.
        return (ZpDocResultsProtos.ZpDocResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(12),
          controller,
          request,
          ZpDocResultsProtos.ZpDocResults.getDefaultInstance());
      }


      public ZpDocResultsProtos.ZpDocResults getStatusZpDoc(RpcController controller,
          GetZpDocStatusRequestProtos.GetZpDocStatusRequest request)
          throws ServiceException {
        // Index 13: same reply type as index 12.
        return (ZpDocResultsProtos.ZpDocResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(13),
          controller,
          request,
          ZpDocResultsProtos.ZpDocResults.getDefaultInstance());
      }


      public GetLetterResponseProtos.GetLetterResponse getLetter(RpcController controller,
          EnvelopeProtos.Envelope request)
          throws ServiceException {
        // Index 14: the reply is cast to GetLetterResponse.
        return (GetLetterResponseProtos.GetLetterResponse) channel.callBlockingMethod(
          getDescriptor().getMethods().get(14),
          controller,
          request,
          GetLetterResponseProtos.GetLetterResponse.getDefaultInstance());
      }


      public EnvelopeProtos.Envelope sendGetLetterIds(RpcController controller,
          SendLetterIdsProtos.SendLetterIds request)
          throws ServiceException {
        // Index 15: the reply is cast to Envelope.
        return (EnvelopeProtos.Envelope) channel.callBlockingMethod(
          getDescriptor().getMethods().get(15),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance());
      }


      public LetterResultsProtos.LetterResults sendLetter(RpcController controller,
          SendLetterRequestProtos.SendLetterRequest request)
          throws ServiceException {
        // Index 16: the reply is cast to LetterResults.
        return (LetterResultsProtos.LetterResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(16),
          controller,
          request,
          LetterResultsProtos.LetterResults.getDefaultInstance());
      }


      public LetterResultsProtos.LetterResults getLetterState(RpcController controller,
          StateLetterRequestProtos.StateLetterRequest request)
          throws ServiceException {
        // Index 17: same reply type as index 16.
        return (LetterResultsProtos.LetterResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(17),
          controller,
          request,
          LetterResultsProtos.LetterResults.getDefaultInstance());
      }


      public ExtractResponseProtos.ExtractResponse getExtract(RpcController controller,
          ExtractRequestProtos.ExtractRequest request)
          throws ServiceException {
        // Index 18: the reply is cast to ExtractResponse.
        return (ExtractResponseProtos.ExtractResponse) channel.callBlockingMethod(
          getDescriptor().getMethods().get(18),
          controller,
          request,
          ExtractResponseProtos.ExtractResponse.getDefaultInstance());
      }


      public EnvelopeProtos.Envelope sendKey(RpcController controller,
          KeyRequestProtos.KeyRequest request)
          throws ServiceException {
        // Index 19: the reply is cast to Envelope.
        return (EnvelopeProtos.Envelope) channel.callBlockingMethod(
          getDescriptor().getMethods().get(19),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance());
      }


      public CertResponseProtos.CertResponse getKey(RpcController controller,
          CertRequestProtos.CertRequest request)
          throws ServiceException {
        // Index 20: the reply is cast to CertResponse.
        return (CertResponseProtos.CertResponse) channel.callBlockingMethod(
          getDescriptor().getMethods().get(20),
          controller,
          request,
          CertResponseProtos.CertResponse.getDefaultInstance());
      }


      public EnvelopeProtos.Envelope sendHwKey(RpcController controller,
          HwKeyRequestProtos.HwKeyRequest request)
          throws ServiceException {
        // Index 21: the reply is cast to Envelope.
        return (EnvelopeProtos.Envelope) channel.callBlockingMethod(
          getDescriptor().getMethods().get(21),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance());
      }


      public HwKeyResponseProtos.HwKeyResponse getHwKey(RpcController controller,
          HwKeyRequestProtos.HwKeyRequest request)
          throws ServiceException {
        // Index 22: the reply is cast to HwKeyResponse.
        return (HwKeyResponseProtos.HwKeyResponse) channel.callBlockingMethod(
          getDescriptor().getMethods().get(22),
          controller,
          request,
          HwKeyResponseProtos.HwKeyResponse.getDefaultInstance());
      }


      public EdPacketsRequestProtos.EdPacketsRequest getEdPacketsStatus(RpcController controller,
          EdPacketsRequestProtos.EdPacketsRequest request)
          throws ServiceException {
        // Index 23: EdPacketsRequest is used on both sides of the call.
        return (EdPacketsRequestProtos.EdPacketsRequest) channel.callBlockingMethod(
          getDescriptor().getMethods().get(23),
          controller,
          request,
          EdPacketsRequestProtos.EdPacketsRequest.getDefaultInstance());
      }


      public EnvelopeProtos.Envelope sendCertificate(RpcController controller,
          CertificateX509Protos.CertificateX509 request)
          throws ServiceException {
        // Index 24: the reply is cast to Envelope.
        return (EnvelopeProtos.Envelope) channel.callBlockingMethod(
          getDescriptor().getMethods().get(24),
          controller,
          request,
          EnvelopeProtos.Envelope.getDefaultInstance());
      }


      public StatementResultsProtos.StatementResults sendStatement(RpcController controller,
          SendStatementRequestProtos.SendStatementRequest request)
          throws ServiceException {
        // Index 25: the reply is cast to StatementResults.
        return (StatementResultsProtos.StatementResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(25),
          controller,
          request,
          StatementResultsProtos.StatementResults.getDefaultInstance());
      }


      public StatementResultsProtos.StatementResults getStatementState(RpcController controller,
          StateStatementRequestProtos.StateStatementRequest request)
          throws ServiceException {
        // Index 26: same reply type as index 25.
        return (StatementResultsProtos.StatementResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(26),
          controller,
          request,
          StatementResultsProtos.StatementResults.getDefaultInstance());
      }


      public CashResultsProtos.CashResults sendCash(RpcController controller,
          SendCashRequestProtos.SendCashRequest request)
          throws ServiceException {
        // Index 27: the reply is cast to CashResults.
        return (CashResultsProtos.CashResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(27),
          controller,
          request,
          CashResultsProtos.CashResults.getDefaultInstance());
      }


      public CashResultsProtos.CashResults getCashState(RpcController controller,
          StateCashRequestProtos.StateCashRequest request)
          throws ServiceException {
        // Index 28: same reply type as index 27.
        return (CashResultsProtos.CashResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(28),
          controller,
          request,
          CashResultsProtos.CashResults.getDefaultInstance());
      }


      public CreditResultsProtos.CreditResults sendCredit(RpcController controller,
          SendCreditRequestProtos.SendCreditRequest request)
          throws ServiceException {
        // Index 29: the reply is cast to CreditResults.
        return (CreditResultsProtos.CreditResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(29),
          controller,
          request,
          CreditResultsProtos.CreditResults.getDefaultInstance());
      }


      public CreditResultsProtos.CreditResults getCreditState(RpcController controller,
          StateCreditRequestProtos.StateCreditRequest request)
          throws ServiceException {
        // Index 30: same reply type as index 29.
        return (CreditResultsProtos.CreditResults) channel.callBlockingMethod(
          getDescriptor().getMethods().get(30),
          controller,
          request,
          CreditResultsProtos.CreditResults.getDefaultInstance());
      }

    }

  }

  // Methods

  private ExchangeServiceProtos() {
  }

  /**
   * Lets callers treat this holder like other message holders; the empty body leaves the registry
   * untouched.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
  }

  /**
   * Returns null until the static block has stored the built descriptor. Calling it from outside
   * first runs that block, so callers normally see the built value.
   */
  public static Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }

  // Static initializer

  static {
    // The file descriptor in serialized form, split into string chunks, with each character
    // standing for one byte as the protobuf library expects. The method order of the service
    // described in this data defines the indices 0 to 30 used by every switch and
    // getMethods().get(n) above, so the data must change only together with them.
    java.lang.String[] descriptorData = {
      "\n\023proto/Service.proto\022\021ClientBankService\032" +
      "\024proto/Envelope.proto\032\032proto/SendTextPack" +
      "et.proto\032\026proto/RemoteDate.proto\032\032proto/A" +
      "ccessResponse.proto\032\"proto/SendProcessList" +
      "Request.proto\032\034proto/SendZpDocRequest.pro" +
      "to\032\030proto/ZpDocResults.proto\032!proto/GetZ" +
      "pDocStatusRequest.proto\032\035proto/GetLetterR" +
      "esponse.proto\032\035proto/SendLetterRequest.pr" +
      "oto\032\036proto/StateLetterRequest.proto\032\031prot" +
      "o/LetterResults.proto\032\031proto/SendLetterId" +
      "s.proto\032\024proto/BanksSpr.proto\032\024proto/Bank" +
      "sBic.proto\032\027proto/VersionInfo.proto\032\025prot" +
      "o/DocPacket.proto\032\033proto/DocCompleteInfo." +
      "proto\032\025proto/DocStatus.proto\032\026proto/DocCo" +
      "nfirm.proto\032\035proto/DocConfirmResults.prot" +
      "o\032\032proto/DocConfirmCode.proto\032!proto/Doc" +
      "ConfirmCodeResults.proto\032\032proto/ExtractRe" +
      "quest.proto\032\033proto/ExtractResponse.proto\032" +
      "\026proto/KeyRequest.proto\032\027proto/CertReques" +
      "t.proto\032\030proto/CertResponse.proto\032\030proto" +
      "/HwKeyRequest.proto\032\031proto/HwKeyResponse." +
      "proto\032\034proto/EdPacketsRequest.proto\032\033pro" +
      "to/CertificateX509.proto\032 proto/SendState" +
      "mentRequest.proto\032!proto/StateStatementRe" +
      "quest.proto\032\034proto/StatementResults.prot" +
      "o\032\033proto/SendCashRequest.proto\032\034proto/St" +
      "ateCashRequest.proto\032\027proto/CashResults.p" +
      "roto\032\035proto/SendCreditRequest.proto\032\036pro" +
      "to/StateCreditRequest.proto\032\031proto/Credit" +
      "Results.proto2\324\024\n\020ExchangeService2\022O\n\016get" +
      "VersionInfo\022\035.ClientBankService.RemoteDa" +
      "te\032\036.ClientBankService.VersionInfo\022P\n\024ge" +
      "tLastSprUpdateDate\022\033.ClientBankService.Ba" +
      "nksSpr\032\033.ClientBankService.BanksSpr\022H\n\014g" +
      "etSprUpdate\022\033.ClientBankService.BanksSpr" +
      "\032\033.ClientBankService.BanksBic\022K\n\rgetRemo" +
      "teDate\022\033.ClientBankService.Envelope\032\035.Cl" +
      "ientBankService.RemoteDate\022P\n\016sendTextPa" +
      "cket\022!.ClientBankService.SendTextPacket\032" +
      "\033.ClientBankService.Envelope\022M\n\017getPacke" +
      "tStatus\022\034.ClientBankService.DocPacket\032\034." +
      "ClientBankService.DocPacket\022J\n\014getDocSta" +
      "tus\022\034.ClientBankService.DocStatus\032\034.Clie" +
      "ntBankService.DocStatus\022\\\n\022getDocComplet" +
      "eInfo\022\".ClientBankService.DocCompleteInf" +
      "o\032\".ClientBankService.DocCompleteInfo\022^\n" +
      "\027sendDocumentsForConfirm\022\035.ClientBankSer" +
      "vice.DocConfirm\032$.ClientBankService.DocC" +
      "onfirmResults\022a\n\022sendDocConfirmCode\022!.Cl" +
      "ientBankService.DocConfirmCode\032(.ClientB" +
      "ankService.DocConfirmCodeResults\022K\n\tgetA" +
      "ccess\022\033.ClientBankService.Envelope\032!.Cli" +
      "entBankService.AccessResponse\022Y\n\017sendPro" +
      "cessList\022).ClientBankService.SendProcess" +
      "ListRequest\032\033.ClientBankService.Envelope" +
      "\022Q\n\tsendZpDoc\022#.ClientBankService.SendZpD" +
      "ocRequest\032\037.ClientBankService.ZpDocResul" +
      "ts\022[\n\016getStatusZpDoc\022(.ClientBankService" +
      ".GetZpDocStatusRequest\032\037.ClientBankServic" +
      "e.ZpDocResults\022N\n\tgetLetter\022\033.ClientBank" +
      "Service.Envelope\032$.ClientBankService.GetL" +
      "etterResponse\022Q\n\020sendGetLetterIds\022 .Clien" +
      "tBankService.SendLetterIds\032\033.ClientBankS" +
      "ervice.Envelope\022T\n\nsendLetter\022$.ClientBa" +
      "nkService.SendLetterRequest\032 .ClientBank" +
      "Service.LetterResults\022Y\n\016getLetterState\022" +
      "%.ClientBankService.StateLetterRequest\032 " +
      ".ClientBankService.LetterResults\022S\n\ngetE" +
      "xtract\022!.ClientBankService.ExtractReques" +
      "t\032\".ClientBankService.ExtractResponse\022E\n" +
      "\007sendKey\022\035.ClientBankService.KeyRequest\032" +
      "\033.ClientBankService.Envelope\022I\n\006getKey\022\036" +
      ".ClientBankService.CertRequest\032\037.ClientB" +
      "ankService.CertResponse\022I\n\tsendHwKey\022\037.C" +
      "lientBankService.HwKeyRequest\032\033.ClientBa" +
      "nkService.Envelope\022M\n\010getHwKey\022\037.ClientB" +
      "ankService.HwKeyRequest\032 .ClientBankServ" +
      "ice.HwKeyResponse\022^\n\022getEdPacketsStatus\022" +
      "#.ClientBankService.EdPacketsRequest\032#.C" +
      "lientBankService.EdPacketsRequest\022R\n\017sen" +
      "dCertificate\022\".ClientBankService.Certific" +
      "ateX509\032\033.ClientBankService.Envelope\022]\n\r" +
      "sendStatement\022\'.ClientBankService.SendSt" +
      "atementRequest\032#.ClientBankService.Statem" +
      "entResults\022b\n\021getStatementState\022(.Client" +
      "BankService.StateStatementRequest\032#.Clien" +
      "tBankService.StatementResults\022N\n\010sendCash" +
      "\022\".ClientBankService.SendCashRequest\032\036.C" +
      "lientBankService.CashResults\022S\n\014getCashSt" +
      "ate\022#.ClientBankService.StateCashRequest\032" +
      "\036.ClientBankService.CashResults\022T\n\nsendC" +
      "redit\022$.ClientBankService.SendCreditReque" +
      "st\032 .ClientBankService.CreditResults\022Y\n\016" +
      "getCreditState\022%.ClientBankService.StateC" +
      "reditRequest\032 .ClientBankService.CreditR" +
      "esultsB7\n\036ru.mkb.bclient.protos.exchange" +
      "B\025ExchangeServiceProtos"
    };
    // Callback that the library invokes once the descriptor has been built from the data and
    // dependencies. It is the only place where the descriptor field is assigned.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
      // Receives the finished FileDescriptor for this file.
      public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        // The descriptor becomes visible to getDescriptor() here, before the static block ends.
        descriptor = root;
        
        // Returning null tells the library there are no extensions to register for this file.
        return null;
      }
    };
    
    // Each dependency's getDescriptor() call forces that holder class to initialize first, so its
    // message descriptors exist when the service's method types are resolved. If building fails,
    // initialization of this class fails with ExceptionInInitializerError, and later uses of the
    // class then fail with NoClassDefFoundError.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {
      EnvelopeProtos.getDescriptor(),
      SendTextPacketProtos.getDescriptor(),
      RemoteDateProtos.getDescriptor(),
      AccessResponseProtos.getDescriptor(),
      SendProcessListRequestProtos.getDescriptor(),
      SendZpDocRequestProtos.getDescriptor(),
      ZpDocResultsProtos.getDescriptor(),
      GetZpDocStatusRequestProtos.getDescriptor(),
      GetLetterResponseProtos.getDescriptor(),
      SendLetterRequestProtos.getDescriptor(),
      StateLetterRequestProtos.getDescriptor(),
      LetterResultsProtos.getDescriptor(),
      SendLetterIdsProtos.getDescriptor(),
      BanksSprProtos.getDescriptor(),
      BanksBicProtos.getDescriptor(),
      VersionInfoProtos.getDescriptor(),
      DocPacketProtos.getDescriptor(),
      DocCompleteInfoProtos.getDescriptor(),
      DocStatusProtos.getDescriptor(),
      DocConfirmProtos.getDescriptor(),
      DocConfirmResultsProtos.getDescriptor(),
      DocConfirmCodeProtos.getDescriptor(),
      DocConfirmCodeResultsProtos.getDescriptor(),
      ExtractRequestProtos.getDescriptor(),
      ExtractResponseProtos.getDescriptor(),
      KeyRequestProtos.getDescriptor(),
      CertRequestProtos.getDescriptor(),
      CertResponseProtos.getDescriptor(),
      HwKeyRequestProtos.getDescriptor(),
      HwKeyResponseProtos.getDescriptor(),
      EdPacketsRequestProtos.getDescriptor(),
      CertificateX509Protos.getDescriptor(),
      SendStatementRequestProtos.getDescriptor(),
      StateStatementRequestProtos.getDescriptor(),
      StatementResultsProtos.getDescriptor(),
      SendCashRequestProtos.getDescriptor(),
      StateCashRequestProtos.getDescriptor(),
      CashResultsProtos.getDescriptor(),
      SendCreditRequestProtos.getDescriptor(),
      StateCreditRequestProtos.getDescriptor(),
      CreditResultsProtos.getDescriptor(),
    }, assigner);
  }
}
