/*
 * Preference page that collects the key owner's name, position and identity-document details and
 * keeps them in the plugin's preference store under the owner_* keys. The constructor binds the
 * page to that store and sets its title, description and icon. createFieldEditors then registers
 * one editor per key, and the field-editor base class loads, checks and saves them.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.BcPlugin;

/**
 * страничка настроек Владельца и кода аутенфикации
 */
public class KeyOwnerPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private BcPlugin plugin = BcPlugin.getDefault();
	private IPreferenceStore prefs = plugin.getPreferenceStore();

	public KeyOwnerPage() {
		// GRID lays out each editor's label and input in a shared column grid, so the eight fields
		// line up.
		super(FieldEditorPreferencePage.GRID);
		// The base class reads each editor's starting value from this store and writes to it on
		// OK.
		setPreferenceStore(plugin.getPreferenceStore());
		setTitle("Владелец ключа, код аутентификации");
		setDescription("Владелец ключа, код аутентификации");
		setImageDescriptor(ResourceManager.getPluginImageDescriptor(plugin,"icons/user.png"));
	}

	@Override
	protected void createFieldEditors() {
		StringFieldEditor owner = new StringFieldEditor("owner_name","Владелец ключа",getFieldEditorParent());
		owner.setErrorMessage("должно быть заполнено");
		// With empty strings disallowed, a blank field makes the page invalid and shows the error
		// message set above. Every field on this page follows the same rule.
		owner.setEmptyStringAllowed(false);
		addField(owner);
		StringFieldEditor state = new StringFieldEditor("owner_state","Должность",getFieldEditorParent());
		state.setErrorMessage("должно быть заполнено");
		state.setEmptyStringAllowed(false);
		addField(state);
		StringFieldEditor docType = new StringFieldEditor("owner_doc_type","Вид документа",getFieldEditorParent());
		docType.setErrorMessage("должно быть заполнено");
		docType.setEmptyStringAllowed(false);
		addField(docType);
		NumberStringFieldEditor docSeria = new NumberStringFieldEditor("owner_doc_seria","Серия",getFieldEditorParent(),4,4);
		// Typing is capped at 4 characters, matching the four digits named in the error message.
		docSeria.setTextLimit(4);
		docSeria.setErrorMessage("должно быть заполнено (4 цифры)");
		docSeria.setEmptyStringAllowed(false);
		addField(docSeria);
		NumberStringFieldEditor docNum = new NumberStringFieldEditor("owner_doc_number","Номер",getFieldEditorParent(),6,6);
		docNum.setTextLimit(6);
		docNum.setEmptyStringAllowed(false);
		docNum.setErrorMessage("должен быть заполнен (6 цифр)");
		addField(docNum);
		StringFieldEditor isIssued = new StringFieldEditor("owner_doc_date","Дата выдачи",getFieldEditorParent());
		isIssued.setEmptyStringAllowed(false);
		isIssued.setErrorMessage("должн\u0061 быть заполнен\u0061");
		addField(isIssued);
		StringFieldEditor departCode = new StringFieldEditor("owner_doc_dep_code","Код подразделения",getFieldEditorParent());
		departCode.setEmptyStringAllowed(false);
		departCode.setErrorMessage("должен быть заполнен");
		addField(departCode);
		StringFieldEditor departName = new StringFieldEditor("owner_doc_dep_name","Кем выдан",getFieldEditorParent());
		departName.setEmptyStringAllowed(false);
		departName.setErrorMessage("должен быть заполнен");
		addField(departName);
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// Delegates to the base class, which writes every field editor's value into the store
		// under its key.
		return super.performOk();
	}
}
