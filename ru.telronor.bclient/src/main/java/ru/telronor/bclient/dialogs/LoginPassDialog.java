/*
 * Asks for the login and password issued by the bank, pre-filled with the values passed in. Each
 * field's modify listener copies its text into the matching field and then re-checks whether OK
 * may be enabled. getLogin and getPass therefore return the last edit even after the widgets are
 * disposed. The OK button is made in createButtonsForButtonBar, after the text fields already
 * exist.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;

public class LoginPassDialog extends Dialog {	
	
	BcPlugin plugin = BcPlugin.getDefault();	
	/**
	 * Both start as the constructor arguments and follow every edit, whether the dialog ends with
	 * OK or Cancel.
	 */
	private String login = "";
	private String pass = "";
	private Text passText;
	private Text loginText;
	/**
	 * Created after createDialogArea, so it may only be touched from the modify listeners, which
	 * fire once the user edits a field.
	 */
	private Button okButton;
	private Label titleLabel;
	
	
	public LoginPassDialog(Shell parentShell, String login, String pass) {
		super(parentShell);
		this.login = login;
		this.pass = pass;
	}
	
	/**
	 * OK is enabled only when both fields are non-empty, so a login with an empty password
	 * disables it.
	 */
	private void updateOkButton() {
		okButton.setEnabled(!pass.equals("") && !login.equals(""));
	}	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		// One column holds the title above a nested two-column grid of labels and fields.
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);

	    titleLabel = new Label(container, SWT.NONE);
	    titleLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
	    titleLabel.setText("Введите данные, выданные банком при регистрации");
	    Composite secondComposite= new Composite(container, SWT.NONE);
	    secondComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,true, false));
	    final GridLayout loginGridLayout = new GridLayout();
	    loginGridLayout.numColumns = 2;
	    secondComposite.setLayout(loginGridLayout);	    
		
		// Надпись "Логин"
		Label loginLabel = new Label(secondComposite, SWT.NONE);
		loginLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    loginLabel.setText("Логин:");
	    
		// поле ввода логина
		loginText = new Text(secondComposite, SWT.BORDER);
		final GridData gd_loginText = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_loginText.widthHint = 150;
		loginText.setLayoutData(gd_loginText);
		// The text is set before the listener is attached, so no modify event reaches
		// updateOkButton before okButton exists.
		loginText.setText(login);
		loginText.addModifyListener(new ModifyListener() {
		               public void modifyText(final ModifyEvent e) {
		            	 login = loginText.getText();
		            	 updateOkButton();
		               }
		             });
		
		// Надпись "Пароль"
		Label passLabel = new Label(secondComposite, SWT.NONE);
		passLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    passLabel.setText("Пароль:");


		// поле ввода пароля
		passText = new Text(secondComposite, SWT.BORDER | SWT.PASSWORD);
		passText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Same ordering as the login field: text first, listener after.
		passText.setText(pass);
		passText.addModifyListener(new ModifyListener() {
		               public void modifyText(final ModifyEvent e) {
		            	 pass = passText.getText();
		            	 updateOkButton();
		               }
		             });				

		// Focus starts on the login field.
		loginText.setFocus();
		
		return container;
	}

	// At the bottom of the dialog
	protected void createButtonsForButtonBar(Composite parent) {
		// The handle is kept so updateOkButton can enable or disable the button.
		okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);		
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);		
	}
	
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the shell's monitor, with the same arithmetic as in LoginDialog.
		int x  = bounds.x + (bounds.width - initialSize.x) / 2;
		int y  = bounds.y  + (bounds.height - initialSize.y) / 2;
		return new Point(x,y);	    
	}

	@Override
	protected void configureShell(Shell newShell) {
	   super.configureShell(newShell);
	   newShell.setText("Пожалуйста, авторизуйтесь");
	   newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/bank16.gif"));
	}
	
	/**
	 * Mode constants with the same values as in LoginDialog.
	 */
	public interface LoginDialogMode {
		public final static int LOGIN = 0;
		public final static int SIGN = 1;		
	}

	/**
	 * Returns the last typed value whichever button closed the dialog; callers tell OK from Cancel
	 * by the result of open.
	 */
	public String getLogin() {
		return login;
	}

	public String getPass() {
		return pass;
	}	
}
