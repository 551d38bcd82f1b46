/*
 * Asks for a password in a dialog that shows the caller's title as a label above a labelled masked
 * field, with the plugin's bank icon on the window. OK starts disabled and is enabled by the first
 * key release in the field. The typed text is copied into pass only on OK, so getPass returns an
 * empty string after Cancel or before OK.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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

public class PassDialog2 extends Dialog {

	/**
	 * Starts empty, so this value alone cannot tell Cancel apart from an empty password.
	 */
	private String pass = ""; //$NON-NLS-1$
	private Text passText1;
	private Button okButton;
	private Label titleLabel;
	private String title;
	
	
	

	public PassDialog2(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
		pass = "";
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);

		final Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 1;
		composite.setLayout(gridLayout_1);
		
		titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		titleLabel.setText(title);

		final Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout gridLayout_1_1 = new GridLayout();
		gridLayout_1_1.numColumns = 2;
		composite_1.setLayout(gridLayout_1_1);
		
		Label label = new Label(composite_1, SWT.NONE);
		label.setText("Пароль:"); //$NON-NLS-1$
		
		passText1 = new Text(composite_1, SWT.PASSWORD | SWT.BORDER);
		final GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_text.widthHint = 100;
		passText1.setLayoutData(gd_text);
		// Any key release enables OK, including keys that add no character, and nothing disables
		// it again, so OK can be pressed with an empty or cleared field. okButton is already set
		// by then, because JFace builds the dialog area before the button bar and key events
		// arrive only after both exist.
		passText1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				okButton.setEnabled(true);
			}
		});
		passText1.setFocus();
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true); //$NON-NLS-1$
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false); //$NON-NLS-1$
	}


	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor monitor = shell.getMonitor();
		Rectangle monitorArea = monitor.getBounds();

		// Centers the dialog on the shell's monitor. For example, a 250 by 150 dialog on a 1920 by
		// 1080 monitor at (0,0) gets (835, 465).
		int x = monitorArea.x + (monitorArea.width - initialSize.x) / 2;
		int y = monitorArea.y + (monitorArea.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/bank16.gif")); //$NON-NLS-1$
	}
	
	public String getPass() {
		return pass;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			pass = passText1.getText();	
		}
		super.buttonPressed(buttonId);
	}
	


}
