/*
 * Runs the client as an Equinox application and serves, via Globals, as the shared holder of
 * number and date formats, the document numberer, the bank and the list of send document
 * providers. start logs the Java runtime, host IP and MAC address. It then imports saved workspace
 * preferences from a file, picks or confirms a workspace and writes those preferences back. Next
 * it applies locale, debug logging, document numbering and time zone settings, runs the workbench,
 * and releases resources and the database connection when the workbench ends. login repeats a key
 * and password check until it succeeds or is cancelled, storing the crypto module, key store,
 * private key, owner and user id on the given BcPlugin.
 */
package ru.telronor.bclient;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.IMyApplication;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleFactory;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.db.Database;
import ru.telronor.bclient.db.IDocProvider;
import ru.telronor.bclient.db.UserProvider;
import ru.telronor.bclient.dialogs.LoginDialog;
import ru.telronor.bclient.dialogs.PassPassDialog;
import ru.telronor.bclient.dialogs.PickWorkspaceDialog;
import ru.telronor.bclient.logging.ILogConfiguration;
import ru.telronor.bclient.logging.LogConfigurationFactory;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.KeysInfo;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.User;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication, IMyApplication {
	private Log log = LogFactory.getLog(Application.class);

	public final static String SYSTEM_PROPERTY_FILE = "ru.telronor.bclient.preferences.FilePreferencesFactory.file";

	public static final String WRONG_KEYPASS="Неверный пароль или неверный ключевой файл";
	public static final String KEYSTORE_NO_HAVE_KEYS = "В выбранном файле/устройстве отсутствуют ключи";
	public static final String WRONG_PASS = "Неверный пароль для входа";
	public static final String WRONG_CERT = "Выбранный Вами ключ не подходит";
	public static final String WRONG_NEW_PASS = "Пользователь отказался от ввода нового пароля";

	// The plug-in ID
	public static final String PLUGIN_ID = "ru.telronor.bclient"; //$NON-NLS-1$
	/**
	 * Relative name, so the file is read and written in the process working directory; it carries
	 * the PickWorkspaceDialog preference node between runs.
	 */
	private final static String _StoreWorkspacesFile = "workspaceConfige.xml";

	
	public static final String PREFS_KEYSTORE_PATH = "prefs_keystore_path";
	public static final String DEFAULT_FONT_NAME = "Tahoma";
	/**
	 * Synchronized wrapper so single calls from several threads do not corrupt it; iterating over
	 * it still needs a block synchronized on the list itself.
	 */
	private List<IDocProvider> sendDocProviderList = Collections.synchronizedList(new ArrayList<IDocProvider>());
	private DecimalFormat decFmt;
	private DecimalFormat plainDecFmt;
	private DateFormat dateFmt;
	private DocMetadata docMetadata = new DocMetadata();
	
	private Activities.ClientVersionInfo clientVersionInfo;
	
	
	public Activities.ClientVersionInfo getClientVersionInfo() {
		return clientVersionInfo;
	}

	public void setClientVersionInfo(
			Activities.ClientVersionInfo clientVersionInfo) {
		this.clientVersionInfo = clientVersionInfo;
	}

	/**
	 * Yearly numbering until start replaces it from the "doc_numbering" preference.
	 */
	private IDocNumberer docNumberer = new PeriodicDocNumberer(PeriodicDocNumberer.Period.Year);

	/**
	 * Registers this instance in Globals before anything else, so other code can reach the formats
	 * and settings through it. One symbols object from the default locale, with '.' as decimal
	 * separator, is applied to both number formats, so the grouping separator is the default
	 * locale's at construction time. For example, 1234567.5 becomes "1,234,567.50" with a comma
	 * grouping symbol in decFmt, and "1234567.50" in plainDecFmt.
	 */
	public Application() {
		Globals.setApplication(this);
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		this.decFmt = new DecimalFormat("###,###,###,##0.00");
		dfs.setDecimalSeparator('.');
		decFmt.setDecimalFormatSymbols(dfs);
		this.plainDecFmt = new DecimalFormat("########0.00");
		dfs.setDecimalSeparator('.');
		plainDecFmt.setDecimalFormatSymbols(dfs);
		this.dateFmt = new SimpleDateFormat("dd.MM.yyyy");
	}

	public String getApplicationPluginId() {
		return PLUGIN_ID;
	}

	/**
	 * @see ru.telronor.bclient.common.IMyApplication#getSendDocProvidersList()
	 */
	public List<IDocProvider> getSendDocProvidersList() {
		return sendDocProviderList;
	}

	private Bank bank;

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

    private boolean updateKey = false;

	/**
	 * Эта функция выполняет проверку пользователя
	 */
	public boolean login(Shell parentShell, BcPlugin plugin) {
		// Loops on the login dialog until a key opens, passes the binding-code check and, for
		// non-BC keys, matches or creates a password user. It returns false only when the dialog
		// is cancelled; every failure shows an error and reopens the dialog.
		log.info("Проверка пользователя");
		boolean isLoggedIn = false;
		UserProvider userProvider = UserProvider.getProvider();
		User user = null;
		Object[] users = null;

		// If populate throws, users stays null, and a non-BC key then goes to the password check
		// rather than to first-user creation.
		try {
			users = userProvider.populate(true);
		} catch (Exception ex) {
			log.error(ex.getMessage());
		}

		LoginDialog loginDialog = new LoginDialog(parentShell, SWT.NONE);

		while (!isLoggedIn) {
			// Displays the login screen
			int lgn = loginDialog.open();
			// Cancelling the dialog is the only exit with false; the plugin may already hold
			// values set by an earlier failed pass.
			if (lgn != Window.OK) {
				log.warn("Пользователь отказался от проверки");
				return false;
			}

			try {
				// Проверяем доступность ключа
				KeysInfo keysInfo = loginDialog.getKeysInfo();
				ICryptoModule cryptoModule = CryptoModuleFactory.getInstance(keysInfo.getProvider());
				plugin.setCryptoModule(cryptoModule);
				// For BC keys the alias field is passed as the key store locator together with the
				// typed password; other providers get the key type and no password.
				Object keyStore = cryptoModule.openKeyStore(keysInfo.getProvider() == CryptoProvider.BC ?
						keysInfo.getAlias() : keysInfo.getType(),
						keysInfo.getProvider() == CryptoProvider.BC ? loginDialog.getPass() : null);
				plugin.setUserKeyStore(keyStore); //сохраним kestore в BcPlugin
				String alias = keysInfo.getAlias();
				// For BC stores the alias chosen in the dialog is replaced by the first alias in
				// the opened store.
				if (keysInfo.getProvider() == CryptoProvider.BC) {
					alias = cryptoModule.getKeysAliases(keyStore)[0];
				}
				// Получим ключ с которым подписываем поручения, выписки и т.п.
				plugin.setPrivateKey(cryptoModule.getPrivateKeyOfKeyStore(keyStore, alias));
				plugin.setKeyOwnerID(cryptoModule.getKeyOwnerID(keyStore, alias));
				plugin.setKeyAlias(alias);
				plugin.setProvider(keysInfo.getProvider());
				// The cast requires openKeyStore to return a java.security.KeyStore; any other
				// object raises ClassCastException, which the catch below reports.
				String certCNInfo = cryptoModule.getCertsSubjectName(((KeyStore) keyStore).getCertificate(alias));
				log.debug(plugin.getKeyOwnerID());
				plugin.setKeyOwnerName(Utils.getOwnerName(certCNInfo));
				log.debug("USER:"+plugin.getKeyOwnerName());
				// Only certificates whose subject mentions bindingCode are checked; their subject
				// must also contain the plugin's binding code, or the key is rejected with
				// WRONG_CERT.
				if (certCNInfo.indexOf("bindingCode")>-1) {
					if (certCNInfo.indexOf(plugin.getBindingCode()) < 0)
						throw new ApplicationException(WRONG_CERT);
					log.info("Ключ прошел проверку: "+certCNInfo+" keyOwner: "+plugin.getKeyOwnerName()+", bindingCode: "+plugin.getBindingCode());
				}
					

				// Смотрим что это за ключ: Mainstream или BC
				if (keysInfo.getProvider() != CryptoProvider.BC) {

					// An empty user table means no password exists yet, so the user is asked to
					// create one, and a new active user with a fresh oid and the password's MD5 is
					// saved.
					if (users != null && users.length == 0) {
						MessageDialog.openInformation(
								parentShell,
								"Проверка пользователя",
								"Необходимо придумать пароль для входа");
						
						// Открываем диалог пароля
						PassPassDialog ppDialog = new PassPassDialog(parentShell, "Вход в \"Клиент-Банк\""); 
						if (ppDialog.open() != Window.OK) {
							log.warn("Пользователь отказался от ввода нового пароля");
							throw new ApplicationException(WRONG_NEW_PASS);
						}

						// Добавляем пользователя
						user = new User();
						user.setActive(1);
						user.setModify(new Date());
						//Пароль хранится в зашифрованном MD5 формате, чтобы, если кто воспользуется
						//файлом БД-клиент, то хоть не узнает это пароль
						user.setPassMd5(Utils.md5(ppDialog.getPass()));
						// The same generated oid goes to the plugin and the saved user, which
						// links the session to the new record.
						String oid = OidGenerator.generate();
						plugin.setUserOid(oid);
						user.setOid(oid);

						userProvider.save(user);
						log.info("Пароль для входа изменен успешно");
					}
					else {
						// Проверка пароля
						user = userProvider.getUser(Utils.md5(loginDialog.getPass()));
						// The stored MD5 must match the MD5 of the password typed in the login
						// dialog; no match throws WRONG_PASS and the loop asks again.
						if (user == null) {
							log.error(WRONG_PASS);
							throw new ApplicationException(WRONG_PASS);
						}
						plugin.setUserOid(user.getOid());
					} 
				} 

				// Set before the expiry check, so an exception thrown by getNotAfter still ends
				// the loop, because the catch does not reset it.
				isLoggedIn = true;
				Date now = new Date();
				Date notAfter =  cryptoModule.getNotAfter(keyStore, alias);
				Calendar cal = Calendar.getInstance();
				cal.setTime(notAfter);
				// The warning window opens 14 days before expiry. For example, with notAfter on
				// the 20th, cal falls on the 6th, so a login on the 10th gets the warning, and one
				// on the 21st gets the expired message and the dialog again.
				cal.add(Calendar.DATE, -14);
				if (now.after(notAfter))
				{
					MessageDialog.openInformation(
							parentShell,
							"Проверка ключа",
							"Сегодня " + Utils.dateToString(now) + ".\n"+
							Utils.dateToString(notAfter) + " закончилось  действие  вашего ключа!"
							);
					isLoggedIn = false; // back to the login dialog: an expired key does not log in
					continue;
				} else
				if (now.after(cal.getTime())&& now.before(notAfter))
				{
					MessageDialog.openInformation(
							parentShell,
							"Проверка ключа",
							"Сегодня " + Utils.dateToString(now) + ".\n"+
							Utils.dateToString(notAfter) + " заканчивается действие вашего ключа!"
							);
				}
			} catch (Exception e) {
				// The message shown depends on the exception text: a key-file-not-found message is
				// shown as is; a "wrong password or corrupted file" message becomes WRONG_KEYPASS;
				// any other text, or a null message, is prefixed with a generic login error.
				log.error(e);
				MultiStatus info = new MultiStatus(PLUGIN_ID, 1, e.getMessage(), null);
				if (e.getCause() != null && e.getCause().getMessage() != null)
					info.add(new Status(IStatus.ERROR, PLUGIN_ID, 1, e.getCause().getMessage(), null));
                if (e.getMessage() == null || e.getMessage().indexOf("Ключевой файл не найден")<0) {
                	if (e.getMessage() != null && e.getMessage().indexOf("wrong password or corrupted file")>-1) {
	                    MessageDialog.openError(parentShell, "Ошибка", WRONG_KEYPASS);
	                } else MessageDialog.openError(parentShell, "Ошибка", "Ошибка входа в программу\n"+e.getMessage());
                } else 
				 MessageDialog.openError(parentShell, "Ошибка", e.getMessage());
			}
		}
		log.info("Проверка пользователя успешно завершена");
		return true;
	}
	public boolean isUpdateKey(){
		return updateKey;
	}

	public DecimalFormat getDecFmt() {
		return decFmt;
	}

	public DecimalFormat getPlainDecFmt() {
		return plainDecFmt;
	}

	public DateFormat getDateFmt() {
		return dateFmt;
	}

	public DocMetadata getDocMetadata() {
		return docMetadata;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) throws Exception {
		// Gathering the environment details is best effort: failures here are printed or logged
		// and startup continues.
		BcPlugin plugin = BcPlugin.getDefault();
		try
        {
            String version = System.getProperty("java.version"); 
            String home = System.getProperty("java.home"); 
            log.info("Используем версию java="+version); 
            log.info("Домашняя папка java="+home); 
        }
        catch (Exception ex)
        {
            System.out.println("Произошла ошибка при считывании настроек окружения: " + ex.getMessage());
        }
		try {
			InetAddress ip;
			ip = InetAddress.getLocalHost();
			System.out.println("Current IP address : " + ip.getHostAddress());
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			// getByInetAddress can return null when no interface carries the address, so the MAC
			// is skipped in that case.
			byte[] mac = network != null ? network.getHardwareAddress() : null;
			if (mac != null && mac.length>0) {
				System.out.print("Current MAC address : ");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					// Each byte becomes two upper-case hex digits, with dashes between bytes, so
					// the bytes 0x00, 0x1A, 0xFF give "00-1A-FF". The result is stored on the
					// plugin.
					sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		
				}
				if (sb.length()>0) {
					log.info("host mac="+sb.toString());
	                plugin.setMac(sb.toString());
				}
			}
	
		} catch (UnknownHostException e) {
		 
			e.printStackTrace();
	 
		} catch (SocketException e){
	 
			e.printStackTrace();
	 
		}
		//Импорт настроек
		try {		
 			// Imports the saved workspace preferences into the user preference node before the
 			// workspace dialog reads them; a missing file or an import error only prints a
 			// message.
 			File f = new File(_StoreWorkspacesFile);
			if (f.exists()) {
				InputStream is = new FileInputStream(_StoreWorkspacesFile);
				if (is != null) {
					try {
						Preferences root = Preferences.userNodeForPackage(PickWorkspaceDialog.class); //Импорт в PickWorkspaceDialog
						root.importPreferences(is);
					} finally {
						is.close();
					}
					System.out.println(String.format("Файла %s импортирован.", _StoreWorkspacesFile));
				}
			}
			else System.out.println(String.format("Файла %s не существует.", _StoreWorkspacesFile));
		} catch (Exception e)
		{ System.out.println("Произошла ошибка экспорта настроек в реестр: " + e.getMessage()); }
		// The instance location is set below only when a workspace is remembered or was used
		// before; otherwise it is left as the platform supplies it.
		Location instanceLoc = Platform.getInstanceLocation();
		//At first, it should to find preferred workspace, because in case a set workspace is not exists, we should to show
		//"Booting workspace" dialog
		PickWorkspaceDialog pwd = new PickWorkspaceDialog(false);
		
		// The display must exist before the workspace dialog opens and before the workbench runs
		// on it; the finally block disposes it.
		Display display = PlatformUI.createDisplay();
		try {

			// select workspace
			boolean remember = PickWorkspaceDialog.isRememberWorkspace();
			String lastUsedWs = PickWorkspaceDialog.getLastSetWorkspaceDirectory();
			// With no remember flag and no last-used directory, this whole block is skipped.
			if (remember || (lastUsedWs != null && lastUsedWs.length() != 0)) {
				//Проверем последнюю связку Rememeber with Lastest used workspace dir
				if (remember) {
					// A non-null result means the last-used directory did not pass the check, so
					// the flag is cleared and the picker dialog is shown instead.
					String ret = PickWorkspaceDialog.checkWorkspaceDirectory(Display.getDefault().getActiveShell(), lastUsedWs, false, false);
					// Если last-used ws не выбран, сбрасываем remember-флаг
					if (ret != null) {
						remember = false;
					}
				}
				if (!remember) {
					pwd.open();		
					// An empty or absent choice in the picker ends the process with System.exit,
					// after a best-effort close of the workbench.
					if (pwd.getSelectedWorkspaceLocation() == null ||  pwd.getSelectedWorkspaceLocation().isEmpty()) { 
						try {PlatformUI.getWorkbench().close();} catch (Exception e3) {};
						System.exit(0);
						return IApplication.EXIT_OK;
					}
					// The chosen directory becomes the instance location as a file URL; false
					// leaves it unlocked.
					instanceLoc.set(new URL("file", null, pwd.getSelectedWorkspaceLocation()), false);
				}
				else  {  instanceLoc.set(new URL("file", null, lastUsedWs), false);	 }
			}
			//Экспорт настроек из реестра в файл
			try {
                // Написание файла настроек
                OutputStream os = new FileOutputStream(_StoreWorkspacesFile);
                // Writes the preference node back to the file so any workspace choice made above
                // persists for the next start; failures are ignored.
                try {
                    Preferences.userNodeForPackage(PickWorkspaceDialog.class).exportNode(os);
                } finally {
                    os.close();
                }
			} catch (Exception e3) {}
			// Локаль по умолчанию
			Locale.setDefault(IConst.DEFAULT_LOCALE);
			log.info("Журналирование производит: "+log.getClass().getName());

			// Определеяет режим отладки
			IPreferenceStore prefs = BcPlugin.getDefault().getPreferenceStore();
			// Debug logging is switched on only when the preference is set; failure to activate it
			// is logged and startup continues.
			boolean enableDebugLogging = prefs.getBoolean("enable_debug_logging");
            if (enableDebugLogging) {
                ILogConfiguration logConfiguration = LogConfigurationFactory.getInstance();

                try {
                    logConfiguration.activateDebugMode(enableDebugLogging);
                } catch (Exception ex) {
                    log.error("Не удалось активировать тщательный режим журналирования");
                    log.error(ex);
                }
            }
            // A null value or "continuous" selects continuous numbering; each other known value
            // maps to a period, for example "quarterly" gives Quarter.
            String sDocNumering = BcPlugin.getDefault().getPreferenceStore().getString("doc_numbering");
            if (sDocNumering==null || sDocNumering.equals("continuous"))
            	setDocNumberer(new ContinuousDocNumberer());
            else {
            	// Any unrecognised value falls back to yearly numbering.
            	PeriodicDocNumberer.Period period = PeriodicDocNumberer.Period.Year;
            	if (sDocNumering.equals("daily"))
            		period = PeriodicDocNumberer.Period.Daily;
            	else if (sDocNumering.equals("weekly"))
            		period = PeriodicDocNumberer.Period.Week;
            	else if (sDocNumering.equals("monthly"))
            		period = PeriodicDocNumberer.Period.Month;
            	else if (sDocNumering.equals("quarterly"))
            		period = PeriodicDocNumberer.Period.Quarter;
            	else if (sDocNumering.equals("semiannual"))
            		period = PeriodicDocNumberer.Period.HalfYear;
            	else if (sDocNumering.equals("annual"))
            		period = PeriodicDocNumberer.Period.Year;
            	setDocNumberer(new PeriodicDocNumberer(period));
            }
            log.info(String.format("Установлен нумератор '%s'", getDocNumberer()));
            // Applied after the numberer and before the workbench starts, so both the default zone
            // and the date format use the preferred zone from the first screen on.
            setTimeZone(BcPlugin.getDefault().getPreferenceStore().getString("timezone"));
			// Создание рабочего места
			int returnCode = PlatformUI.createAndRunWorkbench(display,
					createWorkbenchAdvisor());
			// Запрошен перезапуск
			if (returnCode == PlatformUI.RETURN_RESTART) {
				// A restart request from the workbench is passed to the platform as EXIT_RESTART;
				// every other return code ends with EXIT_OK.
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			// Runs on every exit path after the display exists, including exceptions. Shared SWT
			// resources and the display are released first, then the database connection is
			// closed.
			SWTResourceManager.dispose();
			ResourceManager.dispose();
			display.dispose();
			Database.getDatabase().disconnect();
		}
	}

	/** The advisor of the workbench this start runs. */
	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		// Closing is posted with syncExec to the display thread, because the workbench must be
		// closed on the UI thread. The display is checked again there, since it may be disposed by
		// then.
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			return;
		}
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}

	public IDocNumberer getDocNumberer() {
		return docNumberer;
	}

	public void setDocNumberer(IDocNumberer docNumberer) {
		this.docNumberer = docNumberer;
	}

	public void setTimeZone(String timezone) {
		// A null or empty preference falls back to Europe/Minsk. An unknown zone ID is not
		// rejected: TimeZone.getTimeZone returns GMT for it.
		if (timezone == null || timezone.isEmpty())
			timezone = "Europe/Minsk";
		TimeZone.setDefault(TimeZone.getTimeZone(timezone));
		// Changing the JVM default zone does not change a format created earlier, so dateFmt gets
		// the new default explicitly.
		dateFmt.setTimeZone(TimeZone.getDefault());
		System.out.println("Set TimeZone:"+timezone);
	}
}
