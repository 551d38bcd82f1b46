/*
 * Asks for a new password twice, and enables OK only when the first entry is longer than 7
 * characters and both entries are equal. Both fields share one key-release check that toggles the
 * OK button and a red mismatch label. When OK is pressed with equal entries, the text is copied
 * into the pass field, which the caller reads through getPass after the dialog closes. The shell
 * takes its title from the constructor and is centred on its monitor.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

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

public class PassPassDialog extends Dialog {

	// Пароль
	private String pass="";
	// Тексты
	private Text passText2;
	private Text passText1;
	// Лейбл для сообщения об ошибке 
	private Label stateLabel;
	// Кнопки
	private Button okButton;
	// Заголовок диалога;
	private String title;

	/**
	 * The title is only stored here and is applied to the shell later in configureShell.
	 */
	public PassPassDialog(Shell parentShell,String title) {
		super(parentShell);
		this.title=title;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);
		

		// Контейнер для заголовка
		Composite top = new Composite(container, SWT.NONE);
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		top.setLayoutData(gridData);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 1;
		top.setLayout(gridLayout2);

// Контейнер для ввода пароля
		Composite passComposite = new Composite(container, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false);
		passComposite.setLayoutData(gd_composite);
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 2;
		passComposite.setLayout(gridLayout3);
// Ввод пароля
		// Лейбл	
		Label passLabel1 = new Label(passComposite, SWT.NONE);
		passLabel1.setText("Пароль:");
		// Поле редактирования
		passText1 = new Text(passComposite, SWT.BORDER|SWT.PASSWORD);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_text.widthHint = 100;
		passText1.setLayoutData(gd_text);
		passText1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				
				// The same check is repeated in the second field's listener, so the state follows
				// whichever field was edited. For example, "abcdefgh" (8 characters) in both
				// fields enables OK, while "abcdefg" (7 characters) in both keeps it disabled.
				if((passText1.getText().length()> 7)&&(passText1.getText().equals(passText2.getText()))){
					
					okButton.setEnabled(true);
				} else {
					
					okButton.setEnabled(false);
				};
				
				// The mismatch message appears only when both entries are already longer than 7
				// characters and differ. While the second entry is still 7 characters or fewer, no
				// message is shown even if the texts differ.
				if((passText1.getText().length()> 7)&&(passText2.getText().length()> 7)&&(!passText1.getText().equals(passText2.getText()))){
					
					stateLabel.setText("* Пароли не совпадают");
					stateLabel.setVisible(true);
				} else{
					
					stateLabel.setVisible(false);
				};
		
			}
		});
		// Puts the cursor in the first field when the dialog opens.
		passText1.setFocus();

		// Лейбл	
		Label passLabel2 = new Label(passComposite, SWT.NONE);
		passLabel2.setText("Повтор пароля:");

		// Поле редактирования
		passText2 = new Text(passComposite, SWT.BORDER|SWT.PASSWORD);
		passText2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passText2.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				
				// Mirrors the first field's checks so that editing the repeat field also updates
				// the button and the label.
				if((passText1.getText().length()> 7)&&(passText1.getText().equals(passText2.getText()))){
					
					okButton.setEnabled(true);
				} else{
					
					okButton.setEnabled(false);
				};
				
				if((passText1.getText().length()> 7)&&(passText2.getText().length()> 7)&&(!passText1.getText().equals(passText2.getText()))){
					
					stateLabel.setText("* Пароли не совпадают");
					stateLabel.setVisible(true);
				} else{
					
					stateLabel.setVisible(false);
				};
		
			}
		});
		
		// Created after both listeners are registered, but the listeners read it only on a key
		// event, and by then it exists. It starts with its text set and hidden, and the listeners
		// only toggle its visibility.
		stateLabel = new Label(container, SWT.NONE);
		stateLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		stateLabel.setText("* Пароли не совпадают");
		stateLabel.setVisible(false);
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		okButton = createButton(parent, IDialogConstants.OK_ID, "Войти",
				true);
		okButton.setText("ОК");
		// OK starts disabled, so the only way to enable it is the key-release check, which
		// requires length and equality.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Отмена", false);
	}

	@Override
	// метод для позиции
	protected Point getInitialLocation(Point initialSize) {
		// Получить текущий дисплей
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();

		// Посчитать, где будет, чтобы оказаться по центру
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;

		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		// Назначить текст оболочки
		newShell.setText(title);
		super.configureShell(newShell);
		// Назначить иконку оболочки
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(),
				"icons/bank16.gif"));

	}
	
	// Получить пароль для сохранения
	public String getPass(){
		return pass;
	}

	protected void buttonPressed(int buttonId) {
		// The length rule is enforced only through the button's enabled state, and here only
		// equality is checked again before the text is copied.
		if(buttonId == OK){
				
				if(passText1.getText().equals(passText2.getText())){
				
					pass = passText1.getText();
				};
			
		};
		// The inherited handling runs for every button, so the dialog closes with the matching
		// return code after pass has been set.
		super.buttonPressed(buttonId);
	};
} // Конец главного класса
