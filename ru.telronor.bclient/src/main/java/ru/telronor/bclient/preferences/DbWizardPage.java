/*
 * Wizard page that asks whether to create a new empty database or select an existing one, and
 * shows the target folder read-only. Callers set the folder with setNewPath before the page's
 * control is built. They then read the choice as a Selection constant through getSelection.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.Utils;

public class DbWizardPage extends WizardPage {
	private Text newPathText;
	private Button newDbButton;
	/**
	 * Must be called before createControl, because the text field copies the value once and is
	 * never updated afterwards.
	 */
	public void setNewPath(String newPath) {
		this.newPath = newPath;
	}

	private String newPath;
	
	public DbWizardPage() {
		super("DbWizardPage");
		setTitle("Мастер настройки БД");
		setDescription("Мастер настройки БД поможет установить новую БД, " +
				"перенести старую в другую папку");
		setImageDescriptor(
			ResourceManager.getPluginImageDescriptor(
				BcPlugin.getDefault(), "icons/db_large.png"));
	}

	
	public void createControl(Composite parent) {
		// Children are placed with fixed pixel bounds, since the container is given no layout.
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		
		Label lblCtl = new Label(container, SWT.NONE);
		lblCtl.setText("Новая папка:");
		lblCtl.setBounds(24, 10, 74, 14);

		newPathText = new Text(container, SWT.NONE);
		newPathText.setEditable(false);
		newPathText.setBounds(104, 10, 368, 25);
		newPathText.setText(Utils.safeString(newPath));
		
		newDbButton = new Button(container, SWT.RADIO);
		newDbButton.setBounds(24, 47, 432, 17);
		newDbButton.setText("Создать новую чистую БД.");
		
		Label label = new Label(container, SWT.NONE);
		label.setText(" (Внимание! Все имеющиеся документы будут потеряны)");
		label.setBounds(34, 70, 396, 14);
		
		// Both radios sit in the same container, so SWT makes them mutually exclusive; neither
		// starts selected.
		Button selectExistingButton = new Button(container, SWT.RADIO);
		selectExistingButton.setText("Выбрать существующую БД");
		selectExistingButton.setBounds(24, 97, 448, 17);
	}

	/**
	 * Returns CREATE_NEW only when the new-database radio is selected. Any other state, including
	 * no selection at all, yields SELECT_EXISTING. Call it only after createControl has built the
	 * buttons.
	 */
	public int getSelection() {
		if (newDbButton.getSelection()) {
			return Selection.CREATE_NEW;
		}
		return Selection.SELECT_EXISTING;
	}
	
	public interface Selection {
		int CREATE_NEW = 1;
		int SELECT_EXISTING = 2;
	}
}
