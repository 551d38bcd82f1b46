/*
 * Covers two letter flows on the shared test database. The first opens the new-letter dialog
 * without blocking and arms a 300 ms timer that records and closes any message box. It then
 * presses OK through reflection, so the warning for a missing recipient can be captured. The
 * second saves a signed outgoing letter, sends every letter the provider lists for sending through
 * a stub bank on a free port, and then asks for the status of delivered letters.
 */
package ru.telronor.bclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.dialogs.NewLetterDialog;
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.MessageType;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/** Письма: отказ в отправке оставляет окно нового письма открытым; письмо СМС-информирования уходит в банк. */
public class LettersTest {

	/** NewLetterDialog без адресата: сообщение, окно открыто, письмо не заполнено. */
	@Test
	public void refusedLetterKeepsItsDialogOpen() throws Exception {
		// Skips the dialog test when no X display is available.
		assumeTrue("нет дисплея", System.getenv("DISPLAY") != null);
		TestSupport.openDb();
		SettingsTest.plugin(new PreferenceStore());
		Display display = Display.getDefault();
		Letter let = new Letter();
		let.setAccount("40702810000000000001");
		NewLetterDialog d = new NewLetterDialog(new Shell(display), let, new ArrayList<String>());
		d.setBlockOnOpen(false);
		d.open();
		List<String> shown = new ArrayList<>();
		// The timer fires inside the modal event loop of the message box that OK opens. Without
		// it, that box would block the invoke call below.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if (s.getData() instanceof MessageDialog) {
					shown.add(s.getText());
					s.close();
				}
		});
		// buttonPressed is protected, so reflection presses OK without a real click.
		Method ok = NewLetterDialog.class.getDeclaredMethod("buttonPressed", int.class);
		ok.setAccessible(true);
		ok.invoke(d, IDialogConstants.OK_ID);
		// Exactly one message box, with this title, must have appeared.
		assertEquals(Arrays.asList("Внимание"), shown);
		// The letter dialog must still be open after the refused OK.
		assertFalse(d.getShell() == null || d.getShell().isDisposed());
		// The recipient stays null, showing that the refused OK did not copy the form into the
		// letter.
		assertNull(d.getLet().getRecipient());
		d.close();
	}

	/**
	 * SmsNotifyDialog сохраняет подписанное письмо с IN_OUT=2; обмен (ServerSyncHandler) отправляет его с исходящими
	 * письмами и уточняет его статус.
	 */
	@Test
	public void smsNotificationLetterGoesToTheBank() throws Exception {
		TestSupport.openDb();
		int port = SettingsTest.freePort();
		// Set before the server starts, so the stub answers status changes without waiting.
		System.setProperty("bank.stepSeconds", "0");
		BankServer.main(new String[] { String.valueOf(port) });
		BcPlugin plugin = SettingsTest.plugin(new PreferenceStore());
		IExchange exch = ExchangeFactory.getInstance().getImplementation();
		exch.setServiceUrl("http://127.0.0.1:" + port + "/services/exchange3");
		exch.startSession();
		LetProvider provider = LetProvider.getProvider();
		Letter let = new Letter();
		let.setLetDate(new Date());
		let.setBody("79001234567");
		let.setRecipient("phone_usb");
		let.setSubject("Настройка безопасности");
		let.setAccount("40702810000000000001");
		let.setStatus("подписан");
		// Marks the letter's direction as 2; the status query later must leave it unchanged.
		let.setInout(2);
		// The first save gives the letter its OID, which the Sign needs, and the second save
		// stores the attached Sign.
		provider.save(let);
		Sign sign = new Sign(let.getOid(), "client-1", new Date(), new byte[] { 1, 2 });
		sign.setAlgName("SHA256withRSA");
		let.setSign(sign);
		provider.save(let);

		List<Letter> sent = new ArrayList<>();
		// Each letter ready for sending is sent with authentication data built over that document
		// and signed with the plugin's key.
		for (BaseObject bo : provider.getDocsToSend(MessageType.SERVICEMESSAGE)) {
			Letter doc = (Letter) bo;
			sent.add(exch.sendLetter(AuthenticationDataFactory.newBaseObjectAuthenticationData(plugin.getCryptoModule(),
					plugin.getPrivateKey(), doc), doc, doc.getSign()));
			// The delivered query below expects the letter itself to carry the status after
			// sendLetter, so it is saved again here.
			provider.save(doc);
		}
		assertEquals(1, sent.size());
		assertEquals("доставлен", sent.get(0).getStatus());
		// new Date(0) as the lower bound takes delivered letters of any date.
		List<Letter> check = provider.getDocsWithStatus("доставлен", MessageType.SERVICEMESSAGE, new Date(0));
		assertEquals(let.getOid(), check.get(0).getOid());
		// The assertions below read the new status from the same list objects that are passed in
		// here.
		exch.getStatusLetter(AuthenticationDataFactory.newRandomAuthenticationData(plugin.getCryptoModule(),
				plugin.getPrivateKey()), check);
		assertEquals("прочитан", check.get(0).getStatus());
		assertEquals(2, check.get(0).getInout());
	}
}
