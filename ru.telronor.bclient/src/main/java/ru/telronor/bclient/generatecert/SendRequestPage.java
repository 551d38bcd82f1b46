/*
 * A wizard page that registers a key with the bank through one button whose action depends on the
 * mode and the step. In mode 3 one click sends the plugin's existing certificate for registration.
 * In other modes the first click builds a subject DN, makes a key pair and sends a certificate
 * request, and the next click fetches the issued certificate and saves it together with the
 * private key. keyId, newKeyPair, login, pass and shell are fields because the fetch reuses what
 * the request left in them. setupService copies the server and proxy fields into the exchange
 * client, both at construction and after the connection dialog.
 */
package ru.telronor.bclient.generatecert;

import com.swtdesigner.ResourceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoUtils;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.dialogs.ConnectingSetDialog;
import ru.telronor.bclient.dialogs.LoginPassDialog;
import ru.telronor.bclient.integrity.Binding;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

public class SendRequestPage extends WizardPage {
	private static String TITLE = "Новое хранилище ключей";

	private BcPlugin plugin = BcPlugin.getDefault();
	private Composite container;
	private Button button;
	private static final String DN_DELIMITER = ", ";
	private TypeKeyPage typePage;
	private NewPasswordPage passPage;
	/**
	 * 1 means no request has been sent, 2 means a request was sent and its certificate is awaited,
	 * and 3 means finished with the button disabled.
	 */
	private int step = 1;
	/**
	 * Set when a request is sent, from the current time in milliseconds. getCert asks the bank for
	 * this same id and uses it as the temporary file name.
	 */
	private String keyId = "";
	private Shell shell;
	private CryptoUtils utils = new CryptoUtils();
	private KeyPair newKeyPair;
	/**
	 * login and pass are kept between dialogs so each LoginPassDialog opens prefilled with what
	 * was last typed.
	 */
	private String pass = "";
	private String login = "";
	private Button editServiceButton;
	//режим работы: 1 - сохранение ключа в файл PKCS#12; 3 - регистрация сертификата
	private int keyWorkMode;
	/**
	 * A fresh random value for each request. Its text is put into the CN, so every request gets a
	 * distinct subject.
	 */
	private UUID uuid;
	/**
	 * Set only when mode 1 writes the key file, so getCertPath returns "" in every other case.
	 */
	private String path = "";

	private ICryptoModule cm = CryptoModuleBcFactory.getInstance();

	/** Фабрика реализаций интерфейса IExchange */
	private ExchangeFactory factory = ExchangeFactory.getInstance();
	/** Клиент сервиса обмена с банком */
	private IExchange exch = factory.getImplementation();
	/** см. #setupService */
	private String server = "https://bank.example:8081/";
	/**
	 * The proxy fields start as null, 0 and false. setupService passes them on as they are until
	 * the connection dialog fills them in.
	 */
	private String proxyServer;
	private String proxyUser;
	private String proxyPass;

	private boolean proxycheck = false;
	private int proxyPort;

	public SendRequestPage(int step, TypeKeyPage typePage, NewPasswordPage passPage,
			int keyWorkMode) {
		super("First Page");

		setDescription("Для отправки запроса нажмите на кнопку \"Отправить запрос в банк\".");
		setTitle("Регистрация нового ключа");
		this.typePage = typePage;
		this.passPage = passPage;
		this.keyWorkMode = keyWorkMode;
		// Called here so the exchange client has its server and proxy settings before any button
		// is clicked.
		setupService();
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);

		setControl(container);

		button = new Button(container, SWT.NULL);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Mode 3 needs one successful click: sending the existing certificate ends the
				// page.
				if (keyWorkMode == 3) {
					if (sendCertificate()) {
						step = 3;
						button.setEnabled(false);
					}
				} else {
					// step 2 is tested before step 1 on purpose. A click that moves from 1 to 2
					// must not also try to fetch the certificate in the same handler call, because
					// the bank would not have issued it yet.
					if (step == 2) {
						if (getCert()) {
							step = 3;
							button.setEnabled(false);
						}
					}
					// If the request fails, step stays 1 and the button keeps its text, so the
					// user can click again.
					if (step == 1) {
						if (sendRequest()) {
							step = 2;
							button.setText("Получить сертификат");
						}
					}
				}
			}
		});
		button.setText("Отправить запрос в банк");
		button.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/network1.png"));

		editServiceButton = new Button(container, SWT.CHECK);
		editServiceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens only when the box becomes checked. Unchecking it leaves the
				// current settings in place.
				if (editServiceButton.getSelection()) {
					ConnectingSetDialog dialog = new ConnectingSetDialog(getShell(), server,
							proxycheck, proxyServer, proxyPort, proxyUser, proxyPass);
					if (dialog.open() == Window.OK) {
						String[] args = dialog.getConnection();
						server = args[0];
						proxycheck = (args[1] == "1") ? true : false;
						proxyServer = args[2];
						proxyPort = Integer.parseInt(args[3]);
						proxyUser = args[4];
						proxyPass = args[5];
						// Reapplied at once, so the next request goes to the newly chosen server
						// and proxy.
						setupService();
					}
				}
			}
		});
		editServiceButton.setText("Настройка сервиса");

		// The page starts incomplete. Only a successful sendCertificate or getCert marks it
		// complete.
		setPageComplete(false);
	}

	private boolean sendRequest() {
		shell = Display.getDefault().getActiveShell();
		StringBuilder sb = new StringBuilder("C=RU, ");
		DistinguishedNameDialog dlg = new DistinguishedNameDialog(shell, null);
		if (dlg.open() == Window.OK) {
			Payer payer = dlg.getPayer();
			sb.append("ST=");
			// '+' and ',' are removed from the payer fields because in DN strings they join or
			// separate RDNs, and stray ones would split the fields wrongly.
			sb.append(payer.getSubject().replaceAll("\\+", "").replaceAll(",", ""));
			sb.append(DN_DELIMITER);
			sb.append("L=");
			sb.append(payer.getState().replaceAll("\\+", "").replaceAll(",", ""));
			sb.append(DN_DELIMITER);
			sb.append("O=");
			sb.append(payer.getName().replaceAll("\\+", "").replaceAll(",", ""));
			sb.append(DN_DELIMITER);
			uuid = UUID.randomUUID();
			// The CN packs several values separated by '/', for example
			// "CN=bclientYOBank/ИНН=7700000000/ownerName=Name_Post/<uuid>/bindingCode=<code>".
			sb.append("CN=bclientYOBank/ИНН=");
			// In the INN and the uuid, commas become spaces rather than being removed (see
			// escapeDNText).
			sb.append(escapeDNText(payer.getInn()));
			// добавление данных о владельце ключа
			String payerKeyOwner = (payer.getKeyOwnerName() + " " + payer.getKeyOwnerPost())
					.replaceAll(" ", "_");
			IPreferenceStore store = plugin.getPreferenceStore();
			// The owner text is saved to preferences before the request is sent, so it stays
			// stored even if a later step fails.
			store.setValue("client_keyowner", payerKeyOwner);
			if(payerKeyOwner.length()>0)
				sb.append("/ownerName="+payerKeyOwner.replaceAll(",", ""));
			sb.append("/" + escapeDNText(uuid.toString()));
			Binding binding = new Binding();
			try {
				// If getBindingCode throws, the error is reported as an empty identification code
				// and no key is generated.
				sb.append("/bindingCode=" + binding.getBindingCode());
			} catch (Exception e) {
				MessageDialog.openError(shell, TITLE,
						"Создание ключа невозможно: пустой идентификационный код!");
				return false;
			}

			System.out.println(" *** " + sb.toString());
			String dn = sb.toString();
			// Double quotes in the DN become two single quotes before the request is built.
			dn = dn.replaceAll("\"", "\'\'");
			String keyRequest = "";
			try {
				// A new key pair is made for every request. The private key lives only in
				// newKeyPair until getCert saves it. Certificate type 1 gives true as the request
				// flag.
				newKeyPair = utils.generateKeyPair();
				keyRequest = utils.createCertificateRequest(newKeyPair, dn,
						(typePage.getTypeCert() == 1 ? true : false));
			} catch (Exception e) {
				MessageDialog.openError(shell, TITLE, e.getMessage());
				return false;
			}

			LoginPassDialog lpd = new LoginPassDialog(shell, login, pass);
			if (lpd.open() == Window.OK) {
				// The request time in milliseconds becomes the key id that getCert later asks for.
				keyId = Long.toString(new Date().getTime());
				pass = lpd.getPass();
				login = lpd.getLogin();

				try {

					// The request is authenticated with the new private key. The serial number and
					// hardware code are left empty because no key is registered yet.
					AuthenticationData authData = AuthenticationDataFactory
							.newRandomAuthenticationData(cm, newKeyPair.getPrivate());
					authData.setKeySerialNumber("");
					authData.setHwIdentCode("");
					// Only the MD5 of the password is sent, never the password itself.
					exch.sendKey(authData, login, Utils.md5(pass), keyId, keyRequest,
							Integer.toString(typePage.getTypeCert()), "", "");
					return true;
				} catch (Exception ex) {
					MessageDialog.openError(shell, TITLE, "Запрос на новый ключ не отправлен: "
							+ ex);
					return false;
				}
			}

			else
				return false;
		} else {
			// Cancelling the DN dialog is reported as an error and leaves step at 1.
			MessageDialog.openError(shell, TITLE, "Пользователь отказался от ввода данных!");
			return false;
		}
	}

	/**
	 * Each confirmed login gets a new keyId. The key pair generated here serves only to
	 * authenticate the request, and the bytes sent are the DER encoding of plugin.getSendX509().
	 */
	private boolean sendCertificate() {
		shell = Display.getDefault().getActiveShell();
		LoginPassDialog lpd = new LoginPassDialog(shell, login, pass);
		if (lpd.open() == Window.OK) {
			keyId = Long.toString(new Date().getTime());
			pass = lpd.getPass();
			login = lpd.getLogin();
			try {
				newKeyPair = utils.generateKeyPair();
				AuthenticationData authData = AuthenticationDataFactory
						.newRandomAuthenticationData(cm, newKeyPair.getPrivate());
				authData.setKeySerialNumber("");

				// Unlike a new key request, registration sends the plugin's binding code as the
				// hardware code.
				authData.setHwIdentCode(plugin.getBindingCode());
				byte[] cert = plugin.getSendX509().getEncoded();
				System.out.println("Размер посылаемых данных: " + cert.length);
				exch.sendCertificate(authData, login, Utils.md5(pass), keyId, cert,
						Integer.toString(typePage.getTypeCert()), "", "");
			} catch (Exception ex) {
				MessageDialog.openError(shell, TITLE,
						"Запрос на регистрацию сертификата не отправлен: " + ex);
				return false;
			}
			MessageDialog
					.openInformation(
							shell,
							TITLE,
							"Запрос на регистрацию сертификата отправлен.\nРаспечатайте печатную форму сертификата в двух экземплярах и\nпривезите в банк заверенный подписью руководителя и печатью организации/ИП");
			try {
				// Printing runs after the send has succeeded, so a print error is shown but does
				// not undo the registration.
				Utils.openFile(utils.printCertificate2(plugin.getSendX509(), "out.txt"));
			} catch (Exception e) {
				MessageDialog.openError(shell, TITLE, "Ошибка печати!");
			}
			setPageComplete(true);
			return true;
		}
		return false;
	}

	/**
	 * This uses the shell, keyId and newKeyPair left by sendRequest, so it must run only after a
	 * successful request in this same page.
	 */
	private boolean getCert() {
		String sCert = "";
		LoginPassDialog lpd = new LoginPassDialog(shell, login, pass);
		if (lpd.open() == Window.OK) {
			pass = lpd.getPass();

			login = lpd.getLogin();

			try {
				AuthenticationData authData = AuthenticationDataFactory
						.newRandomAuthenticationData(cm, newKeyPair.getPrivate());
				authData.setKeySerialNumber("");
				authData.setHwIdentCode("");
				sCert = exch.getKey(authData, login, Utils.md5(pass), keyId, "", "");

			} catch (Exception ex) {
				MessageDialog.openError(shell, TITLE, "Ошибка при получении сертификата: "
						+ ex.getMessage());
				return false;
			}
			// An empty reply means the bank has not issued the certificate yet. step stays 2, so
			// the user can try again later.
			if (sCert.isEmpty()) {
				MessageDialog.openError(shell, TITLE,
						"Ваш запрос не обработан, позвоните в банк!");
				return false;
			}

			try {
				// The reply text is written to "<keyId>.pem" in the working directory and read
				// back through readCertFromFile. If writing fails, only an error is shown, and the
				// exists check below ends the call.
				DataOutputStream otputStream = new DataOutputStream(new FileOutputStream(keyId
						+ ".pem"));
				otputStream.writeBytes(sCert);
				otputStream.flush();
				otputStream.close();
			} catch (Exception e) {
				MessageDialog.openError(shell, TITLE, "Ошибка сохранения ключа: " + e.getMessage());
			}

			File certFile = new File(keyId + ".pem");
			if (!certFile.exists()) return false;
			X509Certificate cert = null;
			
			try {
				cert = utils.readCertFromFile(certFile);
				// The temporary file is removed only after it has been read successfully.
				certFile.delete();
			} catch (Exception e1) {
				MessageDialog.openError(shell, TITLE, e1.getMessage());
				return false;
			}

			try {
				// Mode 1 asks where to write a PKCS#12 file, protected by the password from
				// NewPasswordPage. Cancelling returns false, so step stays 2.
				if (keyWorkMode == 1) {
					FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
					saveDialog.setFileName("Key1.p12");
					saveDialog.setFilterExtensions(new String[] { "*.p12" });
					String fn = saveDialog.open();
					if (fn == null) return false;
					boolean rc = CryptoUtils.saveKeyAndCert(newKeyPair.getPrivate(), cert,
							passPage.getPass().toCharArray(), fn, 1, null);
					if (!rc) {
						MessageDialog.openError(shell, TITLE, "Ошибка сохранения ключа!");
						return false;
					}
					
					path = fn;
				} else {
					// In other modes the key and certificate go through saveKeyAndCert's mode 3
					// with no file name.
					boolean rc = CryptoUtils.saveKeyAndCert(newKeyPair.getPrivate(), cert,
							passPage.getPass().toCharArray(), null, 3, "pass".toCharArray());
					if (!rc) {
						MessageDialog.openError(shell, TITLE, "Ошибка сохранения ключа!");
						return false;
					}
				}

				try {

					// As in sendCertificate, a print error does not fail the step.
					Utils.openFile(utils.printCertificate(cert, "out.txt"));
				} catch (Exception e) {
					MessageDialog.openError(shell, TITLE, "Ошибка печати!");
				}
				setPageComplete(true);
			} catch (Exception e) {
				MessageDialog.openError(shell, TITLE, "Ошибка сохранения ключа: " + e.getMessage());
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns the chosen PKCS#12 file name, or "" if no file was written.
	 */
	public String getCertPath() {
		return path;
	}

	/** Настройка клиента сервиса */
	private void setupService() {
		// Every setting is copied from the fields as they are, including unset proxy values, so a
		// disabled proxy still receives null host and user.
		exch.setServiceUrl(server);
		/* настройка прокси-сервера */
		IExchange.ProxySettings proxySettings = new IExchange.ProxySettings();
		proxySettings.setEnabled(proxycheck);
		proxySettings.setHostName(proxyServer);
		proxySettings.setPort(proxyPort);
		proxySettings.setUser(proxyUser);
		proxySettings.setPassword(proxyPass);
		exch.setProxySettings(proxySettings);
	}

	/**
	 * Replaces commas with spaces, so "12,34" becomes "12 34".
	 */
	private String escapeDNText(String dnStr) {
		return dnStr.replace(',', ' ');
	}
}
