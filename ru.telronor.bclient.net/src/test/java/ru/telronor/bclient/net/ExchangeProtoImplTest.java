/*
 * Exercises the client exchange implementation from ExchangeFactory over HTTP, against an
 * in-process BankServer stub on loopback and against tiny HttpServer stubs that return a chosen
 * failure. startBank runs once per class and creates the RSA key pair and the shared stub on
 * bankPort. sign, auth and exchange then build signed requests and a started session, and
 * ConfirmByCodeTest reuses them. The stub keeps its state across requests, so tests that read
 * statuses call in a fixed order and expect each call to see the next status. Tests that need
 * isolated state start their own stub on a fresh port and directory.
 */
package ru.telronor.bclient.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.ClientAccess;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.DocStatus;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpHead;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos.Envelope;
import ru.telronor.bclient.protos.exchange.VersionInfoProtos;

public class ExchangeProtoImplTest {
	/**
	 * Set only by startBank; its private key signs both the authentication data and the documents,
	 * and the stub is expected to accept these signatures for key serial client-1.
	 */
	private static KeyPair keys;
	private static int bankPort;

	/** Ключ клиента и банк-заглушка (в памяти, статусы меняются при каждом запросе) на свободном порту 127.0.0.1. */
	@BeforeClass
	public static void startBank() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
		bankPort = freePort();
		System.setProperty("bank.stepSeconds", "0");
		BankServer.main(new String[] { String.valueOf(bankPort) });
	}

	/**
	 * Binds port 0 on loopback so the OS picks a free port, then closes the socket on return. The
	 * port is reported free but nothing listens on it, which
	 * stoppedBankGivesTheProgramsOwnConnectionMessage relies on.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Signs with SHA256withRSA under the private key; keys is null until startBank has run, so
	 * callers outside this class must call startBank first.
	 */
	static byte[] sign(byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(keys.getPrivate());
		s.update(data);
		return s.sign();
	}

	/** Как AuthenticationDataFactory.newRandomAuthenticationData: случайные данные и их подпись. */
	static AuthenticationData auth() throws Exception {
		AuthenticationData ad = new AuthenticationData();
		ad.setHwIdentCode("HW-1");
		ad.setKeySerialNumber("client-1");
		ad.setData(UUID.randomUUID().toString().getBytes());
		ad.setSignature(sign(ad.getData()));
		ad.setVersionInfo("1.0.0");
		ad.setAlgName("SHA256withRSA");
		ad.setMac("00:00:00:00:00:00");
		return ad;
	}

	static IExchange exchange(int port) throws Exception {
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");
		exch.startSession();
		return exch;
	}

	/** Маленький сервер: отвечает кодом code, а при 200 - ответом на getVersionInfo с чужим ид запроса. */
	static HttpServer tiny(final int code) throws Exception {
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// This path differs from the /services/exchange3 passed to setServiceUrl;
		// bankAddressWithoutPortKeepsItsHost shows that getServiceUrl keeps only scheme and host,
		// and this is the path where the client's requests are expected to land.
		hs.createContext("/cbcs/exchange3", ex -> {
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			// Request frame as read here: one int that is skipped, then a length int and that many
			// bytes; the body is drained before any reply is sent.
			in.readInt();
			in.readFully(new byte[in.readInt()]);
			if (code != 200) {
				// Length -1 sends the status with no body.
				ex.sendResponseHeaders(code, -1);
			} else {
				// The reply carries request id 0, which the test expects to differ from the id the
				// client sent, so the client reports the id mismatch.
				byte[] b = VersionInfoProtos.VersionInfo.newBuilder().setEnvelope(Envelope.newBuilder()
						.setResult(Envelope.Result.Ok).setRequestId("0")).build().toByteArray();
				ex.sendResponseHeaders(200, b.length + 4);
				DataOutputStream out = new DataOutputStream(ex.getResponseBody());
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			}
			ex.close();
		});
		hs.start();
		return hs;
	}

	/**
	 * Runs one getVersionInfo against a tiny stub that answers with code and requires an
	 * ExchangeException whose message is exactly message; stop(0) in finally frees the stub's port
	 * even when the assertion fails.
	 */
	private static void expectFailure(int code, String message) throws Exception {
		HttpServer hs = tiny(code);
		try {
			exchange(hs.getAddress().getPort()).getVersionInfo(auth(), new Date());
			fail("состояние обмена должно быть ложным");
		} catch (ExchangeException e) {
			assertEquals(message, e.getMessage());
		} finally {
			hs.stop(0);
		}
	}

	@Test
	public void non200AnswerLeavesStateFalse() throws Exception {
		expectFailure(503, "Service Unavailable");
	}

	@Test
	public void mismatchedRequestIdLeavesStateFalse() throws Exception {
		expectFailure(200, "Ошибка! Не совпадают ид запроса и ответа!");
	}

	@Test
	public void paymentOrderIsSentAndItsStatusReadBack() throws Exception {
		Ed101 doc = new Ed101();
		doc.setOid(UUID.randomUUID().toString());
		doc.setKoduin("0");
		doc.setPacketOid("");
		doc.setCodePurpose("");
		doc.setSum(1500.5);
		doc.setPurpose("Оплата по счету 5");
		doc.getAccDoc().setDocNo(7);
		doc.getPayer().getPersonalAcc().setNumber("40702810000000000001");
		doc.getPayee().getPersonalAcc().setNumber("40702810000000000002");
		Sign sign = new Sign(doc.getOid(), "client-1", new Date(), sign(doc.toString().getBytes("UTF-8")));
		sign.setAlgName("SHA256withRSA");
		IExchange exch = exchange(bankPort);

		// The first status the stub gives a freshly sent order is доставлен, and the returned
		// status carries the packet oid used below.
		DocStatus sent = exch.sendSignedPacket(auth(), sign, doc);
		assertEquals("доставлен", sent.getStatus());

		doc.setPacketOid(sent.getPackOid());
		doc.setPacketHash("");
		HashMap<String, IStatusDoc> docs = new HashMap<>();
		docs.put(sent.getPackOid(), doc);
		List<EdPacket> packets = exch.getEdPacketsStatus(auth(), docs);
		assertEquals(1, packets.size());
		assertEquals(doc, packets.get(0).getDocWithStatus());
		assertEquals(PacketStatus.PROCESSED, packets.get(0).getPacket().getStatus());
		// This query is the next request the stub sees for the order, so its status has advanced
		// from доставлен to на исполнении.
		assertEquals("на исполнении", packets.get(0).getDocStatus().getStatus());
	}

	/** Зарплатная ведомость, как ее отправляет ServerSyncHandler: подписанная - "доставлен", затем статус из банка. */
	@Test
	public void salaryRegisterIsSentAndItsStatusReadBack() throws Exception {
		ZpDoc doc = new ZpDoc();
		doc.setOid(UUID.randomUUID().toString());
		doc.setDt(new Date());
		doc.setStatus("подписан");
		ZpHead h = new ZpHead();
		h.setOrganization("ООО Ромашка"); // все поля заголовка обязательны для отправки
		h.setPeriod("Декабрь"); h.setDocNumbers("15"); h.setDatePP("17.12.2026"); h.setFioBoss("Иванов");
		h.setFioGlavBuh("Петрова"); h.setFioSender(""); h.setNumDateDoverennost("");
		doc.setHead(h);
		ZpRecepient r = new ZpRecepient();
		r.setOid(UUID.randomUUID().toString());
		r.setOidDoc(doc.getOid());
		r.setNumber(1);
		r.setPersonalAcc(new Account("40817810700000000001"));
		r.setSum(25000.5);
		r.setLastName("Сидоров"); r.setFirstName("Петр"); r.setMiddleName("-");
		doc.setRecepients(new ArrayList<>(Arrays.asList(r)));
		IExchange exch = exchange(bankPort);
		Sign sign = new Sign(doc.getOid(), "client-1", new Date(), new byte[0]);
		sign.setAlgName("SHA256withRSA");
		try {
			exch.sendZpDoc(auth(), doc, sign);
			fail("неподписанную ведомость банк не принимает");
		} catch (ExchangeException e) {
			assertEquals("Документ не подписан или без идентификатора", e.getMessage());
		}
		// A salary register is signed over its oid bytes in UTF-8, not over toString() as the
		// payment orders are.
		sign.setSignature(sign(doc.getOid().getBytes("UTF-8")));
		// sendZpDoc returns a doc equal to the one sent and also updates the passed doc, which is
		// why status and sent time are read from doc itself.
		assertEquals(doc, exch.sendZpDoc(auth(), doc, sign));
		assertEquals("доставлен", doc.getStatus());
		assertNotNull(doc.getSentTime());
		// The status query also writes into the doc it is given: status исполнен is checked on the
		// list element, and comment Исполнено is checked on doc.
		assertEquals("исполнен", exch.getStatusZpDoc(auth(), new ArrayList<>(Arrays.asList(doc))).get(0).getStatus());
		assertEquals("Исполнено", doc.getComment());
	}

	/** Выписки, как их запрашивает ExtractSyncHandler: исполненное поручение - в выписках обоих счетов, с остатками. */
	@Test
	public void executedPaymentOrderComesInAccountExtracts() throws Exception {
		// These account numbers are distinct from the other tests' accounts, so the payer's
		// statement in the shared stub holds only this order's debit.
		String payer = "40702810000000000021", payee = "40702810000000000022";
		Ed101 doc = new Ed101();
		doc.setOid(UUID.randomUUID().toString());
		doc.setKoduin("");
		doc.setPacketOid("");
		doc.setCodePurpose("");
		doc.setSum(320.75);
		doc.setPurpose("Оплата доставки");
		doc.getAccDoc().setDocNo(9);
		doc.getPayer().getPersonalAcc().setNumber(payer);
		doc.getPayee().getPersonalAcc().setNumber(payee);
		Sign sign = new Sign(doc.getOid(), "client-1", new Date(), sign(doc.toString().getBytes("UTF-8")));
		sign.setAlgName("SHA256withRSA");
		IExchange exch = exchange(bankPort);
		doc.setPacketOid(exch.sendSignedPacket(auth(), sign, doc).getPackOid());
		doc.setPacketHash("");
		HashMap<String, IStatusDoc> docs = new HashMap<>();
		docs.put(doc.getPacketOid(), doc);
		// The first query moves the order to на исполнении and its result is ignored; the second
		// must see исполнен, and only after that is the order checked in the extracts.
		exch.getEdPacketsStatus(auth(), docs); // на исполнении
		assertEquals("исполнен", exch.getEdPacketsStatus(auth(), docs).get(0).getDocStatus().getStatus());

		Date today = new Date();
		Extract[] extracts = exch.getAccountExtracts(auth(), payer, today, today);
		assertEquals(1, extracts.length);
		Transaction t = extracts[0].getTransactions()[0];
		assertEquals(9, t.getAccDoc().getDocNo());
		assertEquals(1, t.getDocTypeCode()); // платежное поручение: ВидОплаты=01 в выгрузке в 1С
		// The payer's outgoing balance is the opening 1000000 minus this order: 1000000 - 320.75 =
		// 999679.25, within 0.001.
		assertEquals(1000000 - 320.75, extracts[0].getSaldo().getOutSum(), 0.001);
		assertEquals(320.75, exch.getAccountExtract(auth(), payee, today).getSaldo().getCreditTurn(), 0.001);
	}

	@Test
	public void licenceRequestIsRefused() throws Exception {
		IExchange exch = exchange(bankPort);
		try {
			exch.sendHwKey(auth(), "HW-1");
			fail("банк не выдает лицензий");
		} catch (ExchangeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("лиценз"));
		}
		try {
			exch.getHwKey(auth(), "HW-1");
			fail("банк не выдает лицензий");
		} catch (ExchangeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("лиценз"));
		}
	}

	/** Банк остановлен: программа говорит своими словами, а не текстом исключения JDK. */
	@Test
	public void stoppedBankGivesTheProgramsOwnConnectionMessage() throws Exception {
		try {
			// freePort returns a port nothing listens on, so connecting fails. The call sits
			// inside the try, so the failure may come from startSession in exchange as well as
			// from getRemoteDate.
			exchange(freePort()).getRemoteDate(auth());
			fail("банк остановлен");
		} catch (ExchangeException e) {
			assertEquals("Невозможно соединиться с Банком, проверьте соединение с сетью Интернет", e.getMessage());
		}
	}

	/** Адрес банка без порта: запросы идут на тот же хост, а не на "http:". */
	@Test
	public void bankAddressWithoutPortKeepsItsHost() throws Exception {
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		// No session is started: setting the URL alone must keep scheme and host and drop the
		// path.
		exch.setServiceUrl("http://127.0.0.1/services/exchange3");
		assertEquals("http://127.0.0.1", exch.getServiceUrl());
	}

	/** Как CheckVersionAction: проверка сеанса датой банка, версия, права доступа. */
	@Test
	public void remoteDateVersionAndAccessComeFromTheBank() throws Exception {
		IExchange exch = exchange(bankPort);
		assertTrue(Math.abs(exch.getRemoteDate(auth()).getTimeInMillis() - System.currentTimeMillis()) < 60000);
		VersionInfo v = exch.getVersionInfo(auth(), new Date());
		assertEquals("1.0.0", v.getMajorVersion() + "." + v.getMinorVersion() + "." + v.getBuild());
		ClientAccess a = exch.getAccess(auth());
		assertEquals("11111", "" + a.getEd101Access() + a.getExtractAccess() + a.getMessageAccess() + a.getSprAccess() + a.getZpDocAccess());
	}

	/** Справочник банков: полностью и только изменения после даты (закрытый банк приходит с признаком). */
	@Test
	public void banksDictionaryIsUpdatedFromTheBank() throws Exception {
		IExchange exch = exchange(bankPort);
		Date last = exch.getLastSprUpdateDate(auth(), "banks");
		assertEquals(4, exch.getBankSprUpdate(auth(), "banks", null).size());
		// One second before the last update date, only the one changed bank comes back, and it is
		// marked inactive.
		List<BankLoad> changed = exch.getBankSprUpdate(auth(), "banks", new Date(last.getTime() - 1000));
		assertEquals(1, changed.size());
		assertFalse(changed.get(0).isActive());
	}

	/** Письма банка: файл письма сохраняется в папке входящих, подтвержденные письма больше не приходят. */
	@Test
	public void bankLettersAreSavedAndAcknowledged() throws Exception {
		File dir = Files.createTempDirectory("bank").toFile(), in = new File(dir, "in");
		int port = freePort();
		BankServer.main(new String[] { String.valueOf(port), dir.getPath() });
		// Files.write does not create parent folders, so this relies on BankServer.main having
		// created letters-out in dir; the file is written after the stub has started.
		Files.write(new File(dir, "letters-out/akt.bin").toPath(), new byte[] { 1, 2, 3 });
		IExchange exch = exchange(port);
		List<Letter> letters = exch.getLetter(auth(), in.getPath());
		assertEquals(2, letters.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(in, letters.get(1).getSendFileName()).toPath()));
		exch.sendLetterIds(auth(), letters);
		// Once acknowledged, the letters no longer come, and getLetter returns null rather than an
		// empty list.
		assertNull(exch.getLetter(auth(), in.getPath()));
	}
}
