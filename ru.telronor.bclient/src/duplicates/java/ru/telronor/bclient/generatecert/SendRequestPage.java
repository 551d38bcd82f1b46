/*
 * Runs a wizard page that registers a key with a remote exchange service through one button whose
 * action depends on keyWorkMode and a step counter. In mode 3 one click sends the plugin's stored
 * certificate for registration. In other modes the first click collects subject data, generates a
 * key pair and sends a certificate request, and the next click fetches the issued certificate and
 * stores it with the private key. The key pair, keyId, login and password stay in fields between
 * clicks, so getCert depends on sendRequest having succeeded first. The page is marked complete
 * only after a successful send or save.
 */
package ru.telronor.bclient.generatecert;

import com.swtdesigner.ResourceManager;

import java.awt.Desktop;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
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

/**
 * Страница для отправки запроса на сервер.
 * Запрос будет удачно отправлен если заполнены все поля и данные верны.
 */
public class SendRequestPage extends WizardPage {
	private static String TITLE = "Новое хранилище ключей";
	
    private Composite container;
    private Button button;
    private static final String DN_DELIMITER = ", ";
         
    private BcPlugin plugin = BcPlugin.getDefault();
    private TypeKeyPage typePage;
    private NewPasswordPage passPage;
    // шаг - от единицы
    private int step=1; 
    /**
     * Millisecond timestamp set when the login dialog is confirmed; getCert asks the service for
     * this id and names the temporary .pem file after it.
     */
    private String keyId="";       
	private Shell shell;
	private CryptoUtils utils = new CryptoUtils();
	private KeyPair newKeyPair;
	/**
	 * Login and password are kept so each LoginPassDialog opens prefilled with the last values
	 * entered.
	 */
	private String pass="";
	private String login="";
	private Button editServiceButton;
	private int keyWorkMode;
	private UUID uuid;
	/**
	 * Stays empty unless getCert saves a .p12 file in mode 1; getCertPath returns it.
	 */
	private String path = "";
	
    private ICryptoModule cm = CryptoModuleBcFactory.getInstance();
    private ExchangeFactory factory;
    private IExchange exch;
    
    /**
     * Default service address, pushed into exch by setupService until the settings dialog replaces
     * it.
     */
    private String server="https://bc2.bank.example:8081/";
	private String proxyServer;
	private String proxyUser;
	private String proxyPass;
	private boolean proxycheck=false;
	private int proxyPort;

   
    /**
     * Create the page.
     */
    public SendRequestPage(int step, TypeKeyPage typePage,NewPasswordPage passPage, int keyWorkMode) {
        super("First Page");	
    	
    	factory = ExchangeFactory.getInstance();
        exch = factory.getImplementation();
        setDescription("Для отправки запроса нажмите на кнопку \"Отправить запрос в банк\".");
        setTitle("Регистрация нового ключа");
        
        this.typePage = typePage;
        this.passPage = passPage;
        this.keyWorkMode = keyWorkMode;
        // Called last because setupService dereferences exch, which is only assigned a few lines
        // above.
        setupService();
    }
 
    /**
     * Create contents of the page.
     */
    public void createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
         
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
         
        setControl(container);
       
        button = new Button(container, SWT.NONE);
        button.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		if(keyWorkMode == 3){
        			if(sendCertificate()){
        			step = 3;
        			button.setEnabled(false);
        			}
        		} else {
	        		// Step 2 is tested before step 1, so a successful sendRequest that sets step
	        		// to 2 does not also run getCert within the same click.
	        		if (step==2){
	        			if(getCert()){
	        			step = 3;
	        			button.setEnabled(false);
	        			}
	    			}
	    			if (step==1){ 			
	    				if (sendRequest()){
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
        	public void widgetSelected(SelectionEvent e) {
        		// The settings dialog opens only when the box becomes checked; unchecking leaves
        		// the current settings in place.
        		if (editServiceButton.getSelection()){ 
        			ConnectingSetDialog dialog = new ConnectingSetDialog(getShell(),server,proxycheck,proxyServer,proxyPort,proxyUser,proxyPass);
        			if (dialog.open() == Dialog.OK) {
        				// Array order: service URL, proxy flag where "1" enables it, proxy host,
        				// port text, user, password.
        				String res[]= dialog.getConnection();
        				server =  res[0];
        				proxycheck =  "1".equals(res[1]);
        				proxyServer =  res[2];
        				proxyPort =  Integer.parseInt(res[3]);
        				proxyUser =  res[4];
        				proxyPass =  res[5];
        				setupService();
        			}
    			}
        	}
        });
        editServiceButton.setText("Настройка сервиса");
        // Keeps the wizard from finishing until a certificate has been sent or stored.
        setPageComplete(false);
    }
	
    /**
     * Отправка на сервис запроса на регистрацию нового ключа
     */
	private boolean sendRequest() {
		
		Payer payer=null;
		
		shell = Display.getDefault().getActiveShell(); 	

		// задание параметров нового сертификата
		StringBuilder sbDN=new StringBuilder("C=RU").append(DN_DELIMITER);	
		// Cancelling this dialog aborts the whole step, and nothing is generated or sent.
		DistinguishedNameDialog dlg = new DistinguishedNameDialog(shell,null);
		if (dlg.open() == Window.OK) {
			payer=dlg.getPayer();
			// Plus signs and commas are removed because they separate attributes in a DN string;
			// for example "A, B+C" becomes "A BC".
			sbDN.append("ST=").append(payer.getSubject().replaceAll("\\+","").replaceAll(",","")).append(DN_DELIMITER);
			sbDN.append("L=").append(payer.getState().replaceAll("\\+","").replaceAll(",","")).append(DN_DELIMITER);
			sbDN.append("O=").append(payer.getName().replaceAll("\\+","").replaceAll(",","")).append(DN_DELIMITER);
			uuid = UUID.randomUUID();
			sbDN.append("CN=bclientYOBank/ИНН=").append(escapeDNText(payer.getInn()));
			// Owner name and post are joined by a space, then spaces become underscores and commas
			// are dropped; "Ivan Petrov" with "Director" gives "Ivan_Petrov_Director".
			if (payer.getKeyOwnerName().length()>0) sbDN.append("/ownerName=").append((payer.getKeyOwnerName()+" "+payer.getKeyOwnerPost()).replaceAll(" ","_").replaceAll(",",""));
			
			sbDN.append("/").append(escapeDNText(uuid.toString()));
			
			Binding binding = new Binding();
			try{
				// If the binding code cannot be read, the request is abandoned before any key pair
				// is generated.
				sbDN.append("/bindingCode=").append(binding.getBindingCode());
			} catch (Exception e){
				MessageDialog.openError(shell, TITLE, "Создание ключа невозможно: пустой идентификационный код!");
				return false;
			}
		}
		else{
			MessageDialog.openError(shell, TITLE, "Пользователь отказался от ввода данных!");
			return false;
		}

		
		System.out.println(" *** "+sbDN.toString());
		String dn=sbDN.toString();
		// Double quotes become two single quotes, so O="Alpha" is sent as O=''Alpha''.
		dn = dn.replaceAll("\"", "''");
		
		// формирование запроса и самого ключа  
		String keyRequest="";
		try {
			// The new key pair is kept in a field because getCert later signs with it and stores
			// its private key next to the issued certificate.
			newKeyPair = utils.generateKeyPair();		
			keyRequest = utils.createCertificateRequest(newKeyPair,dn,(typePage.getTypeCert() == 1)?true:false);		
		} catch (Exception e1) {
			MessageDialog.openError(shell, TITLE,  e1.getMessage());
			return false;
		}	
		
		// ввод логина/пароля по ДБО
		LoginPassDialog lpd = new LoginPassDialog(shell,login,pass);
		if (lpd.open() == Window.OK) {
			// keyId is assigned only once the login dialog is confirmed, so a cancelled login
			// leaves the previous id.
			keyId=Long.toString(new Date().getTime());
			pass=lpd.getPass();
			login=lpd.getLogin();
			
			try {
				AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm,newKeyPair.getPrivate());
				authData.setKeySerialNumber("");
				authData.setHwIdentCode("");
				// The password is sent as its Utils.md5 hash, not as typed.
				exch.sendKey(authData, login, Utils.md5(pass),keyId, keyRequest, Integer.toString(typePage.getTypeCert()),"","");
			} catch (Exception ex) {
				MessageDialog.openError(shell, TITLE,  "Запрос на новый ключ не отправлен: " +ex);
				return false;
			}

		}
		
		else return false;
		
		return true;
	}
	
	/**
	 * Метод для отпарвки запроса на сервис по регистрации сертификата
	 */
	private boolean sendCertificate(){
    		
    		shell = Display.getDefault().getActiveShell(); 
			// ввод логина/пароля по ДБО
			LoginPassDialog lpd = new LoginPassDialog(shell,login,pass);
			if (lpd.open() == Window.OK) {
				keyId=Long.toString(new Date().getTime());
				pass=lpd.getPass();
				login=lpd.getLogin();
				

		        try {
		        	// A fresh key pair is generated here only to build authentication data; unlike
		        	// sendRequest, the hardware code carries the plugin's binding code.
		        	newKeyPair = utils.generateKeyPair();
		        	AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, newKeyPair.getPrivate());
		        	authData.setKeySerialNumber("");
		        	authData.setHwIdentCode(plugin.getBindingCode());
		        	// сертификат в DER-кодировке
	    			byte[] cert=plugin.getSendX509().getEncoded();
	    			
	    			System.out.println("Размер посылаемых данных: "+cert.length);
	    			exch.sendCertificate(authData, login, Utils.md5(pass),keyId, cert,Integer.toString(typePage.getTypeCert()),"","");
				} catch (Exception ex) {
					MessageDialog.openError(shell, TITLE,  "Запрос на регистрацию сертификата не отправлен: " +ex);
					return false;
				}

				// Reached only after the send succeeds; a later print failure shows an error but
				// still completes the page and returns true.
				MessageDialog.openInformation(shell, TITLE, "Запрос на регистрацию сертификата отправлен.\nРаспечатайте печатную форму сертификата в двух экземплярах и\n" +
								 "привезите в банк заверенный подписью руководителя и печатью организации/ИП");
				
                 try {
                	 String fileName = utils.printCertificate2(plugin.getSendX509(),"out.txt");
                     Desktop.getDesktop().browse(new URI(fileName));
                 } catch (Exception e) { 
                	 MessageDialog.openError(shell, TITLE,  "Ошибка печати!");
                 }
                 setPageComplete(true);
				return true;
			} else return false;
	}
	
	/**
	 * Получить сертификат, сохранить .pem  и на его основе .p12 файлы
	 */
	private boolean getCert() {
		// An empty reply after a successful call means the bank has not processed the request yet.
		String sCert = "";
		
		// ввод логина/пароля по ДБО
		LoginPassDialog lpd = new LoginPassDialog(shell,login,pass);
		if (lpd.open() == Window.OK) {
			pass=lpd.getPass();
			login=lpd.getLogin();
			
			// получение сертификата от сервиса
			try {
				AuthenticationData authData = AuthenticationDataFactory.newRandomAuthenticationData(cm, newKeyPair.getPrivate());
				authData.setKeySerialNumber("");
				authData.setHwIdentCode("");
				sCert = exch.getKey(authData, login, Utils.md5(pass),keyId,"","");
			} catch (Exception ex) {
				MessageDialog.openError(shell, TITLE,  "Ошибка при получении сертификата: " +ex.getMessage());
				return false;
			}

			
			if (sCert.isEmpty()) {
				MessageDialog.openError(shell, TITLE,  "Ваш запрос не обработан, позвоните в банк!");
				return false;
			} else {
				
				// сохранение сертификата в файл в pem формате
				try{
					// The PEM text is written to keyId.pem in the working directory and read back
					// as an X509Certificate; a write error is only reported, and the exists check
					// below decides what follows.
					DataOutputStream otputStream = new DataOutputStream(new FileOutputStream(keyId+".pem"));
					otputStream.writeBytes(sCert);
					otputStream.flush();
					otputStream.close();
	
					} catch (Exception e){
					MessageDialog.openError(shell, TITLE,  "Ошибка сохранения ключа: " +e.getMessage());
				}
				
				File certFile= new File(keyId+".pem"); 										
				if (certFile.exists()){ 
					X509Certificate cert = null;
					try { 
						cert = utils.readCertFromFile(certFile);
						// The temporary file is deleted only after a successful read.
						certFile.delete();
						}
					catch (Exception e) {
						MessageDialog.openError(shell, TITLE,e.getMessage());
						return false;
					}
					
					try {

						// In mode 1 the user picks a .p12 path; cancelling returns false and
						// leaves step at 2 so the next click asks again.
						if (keyWorkMode == 1){
							FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
							saveDialog.setFileName("Key1.p12");
							saveDialog.setFilterExtensions(new String[] { "*.p12" });
							String fn = saveDialog.open();
							if (fn == null) return false;
							// The keystore password comes from the earlier NewPasswordPage.
							if (!CryptoUtils.saveKeyAndCert(newKeyPair.getPrivate(),cert,passPage.getPass().toCharArray(),fn,1,null)) {
								MessageDialog.openError(shell, TITLE, "Ошибка сохранения ключа!");
								return false;
							}
							
							path = fn;
						} else if(!CryptoUtils.saveKeyAndCert(newKeyPair.getPrivate(),cert,passPage.getPass().toCharArray(),null,3,"pass".toCharArray())){
							MessageDialog.openError(shell, TITLE, "Ошибка сохранения ключа!");
							return false;
						}							
                        
						 try {
							 
							 String fileName = utils.printCertificate(cert,"out.txt");
		                     Desktop.getDesktop().browse(new URI(fileName));

		                 } catch (Exception e) { 
	                	    
							MessageDialog.openError(shell, TITLE, "Ошибка печати!");
		                 }
		                 // As in sendCertificate, a print failure does not stop the page from
		                 // completing.
		                 setPageComplete(true);
					} 
					catch (Exception e) {
						MessageDialog.openError(shell, TITLE,  "Ошибка сохранения ключа: " +e.getMessage());
						return false;
					}
					return true;
				}
			}
		}
		else return false;
		// Reached when the .pem file does not exist after the write attempt.
		return false;
	}

	public String getCertPath(){
		return path;
	}
	
	/**
	 * Установка параметров сервиса - настройка. 
	 */			
	private void setupService() {
		
		// Applied to the shared exchange object at once, so later requests use these settings.
		exch.setServiceUrl(server);
		
		IExchange.ProxySettings proxySettings = new IExchange.ProxySettings();
		proxySettings.setEnabled(proxycheck);
		proxySettings.setHostName(proxyServer);
		proxySettings.setPort(proxyPort);
		proxySettings.setUser(proxyUser);
		proxySettings.setPassword(proxyPass);
		// Proxy settings are sent even when disabled; before the settings dialog is confirmed the
		// host, user and password fields are null and the port is 0.
		exch.setProxySettings(proxySettings);
	}
	
	private String escapeDNText(String dnStr){
		// Each comma becomes a space, for example "a,b" gives "a b"; plus signs are left as they
		// are.
		return dnStr.replace(',' , ' ');
		
	}
	
}
