/*
 * Edits the bank server address and the proxy settings. The constructor seeds the fields through
 * setConnection, createDialogArea copies them into widgets, and on OK buttonPressed validates the
 * widgets and writes them back through setConnection. Callers read the result with getConnection
 * as a six-element string array. A failed check shows an error and keeps the dialog open, while
 * Cancel leaves the stored values unchanged.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;

public class ConnectingSetDialog extends Dialog {
	/**
	 * Editable combo for the server address. It is public, so code outside the dialog can reach it
	 * directly.
	 */
	public Combo comboBox;
	private Text passText;
	private Text loginText;
	private Button proxyCheckBox; //проверка на включение прокси
	private Spinner portSpinner; //порт
	
	/**
	 * Null until a non-null server is passed in.
	 */
	private String server;
	private boolean proxicheck = false;
	private String proxyServer = "";
	private int proxyPort = 0;
	private String proxyUser = "";
	private String proxyPass = "";
	private Text proxyServerText;
	
	/**
	 * Null strings and a port of 0 keep the current value, so a call can update just some
	 * settings; proxicheck is always overwritten. For example, saving with port 0 after the proxy
	 * used port 3128 keeps 3128.
	 */
	public void setConnection(String server, boolean proxicheck, String proxyServer, int proxyPort, String proxyUser, String proxyPass){
		if (server != null) {
			this.server = server;
		}
		this.proxicheck = proxicheck;
		if (proxyServer != null) {
			this.proxyServer = proxyServer;
		}
		if (proxyPort != 0) {
			this.proxyPort = proxyPort;
		}
		if (proxyUser != null) {
			this.proxyUser = proxyUser;
		}
		if (proxyPass != null) {
			this.proxyPass = proxyPass;
		}
	}
	
	/**
	 * The order is: server, "1" or "0" for the proxy flag, proxy host, port as decimal text, user,
	 * password. server may be null, but the other entries never are.
	 */
	public String[] getConnection() {
		String[] array = new String[6];
		array[0] = server;
		if (proxicheck) array[1] = "1";
		else array[1] = "0";
		array[2] = proxyServer;
		array[3] = Integer.toString(proxyPort);
		array[4] = proxyUser;
		array[5] = proxyPass;
		return array;
	}
	
	public ConnectingSetDialog(Shell parentShell, String server, boolean proxicheck, String proxyServer, int proxyPort, String proxyUser, String proxyPass) {
		super(parentShell);
		// Runs before any widget exists; createDialogArea reads these fields.
		setConnection(server, proxicheck, proxyServer, proxyPort, proxyUser, proxyPass);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Bold 8-point font with an empty font name.
		label_1.setFont(SWTResourceManager.getFont("", 8, SWT.BOLD));
		label_1.setText("Настройка адреса:");

		// The SWT.NONE style leaves the combo editable, so an address that is not in the list can
		// be typed.
		comboBox = new Combo(container, SWT.NONE);
		comboBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		proxyCheckBox = new Button(container, SWT.CHECK);
		proxyCheckBox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		proxyCheckBox.setSelection(proxicheck);
		Label label_2 = new Label(container, SWT.NONE);
		label_2.setText("Использовать прокси-сервер:");
		
		Label label_3 = new Label(container, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setText("Адрес:");
		
		proxyServerText = new Text(container, SWT.BORDER);
		proxyServerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		proxyServerText.setText(proxyServer);
		
		Label label_4 = new Label(container, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_4.setText("Порт:");
		
		portSpinner = new Spinner(container, SWT.BORDER);
		// The minimum stays at the Spinner default of 0; a port of 0 is rejected on OK only when
		// the proxy is on.
		portSpinner.setMaximum(65535);
		portSpinner.setSelection(proxyPort);
		
		Label label_5 = new Label(container, SWT.NONE);
		label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_5.setText("Имя пользователя:");
		
		loginText = new Text(container, SWT.BORDER);
		loginText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		loginText.setText(proxyUser);				
		
		Label label_6 = new Label(container, SWT.NONE);
		label_6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_6.setText("Пароль:");

		passText = new Text(container, SWT.PASSWORD|SWT.BORDER);
		passText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		passText.setText(proxyPass);
		
		comboBox.add("https://bc2.server.example:8081/");
		comboBox.add("https://bc1.server.example:8081/");
		comboBox.add("https://192.168.0.3:8081/");
		comboBox.add("http://192.168.0.3:8080/");
		// Selects the first preset, then a non-null stored server replaces the text; that server
		// need not be one of the presets.
		comboBox.select(0); //выбор первого значения
		if (server != null) comboBox.setText(server); // the address in use, when there is one
		
		// The tab order covers only the proxy controls; the address combo is left out.
		container.setTabList(new Control[]{proxyCheckBox, proxyServerText, portSpinner, loginText, passText});
		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);		        
        createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = this.getShell();		
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
        int y = bounds.y + (bounds.height - initialSize.y) / 2;
        return new Point(x, y);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/lock.png"));
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			try
			{
				boolean okSet = true;
		        // Only a blank or whitespace-only address is rejected; the address is not checked
		        // in any other way.
		        if(comboBox.getText().toString().trim().isEmpty())
		        {
		        	MessageDialog.openError(getShell(), "Ошибка", "Ошибка!!!\nСервер банка не определен!");
		            okSet = false;
		            return;
		        }
		        // The proxy host and port are checked only when the box is ticked. When it is
		        // unticked, whatever is in those fields is still saved.
		        if(proxyCheckBox.getSelection())
		        {
		            if(proxyServerText.getText().trim().isEmpty())
		            {
		            	MessageDialog.openError(getShell(), "Ошибка", "Ошибка!!!\nПрокси-сервер не определен!");
		                okSet = false;
		                return;
		            }
		            if(portSpinner.getSelection() == 0)
		            {
		            	MessageDialog.openError(getShell(), "Ошибка", "Ошибка!!!\nПорт проски-сервера не может быть нулевым!");
		                okSet = false;
		                return;
		            }
		        }
		        // Each failing check returns above, so reaching this line means every check
		        // passed. The combo text is stored as typed, without trimming.
		        if(okSet) setConnection(comboBox.getText(), proxyCheckBox.getSelection(), proxyServerText.getText(), portSpinner.getSelection(), loginText.getText(), passText.getText());
			}
	        catch(Exception ex)
	        {
	        	// Any exception is shown as its toString text, and the dialog stays open.
	        	MessageDialog.openError(getShell(), "Ошибка", ex.toString());
	            return;
	        }
		}
		// Reached for Cancel, and for OK after a successful save.
		super.buttonPressed(buttonId);
	}
}
