/*
 * Walks the user through replacing up to two keystore keys: panel 1 works on the work keystore
 * path and panel 2 on the signer keystore path, both read from preferences. sendRequest checks the
 * old key with its password, builds a certificate request for a freshly generated key pair and
 * signs it with the old private key; executeSend then uploads it. The pending new key and the
 * request ids are stored in the plugin, and updateForm reads them back to switch a panel from step
 * 1 to steps 2 and 3. getRequest later asks for a new password and fetches the certificate through
 * executeGet, saves the new key with that certificate over the keystore path, prints the
 * certificate, and clears the pending state through updateDate.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.SWTResourceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.NetworkExchangeHelper;
import ru.telronor.bclient.commands.ServerSyncHandler;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.common.dialogs.InfoElem;
import ru.telronor.bclient.common.dialogs.ProgressDialog2;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoModuleException;
import ru.telronor.bclient.crypto.CryptoUtils;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.dialogs.PassDialog2;
import ru.telronor.bclient.dialogs.PassPassDialog;
import ru.telronor.bclient.integrity.Binding;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeException;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

/**
 *         Редактор для посылки запросов о новых ключах и
 *         получения новых сертификатов
 */
public class KeysEditor extends EditorPart {

	/**
	 * Title of every message dialog this editor opens.
	 */
	private static String TITLE = "Запрос нового ключа";
	/**
	 * Key 1 always uses workKeyPath and key 2 always uses signKeyPath, both in the panel captions
	 * and in the button handlers.
	 */
	private String workKeyPath;
	private String signKeyPath;
	/**
	 * Preference keys for the two keystore paths; the constructor reads them only once.
	 */
	private static final String SIGN_KEYSTORE_PATH = "prefs_signer_keystore_path";
	private static final String WORK_KEYSTORE_PATH = "prefs_keystore_path";
	private Log log = LogFactory.getLog(ServerSyncHandler.class);
	/**
	 * Joins the C, ST, L, O and CN parts of the subject DN built in sendRequestAfterValidation.
	 */
	private static final String DN_DELIMITER = ", ";
	private BcPlugin plugin = BcPlugin.getDefault();
	/**
	 * Supplies the keystore paths and the client details copied into the request DN.
	 */
	private IPreferenceStore store = plugin.getPreferenceStore();
	private CryptoUtils utils = new CryptoUtils();
	/**
	 * Certificate text returned by the server in executeGet, which getRequest then reads to save
	 * the key.
	 */
	private String sCert1 = "";
	private String sCert2 = "";
	/**
	 * Id of the pending request: the current time in milliseconds as a decimal string. It is sent
	 * with the request, signed and sent again when fetching, and used as the temporary .pem file
	 * name.
	 */
	private String keyId1 = "";
	private String keyId2 = "";
	/**
	 * Owner ID of the old key, taken from its key pair with getKeyOwnerID and sent to the server
	 * with both the request and the fetch.
	 */
	private String keyIdOld1 = "";
	private String keyIdOld2 = "";
	private Label labelKeyIsUpdate1;
	private Label labelKeyIsUpdate2;
	private ICryptoModule cm = CryptoModuleBcFactory.getInstance();
	/**
	 * Old private keys extracted after a successful password check. They sign the request in
	 * executeSend and the key id in executeGet.
	 */
	private Object keyOld1 = null;
	private Object keyOld2 = null;
	/**
	 * Generated private key waiting for its certificate. A null value means no request is
	 * outstanding, and updateForm uses this to choose which step to show.
	 */
	private PrivateKey newPrivateKey1;
	private PrivateKey newPrivateKey2;
	/**
	 * New keystore password from PassPassDialog, used to protect the saved key. updateDate clears
	 * it.
	 */
	private String newPassKey1;
	private String newPassKey2;
	/**
	 * Certificate request text from createCertificateRequest. executeSend signs it and sends it
	 * base64-encoded.
	 */
	private String keyRequest1;
	private String keyRequest2;
	private Button buttonSendKey1;
	private Button buttonGetKey1;
	private Button buttonSendKey2;
	private Button buttonGetKey2;
	private Label labelSendKey1Step1;
	private Label labelSendKey1Step2;
	private Label labelSendKey1Step3;
	private Label labelSendKey2Step1;
	private Label labelSendKey2Step2;
	private Label labelSendKey2Step3;
	public static final String ID = "ru.telronor.bclient.editors.KeysEditor";

	/**
	 * Constructor.
	 */
	public KeysEditor() {
		// The paths are fixed for the life of this editor, so a later change in preferences only
		// takes effect in a newly created editor.
		workKeyPath = store.getString(WORK_KEYSTORE_PATH);
		signKeyPath = store.getString(SIGN_KEYSTORE_PATH);
	}

	/**
	 * Create contents of the editor part.
	 */
	@Override
	public void createPartControl(Composite parent) {

		// A vertical sash splits the editor into one half per key; setWeights below makes the
		// halves equal.
		final SashForm sashForm = new SashForm(parent, SWT.NONE);
		sashForm.setOrientation(SWT.VERTICAL);
		Composite compositeKey1 = new Composite(sashForm, SWT.NONE);
		compositeKey1.setLayout(new FillLayout(SWT.HORIZONTAL));
		Group groupKey1 = new Group(compositeKey1, SWT.NONE);
		groupKey1.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.BOLD));
		// The caption shows the keystore file that a successful save will write to.
		groupKey1.setText("Ключ № 1: " + workKeyPath);
		groupKey1.setLayout(new FillLayout(SWT.HORIZONTAL));
		Composite composite1 = new Composite(groupKey1, SWT.NONE);
		composite1.setLayout(new GridLayout(1, false));

		// Red warning label, created hidden.
		labelKeyIsUpdate1 = new Label(composite1, SWT.NONE);
		labelKeyIsUpdate1.setText("Необходимо обновить ключ!");
		labelKeyIsUpdate1
				.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		labelKeyIsUpdate1.setFont(SWTResourceManager.getFont("Tahoma", 8,
				SWT.NONE));
		labelKeyIsUpdate1.setVisible(false);

		// The step 1 label and the send button form one state; the step 2 and step 3 labels and
		// the save button form the other. updateForm shows one state and hides the other.
		labelSendKey1Step1 = new Label(composite1, SWT.NONE);
		labelSendKey1Step1.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GREEN));
		labelSendKey1Step1
				.setText("Шаг 1: Нажмите на кнопку \"Запросить новый ключ\"");
		buttonSendKey1 = new Button(composite1, SWT.NONE);
		buttonSendKey1.setFont(SWTResourceManager.getFont("Tahoma", 8,
				SWT.NONE));
		buttonSendKey1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendRequest(1, workKeyPath);
			}
		});
		buttonSendKey1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 1, 1));
		buttonSendKey1.setText("Запросить новый ключ");

		labelSendKey1Step2 = new Label(composite1, SWT.NONE);
		labelSendKey1Step2.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GREEN));
		labelSendKey1Step2.setText("Шаг 2: Позвоните в службу поддержки");

		labelSendKey1Step3 = new Label(composite1, SWT.NONE);
		labelSendKey1Step3.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GREEN));
		labelSendKey1Step3
				.setText("Шаг 3: Нажмите на кнопку \"Сохранить новый ключ\"");

		buttonGetKey1 = new Button(composite1, SWT.NONE);
		buttonGetKey1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getRequest(1, workKeyPath);
			}
		});
		buttonGetKey1.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.NONE));
		buttonGetKey1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		buttonGetKey1.setText("Сохранить новый ключ");

		// The second panel mirrors the first, with key number 2 and the signer keystore path.
		Composite compositeKey2 = new Composite(sashForm, SWT.NONE);
		compositeKey2.setLayout(new FillLayout(SWT.HORIZONTAL));

		Group groupKey2 = new Group(compositeKey2, SWT.NONE);
		groupKey2.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.BOLD));
		groupKey2.setText("Ключ № 2: " + signKeyPath);
		groupKey2.setLayout(new FillLayout(SWT.HORIZONTAL));

		Composite composite2 = new Composite(groupKey2, SWT.NONE);
		composite2.setLayout(new GridLayout(1, false));

		labelKeyIsUpdate2 = new Label(composite2, SWT.NONE);
		labelKeyIsUpdate2.setFont(SWTResourceManager.getFont("Tahoma", 8,
				SWT.NONE));
		labelKeyIsUpdate2
				.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		labelKeyIsUpdate2.setText("Необходимо обновить ключ!");
		labelKeyIsUpdate2.setVisible(false);

		labelSendKey2Step1 = new Label(composite2, SWT.NONE);
		labelSendKey2Step1.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GREEN));
		labelSendKey2Step1
				.setText("Шаг 1: Нажмите на кнопку \"Запросить новый ключ\"");
		buttonSendKey2 = new Button(composite2, SWT.NONE);
		buttonSendKey2.setFont(SWTResourceManager.getFont("Tahoma", 8,
				SWT.NONE));
		buttonSendKey2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendRequest(2, signKeyPath);
			}
		});
		buttonSendKey2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 1, 1));
		buttonSendKey2.setText("Запросить новый ключ");

		labelSendKey2Step2 = new Label(composite2, SWT.NONE);
		labelSendKey2Step2.setText("Шаг 2: Позвоните в службу поддержки");
		labelSendKey2Step2.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GREEN));

		labelSendKey2Step3 = new Label(composite2, SWT.NONE);
		labelSendKey2Step3
				.setText("Шаг 3: Нажмите на кнопку \"Сохранить новый ключ\"");
		labelSendKey2Step3.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_DARK_GREEN));

		buttonGetKey2 = new Button(composite2, SWT.NONE);
		buttonGetKey2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getRequest(2, signKeyPath);
			}
		});
		buttonGetKey2.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.NONE));
		buttonGetKey2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		buttonGetKey2.setText("Сохранить новый ключ");
		sashForm.setWeights(new int[] { 1, 1 });

		// With no work keystore configured, the first panel is hidden.
		if (Utils.isStringNullOrEmpty(workKeyPath))
			groupKey1.setVisible(false);
		// The second panel is also hidden when both paths name the same file, so a shared keystore
		// is handled only through panel 1.
		if (Utils.isStringNullOrEmpty(signKeyPath) || workKeyPath.equals(signKeyPath)) {
			groupKey2.setVisible(false);
		}

		// This must run after every button and label exists, because updateForm sets their
		// visibility from the plugin's pending state.
		updateForm();
	}

	private void updateForm() {

		// The editor fields are overwritten from the plugin on every call, so after a send or a
		// save the plugin's values are what the editor works with.
		newPrivateKey1 = (PrivateKey) plugin.getNewPrivateKey1();
		newPrivateKey2 = (PrivateKey) plugin.getNewPrivateKey2();
		keyId1 = plugin.getNewKeyId1();
		keyId2 = plugin.getNewKeyId2();
		keyOld1 = (PrivateKey) plugin.getOldPrivateKey1();
		keyOld2 = (PrivateKey) plugin.getOldPrivateKey2();
		keyIdOld1 = plugin.getKeyIdOld1();
		keyIdOld2 = plugin.getKeyIdOld2();

		// With no new key pending, only step 1 is offered. Once a request has been sent, only
		// steps 2 and 3 are shown.
		if (newPrivateKey1 == null) {
			buttonSendKey1.setVisible(true);
			labelSendKey1Step1.setVisible(true);
			buttonGetKey1.setVisible(false);
			labelSendKey1Step2.setVisible(false);
			labelSendKey1Step3.setVisible(false);
		} else {
			buttonSendKey1.setVisible(false);
			labelSendKey1Step1.setVisible(false);
			buttonGetKey1.setVisible(true);
			labelSendKey1Step2.setVisible(true);
			labelSendKey1Step3.setVisible(true);
		}

		if (newPrivateKey2 == null) {
			buttonSendKey2.setVisible(true);
			labelSendKey2Step1.setVisible(true);
			buttonGetKey2.setVisible(false);
			labelSendKey2Step2.setVisible(false);
			labelSendKey2Step3.setVisible(false);
		} else {
			buttonSendKey2.setVisible(false);
			labelSendKey2Step1.setVisible(false);
			buttonGetKey2.setVisible(true);
			labelSendKey2Step2.setVisible(true);
			labelSendKey2Step3.setVisible(true);
		}
	}

	private boolean sendRequest(int numKey, String keyPath) {
		// Delegates directly. The handlers ignore the boolean result, which is false on a missing
		// file or a failure and true on cancel or completion.
		return sendRequestAfterValidation(numKey, keyPath);
	}

	private boolean sendRequestAfterValidation(int numKey, String keyPath) {
		// Starts as true and becomes false only when the old key's usage text lacks
		// digitalSignature. The value goes into createCertificateRequest and is sent as 1 or 0.
		boolean signKey = true;
		// проверка что файл существует
		File f = new File(keyPath);
		// A missing keystore file stops the process before any password prompt.
		if (!f.exists()) {
			MessageDialog.openError(getSite().getShell(), TITLE,
					"Обновляемый ключ отсутствует!");
			return false;
		}
		// When both paths are equal, a single key serves login and signing, so the login prompt is
		// used for it. Otherwise key 1 asks for the login password and key 2 for the signing
		// password.
		String title = "";
		if (workKeyPath.equals(signKeyPath)) {
			title = "Введите СТАРЫЙ пароль для ВХОДА в систему.";
		}
		if (!workKeyPath.equals(signKeyPath) && numKey == 1) {
			title = "Введите СТАРЫЙ пароль для ВХОДА в систему";
		}
		if (!workKeyPath.equals(signKeyPath) && numKey == 2) {
			title = "Введите СТАРЫЙ пароль для ПОДПИСИ документов";
		}
		PassDialog2 passDialog = new PassDialog2(getSite().getShell(), title);
		// Repeats the prompt until the keystore opens and its key pair can be read. Cancelling
		// returns true without changing any state.
		while (1 == 1) {
			if (passDialog.open() != Window.OK)
				return true;
			try {

				////////// проверка правильности ключей

				Object keyStore;
				String alias = "";
				try {
					keyStore = cm.openKeyStore(keyPath, passDialog.getPass());
					// Only the first alias in the keystore is used. Open errors are rethrown as a
					// wrong-password-or-file message.
					alias = cm.getKeysAliases(keyStore)[0];
				} catch (CryptoModuleException e) {
					throw new ApplicationException(
							"Неверный пароль или неверный ключевой файл", e);
				}
				// The check is a substring test on the usage text returned by the crypto module.
				String keyUsage = cm.getKeyUsage(keyStore, alias);
				if (!keyUsage.contains("digitalSignature")) // не ключ цифровой
															// подписи
					signKey = false;

				Object keyPair;
				try {
					keyPair = cm.getUserKeyPair(keyStore, alias,
							passDialog.getPass());
					if (numKey == 1)
						keyIdOld1 = cm.getKeyOwnerID(keyPair);
					if (numKey == 2)
						keyIdOld2 = cm.getKeyOwnerID(keyPair);
				} catch (CryptoModuleException e) {
					throw new ApplicationException(
							"Неверный пароль или неверный ключевой файл", e);
				}
				if (numKey == 1)
					keyOld1 = cm.getPrivateKeyOfKeyPair(keyPair);
				if (numKey == 2)
					keyOld2 = cm.getPrivateKeyOfKeyPair(keyPair);

			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				continue;
			}

			try {
				// генерация запроса
				String _s = "";
				StringBuilder sb = new StringBuilder();
				sb.append("C=RU");
				sb.append(DN_DELIMITER);
				_s = store.getString("subject");
				_s = _s.replaceAll("\\+", "").replaceAll(",", "");
				sb.append("ST=");
				sb.append(_s);
				sb.append(DN_DELIMITER);
				_s = store.getString("state");
				_s = _s.replaceAll("\\+", "").replaceAll(",", "");
				sb.append("L=");
				sb.append(_s);
				sb.append(DN_DELIMITER);
				_s = store.getString("client_name");
				_s = _s.replaceAll("\\+", "").replaceAll(",", "");
				sb.append("O=");
				sb.append(_s);
				sb.append(DN_DELIMITER);
				// The random UUID is appended as a segment of CN, so every request gets a distinct
				// subject.
				UUID uuid = UUID.randomUUID(); // генерируем уникальный
												// идентификатор
				String inn = store.getString("client_inn");
				// An empty INN is written as the literal text null.
				if (inn == null || inn.isEmpty())
					inn = "null";
				// CN is a slash-separated chain. With INN 123 and owner "A B, C" it starts with
				// "bclientYOBank/ИНН=123/ownerName=A_B_C/", followed by the UUID and the binding
				// code.
				sb.append("CN=" + "bclientYOBank/ИНН=" + inn);
				String keyowner = store.getString("client_keyowner");
				if (keyowner.length() > 0)
					sb.append("/ownerName=" + keyowner.replaceAll(" ", "_").replaceAll(",", ""));
				sb.append("/" + escapeDNText(uuid.toString()));
				// If the binding code cannot be obtained, the request is still built, with the
				// literal text null.
				Binding binding = new Binding();
				try {
					sb.append("/bindingCode=" + binding.getBindingCode());
				} catch (Exception e) {
					sb.append("/bindingCode=null");
				}
				String dn = sb.toString();
				// Double quotes in the final DN are replaced by two single quotes.
				dn = dn.replaceAll("\"", "\'\'");
				if (numKey == 1)
					keyRequest1 = "";
				if (numKey == 2)
					keyRequest2 = "";
				// A fresh key pair is made on each attempt. Only its private half is kept, waiting
				// in newPrivateKey1 or newPrivateKey2 for the certificate.
				KeyPair newKeyPair = utils.generateKeyPair();

				if (numKey == 1) {
					keyRequest1 = utils.createCertificateRequest(newKeyPair,
							dn, signKey);
					this.newPrivateKey1 = newKeyPair.getPrivate();
				}
				if (numKey == 2) {
					keyRequest2 = utils.createCertificateRequest(newKeyPair,
							dn, signKey);
					this.newPrivateKey2 = newKeyPair.getPrivate();
				}

			} catch (Exception e) {
				MessageDialog.openError(getSite().getShell(), TITLE,
						e.getMessage());
				return false;
			}

			// The request is sent only when the old private key was extracted; otherwise the
			// method returns false.
			if (numKey == 1) {
				if (keyOld1 != null) {
					try {
						keyId1 = Long.toString(new Date().getTime());
						// On success the pending state is pushed to the plugin before updateForm,
						// because updateForm reads it back from there. Both a successful and a
						// rejected send return true; an exception returns false.
						if (executeSend(keyOld1, signKey, keyRequest1, keyId1,
								keyIdOld1)) {
							plugin.setNewPrivateKey1(this.newPrivateKey1);
							plugin.setNewKeyId1(keyId1);
							plugin.setOldPrivateKey1(keyOld1);
							plugin.setKeyIdOld1(keyIdOld1);
							updateForm();
						} else
							return true;
						return true;
					} catch (Exception e) {
						return false;
					}
				} else
					return false;
			} else {
				if (numKey == 2) {
					if (keyOld2 != null) {
						try {
							keyId2 = Long.toString(new Date().getTime());
							if (executeSend(keyOld2, signKey, keyRequest2,
									keyId2, keyIdOld2)) {
								plugin.setNewPrivateKey2(this.newPrivateKey2);
								plugin.setNewKeyId2(keyId2);
								plugin.setOldPrivateKey2(keyOld2);
								plugin.setKeyIdOld2(keyIdOld2);
								updateForm();
							} else
								return true;
							return true;
						} catch (Exception e) {
							return false;
						}
					} else
						return false;
				}
				// A key number other than 1 or 2 returns false.
				return false;
			}
		}
	}

	private boolean executeSend(Object privateKey, boolean signKey,
			String keyRequest, String keyId, String signKeyId)
			throws ExecutionException {

		// The progress dialog does not block, so entries can be added while the exchange runs.
		ProgressDialog2 pd = new ProgressDialog2(getSite().getShell());

		log.info("Начало обмена с сервером, отправка запроса на новый ключ");

		boolean flagError = false;
		byte[] signBytes;

		ExchangeFactory factory = ExchangeFactory.getInstance();
		IExchange exch = factory.getImplementation();
		NetworkExchangeHelper neh = new NetworkExchangeHelper();
		try {
			pd.setBlockOnOpen(false);
			pd.open();
			pd.beginProcess();
			InfoElem elem;

			// Открытие сессии на сервере
			try {
				// If no session can be opened, progress ends, the error is reported and the method
				// returns false without calling sendKey.
				neh.establishVerifiedServiceSession(exch);
			} catch (Exception e1) {
				pd.endProcess();
				ExceptionHandler.handleException(e1);
				return flagError;
			}
			try {
				try {
					elem = new InfoElem(
							String.format("Отправка запроса на новый ключ"),
							InfoElem.ElemState.INPROCESS);
					pd.addNewEntry(elem);
					try {
						// Signing with the old private key ties the new request to the existing
						// key. authData is built from the plugin's own private key instead.
						signBytes = cm.getDataSignature(keyRequest.getBytes(),
								privateKey);
						AuthenticationData authData = AuthenticationDataFactory
								.newRandomAuthenticationData(cm,
										plugin.getPrivateKey());
						exch.sendKey(authData,
								"SERVICE_USER",
								Utils.md5("SERVICE_PASSWORD"), keyId,
								Utils.base64encode(keyRequest.getBytes()),
								Integer.toString(signKey ? 1 : 0),
								Utils.base64encode(signBytes), signKeyId);
						// Despite its name, flagError becomes true only after sendKey returns, so
						// true means success.
						elem.setState(InfoElem.ElemState.COMPLETE_OK);
						pd.updateEntry(elem);
						flagError = true;
					} catch (Exception e) {
						elem.setMessage(e.getMessage());
						elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
						pd.updateEntry(elem);
						throw e;
					}
				} catch (ExchangeException e) {
					flagError = false;
				} finally {
					exch.endSession();
				}
			} catch (Exception e) {
				flagError = false;
			}
		} finally {
			// Progress ends before the summary entry, which reports either success or failure.
			pd.endProcess();
		}
		if (flagError) {
			InfoElem elem = new InfoElem("Обмен завершен без ошибок",
					InfoElem.ElemState.COMPLETE_OK);
			pd.addNewEntry(elem);
		} else {
			InfoElem elem = new InfoElem(
					"Обмен завершен с ошибками. См. сообщения выше",
					InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
		return flagError;
	}

	/**
	 * Picks the stored id and the old private key for the key number. Here the key id bytes are
	 * signed, not the request.
	 */
	private boolean executeGet(int numKey) throws ExecutionException {

		String sCert = "";
		String keyId = "";
		String keyIdOld = "";
		Object privateKey = null;

		if (numKey == 1) {
			keyId = keyId1;
			privateKey = keyOld1;
			keyIdOld = keyIdOld1;
		}
		if (numKey == 2) {
			keyId = keyId2;
			privateKey = keyOld2;
			keyIdOld = keyIdOld2;
		}

		ProgressDialog2 pd = new ProgressDialog2(getSite().getShell());

		log.info("Начало обмена с сервером, получение нового ключа");

		boolean flagError = false;
		byte[] signBytes;

		ExchangeFactory factory = ExchangeFactory.getInstance();
		IExchange exch = factory.getImplementation();
		NetworkExchangeHelper neh = new NetworkExchangeHelper();
		try {
			pd.setBlockOnOpen(false);
			pd.open();
			pd.beginProcess();
			InfoElem elem;

			// Открытие сессии на сервере
			try {
				neh.establishVerifiedServiceSession(exch);
			} catch (Exception e1) {
				pd.endProcess();
				ExceptionHandler.handleException(e1);
				return false;
			}
			try {
				try {
					elem = new InfoElem(String.format("Прием нового ключа"),
							InfoElem.ElemState.INPROCESS);
					pd.addNewEntry(elem);
					try {
						signBytes = cm.getDataSignature(keyId.getBytes(),
								privateKey);
						AuthenticationData authData = AuthenticationDataFactory
								.newRandomAuthenticationData(cm,
										plugin.getPrivateKey());
						// The returned certificate text is stored per key below, and getRequest
						// reads it from there.
						sCert = exch.getKey(authData,
								"SERVICE_USER",
								Utils.md5("SERVICE_PASSWORD"), keyId,
								Utils.base64encode(signBytes), keyIdOld);

						elem.setState(InfoElem.ElemState.COMPLETE_OK);
						pd.updateEntry(elem);
						// An empty certificate shows a dialog telling the user to call the bank.
						// getRequest also checks for an empty certificate before using it.
						if (sCert.isEmpty()) {
							MessageDialog.openError(getSite().getShell(),
									TITLE, "Ваш запрос не обработан, позвоните в банк");
						} else {
							flagError = true;
						}
						if (numKey == 1)
							sCert1 = sCert;
						if (numKey == 2)
							sCert2 = sCert;

						flagError = true;
					} catch (Exception e) {
						elem.setMessage(e.getMessage());
						elem.setState(InfoElem.ElemState.COMPLETE_ERROR);
						pd.updateEntry(elem);
						throw e;
					}
				} catch (ExchangeException e) {
					flagError = false;
				} finally {
					// The session is closed whether or not getKey succeeded.
					exch.endSession();
				}
			} catch (Exception e) {
				flagError = false;
			}
		} finally {
			pd.endProcess();
		}
		if (flagError) {
			InfoElem elem = new InfoElem("Обмен завершен без ошибок",
					InfoElem.ElemState.COMPLETE_OK);
			pd.addNewEntry(elem);
		} else {
			InfoElem elem = new InfoElem(
					"Обмен завершен с ошибками. См. сообщения выше",
					InfoElem.ElemState.COMPLETE_ERROR);
			pd.addNewEntry(elem);
		}
		return flagError;
	}

	// Прием нового сертификата
	private boolean getRequest(int numKey, String keyPath) {

		// Builds the prompt title with the same rules as sendRequestAfterValidation, but asks for
		// the new password.
		PassPassDialog ppd;
		try {
			String title = "";
			if (workKeyPath.equals(signKeyPath)) {
				title = "Введите НОВЫЙ пароль.";
			}
			if (!workKeyPath.equals(signKeyPath) && numKey == 1) {
				title = "Введите НОВЫЙ пароль для ВХОДА в систему";
			}
			if (!workKeyPath.equals(signKeyPath) && numKey == 2) {
				title = "Введите НОВЫЙ пароль для ПОДПИСИ документов";
			}
			ppd = new PassPassDialog(getSite().getShell(), title);
			// Cancelling returns before the server is contacted.
			if (ppd.open() != Window.OK)
				return false;

			if (numKey == 1)
				this.newPassKey1 = ppd.getPass();
			if (numKey == 2)
				this.newPassKey2 = ppd.getPass();

			// executeGet fills sCert1 or sCert2, which is read back here together with the
			// matching key id.
			boolean result = executeGet(numKey);
			String sCert = "";
			String keyId = "";
			if (numKey == 1) {
				sCert = sCert1;
				keyId = keyId1;
			}
			if (numKey == 2) {
				sCert = sCert2;
				keyId = keyId2;
			}

			if (!result || sCert.isEmpty())
				return false;
			try {
				// The certificate is written to keyId + ".pem" under a relative path so
				// readCertFromFile can parse it. Write errors are not reported; the existence
				// check below decides whether to go on.
				DataOutputStream otputStream = new DataOutputStream(
						new FileOutputStream(keyId + ".pem"));
				otputStream.writeBytes(sCert);
				otputStream.flush();
				otputStream.close();
			} catch (Exception e) {

			}
			File certFile = new File(keyId + ".pem");
			if (!certFile.exists())
				return false;
			X509Certificate cert = null;

			try {
				cert = utils.readCertFromFile(certFile);
				// The temporary file is deleted once the certificate has been read from it.
				certFile.delete();
			} catch (Exception e) {
				MessageDialog.openError(getSite().getShell(), TITLE,
						e.getMessage());
				return false;
			}

			// Writes the pending private key and the new certificate, protected by the new
			// password, to keyPath, the file the old key was read from.
			boolean saved = true;
			if (numKey == 1)
				saved = CryptoUtils.saveKeyAndCert(newPrivateKey1, cert,
						this.newPassKey1.toCharArray(), keyPath,
						1, null);
			if (numKey == 2)
				saved = CryptoUtils.saveKeyAndCert(newPrivateKey2, cert,
						this.newPassKey2.toCharArray(), keyPath,
						1, null);
			if (!saved) {
				MessageDialog.openError(getSite().getShell(), TITLE, "Ошибка сохранения ключа!");
				return false;
			}

			// After the save, two information dialogs are shown, then the certificate printout.
			MessageDialog
					.openInformation(
							getSite().getShell(),
							TITLE,
							"Новый ключ успешно сохранен.\nРаспечатайте печатную форму сертификата в двух экземплярах.");
			MessageDialog
					.openInformation(
							getSite().getShell(),
							TITLE,
							"ВНИМАНИЕ!!!\nДля отправки новых платежных поручений, необходимо привезти в банк заверенный подписью руководителя и печатью организации/ИП сертификат!");

			// Key 1 is printed to out.txt and key 2 to out2.txt, so the two printouts do not
			// overwrite each other.
			String fadd = "";
			if (numKey == 2)
				fadd = "2";

			Utils.openFile(utils.printCertificate(cert, "out" + fadd + ".txt"));

			// Clearing the pending state first makes updateForm show step 1 again for this key.
			updateDate(numKey);
			updateForm();
			return true;

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return false;
	}

	/**
	 * Clears the request, the password and the new key in the editor, and the new key, new id and
	 * old key in the plugin. The plugin's old owner id is not cleared.
	 */
	private void updateDate(int numKey) {
		if (numKey == 1) {
			this.keyRequest1 = null;
			this.newPassKey1 = null;
			this.newPrivateKey1 = null;
			plugin.setNewPrivateKey1(null);
			plugin.setNewKeyId1("");
			plugin.setOldPrivateKey1(null);
		}
		if (numKey == 2) {
			this.keyRequest2 = null;
			this.newPassKey2 = null;
			this.newPrivateKey2 = null;
			plugin.setNewPrivateKey2(null);
			plugin.setNewKeyId2("");
			plugin.setOldPrivateKey2(null);
		}
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Replaces commas with spaces so the value cannot add an extra DN component.
	 */
	private String escapeDNText(String dnStr) {

		return dnStr.replace(',', ' ');
	}

	/**
	 * Only records the site and input; no input type is checked.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
	}

	/**
	 * Nothing here is saved through the editor: getRequest writes key files directly, so the
	 * editor never reports unsaved changes.
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}
}
