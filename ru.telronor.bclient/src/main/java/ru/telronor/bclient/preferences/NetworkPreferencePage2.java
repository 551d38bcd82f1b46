/*
 * Builds the network settings page of the workbench preferences. It has a service group, which
 * chooses between automatic setup and a manually typed connection string, and a proxy group with
 * host, port and an optional user and password. createContents fills every widget from the plug-in
 * preference store and wires listeners that enable or disable dependent fields, and init attaches
 * that same store to the page. performOk validates the form, hands the proxy values to
 * Activities.setupSystemProxy and, only if that succeeds, writes the values back to the store.
 * performOk reads the widget fields that createContents creates, so createContents must run first.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.Activities;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;

public class NetworkPreferencePage2 extends PreferencePage implements
		IWorkbenchPreferencePage {
	private Log log = LogFactory.getLog(NetworkPreferencePage2.class);
	private Button enableProxyButton;
	private Button autoSettingsButton;
	private Text proxyPortText;
	private Text proxyHostText;
	private Text proxyPassword;
	private Text proxyUser;
	private Combo serviceUrlCombo;
	/**
	 * Assigned in createContents from the plug-in store. init attaches the same store to the page,
	 * and performOk reaches it through getPreferenceStore.
	 */
	private IPreferenceStore store;
	private BcPlugin plugin = BcPlugin.getDefault();
	private Label label_6;
	private Button enableAuthorizationButton;

	public NetworkPreferencePage2() {
		super();
	}

	public Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);

		Group Установки = new Group(container, SWT.NONE);
		Установки.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Установки.setText("Сервис");
		GridLayout gl_Установки = new GridLayout();
		gl_Установки.marginWidth = 10;
		gl_Установки.marginHeight = 10;
		gl_Установки.horizontalSpacing = 10;
		gl_Установки.verticalSpacing = 10;
		Установки.setLayout(gl_Установки);
		// Every initial widget value below comes from this store, so it must be assigned before
		// the first read by the radio buttons.
		store = plugin.getPreferenceStore();
		
		autoSettingsButton = new Button(Установки, SWT.RADIO);
		autoSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		autoSettingsButton.setText("Автоматическая настройка подключения");
		// This listener and the next one refer to serviceUrlCombo before it is created. That works
		// because they run only on user clicks, after createContents has finished.
		autoSettingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				serviceUrlCombo.setEnabled(false);
			}
		});
		autoSettingsButton.setSelection(store.getBoolean(PreferenceConstants.P_NETWORK_AUTOSETTINGS));
		
		Button manualSettingsButton = new Button(Установки, SWT.RADIO);
		manualSettingsButton.setText("Ручной ввод строки подключения:");
		manualSettingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				serviceUrlCombo.setEnabled(true);
			}
		});
		// Both radio buttons are set from the same key with opposite values, so exactly one of
		// them starts selected.
		manualSettingsButton.setSelection(!(store.getBoolean(PreferenceConstants.P_NETWORK_AUTOSETTINGS)));
		
		Composite composite_1 = new Composite(Установки, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl_composite_1 = new GridLayout();
		gl_composite_1.numColumns = 2;
		composite_1.setLayout(gl_composite_1);
		
		Label lblNewLabel = new Label(composite_1, SWT.NONE);
		lblNewLabel.setAlignment(SWT.RIGHT);
		lblNewLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
		lblNewLabel.setText("Строка подключения:");

		serviceUrlCombo = new Combo(composite_1, SWT.NONE);
		GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_combo.widthHint = 240;
		serviceUrlCombo.setLayoutData(gd_combo);
		// A programmatic setSelection sends no selection event in SWT, so the radio listeners have
		// not run. The combo's enabled state is copied from the manual button here instead.
		serviceUrlCombo.setEnabled(manualSettingsButton.getSelection());
		// The stored URL is set as text before the default list is added, so it stays shown even
		// when it is not one of the list entries.
		serviceUrlCombo.setText(store.getString(PreferenceConstants.P_NETWORK_DEFAULT_SERVICE_URL));
		
		// A failure while fetching the default list is only logged. The combo then offers no
		// entries but keeps the stored text.
		try {
			Activities activities = new Activities();
			String[] arr = activities.getDefaultServicesList();
			if(arr!=null) {
				for(String s: arr) {
					serviceUrlCombo.add(s);
				}
			}
		} catch (Exception ignore) {
			log.error(ignore);
		}

		Group Установки_1 = new Group(container, SWT.NONE);
		Установки_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Установки_1.setText("Настройка прокси");
		Установки_1.setLayout(new GridLayout());

		enableProxyButton = new Button(Установки_1, SWT.CHECK);
		enableProxyButton.setText("Подключение через прокси-сервер");
		// Host and port follow the proxy checkbox. Turning the proxy off also clears the
		// authorization box and locks user and password. Turning it back on re-enables only the
		// authorization box, so user and password stay locked until that box is ticked again.
		enableProxyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				proxyHostText.setEditable(enableProxyButton.getSelection());
				proxyHostText.setEnabled(enableProxyButton.getSelection());
				proxyPortText.setEditable(enableProxyButton.getSelection());
				proxyPortText.setEnabled(enableProxyButton.getSelection());
				enableAuthorizationButton.setEnabled(enableProxyButton.getSelection());
				if (!enableProxyButton.getSelection()) {
					enableAuthorizationButton.setSelection(enableProxyButton
							.getSelection());
					proxyUser.setEditable(enableProxyButton.getSelection());
					proxyUser.setEnabled(enableProxyButton.getSelection());
					proxyPassword.setEditable(enableProxyButton.getSelection());
					proxyPassword.setEnabled(enableProxyButton.getSelection());
				}
			}
		});
		enableProxyButton.setSelection(store
				.getBoolean(PreferenceConstants.P_NETWORK_PROXY_ENABLED));

		// Three-column grid: the first column is an indent filled by the 15-pixel spacer and the
		// blank labels below, the second holds captions and the third holds inputs. Each blank
		// Label exists only to keep this order, so removing one shifts every later widget by one
		// cell.
		Composite composite_8 = new Composite(Установки_1, SWT.NONE);
		composite_8.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl_composite_8 = new GridLayout();
		gl_composite_8.verticalSpacing = 10;
		gl_composite_8.marginWidth = 10;
		gl_composite_8.marginHeight = 10;
		gl_composite_8.horizontalSpacing = 10;
		gl_composite_8.numColumns = 3;
		composite_8.setLayout(gl_composite_8);

		Label label_28 = new Label(composite_8, SWT.NONE);
		label_28.setLayoutData(new GridData(15, SWT.DEFAULT));
		label_28.setText("             ");

		Label label_3 = new Label(composite_8, SWT.NONE);
		label_3.setText("Адрес прокси-сервера:");

		proxyHostText = new Text(composite_8, SWT.BORDER);
		proxyHostText
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(composite_8, SWT.NONE);
		proxyHostText.setText(store
				.getString(PreferenceConstants.P_NETWORK_PROXY_HOST));

		Label label_4 = new Label(composite_8, SWT.NONE);
		label_4.setText("Порт прокси-сервера:");

		proxyPortText = new Text(composite_8, SWT.BORDER);
		GridData gd_text_11 = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd_text_11.widthHint = 80;
		proxyPortText.setLayoutData(gd_text_11);
		// The initial state of host and port is set explicitly here, because setSelection above
		// fired no event.
		proxyHostText.setEditable(enableProxyButton.getSelection());
		proxyPortText.setEditable(enableProxyButton.getSelection());
		proxyHostText.setEnabled(enableProxyButton.getSelection());
		proxyPortText.setEnabled(enableProxyButton.getSelection());
		// getInt yields 0 when the key has neither a stored nor a default value, so a fresh store
		// shows "0". performOk rejects 0 when the proxy is on.
		proxyPortText.setText(new Integer(store
				.getInt(PreferenceConstants.P_NETWORK_PROXY_PORT)).toString());
		new Label(composite_8, SWT.NONE);

		enableAuthorizationButton = new Button(composite_8, SWT.CHECK);
		enableAuthorizationButton.setText("Авторизация");
		enableAuthorizationButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				proxyUser.setEditable(enableAuthorizationButton.getSelection());
				proxyUser.setEnabled(enableAuthorizationButton.getSelection());
				proxyPassword.setEditable(enableAuthorizationButton
						.getSelection());
				proxyPassword.setEnabled(enableAuthorizationButton
						.getSelection());
			}
		});
		enableAuthorizationButton.setSelection(store
				.getBoolean(PreferenceConstants.P_NETWORK_PROXY_AUTHORIZATION));
		// Enabled from the stored proxy flag, which here equals the proxy checkbox because both
		// were just read from the same key.
		enableAuthorizationButton.setEnabled(store
				.getBoolean(PreferenceConstants.P_NETWORK_PROXY_ENABLED));
		new Label(composite_8, SWT.NONE);
		new Label(composite_8, SWT.NONE);

		Label label_4_1 = new Label(composite_8, SWT.NONE);
		label_4_1.setText("Имя пользователя прокси-сервера:");

		proxyUser = new Text(composite_8, SWT.BORDER);
		GridData gd_text_10 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_text_10.widthHint = 131;
		proxyUser.setLayoutData(gd_text_10);
		proxyUser.setEditable(enableAuthorizationButton.getSelection());
		proxyUser.setEnabled(enableAuthorizationButton.getSelection());
		proxyUser.setText(store
				.getString(PreferenceConstants.P_NETWORK_PROXY_USER));
		new Label(composite_8, SWT.NONE);

		Label label_4_2 = new Label(composite_8, SWT.NONE);
		label_4_2.setText("Пароль пользователя прокси-сервера:");

		proxyPassword = new Text(composite_8, SWT.BORDER | SWT.PASSWORD);
		GridData gd_text_12 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_text_12.widthHint = 93;
		proxyPassword.setLayoutData(gd_text_12);
		proxyPassword.setEditable(enableAuthorizationButton.getSelection());
		proxyPassword.setEnabled(enableAuthorizationButton.getSelection());
		// The password is read with the literal key "bb" and passed through Utils.Decode.
		// performOk writes it with Utils.Encode under P_NETWORK_PROXY_PASSWORD, so the key and the
		// two conversions must stay paired.
		proxyPassword.setText(Utils.Decode(store.getString("bb")));
		new Label(composite_8, SWT.NONE);

		label_6 = new Label(composite_8, SWT.NONE);
		label_6.setForeground(SWTResourceManager.getColor(255, 0, 0));
		label_6.setText("Пароль будет незашифрованным");
		new Label(composite_8, SWT.NONE);

		return container;
	}

	public void init(IWorkbench workbench) {
		IPreferenceStore store = plugin.getPreferenceStore();
		setPreferenceStore(store);
		setTitle("Сетевые настройки");
		setImageDescriptor(ResourceManager.getPluginImageDescriptor(plugin,
				"icons/network.png"));
	}

	@Override
	public boolean performOk() {
		// The checks run only when the base class accepts the page. Each failed check focuses the
		// offending widget, sets the page error message and returns false before anything is
		// applied or stored.
		boolean isOk = super.performOk();
		if (isOk) {
			boolean isAutoSettings = autoSettingsButton.getSelection();
			if(!isAutoSettings && serviceUrlCombo.getText().trim().isEmpty()) {
				serviceUrlCombo.setFocus();
				setErrorMessage("Не указана строка подключения");
				return false;
			}
			boolean isProxyEnabled = enableProxyButton.getSelection();
			boolean isAuthorizationEnabled = enableAuthorizationButton
					.getSelection();

			// These defaults reach setupSystemProxy when the proxy is off: empty host, user and
			// password, and port 0.
			String host = "";
			int port = 0;
			String user = "";
			String password = "";

			if (isProxyEnabled) {
				host = proxyHostText.getText();
				if (host.trim().isEmpty()) {
					proxyHostText.setFocus();
					setErrorMessage("Не указан адрес прокси-сервера");
					return false;
				}
				try {
					// Integer.decode also accepts hex and octal forms: "0x1F90" and "#1F90" both
					// give 8080, while "010" gives 8. Empty or non-numeric text throws and is
					// reported as a missing or wrong port.
					port = Integer.decode(proxyPortText.getText());
				} catch (Exception e) {
					proxyPortText.setFocus();
					setErrorMessage("Не указан/неверный номер порта прокси-сервера");
					return false;
				}
				// Valid ports are 1 to 65535; for example "70000" decodes but fails this check.
				if ((port <= 0) || (port > 0xFFFF)) {
					proxyPortText.setFocus();
					setErrorMessage("Неверный номер порта прокси-сервера");
					return false;
				}
				if (isAuthorizationEnabled) {
					user = proxyUser.getText();
					password = proxyPassword.getText();
				}
			}
			// The proxy is applied before anything is stored. The authorization flag is passed as
			// the checkbox shows it, even when the proxy is off. If ApplicationException is
			// thrown, it is handled and the page stays open with the store unchanged.
			Activities activities = new Activities();
			try {
				activities.setupSystemProxy(host, port, user, password, isAuthorizationEnabled);
			} catch (ApplicationException e) {
				ExceptionHandler.handleException(e);
				return false;
			}
			IPreferenceStore store = getPreferenceStore();
			store.setValue(PreferenceConstants.P_NETWORK_AUTOSETTINGS, isAutoSettings);
			store.setValue(PreferenceConstants.P_NETWORK_DEFAULT_SERVICE_URL, serviceUrlCombo.getText());
			store.setValue(PreferenceConstants.P_NETWORK_PROXY_ENABLED, isProxyEnabled);
			store.setValue(PreferenceConstants.P_NETWORK_PROXY_AUTHORIZATION, isAuthorizationEnabled);
			// Host, port, user and password are written only when their checkboxes are on.
			// Otherwise the previous stored values remain and are shown again the next time the
			// page opens.
			if(isProxyEnabled) {
				store.setValue(PreferenceConstants.P_NETWORK_PROXY_HOST, host);
				store.setValue(PreferenceConstants.P_NETWORK_PROXY_PORT, port);
				if(isAuthorizationEnabled) {
					store.setValue(PreferenceConstants.P_NETWORK_PROXY_USER, user);
					store.setValue(PreferenceConstants.P_NETWORK_PROXY_PASSWORD, 
							Utils.Encode(password));
				}
			}
		}
		// Reaching this line means either the base class rejected the page, or every check and the
		// proxy setup passed.
		return isOk;
	}
}
