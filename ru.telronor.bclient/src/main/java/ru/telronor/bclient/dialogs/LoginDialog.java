/*
 * Shows a modal dialog that picks a key and its crypto provider, either for logging in (mode 0) or
 * for signing documents (mode 1), and collects a password. The constructor seeds a KeysInfo from
 * the preference store. The combo, the key button and the provider key stores then edit that
 * KeysInfo, and pressing OK writes it back to the same preferences. createDialogArea builds the
 * widgets before createButtonsForButtonBar runs. setVidgetTexts touches both sets, so it first
 * runs at the end of button creation. Callers read the result through getKeysInfo and getPass.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoModuleException;
import ru.telronor.bclient.crypto.CryptoModuleJcspFactory;
import ru.telronor.bclient.crypto.CryptoModuleMscapiFactory;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.generatecert.SertificateGenWizard;
import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.KeysInfo;

public class LoginDialog extends Dialog {

	/**
	 * Field initialisers run in textual order, so plugin must stay above preferenceStore, which is
	 * read from it.
	 */
	private BcPlugin plugin = BcPlugin.getDefault();
	/**
	 * Mirrors the password field on every edit, so the value stays readable after the widgets are
	 * disposed when the dialog closes.
	 */
	private String pass = "";
	private IPreferenceStore preferenceStore = plugin.getPreferenceStore();
	private Text passText;
	private Text keyNameText;
	private Button newKeyButton;
	/**
	 * 0 for login and 1 for signing, matching LoginDialogMode. It picks the preference key for the
	 * key path, the OK label, the title, whether the provider can change and whether the New key
	 * button shows.
	 */
	private int mode = 0;

	private Combo combo;

	private Label passLabel;
	/**
	 * Current key selection. Picking a key from an MSCAPI or JCSP store replaces the whole object,
	 * so getKeysInfo may return a different instance from the one built in the constructor.
	 */
	private KeysInfo keysInfo;

	public KeysInfo getKeysInfo() {
		return keysInfo;
	}

	public LoginDialog(Shell parentShell, int mode) {
		super(parentShell);
		this.mode = mode;
		// jcsp_use is tested before key_mode because buttonPressed sets key_mode for every
		// provider that is not a file. A saved JCSP choice has both flags true and must still read
		// back as JCSP.
		keysInfo = new KeysInfo();
		// Инициализация информации о криптомодуле
		if (preferenceStore.getBoolean("jcsp_use"))
			keysInfo.setProvider(CryptoProvider.JCSP);
		else if (preferenceStore.getBoolean("key_mode"))
			keysInfo.setProvider(CryptoProvider.MSCAPI);
		else
			keysInfo.setProvider(CryptoProvider.BC);

		// Login and signing keep separate key paths in the preferences, so choosing a signing key
		// leaves the login key untouched.
		if (mode == 1)  {
			keysInfo.setAlias(preferenceStore.getString("prefs_signer_keystore_path"));
		} else {
			keysInfo.setAlias(preferenceStore.getString("prefs_keystore_path"));					
		}
		
		// For a file key the type later holds the same path as the alias, set by the file chooser.
		// For JCSP it is passed to openKeyStore when registering a new key.
		keysInfo.setType(preferenceStore.getString("key_type"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 3;
		container.setLayout(gridLayout);
		// combo - выбор файл или хранилище
		combo = new Combo(container, SWT.READ_ONLY);
		// Item order must match the indices used in the switch below and in setVidgetTexts: 0 for
		// a file (BC), 1 for the certificate store (MSCAPI), 2 for JCSP.
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,
				1));
		combo.add("Файл с ключами");
		combo.add("Хранилище сертификатов");
		combo.add("КриптоПро JavaCSP");

		// Any provider not listed falls back to the file item.
		switch (keysInfo.getProvider()) {
		case BC:
			combo.select(0);
			break;
		case MSCAPI:
			combo.select(1);
			break;
		case JCSP:
			combo.select(2);
			break;
		default:
			combo.select(0);
		}

		combo.setEnabled(mode == 0);// возможность менять провайдер только в
									// режиме входа

		// поле "Хранилище ключей"
		keyNameText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_bodyText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_bodyText.widthHint = 200;
		keyNameText.setLayoutData(gd_bodyText);

		// Only the key selection handler below changes this read-only field afterwards, keeping it
		// in step with the alias in keysInfo.
		keyNameText.setText(keysInfo.getAlias());
		// кнопка выбора файла с ключами
		Button selectKeyFileButton = new Button(container, SWT.NONE);
		selectKeyFileButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		selectKeyFileButton.setText("Выбрать ключ");
		// The three provider checks are separate ifs, not else-ifs. Each branch leaves the
		// provider at its own value, so at most one branch runs per click.
		selectKeyFileButton.addSelectionListener(new SelectionAdapter() {
			// выбор файла с ключами
			@Override
			public void widgetSelected(SelectionEvent e) {
				// bc
				if (keysInfo.getProvider() == CryptoProvider.BC) {
					CryptoModuleBcFactory.getInstance();
					// Всплывающее окно
					FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
					dialog.setFilterExtensions(new String[] { "*.p12" });
					// Если путь к ключами уже определен, открыть окно в нем
					if (keysInfo.getAlias() != null && !keysInfo.getAlias().equals(""))
						dialog.setFilterPath(new File(keysInfo.getAlias()).getParent());
					
					// Задан путь к ключу
					String result = dialog.open();
					// A null result means the file dialog was cancelled, so the previous alias
					// stays. For a file key the chosen path becomes both alias and type.
					if (result != null) {
						keysInfo.setAlias(result);
						keyNameText.setText(result);
						keysInfo.setType(result);
						keysInfo.setProvider(CryptoProvider.BC);
					}
					passText.setFocus();
				}
				// mscapi
				if (keysInfo.getProvider() == CryptoProvider.MSCAPI) {
					ICryptoModule cm = CryptoModuleMscapiFactory.getInstance();
					try {
						// The store is opened with no type and no password. The entry the user
						// picks from the listed keys then replaces keysInfo.
						Object keyStore = cm.openKeyStore(null, null);						
						List<KeysInfo> keysInfos = cm.getKeysInfo(keyStore);
						KeySelectDialog keySelectDialog = new KeySelectDialog(getShell(), keysInfos);
						if (keySelectDialog.open() == Dialog.OK) {
							// The selected index refers to the same keysInfos list that was shown
							// in KeySelectDialog.
							keysInfo = keysInfos.get(keySelectDialog.getKeyNumSelected());
							keysInfo.setProvider(CryptoProvider.MSCAPI);
							keyNameText.setText(keysInfo.getAlias());
						}
					} catch (CryptoModuleException e1) {
						// On failure the error is printed and shown in a message box, and keysInfo
						// keeps its previous value.
						e1.printStackTrace();
						MessageDialog.openError(getShell(), "Выбор ключа", e1.getMessage());
					}
				}
				// jcsp
				if (keysInfo.getProvider() == CryptoProvider.JCSP) {
					ICryptoModule cm = CryptoModuleJcspFactory.getInstance();
					try {
						// Opens every key store the JCSP module offers and lists the keys from all
						// of them in one selection dialog.
						List<KeyStore> keyStores = cm.openKeyStores();						
						List<KeysInfo> keysInfos = cm.getKeysInfo(keyStores);
						KeySelectDialog keySelectDialog = new KeySelectDialog(getShell(), keysInfos);
						if (keySelectDialog.open() == Dialog.OK) {
							keysInfo = keysInfos.get(keySelectDialog.getKeyNumSelected());
							keysInfo.setProvider(CryptoProvider.JCSP);
							keyNameText.setText(keysInfo.getAlias());
						}
					} catch (CryptoModuleException e1) {
						e1.printStackTrace();
						MessageDialog.openError(getShell(), "Выбор ключа", e1.getMessage());
					}
				}
			}

		});
		// Надпись "Пароль"
		passLabel = new Label(container, SWT.SHADOW_IN);
		passLabel.setText("Пароль");

		// поле ввода пароля
		passText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// An empty cell fills the third grid column, so the password row lines up with the
		// three-column layout.
		new Label(container, SWT.NONE);

		passText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				pass = passText.getText();
			}
		});
		combo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setVidgetTexts();
			}

		});

		// Only the password field is in the tab order, so Tab never lands on the combo, the key
		// field or the key button.
		container.setTabList(new Control[] { passText });

		// Надпись "Пароль" и поле ввода пароля
		if (mode == 1) {
			passLabel.setVisible(true);
			passText.setVisible(true);
		}
		return container;
	}

	/**
	 * Syncs password visibility and the provider with the combo. It runs once after the buttons
	 * exist and again on each combo selection. It uses newKeyButton, so it cannot run from
	 * createDialogArea.
	 */
	private void setVidgetTexts() {

		passLabel.setVisible(true);
		passText.setVisible(true);

		// In signing mode a certificate store or JCSP key hides the password row. For example,
		// mode 1 with index 1 hides both widgets, while a file key at index 0 keeps them.
		if ((mode == 1) && (combo.getSelectionIndex() > 0)) {
			passLabel.setVisible(false);
			passText.setVisible(false);
		}

		// Only the provider changes here. Alias and type keep the previous provider's values until
		// a new key is chosen.
		switch (combo.getSelectionIndex()) {
		case 0:
			// bc
			keysInfo.setProvider(CryptoProvider.BC);
			break;
		case 1:
			// mscapi
			keysInfo.setProvider(CryptoProvider.MSCAPI);
			break;
		case 2:
			// jcsp
			keysInfo.setProvider(CryptoProvider.JCSP);
			break;
		default:
			// bc
			keysInfo.setProvider(CryptoProvider.BC);
		}

		passText.setFocus();

		// кнопку нового ключа включить только в режиме входа в программу
		if (mode != 0)
			newKeyButton.setVisible(false);

	}

	// Нажатия кнопки ок или отмена
	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK persists the choice. For example, MSCAPI saves key_mode true and jcsp_use false,
		// which the constructor reads back as MSCAPI.
		if (buttonId == Dialog.OK) {
			preferenceStore.setValue("key_mode", keysInfo.getProvider() != CryptoProvider.BC);
			preferenceStore.setValue("jcsp_use", keysInfo.getProvider() == CryptoProvider.JCSP);
			preferenceStore.setValue("key_type", keysInfo.getType());
			if (mode == 1)  {
				preferenceStore.setValue("prefs_signer_keystore_path", keysInfo.getAlias());
			} else {
				preferenceStore.setValue("prefs_keystore_path", keysInfo.getAlias());					
			}
			
		}
		// JFace closes the dialog for OK and Cancel. The New key ID also reaches super but does
		// not close the dialog, so its own listener does the work.
		super.buttonPressed(buttonId);
	}

	// Создание кнопок At the bottom of the dialog
	protected void createButtonsForButtonBar(Composite parent) {

		// The label of the default button follows the mode.
		createButton(parent, IDialogConstants.OK_ID, mode == 0 ? "Войти"
				: "Подписать", true);

		createButton(parent, IDialogConstants.CANCEL_ID,
				"Отмена", false);

		// The handle is kept because setVidgetTexts hides this button outside login mode.
		newKeyButton = createButton(parent, IDialogConstants.NO_ID,
				"Новый ключ", false);

		// Must follow creation of newKeyButton, which setVidgetTexts dereferences.
		setVidgetTexts();

		// обработчик кнопки Новый ключ
		newKeyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {		
				
				//jcsp
				if (keysInfo.getProvider() == CryptoProvider.JCSP) {
					// Needs a chosen key. It opens the JCSP store of the saved type, fetches the
					// certificate for the alias and hands it to the plugin. Any failure, including
					// a certificate that is not X.509, shows an error box.
					if (keysInfo.getAlias() != null && !keysInfo.getAlias().isEmpty()) {
						ICryptoModule cm = CryptoModuleJcspFactory.getInstance();
						try {
							Object keyStore = cm.openKeyStore(keysInfo.getType(), null);
							Object cert = ((KeyStore) keyStore).getCertificate(keysInfo.getAlias());
							X509Certificate x509 = (X509Certificate) cert;
							plugin.setSendX509(x509);							
						} catch (Exception e1) {
							MessageDialog.openError(getShell(), "Регистрация нового ключа", e1.getMessage());
						}
					} else {
						MessageDialog.openWarning(getShell(), "Регистрация нового ключа", "Для регистрации ключа, необходимо выбрать, нажав на кнопку \"Выбрать ключ\"");
					}
				}
				// режим мастера по провайдеру: 1 - BC, 2 - MSCAPI, 3 - JCSP
				int workMode = 1;
				if (keysInfo.getProvider() == CryptoProvider.MSCAPI)
					workMode = 2;
				if (keysInfo.getProvider() == CryptoProvider.JCSP)
					workMode = 3;
				SertificateGenWizard wizard = new SertificateGenWizard(workMode);
				WizardDialog dialog = new WizardDialog(getShell(), wizard);
				if (dialog.open() == Window.OK) {
					if (!wizard.getCertPath().isEmpty()) {
						if (keysInfo.getProvider() == CryptoProvider.BC) {
						}
					}					
				}				
				// Focus returns to the password field after the wizard.
				passText.setFocus();
			}
		});

	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the monitor holding the shell. For example, bounds x=0, width 1920
		// and dialog width 400 give x = 0 + (1920-400)/2 = 760; y is found the same way.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title follows the mode.
		if (mode == 0)
			newShell.setText("Вход в систему");
		else
			newShell.setText("Подписание документов");
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/bank16.gif"));
	}

	public String getPass() {
		return pass.isEmpty() ? "111111111" : pass;
	}

	/**
	 * Named values for the mode argument of the constructor.
	 */
	public interface LoginDialogMode {
		public final static int LOGIN = 0;
		public final static int SIGN = 1;
	}

}
