/*
 * Opens real SWT dialogs and an editor on a shell and drives them through reflection. Private
 * widgets are read by field name, and protected or private handlers such as buttonPressed and
 * updatePayer are called directly, so no user input or event loop is needed. Setup needs an X
 * display, and without DISPLAY the tests are skipped, not failed. The payer tests first store a
 * bank, and payers too, in the shared test database, because the dialog and editor read them from
 * there.
 */
package ru.telronor.bclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.dialogs.ConnectingSetDialog;
import ru.telronor.bclient.dialogs.PayerDialog;
import ru.telronor.bclient.editors.PayersDictEditor;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Payer;

/** Окна на экране (нужен дисплей, в CI - Xvfb): настройка связи и справочник плательщиков. */
public class DialogsTest {
	/**
	 * Parent for every dialog and editor; a new shell is made before each test.
	 */
	private Shell shell;

	@Before
	public void display() throws Exception {
		// assumeTrue marks the test skipped, not failed, when no display is available.
		assumeTrue("нет дисплея", System.getenv("DISPLAY") != null);
		// Sets up the plugin stub with empty in-memory preferences before any dialog is built.
		SettingsTest.plugin(new PreferenceStore());
		shell = new Shell(Display.getDefault());
	}

	/**
	 * Finds only fields declared on the object's runtime class itself. A field inherited from a
	 * superclass throws NoSuchFieldException here.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** ConnectingSetDialog показывает сервер и прокси, с которыми открыт, и OK без правок их сохраняет. */
	@Test
	public void connectionDialogKeepsTheServerItWasGiven() throws Exception {
		String server = "http://127.0.0.1:8089/services/exchange3";
		ConnectingSetDialog d = new ConnectingSetDialog(shell, server, true, "127.0.0.1", 3128, "user", "pass");
		// A non-blocking open returns as soon as the shell is created, so the test can read and
		// drive the dialog itself.
		d.setBlockOnOpen(false);
		d.open();
		assertEquals(server, d.comboBox.getText());
		assertEquals("127.0.0.1", ((Text) field(d, "proxyServerText")).getText());
		// buttonPressed is protected in JFace dialogs, so it is reached by reflection to press OK
		// without the event loop.
		Method ok = ConnectingSetDialog.class.getDeclaredMethod("buttonPressed", int.class);
		ok.setAccessible(true);
		ok.invoke(d, IDialogConstants.OK_ID);
		// Expected order of getConnection: server, proxy flag as "1", host, port as text, user,
		// password.
		assertArrayEquals(new String[] { server, "1", "127.0.0.1", "3128", "user", "pass" }, d.getConnection());
	}

	/**
	 * Opens the test database and saves a bank with a fixed BIC so that payers can refer to it. A
	 * second call saves the same bank again.
	 */
	private static BanksDict bank() throws Exception {
		TestSupport.openDb();
		BanksDict bank = new BanksDict();
		bank.setBic(42202906);
		bank.setName("ТЕСТОВЫЙ БАНК (ЗАГЛУШКА)");
		bank.setCorrAccount(new Account("30101810000000000906"));
		bank.setActive(true);
		BanksDictProvider.getProvider().save(bank);
		return bank;
	}

	/** PayerDialog: OK без расчетного счета - ошибка, и плательщик остается прежним (как после «Отмена»). */
	@Test
	public void payerStaysAsItWasWhenItsAccountIsMissing() throws Exception {
		Payer payer = new Payer();
		payer.setName("ООО Плательщик");
		payer.setInn("7707083893");
		payer.setKpp("770701001");
		payer.setBank(bank().toBank());
		payer.setAccount(new Account("40702810200000000001"));
		payer.setSubject("респ. Татарстан");
		payer.setState("Казань");
		PayerDialog d = new PayerDialog(shell, payer);
		d.setBlockOnOpen(false);
		d.open();
		((Text) field(d, "nameText")).setText("ООО Другое");
		((StyledText) field(d, "accountText")).setText("");
		// updatePayer moves the widget values into the payer. The test requires that a missing
		// account stops it before the new name reaches the payer.
		Method update = PayerDialog.class.getDeclaredMethod("updatePayer");
		update.setAccessible(true);
		// Reflection wraps the dialog's exception in InvocationTargetException, so the message
		// checked is that of its cause.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> update.invoke(d));
		assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Расчетный счет"));
		assertEquals("ООО Плательщик", payer.getName());
		d.close();
	}

	/** «По-умолчанию» в справочнике плательщиков: выбранный плательщик становится основным и остается выделенным. */
	@Test
	public void defaultPayerLinkKeepsThePayerSelected() throws Exception {
		BanksDict bank = bank();
		PayerDictProvider provider = PayerDictProvider.getProvider();
		Payer[] payers = new Payer[2];
		// Both payers share INN and bank. Their account numbers differ only in the last digit,
		// which is the loop index 0 or 1.
		for (int i = 0; i < 2; i++) {
			payers[i] = new Payer();
			payers[i].setName("ООО Плательщик " + i);
			payers[i].setInn("7707083893");
			payers[i].setBank(bank.toBank());
			payers[i].setAccount(new Account("4070281020000000000" + i));
			provider.save(payers[i]);
		}
		try {
			PayersDictEditor editor = new PayersDictEditor();
			editor.createPartControl(shell);
			TableViewer viewer = (TableViewer) field(editor, "tableViewer");
			// Selects the second payer, so the default link must act on it rather than on the
			// first row.
			viewer.setSelection(new StructuredSelection(payers[1]));
			((Link) field(editor, "defaultLink")).notifyListeners(SWT.Selection, new Event());
			assertEquals(payers[1].getOid(), provider.getDefaultPayer(true).getOid());
			// After the link action the selection must still hold the same payer object.
			assertEquals(payers[1], ((IStructuredSelection) viewer.getSelection()).getFirstElement());
		} finally {
			// Deletes both payers so that later tests sharing the database do not see them; the
			// bank is left in place.
			provider.delete(payers[0]);
			provider.delete(payers[1]);
		}
	}
}
