/*
 * Asks for a confirmation code under a caption passed in by the caller, and keeps what was typed
 * once OK is pressed. The caption is shown in a label above an empty text field, and
 * getConfirmCode returns the stored code after the dialog closes.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.common.Globals;

public class ConfirmDocumentsDialog extends Dialog 
{
	private String confirm_code;
	private String title;
	private Label number_text;
	private Text code_text;	
	
	public ConfirmDocumentsDialog(Shell parentShell, String title) {
		super(parentShell);
		// Replaces the default dialog shell style with SWT.CLOSE alone.
		setShellStyle(SWT.CLOSE);
		this.title = title;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {		
		Application application = (Application)Globals.getApplication();
		
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);
		
		// spacer
		new Label(container, SWT.NONE);
			
		// Shows the caller's title text, centred above the code field.
		number_text = new Label(container, SWT.READ_ONLY);
		number_text.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		number_text.setText(title);
			
		// Starts empty each time the dialog area is built.
		code_text = new Text(container, SWT.BORDER);
		GridData gd_code_text = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_code_text.widthHint = 126;
		code_text.setLayoutData(gd_code_text);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter in the code field submits it.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);		        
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
        newShell.setText("Подтверждение документов");
        // The icon is loaded from the icons folder of the ru.telronor.bclient plugin.
        newShell.setImage(ResourceManager.getPluginImage("ru.telronor.bclient", "icons/key.png"));
        super.configureShell(newShell);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel closes without storing a code; any id other than OK or Cancel does nothing.
		if (buttonId == IDialogConstants.CANCEL_ID)
			super.buttonPressed(buttonId);
		if (buttonId == IDialogConstants.OK_ID) {
			// The text is stored exactly as typed, even if it is empty; nothing checks it.
			confirm_code = code_text.getText();
			super.buttonPressed(buttonId);
		}
			
	}
	
	/**
	 * Null until OK is pressed, so a null result also means Cancel or closing the window.
	 */
	public String getConfirmCode(){
		return confirm_code;
	}
}
