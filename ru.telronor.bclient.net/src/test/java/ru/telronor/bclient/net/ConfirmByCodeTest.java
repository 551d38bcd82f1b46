/*
 * Checks that a large payment order needs confirmation by code. It starts its own BankServer stub
 * with a temporary directory and sends a signed order. It then requests confirmation and reads the
 * issued code from codes.log in that directory. A different code must be refused, while the issued
 * one moves the order to "на исполнении". It reuses the key, signing, auth and exchange helpers of
 * ExchangeProtoImplTest, which only work after startBank has created the key pair.
 */
package ru.telronor.bclient.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Sign;

/** Подтверждение кодом (ConfirmDocsMenuHandler): код берется из codes.log банка-заглушки, неверный код не принимается. */
public class ConfirmByCodeTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void largeOrderIsConfirmedOnlyByTheIssuedCode() throws Exception {
		// Called directly because this class has no set-up of its own; it creates the static key
		// pair that sign and auth use, and it starts the shared stub as well.
		ExchangeProtoImplTest.startBank(); // ключ клиента
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// A fresh folder per run, so codes.log holds only the code issued here and find() below
		// takes that code.
		File dir = tmp.newFolder();
		BankServer.main(new String[] { String.valueOf(port), dir.getPath() });
		Ed101 doc = new Ed101();
		doc.setOid(UUID.randomUUID().toString());
		doc.setKoduin("0");
		doc.setPacketOid("");
		doc.setCodePurpose("");
		doc.setSum(150000);
		doc.setPurpose("Оплата по договору 7");
		doc.getAccDoc().setDocNo(3);
		doc.getPayer().getPersonalAcc().setNumber("40702810000000000001");
		doc.getPayee().getPersonalAcc().setNumber("40702810000000000002");
		Sign sign = new Sign(doc.getOid(), "client-1", new Date(), ExchangeProtoImplTest.sign(doc.toString().getBytes("UTF-8")));
		sign.setAlgName("SHA256withRSA");
		IExchange exch = ExchangeProtoImplTest.exchange(port);
		assertEquals("требует подтверждения", exch.sendSignedPacket(ExchangeProtoImplTest.auth(), sign, doc).getStatus());

		List<Ed101> docs = Collections.singletonList(doc);
		DocumentConfirm confirm = exch.sendDocumentsForConfirm(ExchangeProtoImplTest.auth(), docs);
		assertNotNull(confirm.getPhone());
		Matcher m = Pattern.compile("ПОДТВЕРЖДЕНИЯ (\\d+)").matcher(Files.readString(new File(dir, "codes.log").toPath()));
		assertTrue(m.find());
		String code = m.group(1);
		// Picks a code sure to differ from the issued one: if the log gave 000000 the wrong code
		// is 111111, otherwise it is 000000.
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertFalse(exch.sendDocConfirmCode(ExchangeProtoImplTest.auth(), wrong, confirm.getCode_id(), docs).isConfirm());

		DocumentConfirm done = exch.sendDocConfirmCode(ExchangeProtoImplTest.auth(), code, confirm.getCode_id(), docs);
		assertTrue(done.isConfirm());
		assertEquals(doc.getOid(), done.getDocs().get(0).getSenderDocOid());
		assertEquals("на исполнении", done.getDocs().get(0).getStatus());
	}
}
