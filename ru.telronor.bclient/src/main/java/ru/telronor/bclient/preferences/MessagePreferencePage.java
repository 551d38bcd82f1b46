/*
 * Preference page for receiving messages: the maximum message age in days, the maximum number of
 * messages per connection session, and the folder for attached files. init binds the page to the
 * plugin's preference store and sets its title and icon. createContents builds the widgets and
 * fills them from the letter_age, letter_sum and letter_files_in keys, and performOk writes the
 * widget values back to those keys. performOk reaches the store through getPreferenceStore, so it
 * depends on init having set it.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.BcPlugin;

/**
 *  страничка настроек Сообщений
 *
 */
public class MessagePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Log log = LogFactory.getLog(MessagePreferencePage.class);
	/**
	 * The widgets are kept as fields so that performOk can read their values after createContents
	 * has built them.
	 */
	private Spinner spinnerAge;
	private Spinner spinnerSum;
	private BcPlugin plugin = BcPlugin.getDefault();
	private Text inFilesDir;

	@Override
	public Control createContents(Composite parent) {
		final Composite container = new Composite(parent, SWT.NULL);
		GridLayout gl_container = new GridLayout();
		container.setLayout(gl_container);

		final IPreferenceStore store = plugin.getPreferenceStore();

		Group messageGroup = new Group(container, SWT.NONE);
		messageGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		messageGroup.setText("Получение сообщений");
		GridLayout gl_messageGroup = new GridLayout();
		gl_messageGroup.numColumns = 2;
		messageGroup.setLayout(gl_messageGroup);

		Label lblNewLabel1 = new Label(messageGroup, SWT.NONE);
		lblNewLabel1.setText("Не старше (дн.)");

		spinnerAge = new Spinner(messageGroup, SWT.BORDER);
		spinnerAge.setSelection(store.getInt("letter_age"));
		// The minimum is set after the stored value. A stored 0, which getInt returns for an unset
		// key, is therefore raised to 1 by the spinner.
		spinnerAge.setMinimum(1);

		Label lblNewLabel2 = new Label(messageGroup, SWT.NONE);
		lblNewLabel2.setText("За один сеанс связи не больше (сбщ.)");

		spinnerSum = new Spinner(messageGroup, SWT.BORDER);
		spinnerSum.setSelection(store.getInt("letter_sum"));
		spinnerSum.setMinimum(1);
		
		Label lblNewLabel3 = new Label(messageGroup, SWT.NONE);
		lblNewLabel3.setText("Папка для вложенных файлов");

		inFilesDir = new Text(messageGroup, SWT.BORDER);
		inFilesDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		inFilesDir.setText(store.getString("letter_files_in"));

		return container;
	}

	public void init(IWorkbench workbench) {
		IPreferenceStore store = plugin.getPreferenceStore();
		setPreferenceStore(store);
		setTitle("Настройки сообщений");
		setImageDescriptor(ResourceManager.getPluginImageDescriptor(plugin,"icons/network.png"));
	}

	@Override
	public boolean performOk() {
		boolean isOk = super.performOk();
		if (isOk) {
			IPreferenceStore store = getPreferenceStore();
			// The spinner's text is stored as a string, and createContents reads it back with
			// getInt.
			store.setValue("letter_sum",spinnerSum.getText());
			store.setValue("letter_age",spinnerAge.getText());
			// путь к папке сохраняется с завершающим разделителем
			if (inFilesDir.getText().isEmpty() || inFilesDir.getText().substring(inFilesDir.getText().length()-1).equals("\\") || inFilesDir.getText().substring(inFilesDir.getText().length()-1).equals("/")) {
				// An empty path, or one that already ends in a backslash or a slash, is stored
				// unchanged. For example, "files/in/" stays as it is.
				store.setValue("letter_files_in",inFilesDir.getText());
			} else {
				// Otherwise a backslash is appended. For example, "files\in" becomes "files\in\".
				store.setValue("letter_files_in",inFilesDir.getText()+"\\");
			}
		}
		
		// Returns the base result, so nothing is written when the base class rejects the page.
		return isOk;
	}
}
