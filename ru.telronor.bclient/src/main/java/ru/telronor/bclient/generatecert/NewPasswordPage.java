/*
 * Wizard page that asks twice for the password of a new key and lets the wizard advance only when
 * both entries match and have at least eight characters. Both fields run the same key-release
 * check, which sets page completion and shows or hides a mismatch label. getPass returns the
 * preset password when one was supplied, otherwise the text of the first field.
 */
package ru.telronor.bclient.generatecert;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewPasswordPage extends WizardPage {

	private Composite container;

	private Text passText1;

	private Text passText2;

	private Label stateLabel;

	private Label passLabel;

	private Label repeatPassLabel;

	/**
	 * Preset password; when it is non-empty, getPass returns it instead of the typed text. It must
	 * not be null, since getPass calls isEmpty on it.
	 */
	private String default_pass;

	public NewPasswordPage(int step, String default_pass) {

		super("Sekond Page");
		setDescription("Введите пароль нового ключа");
		setTitle("Запрос нового ключа");
		this.default_pass = default_pass;

	}

	// Создание контейнера
	@Override
	public void createControl(Composite parent) {
		// Create the root composite
		container = new Composite(parent, SWT.NONE);

		// Two columns: label and password field
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		setControl(container);

		this.passLabel = new Label(container, SWT.NONE);
		this.passLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER,
				false, false, 1, 1));
		passLabel.setText("пароль");

		// pass box
		this.passText1 = new Text(container, SWT.BORDER | SWT.PASSWORD);
		final GridData gd_text = new GridData(SWT.BEGINNING, SWT.CENTER, true, false,
				1, 1);
		gd_text.widthHint = 150;
		passText1.setLayoutData(gd_text);
		passText1.setFocus();
		passText1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// A length over 7 means at least eight characters: "abcdefgh" in both fields
				// completes the page, while "abcdefg" does not. The second field's length needs no
				// check of its own, because equality already implies it.
				if (passText1.getText().length() > 7
						&& passText1.getText().equals(passText2.getText())) {
					setPageComplete(true);
				} else {
					setPageComplete(false);
				}
				// The warning appears only once both entries reach eight characters, so it stays
				// hidden while the repeat is still being typed.
				if (passText1.getText().length() > 7
						&& passText2.getText().length() > 7
						&& !passText1.getText().equals(passText2.getText()))
				{
					stateLabel.setText("* Пароли не совпадают");
					stateLabel.setVisible(true);
				} else {
					stateLabel.setVisible(false);
				}
			}
		});

		this.repeatPassLabel = new Label(container, SWT.NONE);
		this.repeatPassLabel.setLayoutData(new GridData(SWT.END,
				SWT.CENTER, false, false, 1, 1));
		repeatPassLabel.setText(" повтор пароля");

		// pass box
		this.passText2 = new Text(container, SWT.BORDER | SWT.PASSWORD);
		final GridData gd_text2 = new GridData(SWT.BEGINNING, SWT.CENTER, true,
				false, 1, 1);
		gd_text2.widthHint = 150;
		passText2.setLayoutData(gd_text2);
		// Repeats the first field's check, so an edit in either field re-evaluates the pair.
		passText2.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (passText1.getText().length() > 7
						&& passText1.getText().equals(passText2.getText())) {
					setPageComplete(true);
				} else {
					setPageComplete(false);
				}
				if (passText1.getText().length() > 7
						&& passText2.getText().length() > 7
						&& !passText1.getText().equals(passText2.getText())) {
					stateLabel.setText("* Пароли не совпадают");
					stateLabel.setVisible(true);
				} else {
					stateLabel.setVisible(false);
				}

			}
		});

		// empty cell
		new Label(container, SWT.NONE);
		// *** invalid state
		this.stateLabel = new Label(container, SWT.NONE);
		// The listeners above read stateLabel only when a key is released, after this assignment
		// has run. The page starts incomplete until a valid pair is typed.
		stateLabel.setText("* Пароли не совпадают");
		stateLabel.setVisible(false);
		setPageComplete(false);
	}

	protected String getPass() {
		// With a preset password the typed text is ignored here, even though the page still needed
		// a matching pair to complete.
		if (default_pass.isEmpty())
			return passText1.getText();
		else
			return default_pass;
	}

}
