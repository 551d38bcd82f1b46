/*
 * Asks the server whether a different client version exists, shows the matching dialog, then
 * stores the server's access rights as boolean preferences. run optionally opens a non-blocking
 * ProgressDialog2 and registers itself with a NetworkExchangeHelper. The helper then reports
 * progress through the three IActionListener callbacks, which forward entries to that dialog
 * through the shared pd field. A verified session is set up, the installed build date is sent with
 * random authentication data, and any dialogs are posted to the UI thread. The listener is removed
 * and the progress ended in a finally block, and every exception is caught inside run.
 */
package ru.telronor.bclient.actions;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import ru.telronor.bclient.Activities;
import ru.telronor.bclient.Application;
import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.NetworkExchangeHelper;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IActionListener;
import ru.telronor.bclient.common.dialogs.InfoElem;
import ru.telronor.bclient.common.dialogs.ProgressDialog2;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.dialogs.UpdateInfoDialog;
import ru.telronor.bclient.model.ClientAccess;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;
import ru.telronor.bclient.net.VersionInfo;

/**
 * Проверяет наличие новой версии программы и открывает соответствующее
 * диалоговое окно.
 */
public class CheckVersionAction implements IWorkbenchWindowActionDelegate, IActionListener<InfoElem> {
	private static final String WE_HAVE_NEWEST_VERSION = "Вы используете самую новую версию программы.";
	private static final String INFORMATION = "Информация";
	private Log log = LogFactory.getLog(CheckVersionAction.class);
	/**
	 * When true, run shows the progress dialog and also reports when the versions are equal.
	 */
	private boolean notifyAboutEqualVersion = true;
	/**
	 * When true, an update dialog appears only for versions that the server marks important.
	 */
	private boolean notifyOnlyImportantUpdates = false;
	private IWorkbenchWindow window;
	/**
	 * Set only by run, and only when notifyAboutEqualVersion is true. Each callback checks it for
	 * null, so progress events without a dialog are dropped.
	 */
	private ProgressDialog2 pd = null;

	/**
	 * The constructor.
	 */
	public CheckVersionAction() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * @see IActionDelegate#run
	 */
	public void run(IAction action) {
		try {
			log.info("Проверка новой версии");
			BcPlugin plugin = BcPlugin.getDefault();
			ICryptoModule cm = plugin.getCryptoModule();
	        if (notifyAboutEqualVersion) {
	            pd = new ProgressDialog2(window.getShell());
	            // Non-blocking open lets run go on with the network exchange on the same thread
	            // while the dialog is visible.
	            pd.setBlockOnOpen(false);
	            pd.open();
	        }
	        ExchangeFactory factory = ExchangeFactory.getInstance();
	        IExchange exch = factory.getImplementation();
	        NetworkExchangeHelper neh = new NetworkExchangeHelper();
			// Registered before the session is set up, so the connection steps already show up in
			// the progress dialog.
			neh.addListChangeListener(this);
	        if (pd != null) {
	        	pd.beginProcess();
	        }
	        try {
				neh.establishVerifiedServiceSession(exch);
				// The same authData is used for both the version request and the access request
				// below.
				AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, plugin.getPrivateKey());
				/*
				 * Узнаем версию (дату сборки) установленного клиента
				 */
				final Activities.ClientVersionInfo cvi = ((Application) Globals.
						getApplication()).getClientVersionInfo();
				// The session is ended and the progress dialog closed before the version and
				// access requests are made.
				exch.endSession();
				if (pd != null) {
					pd.close();
				}
				log.info("Текущая версия: " + cvi.toString());
				// The build date passes through a Calendar and comes back as an equal Date, which
				// is sent to the server with the version request.
				Calendar cal = Calendar.getInstance();
				cal.setTime(cvi.getBuildDate());
				final VersionInfo vi = exch.getVersionInfo(authData, cal.getTime());
				// Если версии не совпадают, то откроем окно с комментариями для НОВОЙ версии
				if (vi != null && 
						(cvi.getMajorVersion() != vi.getMajorVersion() ||
								cvi.getMinorVersion() != vi.getMinorVersion() ||
								cvi.getBuild() != vi.getBuild())) {
					// Any difference in major, minor or build counts as a new version, whichever
					// side is higher. For example, installed 2.1.5 against server 2.1.6 opens the
					// dialog, and a null vi goes to the equal-version branch.
					log.info("Новая версия: " + vi.toString());
					// Reduces to: show the dialog unless the flag is set and vi is not important.
					if(!notifyOnlyImportantUpdates 
							|| (notifyOnlyImportantUpdates && vi.isImportant()))
					{
						// Dialogs are posted to the UI thread with asyncExec. cvi and vi are
						// final so the anonymous Runnable can capture them.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								UpdateInfoDialog dlg = new UpdateInfoDialog(window.getShell(),
										cvi, vi);
								dlg.open();
							}
						});
					} 
				} else {
					// Also reached when the server returns no VersionInfo.
					log.info(WE_HAVE_NEWEST_VERSION);
					if (notifyAboutEqualVersion) {
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation(window.getShell(), INFORMATION,
										WE_HAVE_NEWEST_VERSION);
							}
						});
					}
				}
				log.info("Проверка доступа");
				ClientAccess access = exch.getAccess(authData);
				if (access != null) {
					IPreferenceStore store = plugin.getPreferenceStore();
					// Each flag is true when the server's value is anything other than 1. For
					// example, getEd101Access() returning 0 or 2 stores not_access_ed101 = true.
					// If access is null, the earlier preference values stay as they are.
					store.setValue("not_access_ed101", access.getEd101Access() != 1);
					store.setValue("not_access_extract", access.getExtractAccess() != 1);
					store.setValue("not_access_message", access.getMessageAccess() != 1);
					store.setValue("not_access_spr", access.getSprAccess() != 1);
					store.setValue("not_access_zpdoc", access.getZpDocAccess() != 1);
				}
				log.info("Проверка доступа завершена");
	        } finally {
				// Runs even after an exception, so the helper stops calling this object and the
				// progress dialog's process is always ended.
				neh.removeListChangeListener(this);
	            if (pd != null) {
	            	pd.endProcess();
	            }
	        }
		} catch (Exception e) {
			// Failures anywhere in the check end here, so run returns normally to the workbench.
			new ApplicationException("Проверка новой версии программы завершилась ошибкой", e);
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @return the notifyOnlyImportantUpdates
	 */
	public boolean isNotifyOnlyImportantUpdates() {
		return notifyOnlyImportantUpdates;
	}

	/**
	 * @param notifyOnlyImportantUpdates the notifyOnlyImportantUpdates to set
	 */
	public void setNotifyOnlyImportantUpdates(boolean notifyOnlyImportantUpdates) {
		this.notifyOnlyImportantUpdates = notifyOnlyImportantUpdates;
	}

	/**
	 * @return the notifyAboutEqualVersion
	 */
	public boolean isNotifyAboutEqualVersion() {
		return notifyAboutEqualVersion;
	}

	/**
	 * @param notifyAboutEqualVersion the notifyAboutEqualVersion to set
	 */
	public void setNotifyAboutEqualVersion(boolean notifyAboutEqualVersion) {
		this.notifyAboutEqualVersion = notifyAboutEqualVersion;
	}
	
	/**
	 * Updates the matching dialog entry; does nothing when no progress dialog was opened.
	 */
	public void actionComplete(InfoElem obj) {
		if (pd != null) {
			pd.updateEntry(obj);
		}
	}

	/**
	 * Same behaviour as actionComplete: refreshes an existing entry in pd if it exists.
	 */
	public void actionUpdate(InfoElem obj) {
		if (pd != null) {
			pd.updateEntry(obj);
		}
	}

	/**
	 * Adds a new row to the progress dialog for each new step the helper starts.
	 */
	public void startNewAction(InfoElem obj) {
		if (pd != null) {
			pd.addNewEntry(obj);
		}
	}
}
