/*
 * Builds a JFace wizard for a new key, choosing its pages by keyWorkMode: the key-type page unless
 * the mode is 3, the password page only in mode 1, and always the send page, which is handed both
 * other pages. When the wizard finishes, the send page's certificate path is copied so callers can
 * read it through getCertPath.
 */
package ru.telronor.bclient.generatecert;

import java.util.UUID;

import org.eclipse.jface.wizard.Wizard;

public class SertificateGenWizard extends Wizard {

	private NewPasswordPage passPage;
	private TypeKeyPage typePage;
	private SendRequestPage sendPage;	
	private String path="";
	private int keyWorkMode;
	
    public SertificateGenWizard(int keyWorkMode) {
        setNeedsProgressMonitor(true);
        this.keyWorkMode = keyWorkMode;
    }
     
    public void addPages() {
    	int i=0;
        String defalult_pass = "";
        // Every mode except 1 gets a random UUID as the default password, since the password page
        // is shown only in mode 1.
        if (keyWorkMode != 1){
        	defalult_pass = UUID.randomUUID().toString();
        }
       	typePage = new TypeKeyPage(i++);
       	passPage = new NewPasswordPage(i++, defalult_pass);
       	sendPage = new SendRequestPage(i++,typePage,passPage,keyWorkMode);
       	if (keyWorkMode != 3){
       		addPage(typePage);
       	}
        if (keyWorkMode == 1) addPage(passPage);
        addPage(sendPage);
    }
 
    public boolean performFinish() {
    	setCertPath(sendPage.getCertPath());
        return true;
    }

	public String getCertPath() {
		return path;
	}
	public void setCertPath(String path) {
		this.path = path;
	}
	
	public int getKeyWorkMode(){
		return keyWorkMode;
	}

}
