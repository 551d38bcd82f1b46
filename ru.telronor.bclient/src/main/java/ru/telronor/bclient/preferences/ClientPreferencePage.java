/*
 * Edits client identity details (region, locality, name, INN, KPP, bank BIC and optionally the
 * main account) as field editors bound to the plugin's preference store. The base page loads and
 * stores the values. On OK the page rebuilds the application's bank from the saved settings
 * through Installation.setupClient.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.Installation;
import ru.telronor.bclient.InstallationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;

public class ClientPreferencePage extends FieldEditorPreferencePage 
									implements IWorkbenchPreferencePage {

	private BcPlugin plugin = BcPlugin.getDefault();
	private IPreferenceStore prefs;

	public ClientPreferencePage() {
		super(GRID);
		prefs = plugin.getPreferenceStore();
		setPreferenceStore(plugin.getPreferenceStore());
		setTitle("Информация клиента");
		setDescription("Общая информация о клиенте, реквизиты, счета");
		setImageDescriptor(
			ResourceManager.getPluginImageDescriptor(plugin, "icons/user.png"));
	}

	protected void createFieldEditors() {
		StringFieldEditor se;
		// The flag is read only once, while the editors are built, so a later change takes effect
		// only the next time the page is created.
		boolean enableAcc = prefs.getBoolean("not_access_ed101");
		se = new StringFieldEditor("subject", "Регион", getFieldEditorParent());
		se.setErrorMessage("Наименование субъекта должно быть заполнено");
		se.setEmptyStringAllowed(false);
		addField(se);
		se = new StringFieldEditor("state", "Населенный пункт", getFieldEditorParent());
		se.setErrorMessage("Наименование населенного пункта должно быть заполнено");
		se.setEmptyStringAllowed(false);
		addField(se);
		se = new StringFieldEditor("client_name", "Наименование", getFieldEditorParent());
		se.setErrorMessage("Наименование клиента/организации должно быть заполнено");
		se.setEmptyStringAllowed(false);
		addField(se);
		// The 10 and 12 passed here correspond to the 10–12 digit range named in the error text,
		// and an empty value is rejected.
		NumberStringFieldEditor ne = new NumberStringFieldEditor("client_inn", "ИНН", getFieldEditorParent(), 10, 12);
		ne.setErrorMessage("ИНН должно быть заполнено (10-12 цифр)");
		ne.setEmptyStringAllowed(false);
		addField(ne);
		// KPP keeps the editor's default of allowing an empty string and gets no error message, so
		// it is the only optional field on the page.
		ne = new NumberStringFieldEditor("client_kpp", "КПП", getFieldEditorParent(), 0, 9);
		addField(ne);
		ne = new NumberStringFieldEditor("client_bankbic", "БИК банка", getFieldEditorParent(), 0, 9);
		ne.setEmptyStringAllowed(false);
		ne.setErrorMessage("БИК должен быть заполнено (до 9 цифр)");
		addField(ne);
		// When not_access_ed101 is true the account editor is never added, so its stored value is
		// neither shown nor checked here.
		if (! enableAcc) {
			/*  Счета !!!  */
			ne = new NumberStringFieldEditor("client_account", "Основной счет", getFieldEditorParent(), 20, 20);
			ne.setErrorMessage("Счет должен быть заполнено (20 цифр)");
			ne.setEmptyStringAllowed(false);
			addField(ne);
		}
	}

	public void init(IWorkbench workbench) {
	}
	
    public boolean performOk() {
        // The editors' values are stored first, so setupClient reads the newly entered settings.
        boolean isOk = super.performOk();
        if (isOk)
        	try {
        		((Application)Globals.getApplication()).setBank(
        			Installation.setupClient(null));
        	} catch (InstallationException ie) {
        		// A failed setup is only reported: isOk is still returned, so the values stay
        		// saved and the dialog can close.
        		ExceptionHandler.handleException(ie);
        	}
        	
        return isOk;
    }

}
