/*
 * Saves a type-1 credit application in the test database, sends it to a stub bank on a free
 * loopback port and reads its status back. It then takes the document that the executed
 * application produced and sends that back signed. sendAndExecute is used for both documents: one
 * send that must answer delivered, then one status query expected to report executed. That second
 * step relies on the zero step delay being set before the server starts. The PDF files sit in the
 * working directory and are deleted in the finally block whether or not the checks pass.
 */
package ru.telronor.bclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.CreditDicProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditDicField;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/**
 * Заявка на кредит (вид 1, поля как у CreateCreditHandler), исполненная банком-заглушкой, приносит срочное
 * обязательство: ServiceExchange сохраняет его видом 2 и пишет PDF в OID.pdf рабочей папки; подписанный
 * клиентом OID_signed.pdf уходит с видом 2 и возвращается исполненным как OID_signed_signed.pdf.
 */
public class CreditUrgentCommitmentTest {

	/**
	 * Builds authentication data by hand instead of through a factory. Each call has fresh random
	 * data, and the signature is a single fixed byte that is not computed over that data.
	 */
	private static AuthenticationData auth() {
		AuthenticationData ad = new AuthenticationData();
		ad.setHwIdentCode("HW-1");
		ad.setKeySerialNumber("client-1");
		ad.setData(UUID.randomUUID().toString().getBytes());
		ad.setSignature(new byte[] { 1 });
		ad.setVersionInfo("1.0.0");
		ad.setAlgName("SHA256withRSA");
		ad.setMac("00:00:00:00:00:00");
		return ad;
	}

	private static Credit sendAndExecute(IExchange exch, Credit credit) throws Exception {
		// The two-byte signature only fills the Sign. The status query gets a one-element mutable
		// list, and its first entry is returned.
		Sign sign = new Sign(credit.getOid(), "client-1", new Date(), new byte[] { 1, 2 });
		sign.setAlgName("SHA256withRSA");
		assertEquals("доставлен", exch.sendCredit(auth(), credit, sign).getStatus());
		return exch.getStatusCredit(auth(), new ArrayList<>(Arrays.asList(credit))).get(0);
	}

	@Test
	public void executedApplicationBringsTheUrgentCommitmentPdf() throws Exception {
		TestSupport.openDb();
		int port;
		// Binding port 0 on loopback lets the OS pick a free port. The socket is then closed so
		// the stub server can bind the same port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// Set before the server starts, so the stub advances document states at once and the
		// status query right after sending already sees executed.
		System.setProperty("bank.stepSeconds", "0");
		BankServer.main(new String[] { String.valueOf(port) });
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");

		CreditDicProvider dics = CreditDicProvider.getProvider();
		CreditProvider provider = CreditProvider.getProvider();
		Credit credit = new Credit();
		credit.setCreditDic(dics.getCreditDicById(1));
		List<CreditField> fields = new ArrayList<>();
		// Fills every field of dictionary type 1: date fields get today's date as text, all others
		// the amount 250000, which later reappears as the urgent commitment's sum.
		for (CreditDicField dicField : dics.populateFields(1)) {
			CreditField field = new CreditField();
			field.setDicField(dicField);
			field.setFieldValue(dicField.getFieldType().equals("date") ? Utils.DateToString(new Date()) : "250000");
			fields.add(field);
		}
		credit.setFields(fields);
		credit.setStatus("подписан");
		credit.setCreated(new Date());
		credit.setVerificationStatus(VerificationStatus.OK);
		credit.setAccount("40702810900000000123");
		provider.save(credit);
		assertEquals("исполнен", sendAndExecute(exch, credit).getStatus());

		// The urgent commitment is taken as the first credit with status new from the last
		// 86400000 ms, which is 24 hours. This assumes no other new credit exists in that window.
		Credit urgent = provider.getDocsWithStatus("новый", new Date(System.currentTimeMillis() - 86400000L)).get(0);
		assertEquals(2, urgent.getCreditDic().getId());
		assertEquals("250000", urgent.getFields().get(3).getFieldValue()); // 104: сумма срочного обязательства
		// Relative paths, so all three files resolve against the process working directory, where
		// OID.pdf is expected to be written.
		File pdf = new File(urgent.getOid() + ".pdf"), signed = new File(urgent.getOid() + "_signed.pdf"),
				back = new File(urgent.getOid() + "_signed_signed.pdf");
		try {
			// ISO-8859-1 maps each byte to exactly one char, so the %PDF header check works on any
			// binary content.
			assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
			// The signed file is only a fake PDF; what matters is its bytes, which must come back
			// unchanged.
			Files.write(signed.toPath(), "%PDF signed".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("исполнен", sendAndExecute(exch, urgent).getStatus());
			// The file returned by the bank must equal the sent signed file byte for byte.
			assertArrayEquals(Files.readAllBytes(signed.toPath()), Files.readAllBytes(back.toPath()));
		} finally {
			pdf.delete();
			signed.delete();
			back.delete();
		}
	}
}
