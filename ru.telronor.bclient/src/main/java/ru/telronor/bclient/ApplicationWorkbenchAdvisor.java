/*
 * Prepares the client before the workbench opens. It runs integrity self-checks and points the JVM
 * SSL trust store at a CA file unpacked from the bundle. It registers the document providers, edit
 * dialog, verification modules and import/export handlers, then creates or connects the embedded
 * database, applies pending database updates and seeds the bank directory. After login, preStartup
 * checks the hardware binding key and builds the document type model from access preferences. Each
 * failure ends the process through System.exit with its own code (0 for a refused login, 1 to 5
 * elsewhere).
 */
package ru.telronor.bclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.CashProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.Database;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.StatementProvider;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.dialogs.LicInfoDialog;
import ru.telronor.bclient.ed101.DocVerificationModule;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.ed101.editors.DocEditDialog;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.integrity.Binding;
import ru.telronor.bclient.integrity.BindingException;
import ru.telronor.bclient.integrity.SelfCheck;
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.DocTypeModel;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.ZpDoc;

/**
 * This workbench advisor creates the window advisor, and specifies the 
 * perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor
{
	private Log log = LogFactory.getLog(ApplicationWorkbenchAdvisor.class);
	
	private static final String APPLICATION_SETUP_ERROR = "В процессе настройки приложения произошла ошибка";
	private static final String APPLICATION_SETUP = "Настройка приложения ...";

	/**
	 * Bank directory file name, looked up only on a fresh install: in the debug StartPath
	 * directory when debugging, otherwise relative to the working directory.
	 */
	private static final String BANKFULL = "bankfull.sprgz";
	/**
	 * System property read by JSSE; it is set to the unpacked cacerts path so later HTTPS
	 * connections validate against that store.
	 */
	private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";

	private static final String PERSPECTIVE_ID = "ru.telronor.bclient.perspective"; 
	private static final String CACERTS = "cacerts";
	private static final String ERROR_CA_CERTS_LOAD = "Ошибка загрузки файла CA-сертификатов";
	
	/**
	 * Both fields are initialised when the advisor is constructed, so BcPlugin.getDefault() must
	 * already return the started plugin at that point.
	 */
	private BcPlugin plugin = BcPlugin.getDefault();
	private IPreferenceStore prefs = plugin.getPreferenceStore();

	/**
	 * Created in setUp and reused by preStartup for the key-file check, so setUp must run first or
	 * the later binding calls would hit null.
	 */
	private Binding binding;
	
    /**
     * The workbench calls this for each window it opens; all window-level setup lives in
     * ApplicationWorkbenchWindowAdvisor.
     */
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }
    
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }
    
    public void initialize(IWorkbenchConfigurer configurer) {
        configurer.setSaveAndRestore(true); // сохранять/восстанавливать состояние рабочей среды
    }
    
    public void postStartup() {
    }
    
    /** The start's work before the licence check, ending with the login; returns the binding code. */
    protected String setUp() throws Exception {
    		// самопроверка приложения
    		try {
    			// A failing self-check is reported and the process ends with code 1, so no
    			// database or network work starts after a failed integrity check.
    			SelfCheck check = new SelfCheck();
    			check.doChecks();
    		} catch (Exception e) {
    			ExceptionHandler.handleException(e);
    			System.exit(1);
    		}
 
    		// проверяем наличие файла с сертификатами CA
        	IPath stateLoc = plugin.getStateLocation();
    
        	// The CA file lives in the plugin state location and is unpacked only when absent; an
        	// existing copy is kept even if the bundled one differs.
        	String fn = stateLoc.append(CACERTS).toOSString();
        	if (! new File(fn).exists()) {
        		log.debug("Распаковка файла со справочником сертификатов в "+fn);
        		try {
        			// The last argument false turns off $nl$-style path substitution, so exactly
        			// cert/cacerts inside the bundle is opened.
        			InputStream stream = FileLocator.openStream(plugin.getBundle(), new Path("cert/cacerts"), false);
        			if (stream == null) {
        				throw new ApplicationException(ERROR_CA_CERTS_LOAD, null);
        			}
        			// The nested finally blocks close the output and then the input even when the
        			// copy fails; any IOException is rethrown as ApplicationException with the
        			// same message.
        			try {
        				OutputStream out = new FileOutputStream(fn);
        				try {
        					Utils.copyFile(stream, out);
        				} finally {
        					out.close();
        				}
        			} finally {
        				stream.close();
        			}
        		} catch (IOException e) {
        			throw new ApplicationException(ERROR_CA_CERTS_LOAD, e);
        		}
        	}
        	// Set on every start, whether the file was just unpacked or already there.
        	System.setProperty(JAVAX_NET_SSL_TRUST_STORE, fn);
        	log.debug(String.format("%s=%s", JAVAX_NET_SSL_TRUST_STORE, fn));
        	
    		// загрузка информации о версии комплекта поставки
    		Activities activities = new Activities();
        	Application app = (Application)Globals.getApplication();
        	app.setClientVersionInfo(activities.getVersionInfo());
        	log.info(app.getClientVersionInfo());
        	// регистрация сервисов документооборота до логина и выбора БД
        	app.getDocMetadata().registerDataProvider(Ed101.class, Ed101Provider.getProvider());
        	app.getDocMetadata().registerDataProvider(Letter.class, LetProvider.getProvider());
        	app.getDocMetadata().registerDataProvider(Credit.class, CreditProvider.getProvider());
        	app.getDocMetadata().registerDataProvider(Statement.class, StatementProvider.getProvider());
        	app.getDocMetadata().registerDataProvider(Cash.class, CashProvider.getProvider());
        	app.getDocMetadata().registerDataProvider(ZpDoc.class, ZpProvider.getProvider());
        	// регистрация диалога редактирования документа
        	app.getDocMetadata().registerDocEditDialog(Ed101.class, DocEditDialog.class);
        	// регистрация модуля проверки документа
        	app.getDocMetadata().registerDocVerificationModule(Ed101.class, new DocVerificationModule());
        	// Ed101 and ZpDoc each get a verification module; the ZpDoc one is a different class
        	// with the same simple name, hence the fully qualified name.
        	app.getDocMetadata().registerDocVerificationModule(ZpDoc.class, new ru.telronor.bclient.zp.DocVerificationModule());
        	// регистрация обработчика импорта
        	Activator importPlugin = ru.telronor.bclient.imp.Activator.getDefault();
        	importPlugin.registerImportAction(new ImportHandler());
        	importPlugin.registerExportAction(new ExportHandler());
        	        	

    		// проверяем имя БД и при необходимости инициализируем БД и заливаем
        	// справочник банков
        	String dbPath = null;
        	File bankSprFile = null;
        	Activities.Bank defaultBank = null;
        	// Fresh-install branch: it creates the database and decides where the bank directory
        	// will come from; on later starts only the connect and update steps below run.
        	if (! Installation.isDbInstalled()) {
        		// ставим БД - генерим имя БД, создаем БД
        		prefs.setValue("key_mode", false);
 
        		// The full path is used only to create the database; the preference keeps the
        		// relative name "db2", and the full path is rebuilt further down.
        		dbPath = stateLoc.append("db2").toOSString();
        		log.info("БД остутствует. Создаем новую. Путь: "+dbPath);
            	ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(null);
            	try {
            		final String _dbPath = dbPath;
            		IRunnableWithProgress runnable = new IRunnableWithProgress() {
            			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            				try {
            					monitor.beginTask(APPLICATION_SETUP, 100);
    							monitor.subTask("Установка базы данных ...");
    							Database.createDatabaseAtPath(_dbPath);
    							monitor.done();
    						} catch (DatabaseException e) {
    							throw new InvocationTargetException(e);
    						}
            			}
            		};
            		// fork=true runs the creation off the UI thread and cancelable=false hides
            		// Cancel; the DatabaseException wrapped in the runnable is unwrapped below so
            		// ApplicationException carries the real cause.
            		progressMonitor.run(true, false, runnable);
            	} catch (Exception e) {
            		throw new ApplicationException(APPLICATION_SETUP_ERROR, e instanceof InvocationTargetException ? ((InvocationTargetException)e).getCause() : e);
            	}

            	final IPreferenceStore store = plugin.getPreferenceStore();
            	// Saved at once when the store is persistent rather than only at shutdown.
            	store.setValue("db_path2", "db2");
            	if (store instanceof IPersistentPreferenceStore) {
					((IPersistentPreferenceStore)store).save();
				}

            	if (plugin.isDebugging()) {
            		bankSprFile = new File(BcPlugin.getDebugOption("ru.telronor.bclient/debug/StartPath")+File.separator+BANKFULL);
            	} else {
            		bankSprFile = new File(BANKFULL);
            	}
            	// When the file is missing, bankSprFile is cleared and the default serving bank is
            	// loaded instead, so after connecting only that single bank is written.
            	if (! bankSprFile.exists()) {
            		log.warn(String.format("Файл со справочником банков не найден в %s", bankSprFile.getAbsolutePath()));
            		// берем информацию об обслуживающем банке по умолчанию
            		bankSprFile = null;
            		defaultBank = activities.loadDefaultBankInfo();
            		MessageDialog.openWarning(null, "Внимание", "Файл со справочником банков не найден. Для корректной работы в дальнейшем справочник банков необходимо будет загрузить самостоятельно.\nДля этого установите опцию \"Обновлять справочники\" в окне связи с банком.");
            	}

            	// A file named "mode" in the working directory presets the five access flags that
            	// preStartup later passes to DocTypeModel.getModel.
            	File f = new File("mode");
            	if (f.exists()) {
            		store.setValue("not_access_ed101", true);
            		store.setValue("not_access_extract", true);
            		store.setValue("not_access_message", false);
            		store.setValue("not_access_spr", true);
					store.setValue("not_access_zpdoc", false);
            	}
        	}

        	// производим подключение к БД и при необходимости
        	// все необходимые изменения в БД и справочниках
        	Database db = Database.getDatabase();
        	// Read on every start, including right after a fresh install, where it returns the
        	// "db2" just stored.
        	dbPath = plugin.getPreferenceStore().getString("db_path2");
			if (!Utils.isStringNullOrEmpty(dbPath)) {
				// сохраненный абсолютный путь к БД заменяется относительным
				String dbPathFixed = Installation.fixAbsoluteDbPath(dbPath);
				if (!dbPathFixed.equals(dbPath)) {
					log.warn("Исправление абсолюного пути БД");
					log.warn(String.format("Старый абсолютный путь: %s", dbPath));
					log.warn(String.format("Новый относительный путь: %s", dbPathFixed));
					IPreferenceStore store = plugin.getPreferenceStore();
            		store.setValue("db_path2", dbPathFixed);
            		if (store instanceof IPersistentPreferenceStore) {
						((IPersistentPreferenceStore)store).save();
					}
					dbPath = dbPathFixed;
				}
			}

            // The stored relative name is resolved under the state location, e.g. "db2" becomes
            // <stateLocation>/db2 in OS form.
            dbPath = stateLoc.append("/").append(dbPath).toOSString();
        	log.info(String.format("Полный путь к БД: %s", dbPath));
        	db.setDbPath(dbPath);
        	db.connect();
        	
        	// производим проверку и установку обновлений БД
        	log.info("Проверка обновлений БД");
            // doDbUpdate applies one update and returns the next number to apply; the loop stops
            // when that number is not positive, e.g. 3 then 4 then 0 applies updates 3 and 4.
            int updNo = db.getNextUpdateSeqNo();
            log.info(String.format("Номер очередного обновления БД: %d", updNo));
        	while (updNo > 0) {
            	log.info(String.format("Попытка установки очередного обновления БД: %d", updNo));
        		updNo = db.doDbUpdate(updNo, false);
        	}
        	log.info("Проверка обновлений БД завершена");
        	
        	// The bank file is set only on a fresh install where it was found; loading happens
        	// here because the database must already be connected and updated.
        	if (bankSprFile != null) {
        		log.info("Загрузка справочника банков из файла");
            	final File _bankSprFile = bankSprFile;
            	ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(null);
            	try {
            		IRunnableWithProgress runnable = new IRunnableWithProgress() {
            			public void run(IProgressMonitor monitor) throws InvocationTargetException,
            					InterruptedException {
            				try {
            					// Two work units, load then write; when the loader returns null
            					// the write step is skipped and the directory stays empty.
            					monitor.beginTask(APPLICATION_SETUP, 2);
            					Activities activities = new Activities();
            					monitor.subTask("Загрузка справочника");
            					Activities.Bank[] banks = activities.loadBankSprUpdateFile(_bankSprFile);
            					monitor.worked(1);
            					if (banks != null) {
            						monitor.subTask("Запись справочника");
            						activities.applyBankSprUpdateToDB(banks, true);
            					}
        						monitor.done();
            				} catch (Exception e) {
            					throw new InvocationTargetException(e);
            				}
            			}
            		};
            		progressMonitor.run(true, false, runnable);
            	} catch (Exception e) {
            		throw new ApplicationException(APPLICATION_SETUP_ERROR, e instanceof InvocationTargetException ? ((InvocationTargetException)e).getCause() : e);
            	}
        	} else if (defaultBank != null) {
        		log.warn("Принудительно добавляем в справочник банков информацию об обслуживающем банке");
        		BanksDict dict = new BanksDict();
        		dict.setActive(true);
        		dict.setBic(defaultBank.getBic());
        		dict.setName(defaultBank.getName());
        		dict.setCorrAccount(new Account(defaultBank.getCorrAccount()));
        		BanksDictProvider banksDictProvider = BanksDictProvider.getProvider();
        		banksDictProvider.save(dict);
        	}
        	
        	// A failure to compute the binding code is only logged; the code stays "" and login
        	// still goes ahead.
        	binding = new Binding();
        	String bindingCode = "";
        	try {
        		bindingCode = binding.getBindingCode();
        	} catch (BindingException be) {
        		log.error(be.getMessage());
        	}

        	plugin.setBindingCode(bindingCode);
        	// A refused or cancelled login ends the process with code 0 before any licence check.
        	if (! app.login(null, plugin)) {
        		System.exit(0);
        	}
        	return bindingCode;
    }

    @Override
    public void preStartup() {
    	super.preStartup();

    	// загрузка картинок с принудительной инициализацией
    	ApplicationImages.getApplicationImages();
   		
    	try {
    		// Any exception from setUp reaches the outer catch and ends with code 5.
    		String bindingCode = setUp();
        	
        	// проверяем наличие файла с ключом привязки
        	try {
        		// The code is computed again; a BindingException here or from checkBinding falls
        		// to the BindingException catch below.
        		bindingCode = binding.getBindingCode();
        		File hwFile = binding.getKeyFile();
        		// Without a key file the dialog shows the binding code and key directory; OK
        		// re-reads the key file and checks it, while Cancel exits with code 2.
        		if (hwFile == null) {
        			// если файл с ключом не найден - выводим окошко с кодом привязки
               		LicInfoDialog infoDlg = new LicInfoDialog(null, bindingCode, binding.getKeyFileDir());
               		if (infoDlg.open() == Window.OK) {
               			// диалог завершен с кнопкой OK - проверяем ключ
               			hwFile = binding.getKeyFile();
               			binding.checkBinding(hwFile, bindingCode);
               			plugin.setBindingCode(bindingCode);
               		} else {
               			// диалог завершен с кнопкой Cancel - выходим из приложения
               			System.exit(2);
               		}
        		} else {
        			// если файл с ключом найден - проверяем его
        			binding.checkBinding(hwFile, bindingCode);
        			plugin.setBindingCode(bindingCode);
        		}
        	} catch (BindingException be) {
        		ExceptionHandler.handleException(be);
        		LicInfoDialog infoDlg = new LicInfoDialog(null, bindingCode, binding.getKeyFileDir());
        		if (infoDlg.open() == Window.OK) {
    				File hwFile = binding.getKeyFile();
    				hwFile = binding.getKeyFile();
    				binding.checkBinding(hwFile, bindingCode);
            		plugin.setBindingCode(bindingCode);
           		} else {
           			System.exit(3);
           		}
        	} catch (Exception e) {
        		ExceptionHandler.handleException(e);
        		System.exit(4);
        	}
        	// Built only after a successful licence check, from the five access flags; values
        	// never set by the "mode" file come from the store's defaults.
        	DocTypeModel.getModel(
        			prefs.getBoolean("not_access_ed101"),
        			prefs.getBoolean("not_access_extract"),
        			prefs.getBoolean("not_access_message"),
        			prefs.getBoolean("not_access_spr"),
        			prefs.getBoolean("not_access_zpdoc")
        	);
 
        	
    	} catch (Exception e) {
    		ExceptionHandler.handleException(e);
    		System.exit(5);
    	}
    }
}
