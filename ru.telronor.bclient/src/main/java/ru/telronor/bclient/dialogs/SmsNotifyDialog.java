/*
 * A dialog that asks for a phone number for SMS notifications and records the user's choice as a
 * letter. createDialogArea shows the caller's text above a number field. On OK, buttonPressed
 * checks the number's length first. Both OK and Cancel then go through sendMessageToBank, which
 * saves a Letter through the shared LetProvider and runs SignDoc on the stored document. Only
 * after that does the base class close the dialog. Because blocking is turned off, open() returns
 * without waiting for a button.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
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

import ru.telronor.bclient.commands.SignDoc;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.Letter;

public class SmsNotifyDialog extends Dialog {
	private String title;
	private Text numbertext;
	private Text text;
	private LetProvider provider = LetProvider.getProvider();
	private Button noButton;
	private Button yesButton;
	
	public SmsNotifyDialog(Shell parentShell,String title)
	{
		super(parentShell);
		// setShellStyle replaces the default Dialog shell style rather than adding to it, so the
		// shell gets only the modal flag and none of the default trim flags.
		setShellStyle(SWT.APPLICATION_MODAL);
		setBlockOnOpen(false);
		this.title=title;
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);
		
		// This read-only field shows the constructor's title string as body text; the 108 px
		// height hint leaves room for a multi-line message.
		text = new Text(container, SWT.READ_ONLY);
		text.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		GridData gd_bodyText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_bodyText.heightHint = 108;
		text.setLayoutData(gd_bodyText);
		
		Composite composite_2  = new Composite(container, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns=2;
		composite_2.setLayout(gridLayout_2);
		
		Label label = new Label(composite_2, SWT.NONE);
		label.setText("Номер телефона СМС-уведомления:");
		
		numbertext = new Text(composite_2, SWT.BORDER);
		GridData gd_label = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_label.widthHint = 100;
		numbertext.setLayoutData(gd_label);
		numbertext.setFocus();
									
		// The title goes into the body text here, not into the shell caption.
		text.setText(title);

		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		yesButton=createButton(parent, IDialogConstants.OK_ID, "Подписать и отправить",
				true);
		yesButton.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.BOLD));
		yesButton.setEnabled(true);
		noButton=createButton(parent, IDialogConstants.CANCEL_ID, "Отказ от услуги",
				false);
		noButton.setEnabled(true);
	}
	
	/**
	 * Builds a letter with a fixed recipient, subject, status "новый" and inout value 2. It saves
	 * the letter, reloads it by the returned oid and passes it to SignDoc. Any exception goes to
	 * ExceptionHandler, and the dialog still closes afterwards because buttonPressed calls super
	 * regardless.
	 */
	private void sendMessageToBank(String text)
	{
		try {
			Letter let = new Letter();
			let.setLetDate(new Date());
			let.setBody(text);
			let.setRecipient("phone_usb");
			let.setSubject("Настройка безопасности");
			// The account comes from the default payer. If that lookup throws, or hands back a
			// payer whose chained getters fail, the catch below handles it and nothing is saved.
			let.setAccount(PayerDictProvider.getProvider().getDefaultPayer(true).getAccount().getNumber());
			let.setStatus("новый");
			let.setInout(2);
			
			// The oid returned by save is used to fetch the stored document, so SignDoc signs what
			// the provider persisted.
			String oid = provider.save(let);		
			SignDoc signDoc = new SignDoc(getShell());
			
			signDoc.execute(provider.getDocsByOid(oid));
			
		} catch (Exception de) {
			ExceptionHandler.handleException(de);
		}
	}
	
	/**
	 * Centres the dialog on the monitor that holds its shell. For example, bounds 0,0,1920x1080
	 * and a size of 400x300 give (760, 390).
	 */
	protected Point getInitialLocation(Point initialSize) {
		
		Shell shell  = this.getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();

		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		
		return new Point(x, y);
	}
	@Override
	protected void configureShell(Shell newShell) {	
		// The icon is set before super.configureShell, which applies the rest of the shell setup.
		newShell.setImage(ResourceManager.getPluginImage("ru.telronor.bclient", "icons/doc.png"));
		super.configureShell(newShell);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Only 11 or 12 characters pass this check: 10 fails the first test and 13 fails the
			// second. On failure it shows an error and returns before super, so the dialog stays
			// open for correction.
			if (numbertext.getText().length() <= 10 || numbertext.getText().length() >= 13)
			{
				MessageDialog.openError(getShell(), "Ошибка", "Длина номера телефона должна быть 11 или 12 символов");
				return;
			}
			
			sendMessageToBank("Номер телефона услуги СМС-уведомления: "+numbertext.getText());
		}
		// Cancel also sends a letter, so pressing it records a refusal of the service instead of
		// simply closing.
		if (buttonId == IDialogConstants.CANCEL_ID) {	
			sendMessageToBank("Отказ от СМС-уведомления");
		}
		
		
		// The base implementation closes the dialog with the OK or Cancel return code.
		super.buttonPressed(buttonId);
	}

}
