/*
 * Configures the bank client's main workbench window and runs its startup and shutdown checks.
 * After the window opens, postWindowOpen adds a tray icon with an exit menu, and on first run it
 * forces registration and seeds preference defaults. It then resolves the client's bank, adds a
 * re-login check after a long minimized period, titles the window with version data, may schedule
 * a background version check and may run a key update. preWindowShellClose asks for confirmation
 * and warns about signed documents that were not sent. The tray item and its image live in fields
 * so that dispose can release them.
 */
package ru.telronor.bclient;

import com.swtdesigner.ResourceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import ru.telronor.bclient.actions.CheckVersionAction;
import ru.telronor.bclient.actions.KeysAction;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.dialogs.PayerDialog;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Payer;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	
	/**
	 * Preference key for the day of the last version check. It is read back with the yyyyMMdd
	 * pattern, and a value that fails to parse counts as never checked.
	 */
	private final static String LAST_VERSION_CHECK = "last_version_check";
	private Log log = LogFactory.getLog(ApplicationWorkbenchWindowAdvisor.class);
    private TrayItem trayItem;
    private Image trayImage;
    /**
     * Set only in postWindowOpen. The listeners and minimizeBehavior dereference it, so they must
     * not run before that.
     */
    private IWorkbenchWindow window;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		 super(configurer);
	 }

	 public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		 return new ApplicationActionBarAdvisor(configurer);
	 }

	 public void preWindowOpen() { 
		 IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		 configurer.setInitialSize(new Point(700, 500)); 
		 configurer.setShowCoolBar(true); 
		 configurer.setShowStatusLine(true); 
		 configurer.setShowProgressIndicator(true);
		 configurer.setTitle("Клиент-Банк");
	 } 

	 /**
	  * Hides the shell when it is iconified and restores it when the tray item is clicked while
	  * hidden. It relies on window and trayItem already being set by postWindowOpen.
	  */
	 private void minimizeBehavior() {
		 window.getShell().addShellListener(new ShellAdapter() {
			 public void shellIconified(ShellEvent e) {
				 window.getShell().setVisible(false);
			 }
		 });
		 trayItem.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
				 Shell shell = window.getShell();
				 if(!shell.isVisible()) {
					 window.getShell().setMinimized(false);
					 shell.setVisible(true);
				 }
			 }
		 });
	 }

	 /**
	  * The parameter shadows the window field. The image is kept in trayImage rather than locally
	  * so that dispose can free it together with the tray item.
	  */
	 private TrayItem initTaskItem(IWorkbenchWindow window) {
			Tray tray = window.getShell().getDisplay().getSystemTray();
			TrayItem trayItem = new TrayItem(tray, SWT.NONE);
			trayImage = ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/bank16.gif");
		    trayItem.setImage(trayImage);
		    trayItem.setToolTipText("Кредитная организация \"Образец\"");
		    return trayItem;
		}

	 /**
	  * Each menu-detect event builds a fresh popup and first disposes the previous one, so
	  * repeated right-clicks do not pile up menus. The single item closes the whole workbench.
	  */
	 private void hookPopupMenu() { 
		 trayItem.addMenuDetectListener(new MenuDetectListener() {
			 private Menu menu;
			 public void menuDetected(MenuDetectEvent e) { 
				 if(menu != null && !menu.isDisposed()) {
					 menu.dispose();
				 }
				 menu = new Menu(window.getShell(), SWT.POP_UP);
				 MenuItem exit = new MenuItem(menu, SWT.NONE);
				 exit.setText("Выход!");
				 exit.addSelectionListener(new SelectionAdapter() { 
					 public void widgetSelected(SelectionEvent e) { 
						 window.getWorkbench().close();
					 } 
				 }); 
				 menu.setVisible(true); 
			 }
		 });
	 }

	 /**
	  * The null checks cover a window that was disposed before postWindowOpen created the tray
	  * resources.
	  */
	 public void dispose() {
		 if (trayImage != null) {
			 trayImage.dispose();
		 }
		 if (trayItem != null) {
			 trayItem.dispose();
		 }
	 }
	 
	 public void postWindowOpen() {

		// Stays null unless this is the first run. That later decides between setting up a new
		// client and loading the existing client's bank.
		Payer payer = null;
		final BcPlugin plugin = BcPlugin.getDefault();
		final Application app = (Application)Globals.getApplication();
		window = getWindowConfigurer().getWindow();
		trayItem = initTaskItem(window);
        if(trayItem != null) {
			hookPopupMenu();
		}
        
		// On first run the user must register before anything else proceeds.
		if(Installation.isFirstRun()) {
			MessageDialog.openInformation(window.getShell(), "Информация", "Необходимо заполнить регистрационные данные");
            payer = new Payer();
            PayerDialog dialog = new PayerDialog(window.getShell(), payer);
            // Reopens the payer dialog until it returns OK. Declining the follow-up confirmation
            // ends the process with exit status 6, so after the loop the payer holds accepted
            // data.
            while(dialog.open() != Window.OK) {
                if(!MessageDialog.openConfirm(
                			window.getShell(),
	                        "Требуется подтверждение",
	                        String.format("Регистрационные данные обязательны для заполнения.\nНажмите '%s' для заполнения регистрационных данных.\nДля выхода из программы нажмите '%s'.", IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL))) {
                    System.exit(6);
                }
            }            
            // Copies registration data into this plugin's preferences. client_name is read back
            // below for the window title. The bank and account of the payer are dereferenced
            // without checks.
            plugin.getPreferenceStore().setValue("subject", payer.getSubject());
            plugin.getPreferenceStore().setValue("state", payer.getState());
            plugin.getPreferenceStore().setValue("e_mail", payer.getEmail());
            plugin.getPreferenceStore().setValue("telnumber", payer.getTelnumber());                
            plugin.getPreferenceStore().setValue("client_name", payer.getName());
            plugin.getPreferenceStore().setValue("client_inn", payer.getInn());                
            plugin.getPreferenceStore().setValue("client_kpp", payer.getKpp());
            plugin.getPreferenceStore().setValue("client_bankbic", payer.getBank().getBic());
            plugin.getPreferenceStore().setValue("client_account", payer.getAccount().getNumber());

            // Seeds the import plugin's store with the default column name for each export field.
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            store.setValue("export_field_num", "Номер");
            store.setValue("export_field_date", "Дата");
            store.setValue("export_field_sum", "Сумма");
            store.setValue("export_field_payer_name", "Плательщик1");
            store.setValue("export_field_payer_acc", "ПлательщикСчет");
            store.setValue("export_field_payer_inn", "ПлательщикИНН");
            store.setValue("export_field_payer_bank_bic", "ПлательщикБИК");
            store.setValue("export_field_payer_bank_name", "ПлательщикБанк1");
            store.setValue("export_field_payer_bank_acc", "ПлательщикКорсчет");

            store.setValue("export_field_payee_name", "Получатель1");
            store.setValue("export_field_payee_acc", "ПолучательСчет");
            store.setValue("export_field_payee_inn", "ПолучательИНН");
            store.setValue("export_field_payee_bank_bic", "ПолучательБИК");
            store.setValue("export_field_payee_bank_name", "ПолучательБанк1");
            store.setValue("export_field_payee_bank_acc", "ПолучательКорсчет");
            store.setValue("export_field_purpose", "НазначениеПлатежа");
            
            store.setValue("export_field_doc_type_code", "ВидОплаты");
            store.setValue("export_field_priority", "Очередность");
                    
            store.setValue("export_field_date_in", "ДатаСписано");
            store.setValue("export_field_date_out", "ДатаПоступило");

            // Each matching "_b" flag starts as false.
            store.setValue("export_field_num_b", false);
            store.setValue("export_field_date_b", false);
            store.setValue("export_field_sum_b", false);
            store.setValue("export_field_payer_name_b", false);
            store.setValue("export_field_payer_acc_b", false);
            store.setValue("export_field_payer_inn_b", false);
            store.setValue("export_field_payer_bank_bic_b", false);
            store.setValue("export_field_payer_bank_name_b", false);
            
            store.setValue("export_field_payer_bank_acc_b", false);
            store.setValue("export_field_payee_name_b", false);
            store.setValue("export_field_payee_acc_b", false);
            store.setValue("export_field_payee_inn_b", false);
            store.setValue("export_field_payee_bank_bic_b", false);
            store.setValue("export_field_payee_bank_name_b", false);
            store.setValue("export_field_payee_bank_acc_b", false);
            
            store.setValue("export_field_purpose_b", false);            
            store.setValue("export_field_doc_type_code_b", false);            
            store.setValue("export_field_priority_b", false);            

            store.setValue("export_field_date_in_b", false);            
            store.setValue("export_field_date_out_b", false);
		}
		// A new payer is registered through setupClient, and otherwise the stored client bank is
		// loaded. Any InstallationException is reported and then ends the process with status 5,
		// so the rest of startup always has a bank set.
		try {
			Bank bank;
			if(payer != null) {
				bank = Installation.setupClient(payer);
			} else {
				bank = Installation.getClientBank();
			}
			app.setBank(bank);
		} catch(InstallationException ie) {
            ExceptionHandler.handleException(ie);
			System.exit(5);
		}
		// Re-authenticates after long inactivity. Iconifying records the time. On restore, if
		// app_block_inactive is on and the timeout is positive, the timeout is added to that time.
		// For example, iconified at 12:00:00 with a timeout of 300 gives a limit of 12:05:00;
		// restoring at 12:06 triggers login, and a failed login exits with status 7.
		window.getShell().addShellListener(new ShellAdapter() {
			
			Calendar iconifiedTime; 
			
		     @Override
			public void shellIconified(ShellEvent e) {
		    	 iconifiedTime = Calendar.getInstance();
		    	 log.debug("shellIconified: " + iconifiedTime.getTime());
		    	 super.shellIconified(e);
			}
			
			@Override
			public void shellDeiconified(ShellEvent e) {
		        boolean isBlockInactive = plugin.getPreferenceStore().getBoolean("app_block_inactive");
		        int timeOut = plugin.getPreferenceStore().getInt("app_block_inactive_after_iconified");
		        if(isBlockInactive && timeOut > 0) {
		        	iconifiedTime.add(Calendar.SECOND, timeOut);
		        	Date deiconifiedTime = new Date();
		        	log.debug("shellDeiconified: " + deiconifiedTime);
		        	if(deiconifiedTime.after(iconifiedTime.getTime())) {
		        		log.warn(String.format("Программа была свернута и оставалась в неактивном состоянии >%d секунд. Принудительно запускаем процедуру повторной проверки пользователя", timeOut));
		        		if(!app.login(window.getShell(), plugin)) {
		        			log.warn("Повторную регистрацию пользователь в системе не прошел. Закрываем приложение.");
		        			System.exit(7);
		        		}
		        	}
		         }
		         super.shellDeiconified(e);
			}
		});
		// Produces a title such as "Клиент-Банк (версия 1.2.3 [build date]) - client name", using
		// the client name stored at registration.
		Activities.ClientVersionInfo cvi = app.getClientVersionInfo();
		window.getShell().setText(String.format("Клиент-Банк (версия %d.%d.%d [%s]) - %s",
					cvi.getMajorVersion(),
					cvi.getMinorVersion(),
					cvi.getBuild(),
					Utils.dateToString(cvi.getBuildDate()),
					plugin.getPreferenceStore().getString("client_name")
		));
		// An empty stored value leaves lastUpdateCheckDate null, which forces a check below.
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		final String sLastUpdateCheckDate = plugin.getPreferenceStore().getString(LAST_VERSION_CHECK);
		Date lastUpdateCheckDate = null;
		if(!Utils.isStringNullOrEmpty(sLastUpdateCheckDate)) {
			try { 
				lastUpdateCheckDate = df.parse(sLastUpdateCheckDate);
			} catch(Exception e) {
				log.error("Ошибка определения даты последнего запроса новой версии", e);
				lastUpdateCheckDate = null;
			}
		}
		// The threshold is now minus seven days. A check runs if automatic checking is enabled, if
		// no valid last date exists, or if the last check is older than the threshold. For
		// example, on day 20 the threshold is day 13, so a last check on day 10 runs one and a
		// check on day 15 does not, unless the auto-check preference is on.
		final Calendar thresholdTime = Calendar.getInstance();
		thresholdTime.add(Calendar.DATE, -7);
		if(plugin.getPreferenceStore().getBoolean("gen_autocheck_updates") ||
		   lastUpdateCheckDate == null ||
		   (lastUpdateCheckDate != null && thresholdTime.after(lastUpdateCheckDate))) {
				log.info("Запуск проверки новой версии в фоновом режиме");
				// The timestamp is written before the job runs, so a check that later fails still
				// counts for the seven-day window.
				plugin.getPreferenceStore().setValue(LAST_VERSION_CHECK, Utils.dateToString3(new Date()));
				// Runs the version check as a background job. The "same version" notice is turned
				// off, and the preference chooses whether only important updates are reported.
				Job job = new Job("Проверка версии") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						CheckVersionAction action = new CheckVersionAction();
						action.init(window);
						action.setNotifyAboutEqualVersion(false);
						action.setNotifyOnlyImportantUpdates(plugin.getPreferenceStore().getBoolean("gen_autocheck_updates_show_important_only"));
						action.run(null);
						return Status.OK_STATUS;
					}
				};
				// The delay is 15000 ms, so the check starts 15 seconds after scheduling.
				job.schedule(15000);
		}
		// When the application flags that keys need updating, the key action runs right away on
		// the calling thread.
		if(app.isUpdateKey()) {
			KeysAction startAction = new KeysAction();
			startAction.init(window);
			startAction.run(null);
		}
	}

	/**
	 * Returns whether the shell may close. The count of signed documents that were not sent
	 * decides which prompt appears.
	 */
	public boolean preWindowShellClose() {
        IWorkbenchWindow window = getWindowConfigurer().getWindow();
        int count_signed_documents = 0;
        // If the count query throws, the error is shown and the count stays 0, so only the plain
        // exit confirmation follows.
        try {
        	count_signed_documents = Ed101Provider.getProvider().getSignedEd101();
        } catch(Exception ex) {
            MessageDialog.openError(window.getShell(), "Внимание", ex.getMessage());
        }
        // For example, with 3 such documents the user confirms a warning that names 3. If they
        // choose to exit, a second warning repeats the count before true is returned.
        if(count_signed_documents > 0) {
        	boolean exit = MessageDialog.openConfirm(window.getShell(), "Внимание", 
        			new StringBuilder("Внимание, у Вас ")
            			.append(count_signed_documents)
            			.append(" подписанных, но не отправленных документов.\n")
            			.append("Вы действительно хотите завершить работу в программе?")
            			.toString());
        	if(exit) {
        		MessageDialog.openWarning(window.getShell(), "Внимание", 
        			new StringBuilder("Внимание, у Вас ")
            			.append(count_signed_documents)
            			.append(" подписанных, но не отправленных документов.")
            			.toString());
        	}
        	return exit;
        } else {
        	return MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", "Вы действительно хотите завершить работу в программе?");
        }
	}
}
