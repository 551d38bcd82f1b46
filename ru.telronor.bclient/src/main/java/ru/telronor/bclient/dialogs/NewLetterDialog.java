/*
 * Edits an outgoing letter in a modal JFace dialog. The constructor takes an existing Letter or
 * makes a blank one, and createDialogArea fills the recipient, subject, body and attachment
 * widgets from it and looks up an account. Pressing OK copies the form back into that same Letter
 * through updateMsg. The attachment button records the picked file in sendFileName and
 * pathSendFileName, which updateMsg later reads and hashes. Read-only mode, set with setReadOnly
 * before or after the buttons exist, disables OK and skips the copy, and callers read the result
 * with getLet after the dialog closes.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.VerificationStatus;

public class NewLetterDialog extends Dialog {

	
	private Text textSubject;
	private Combo combo;
	private Text bodyText;
	private Text textFile;
	private Button okButton = null;
	
	/**
	 * The letter being edited. When the caller passed one in, it is the caller's own object, so
	 * updateMsg changes it in place and getLet returns it.
	 */
	private Letter let;
	private PayerDictProvider payerProvider = PayerDictProvider.getProvider();
	/**
	 * Account that updateMsg copies into the letter: the letter's own account, or else the default
	 * payer's account number looked up in createDialogArea.
	 */
	private String account = null;
	private boolean readOnly = false;
	private static final String SELECT_FILE = "(Выберите файл)"; //$NON-NLS-1$
	/**
	 * Name of the attachment picked in this dialog, without its folder. It holds SELECT_FILE until
	 * a file is chosen, and updateMsg attaches a file only when the value differs.
	 */
	private String sendFileName = SELECT_FILE;
	/**
	 * Full path of the picked attachment, used to open the file for hashing and as the start
	 * folder for the next pick.
	 */
	private String pathSendFileName = "";
	private ArrayList<String> addressBook;

	
	/**
	 * letIn may be null, in which case a new empty Letter is edited. addressBook must not be null,
	 * because createDialogArea reads its size.
	 */
	public NewLetterDialog(Shell parentShell, Letter letIn, ArrayList<String> addressBook) {
		super(parentShell);
		this.addressBook = addressBook;
		let = new Letter();
		if (letIn != null) {
			let = letIn;
		}
		
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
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

		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite_1.setLayout(gridLayout_1);

		Label label_1 = new Label(composite_1, SWT.NONE);
		label_1.setText("Кому:"); //$NON-NLS-1$

		
		combo = new Combo(composite_1, SWT.NONE);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Selects the address-book entry equal to the letter's recipient. With no match or no
		// recipient, index 0 stays selected, so a recipient missing from the list is replaced by
		// the first entry. With an empty address book, select(0) finds no item and the editable
		// combo starts blank.
		int ind = 0;
		int sel = 0;
		if (addressBook.size() > 0) {
			for (String recipient : addressBook) {
				combo.add(recipient);
				if (let.getRecipient() != null) {
					if (let.getRecipient().equals(recipient)) {					
						sel = ind;
					}				
				}
				ind ++;
			}
		}
		
		combo.select(sel);

		Label textSubjectLabel = new Label(composite_1, SWT.NONE);
		textSubjectLabel.setText("Тема:"); //$NON-NLS-1$

		textSubject = new Text(composite_1, SWT.BORDER);
		textSubject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (let.getSubject() != null) {
			textSubject.setText(let.getSubject());
		}
		

		Group group = new Group(container, SWT.NONE);
		group.setText("Сообщение"); //$NON-NLS-1$
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.numColumns = 1;
		group.setLayout(gridLayout_2);

		
		bodyText = new Text(group, SWT.BORDER | SWT.V_SCROLL);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.heightHint = 100;
		gridData.widthHint = 300;
		bodyText.setLayoutData(gridData);
		// The body holds at most 2500 characters, whether typed or set.
		bodyText.setTextLimit(2500);
		if (let.getBody() != null) {
			bodyText.setText(let.getBody());
		}

		Group group_1 = new Group(container, SWT.NONE);
		group_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 2;
		group_1.setLayout(gridLayout_3);
		group_1.setText("Вложения"); //$NON-NLS-1$

		final Button button = new Button(group_1, SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String[] { "*.*" }); //$NON-NLS-1$;
				// A start folder is set only after a file was picked earlier, and it is the parent
				// folder of that file's full path.
				if (sendFileName != null) {
					if (!sendFileName.equals(SELECT_FILE)) {
						fd.setFilterPath(new File(pathSendFileName).getParent());
					}
				}
				// open returns null on cancel, which leaves the previous choice in place.
				String chosenPath = fd.open();
				if (chosenPath != null) {
					pathSendFileName = chosenPath;
					sendFileName = fd.getFileName();
					textFile.setText(sendFileName);
				}
			}
		});

		button.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/add-window.png")); //$NON-NLS-1$

		textFile = new Text(group_1, SWT.BORDER | SWT.READ_ONLY);
		GridData gridData_1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textFile.setLayoutData(gridData_1);
		// A letter that already names a file shows that name, but sendFileName still holds
		// SELECT_FILE, so updateMsg leaves the letter's attachment fields alone unless a new file
		// is picked here.
		if (let.getSendFileName() != null) {
			textFile.setText(let.getSendFileName());
		} else {
			textFile.setText(sendFileName);
		}		
		// If the default-payer lookup throws DatabaseException, account stays null and updateMsg
		// stores null in the letter.
		account = let.getAccount();
		if (account == null) {
			try {
				account = payerProvider.getDefaultPayer(true).getAccount().getNumber();
			} catch (DatabaseException e) {
			}
		}
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true); //$NON-NLS-1$
		// readOnly may already have been set before the buttons were built, and this line applies
		// it.
		okButton.setEnabled(!readOnly);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false); //$NON-NLS-1$
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor monitor = shell.getMonitor();
		Rectangle monitorArea = monitor.getBounds();

		// Centers the dialog on the monitor that holds the shell. For example, a 400-pixel-wide
		// dialog on a monitor at x=1920 with width 1920 gets x = 1920 + (1920 - 400) / 2 = 2680.
		int x = monitorArea.x + (monitorArea.width - initialSize.x) / 2;
		int y = monitorArea.y + (monitorArea.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Редактирование нового сообщения"); //$NON-NLS-1$
	}

	// Обновляет данные в документе, основываясь на данных интерфейса.
	public boolean updateMsg() {
		// The placeholder subject is written into the field before validation, so it stays there
		// even when a later check refuses the form.
		if (textSubject.getText().trim().isEmpty()) {
			textSubject.setText("(без темы)");
		}
		// Each failed check shows a message and returns false before any field of let is set.
		if (combo.getText().trim().isEmpty()) {
			MessageDialog.openInformation(getShell(), "Внимание", "Ошибка, укажите адресат!");//$NON-NLS-2$
			return false;
		} 
		// An empty body is allowed only when the attachment field shows something other than
		// SELECT_FILE, and that includes a file name the letter already had.
		if (bodyText.getText().trim().isEmpty() && textFile.getText().equals(SELECT_FILE)) {
			MessageDialog.openInformation(getShell(), "Внимание",  "Нельзя отправить пустое сообщение!");//$NON-NLS-2$
			return false;
		}
		if (bodyText.getText().trim().isEmpty()) {
			bodyText.setText("");
		}	
		// Date, body, recipient, subject, account, status and direction are set from here on. If
		// reading the attachment fails below, these stay changed even though the method returns
		// false.
		let.setLetDate(new Date());
		let.setBody(bodyText.getText());
		let.setRecipient(combo.getText());
		let.setSubject(textSubject.getText());
		let.setAccount(account);
		let.setStatus("новый"); //$NON-NLS-1$
		let.setInout(0);
		
		if (!sendFileName.equals(SELECT_FILE)) {
			// A name of up to 50 characters is kept whole, and a longer one is cut to its first
			// 49; for example, 60 characters become 49.
			if (textFile.getText().length() > 50) {
				let.setSendFileName(textFile.getText().substring(0, 49));
			} else {
				let.setSendFileName(textFile.getText());	
			}
			
			let.setPathSendFile(pathSendFileName);
			// The whole file is read into memory, and the value from Utils.byteToMd5 is stored as
			// its hash. Any exception while reading or hashing shows an error and keeps the dialog
			// open.
			try {
				File file = new File(pathSendFileName);
	            byte[] buffer = Utils.getBytesFromFile(file);
				let.setHashFile(Utils.byteToMd5(buffer));
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "Ошибка", "Ошибка в прикрепленном файле!"); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
		}
		// Проверка ЭП
		// считаем что всё ок
		let.setVerificationStatus(VerificationStatus.OK);
		return true;
	}


	/**
	 * May be called before open. okButton is null until createButtonsForButtonBar runs, and that
	 * method then applies the stored flag.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (okButton != null) {
			okButton.setEnabled(!readOnly);
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The form is copied into the letter only for OK in editable mode; a refused form keeps
		// the dialog open. super then handles the button as usual.
		if (buttonId == IDialogConstants.OK_ID) {
			if (!readOnly && !updateMsg()) {
				return;
			}
		}
		super.buttonPressed(buttonId);
	}

	public Letter getLet() {
		return let;
	}
}
