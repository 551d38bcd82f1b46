package ru.telronor.bclient.bankserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import ru.telronor.bclient.protos.exchange.DocConfirmCodeProtos.DocConfirmCode;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeResultsProtos.DocConfirmCodeResults;
import ru.telronor.bclient.protos.exchange.DocConfirmProtos.DocConfirm;
import ru.telronor.bclient.protos.exchange.DocForConfirmProtos.DocForConfirm;
import ru.telronor.bclient.protos.exchange.DocStatusProtos.DocStatus;
import ru.telronor.bclient.protos.exchange.ED101Protos.ED101;
import ru.telronor.bclient.protos.exchange.EdPacketsRequestProtos.EdPacketsRequest;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos.Envelope;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos.ExchangeService2;
import ru.telronor.bclient.protos.exchange.ExtractProtos.Extract;
import ru.telronor.bclient.protos.exchange.ExtractRequestProtos.ExtractRequest;
import ru.telronor.bclient.protos.exchange.HwKeyRequestProtos.HwKeyRequest;
import ru.telronor.bclient.protos.exchange.RemoteDateProtos.RemoteDate;
import ru.telronor.bclient.protos.exchange.SendTextPacketProtos.SendTextPacket;
import ru.telronor.bclient.protos.exchange.SignEnvelopeProtos.SignEnvelope;
import ru.telronor.bclient.protos.exchange.SignProtos.Sign;

public class BankTest {
	private static final String PAYER = "40702810000000000001", PAYEE = "40702810000000000002";
	private static final Envelope E = Envelope.newBuilder().setRequestId("42").build();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static SendTextPacket order(String oid, double sum) {
		ED101.Customer.Builder payer = ED101.Customer.newBuilder().setName("ООО Плательщик").setPersonalAcc(ED101.Account.newBuilder().setNumber(PAYER));
		ED101.Customer.Builder payee = ED101.Customer.newBuilder().setName("ООО Получатель").setPersonalAcc(ED101.Account.newBuilder().setNumber(PAYEE));
		ED101 d = ED101.newBuilder().setOid(oid).setSum(sum).setAccDoc(ED101.AccDoc.newBuilder().setDocNo(7).setDocDate("01.03.2024"))
				.setPayer(payer).setPayee(payee).build();
		Sign s = Sign.newBuilder().setDocOid(oid).setOwner("Иванов").setSignature(ByteString.copyFromUtf8("sig")).build();
		return SendTextPacket.newBuilder().setEnvelope(E).setContent(SignEnvelope.newBuilder().setData(d).setSign(s)).build();
	}

	private static EdPacketsRequest.EdPacket status(Bank b, String poid) {
		return b.getEdPacketsStatus(null, EdPacketsRequest.newBuilder().setEnvelope(E)
				.addPackets(EdPacketsRequest.EdPacket.newBuilder().setPacketOid(poid)).build()).getPackets(0);
	}

	@Test
	public void paymentOrderIsExecutedAndDebitedInExtract() throws Exception {
		Bank b = new Bank(null, 0);
		Envelope r = b.sendTextPacket(null, order("d1", 250.5));
		assertEquals(Bank.DELIVERED, r.getErrorMsg());
		assertEquals("42", r.getRequestId());
		assertEquals(Bank.EXEC, status(b, r.getMsg()).getDocStatus().getStatus());
		EdPacketsRequest.EdPacket p = status(b, r.getMsg());
		assertEquals(4, p.getPacket().getStatus());
		assertEquals(Bank.DONE, p.getDocStatus().getStatus());
		String today = Bank.fmt(Bank.D, System.currentTimeMillis());
		Extract x = b.getExtract(null, ExtractRequest.newBuilder().setEnvelope(E).setAccount(PAYER).setDtIn(today).setDtOut(today).build())
				.getExtrracts(0);
		assertEquals(1, x.getTransactionsCount());
		assertEquals(1000000.0, x.getSaldo().getInSum(), 0.001);
		assertEquals(250.5, x.getSaldo().getDebitTurn(), 0.001);
		assertEquals(999749.5, x.getSaldo().getOutSum(), 0.001);
	}

	@Test
	public void paymentOverBalanceIsRejected() throws Exception {
		System.setProperty("bank.openingBalance", "100");
		try {
			Bank b = new Bank(null, 0);
			String poid = b.sendTextPacket(null, order("d2", 500)).getMsg();
			status(b, poid);
			EdPacketsRequest.EdPacket p = status(b, poid);
			assertEquals(Bank.REJECTED, p.getDocStatus().getStatus());
			assertEquals("Недостаточно средств на счете", p.getDocStatus().getComment());
		} finally {
			System.clearProperty("bank.openingBalance");
		}
	}

	@Test
	public void confirmationAcceptsOnlyTheIssuedCode() throws Exception {
		Bank b = new Bank(null, 0);
		assertEquals(Bank.CONFIRM, b.sendTextPacket(null, order("d3", 150000)).getErrorMsg());
		DocForConfirm.Builder doc = DocForConfirm.newBuilder().setDocOid("d3").setDocno(7).setSum(150001).setPayeeAccountNumber(PAYEE);
		assertEquals(Envelope.Result.Error, b.sendDocumentsForConfirm(null, DocConfirm.newBuilder().setEnvelope(E).addDocs(doc).build())
				.getEnvelope().getResult());
		String codeId = b.sendDocumentsForConfirm(null, DocConfirm.newBuilder().setEnvelope(E).addDocs(doc.setSum(150000)).build()).getCodeId();
		String code = b.st.recs.get("code/" + codeId).extra;
		DocConfirmCode.Builder q = DocConfirmCode.newBuilder().setEnvelope(E).setCodeId(codeId);
		assertFalse(b.sendDocConfirmCode(null, q.setCode(code.equals("000000") ? "111111" : "000000").build()).getConfirm());
		DocConfirmCodeResults ok = b.sendDocConfirmCode(null, q.setCode(code).build());
		assertTrue(ok.getConfirm());
		assertEquals(Bank.EXEC, ok.getDocs(0).getStatus());
	}

	@Test
	public void stateSurvivesRestart() throws Exception {
		Bank b = new Bank(tmp.getRoot(), 0);
		b.sendTextPacket(null, order("d4", 10));
		b.save();
		DocStatus s = new Bank(tmp.getRoot(), 0).getDocStatus(null, DocStatus.newBuilder().setEnvelope(E).setSenderDocOid("d4").build());
		assertEquals(Envelope.Result.Ok, s.getEnvelope().getResult());
	}

	@Test
	public void licenceKeysAreRefused() throws Exception {
		Bank b = new Bank(null, 0);
		HwKeyRequest q = HwKeyRequest.newBuilder().setEnvelope(E).setCod("123").build();
		assertEquals(Envelope.Result.Error, b.sendHwKey(null, q).getResult());
		assertFalse(b.getHwKey(null, q).hasHwkey());
	}

	@Test
	public void answersWithTheClientsFraming() throws Exception {
		HttpServer s = BankServer.start(0, null, 0);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.getAddress().getPort() + "/cbcs/exchange3").openConnection();
			c.setDoOutput(true);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeInt(ExchangeService2.getDescriptor().findMethodByName("getRemoteDate").getIndex());
			out.writeInt(E.getSerializedSize());
			out.write(E.toByteArray());
			c.getOutputStream().write(body.toByteArray());
			assertEquals(200, c.getResponseCode());
			DataInputStream in = new DataInputStream(c.getInputStream());
			RemoteDate d = RemoteDate.parseFrom(in.readNBytes(in.readInt()));
			assertEquals("42", d.getEnvelope().getRequestId());
			new java.text.SimpleDateFormat(Bank.DT).parse(d.getRemoteDate());
		} finally {
			s.stop(0);
		}
	}
}
