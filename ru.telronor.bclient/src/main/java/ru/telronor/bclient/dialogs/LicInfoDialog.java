/*
 * Guides registration of this client copy in a modal JFace dialog. A single button steps through
 * three stages: sending a request to the bank, fetching a key that is appended to hw.key, and
 * closing the dialog with OK. Each network step builds fresh authentication data from the plugin's
 * crypto module and private key, then calls the exchange. The exchange's service URL and proxy
 * come from setupService. The network button edits those settings through ConnectingSetDialog and
 * reapplies them, so a later step uses the new connection.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import ru.telronor.bclient.AuthenticationDataFactory;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.net.AuthenticationData;
import ru.telronor.bclient.net.ExchangeFactory;
import ru.telronor.bclient.net.IExchange;

public class LicInfoDialog extends Dialog {

	private String code;
	/**
	 * Current step of the registration button, one of "send", "download" or "reset". Only the
	 * button's handler advances it, and only after that step's call returns without an exception.
	 */
	private String process = "send";
	private String server = BcPlugin.getDefault().getPreferenceStore().getString("service_url_default"); // this installation's bank
	/**
	 * The proxy starts disabled, with no host, user or password and port 0. These fields change
	 * only when the network dialog is confirmed with OK.
	 */
	private boolean proxycheck = false;
	private String proxyServer;
	private int proxyPort;
	private String proxyUser;
	private String proxyPass;
	private Button editServiceButton;
	
	private BcPlugin plugin = BcPlugin.getDefault();
	private ICryptoModule cm = plugin.getCryptoModule();
	private ExchangeFactory factory = ExchangeFactory.getInstance();
	private IExchange exch = factory.getImplementation();
	
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
	
	public LicInfoDialog(Shell parentShell, String code, String hwFileDir) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		this.code = code;
		// Applied here so the exchange already has the default URL and the initial proxy settings
		// before any registration step runs.
		setupService();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 1;

		container.setLayout(gridLayout);
		
		final Label errorText = new Label(container, SWT.WRAP);
		GridData text_Data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		text_Data.widthHint = 400;
		errorText.setLayoutData(text_Data);
		errorText.setText("Файл с лицензией не найден. Чтобы получить файл лицензии, необходимо зарегистрировать ПК \"Клиент-Банк.\" Нажмите на кнопку \"Отправить запрос в банк\", чтобы начать процедуру регистрации копии программы." );

		final Button okButton = new Button(container, SWT.NONE);
		GridData okButton_Data = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		okButton_Data.widthHint = 300;
		okButton.setLayoutData(okButton_Data);
		// Registration runs in steps: send request, download key, then continue
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The checks run in the order reset, download, send. A branch that advances
				// process is therefore not matched by a later check in the same click, so each
				// click performs one step. buttonPressed(0) passes OK_ID, which closes the dialog
				// with an OK return code.
				if (process.equals("reset")) {
	            buttonPressed(0);}
				if (process.equals("download")) {
					try {
			        	AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm,
			    				plugin.getPrivateKey());
			    		authData.setHwIdentCode(code);
			    		exch.getHwKey(authData, code);
			            String hwkey = exch.getHwKey(authData, code);
						// A relative path, so the file is resolved against the process working
						// directory.
						File storeFile = new File("hw.key");
						
						boolean storeAppend = false;
						if(storeFile.exists())
							storeAppend = true;

						// The writer always appends. When the file already existed, a newline is
						// written first so each key sits on its own line.
						BufferedWriter bw = new BufferedWriter(new FileWriter(storeFile, true));
						try {
							if (storeAppend)
								bw.newLine();
							bw.write(hwkey);
							bw.flush();
						} finally {
							bw.close();
						}
	            	    // Reached only after the key is written. Any exception leaves process at
	            	    // "download", so the next click retries the fetch.
	            	    process="reset";
						okButton.setText("Шаг 3: продолжить работу");
						errorText.setText("Прогамма успешно активирована.");
					} catch (Exception ex) {
						MessageDialog.openError(getShell(), "Ошибка", ex.getMessage());
					}
	            }
				if (process.equals("send")) {
					try {
			        	AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm,
			    				plugin.getPrivateKey());
			    		authData.setHwIdentCode(code);
			    		exch.sendHwKey(authData, code);
	            	    // Set only after sendHwKey returns, so a failed send keeps the button on
	            	    // step 1.
	            	    process="download";
						okButton.setText("Шаг 2: получить регистрационный ключ");
					} catch (Exception ex) {
						MessageDialog.openError(getShell(), "Ошибка", ex.getMessage());
					}
	            }
			}
		});
		
		okButton.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/ok.png"));
		okButton.setText("Шаг 1: отправить запрос в банк");
		
		Label spacer = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData spacer_Data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		spacer_Data.widthHint = 400;
		spacer.setLayoutData(spacer_Data);		

		Label infoText = new Label(container, SWT.WRAP);
		GridData text1_Data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		text1_Data.widthHint = 400;
		infoText.setLayoutData(text1_Data);
		infoText.setText("Если у Вас для доступа к Интернет используется прокси-сервер, нажмите на кнопку \"Настройка сети\"");

		editServiceButton = new Button(container, SWT.NONE);
		editServiceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ConnectingSetDialog dialog = new ConnectingSetDialog(getShell(), server, proxycheck, proxyServer, proxyPort,  proxyUser, proxyPass);
				if (dialog.open() == IDialogConstants.OK_ID) {
					// Index 1 holds "1" when the proxy is on, and index 3 is parsed as the port. A
					// non-numeric port makes parseInt throw after server and proxycheck are
					// assigned but before the remaining fields and setupService.
					String[] args = dialog.getConnection();
					server = args[0];
					proxycheck = "1".equals(args[1]);
					proxyServer = args[2];
					proxyPort = Integer.parseInt(args[3]);
					proxyUser = args[4];
					proxyPass = args[5];
					setupService();
				}
			}
		});
		
		editServiceButton.setText("Настройка сети");

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only Cancel is added, as the default button, so the dialog returns OK solely through the
		// registration button's final step.
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Отмена", true);
	}

	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the monitor holding the shell. For bounds 0,0,1920x1080 and a
		// 500x300 size, x = 710 and y = 390.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}
	

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/lock.png"));
		newShell.setText("Проверка лицензии");
	}
	
    private void setupService() {
        exch.setServiceUrl(server);
        // Each call builds a new ProxySettings from the current fields and hands it to the
        // exchange along with the service URL.
        IExchange.ProxySettings proxySettings = new IExchange.ProxySettings();
        proxySettings.setEnabled(proxycheck);
        proxySettings.setHostName(proxyServer);
        proxySettings.setPort(proxyPort);
        proxySettings.setUser(proxyUser);
        proxySettings.setPassword(proxyPass);
        exch.setProxySettings(proxySettings);
    }

}
