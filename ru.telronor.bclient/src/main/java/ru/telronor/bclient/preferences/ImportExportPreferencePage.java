/*
 * Lets the user set, for each of twenty payment-document fields, the identifier string used in
 * exported documents and whether that field is exported, kept in the Activator's preference store.
 * loadPreference fills an in-memory array from the store. createContents builds a read-only combo
 * of field names plus a text box and checkbox bound to the selected entry, and the combo's
 * listener moves edits between the widgets and the array. performDefaults overwrites the array
 * with built-in identifiers, and performOk writes the array back to the store. The array index
 * links combo item, entry and store key pair, so loadPreference must run before anything touches
 * the array.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.imp.Activator;

public class ImportExportPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{

	/**
	 * One row of the page: a fixed display name, the identifier string edited in the text box, and
	 * the export flag toggled by the checkbox.
	 */
	private class FieldExport 
	{
		private String key;
		private String value;
		
		private boolean isExport;
		/**
		 * A null key or value becomes an empty string, so entries built here never hand null to
		 * the combo or text box; setValue does not apply this replacement.
		 */
		public FieldExport(String key,String value,boolean isExport)
		{
			
			if (key!=null) this.key=key;
			else this.key="";
			if (value!=null) this.value=value;
			else this.value="";
			
			this.isExport=isExport;
		}
		
		public String getKey()
		{
			return key;
		}
		
		public String getValue()
		{
			return value;
		}
		
		public void setValue(String value)
		{
			this.value=value;
		}
		
		public boolean getIsExport()
		{
			return isExport;
		}
		
		public void setIsExport(boolean isExport)
		{
			this.isExport=isExport;
		}
		
	}

	
	/**
	 * Twenty entries whose positions match the combo items and the store key pairs: index 0 uses
	 * export_field_num and index 19 uses export_field_date_out. It stays null until createContents
	 * calls loadPreference, and performDefaults and performOk assume that has happened.
	 */
	private FieldExport[] list;
	
	/**
	 * Shows and edits the value of the entry at selectedIndex; its contents reach the array only
	 * when the combo selection changes or performOk runs.
	 */
	private Text text;
	
	/**
	 * Shows the inverse of the selected entry's export flag: checked means the flag is false.
	 */
	private Button button;
	
	// index of the entry whose value is currently shown in the text field
	private int selectedIndex = -1;
	
	/**
	 * Builds a fresh array on each call, reading each entry's string from export_field_X and its
	 * flag from export_field_X_b. For a key never stored, IPreferenceStore returns an empty string
	 * or false unless defaults were registered for it.
	 */
	private void loadPreference()
	{
		list=	new FieldExport[20];
		list[0]=new FieldExport("Номер документа",store.getString("export_field_num"),store.getBoolean("export_field_num_b"));
		list[1]=new FieldExport("Дата документа",store.getString("export_field_date"),store.getBoolean("export_field_date_b"));
		list[2]=new FieldExport("Сумма платежа",store.getString("export_field_sum"),store.getBoolean("export_field_sum_b"));
		list[3]=new FieldExport("Наименование плательщика",store.getString("export_field_payer_name"),store.getBoolean("export_field_payer_name_b"));
		list[4]=new FieldExport("Счет плательщика",store.getString("export_field_payer_acc"),store.getBoolean("export_field_payer_acc_b"));
		list[5]=new FieldExport("ИНН плательщика",store.getString("export_field_payer_inn"),store.getBoolean("export_field_payer_inn_b"));
		list[6]=new FieldExport("БИК банка плательщика",store.getString("export_field_payer_bank_bic"),store.getBoolean("export_field_payer_bank_bic_b"));
		list[7]=new FieldExport("Банк плательщика",store.getString("export_field_payer_bank_name"),store.getBoolean("export_field_payer_bank_name_b"));
		list[8]=new FieldExport("Корсчет банка плательщика",store.getString("export_field_payer_bank_acc"),store.getBoolean("export_field_payer_bank_acc_b"));
		list[9]=new FieldExport("Наименование получателя",store.getString("export_field_payee_name"),store.getBoolean("export_field_payee_name_b"));
		list[10]=new FieldExport("Счет получателя",store.getString("export_field_payee_acc"),store.getBoolean("export_field_payee_acc_b"));
		list[11]=new FieldExport("ИНН получателя",store.getString("export_field_payee_inn"),store.getBoolean("export_field_payee_inn_b"));
		list[12]=new FieldExport("БИК банка получателя",store.getString("export_field_payee_bank_bic"),store.getBoolean("export_field_payee_bank_bic_b"));
		list[13]=new FieldExport("Банк получателя",store.getString("export_field_payee_bank_name"),store.getBoolean("export_field_payee_bank_name_b"));
		list[14]=new FieldExport("Корсчет банка получателя",store.getString("export_field_payee_bank_acc"),store.getBoolean("export_field_payee_bank_acc_b"));
		
		list[15]=new FieldExport("Назначение платежа",store.getString("export_field_purpose"),store.getBoolean("export_field_purpose_b"));
		list[16]=new FieldExport("Вид оплаты",store.getString("export_field_doc_type_code"),store.getBoolean("export_field_doc_type_code_b"));
		list[17]=new FieldExport("Очередность",store.getString("export_field_priority"),store.getBoolean("export_field_priority_b"));
		list[18]=new FieldExport("Дата списания",store.getString("export_field_date_in"),store.getBoolean("export_field_date_in_b"));
		list[19]=new FieldExport("Дата поступления",store.getString("export_field_date_out"),store.getBoolean("export_field_date_out_b"));
		
	}
	
	private Log log = LogFactory.getLog(ImportExportPreferencePage.class);
	
	private Combo fieldListCombo;
	
	private BcPlugin plugin=BcPlugin.getDefault();
	
	/**
	 * Read by loadPreference and written by performOk; this is not the store that init passes to
	 * setPreferenceStore, which comes from BcPlugin.
	 */
	private IPreferenceStore store=	Activator.getDefault().getPreferenceStore();
	/**
	 * Create contents of the preference page.
	 * @param parent
	 */
	public Control createContents( Composite parent)
	{
		// Must come first: every widget below reads list, and names are added to the combo in
		// array order so that item i corresponds to list[i].
		loadPreference();
		
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		
		Group group = new Group(container, SWT.NONE);
		final GridData gd_group = new GridData(SWT.FILL, SWT.CENTER,true, false);
		gd_group.widthHint = 454;
		gd_group.heightHint = 103;
		group.setLayoutData(gd_group);
		group.setText("Настройка служебных строк экспортируемого документа");
		
		
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		group.setLayout(gridLayout);
		
		
		final Composite composite = new Composite(group, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,true, false));
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);
		
		final Label label_1 = new Label(composite, SWT.NONE);
		final GridData gd_label_1 = new GridData(150, SWT.DEFAULT);
		label_1.setLayoutData(gd_label_1);
		label_1.setText("Реквизит документа:");
		
		fieldListCombo = new Combo(composite, SWT.READ_ONLY);
		
		try 
		{
			if (list != null) 
			{
				for (FieldExport fieldExport : list)
					fieldListCombo.add(fieldExport.getKey());	
			}
		} 
		catch (Exception ignore) 
		{
			log.error(ignore);
		}
		// Selecting item 0 and recording it in selectedIndex means the first combo change saves
		// the text box into the entry it actually shows; with twenty entries added the index is 0.
		fieldListCombo.select(0);
		selectedIndex = fieldListCombo.getSelectionIndex();
		final GridData gd_fieldListCombo = new GridData(SWT.FILL,SWT.CENTER,false, false);
		gd_fieldListCombo.widthHint=235;
		
		fieldListCombo.setLayoutData(gd_fieldListCombo);
		
		final Label label_1_1 = new Label(composite, SWT.NONE);
		final GridData gd_label_1_1 = new GridData(151, SWT.DEFAULT);
		label_1_1.setLayoutData(gd_label_1_1);
		label_1_1.setText("Идентификатор реквизита:");
		
		text = new Text(composite, SWT.BORDER);
		final GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_text.widthHint = 236;
		text.setLayoutData(gd_text);
		// The text box and checkbox are filled from the entry just selected, entry 0.
		text.setText(list[fieldListCombo.getSelectionIndex()].getValue());

		new Label(composite, SWT.NONE);
		
		button = new Button(composite, SWT.CHECK);
		button.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// Stores the opposite of the new check state, so ticking the box sets the selected
				// entry's flag to false.
				list[fieldListCombo.getSelectionIndex()].setIsExport(!button.getSelection());
			}
		});
		button.setText("Выгружать");
		button.setSelection(!list[fieldListCombo.getSelectionIndex()].getIsExport());
		fieldListCombo.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// keep the edited value of the previously selected entry
				if (selectedIndex >= 0)
					list[selectedIndex].setValue(text.getText());
				// Example: with entry 3 shown and the user choosing entry 5, the text is first
				// saved into list[3], then selectedIndex becomes 5 and the text box and checkbox
				// are reloaded from list[5].
				selectedIndex = fieldListCombo.getSelectionIndex();
				
				text.setText(list[fieldListCombo.getSelectionIndex()].getValue());
				
				button.setSelection(!list[fieldListCombo.getSelectionIndex()].getIsExport());
			}
		});
		return container;
		
	}

	/**
	 * Initialize the preference page.
	 */
	public void init(IWorkbench workbench)
	{
		// Gives the page framework a store from BcPlugin; the values this page loads and saves go
		// through the Activator store held in the field.
		IPreferenceStore store = plugin.getPreferenceStore();
		setPreferenceStore(store);
		
	
		setTitle("Настройки экспорта");
		setImageDescriptor(ResourceManager.getPluginImageDescriptor(plugin, "icons/network.png"));
	}
	
	/**
	 * Resets all twenty identifiers to built-in strings and all flags to false, so every checkbox
	 * shows as checked. Only the array and the visible widgets change; nothing reaches the store
	 * until performOk.
	 */
	protected void performDefaults() {
		
		list[0].setValue("Номер");
		list[1].setValue("Дата");
		list[2].setValue("Сумма");
		list[3].setValue("Плательщик1");
		list[4].setValue("ПлательщикСчет");
		list[5].setValue("ПлательщикИНН");
		list[6].setValue("ПлательщикБИК");
		list[7].setValue("ПлательщикБанк1");
		list[8].setValue("ПлательщикКорсчет");
		list[9].setValue("Получатель1");
		list[10].setValue("ПолучательСчет");
		list[11].setValue("ПолучательИНН");
		list[12].setValue("ПолучательБИК");
		list[13].setValue("ПолучательБанк1");
		list[14].setValue("ПолучательКорсчет");
		
		list[15].setValue("НазначениеПлатежа");
		list[16].setValue("ВидОплаты");
		list[17].setValue("Очередность");
		list[18].setValue("ДатаСписано");
		list[19].setValue("ДатаПоступило");
		
		for (int i=0;i<20;i++)
			list[i].setIsExport(false);
		// Refreshes the widgets for the current selection; without this the text box would keep
		// its old value, and performOk would then copy it over the default.
		text.setText(list[fieldListCombo.getSelectionIndex()].getValue());
		button.setSelection(!list[fieldListCombo.getSelectionIndex()].getIsExport());
		
	}
	
	@Override
	public boolean performOk()
	{
		
		// Captures text typed since the last combo change into the selected entry; entries at
		// other indices already got their values from the combo listener.
		list[fieldListCombo.getSelectionIndex()].setValue(text.getText());
		
		boolean isOk = super.performOk();
		
		// The store is written only if the base class accepts. Each index i writes its string
		// under export_field_X and its flag under export_field_X_b, the same key pairs
		// loadPreference reads, so a mismatched key would not be read back.
		if (isOk)
		{
			store.setValue("export_field_num", list[0].getValue());
			store.setValue("export_field_date", list[1].getValue());
			store.setValue("export_field_sum", list[2].getValue());
			store.setValue("export_field_payer_name", list[3].getValue());
			store.setValue("export_field_payer_acc", list[4].getValue());
			store.setValue("export_field_payer_inn", list[5].getValue());
			store.setValue("export_field_payer_bank_bic", list[6].getValue());
			store.setValue("export_field_payer_bank_name", list[7].getValue());
			store.setValue("export_field_payer_bank_acc", list[8].getValue());
			store.setValue("export_field_payee_name", list[9].getValue());
			store.setValue("export_field_payee_acc", list[10].getValue());
			store.setValue("export_field_payee_inn", list[11].getValue());
			store.setValue("export_field_payee_bank_bic", list[12].getValue());
			store.setValue("export_field_payee_bank_name", list[13].getValue());
			store.setValue("export_field_payee_bank_acc", list[14].getValue());
			
			store.setValue("export_field_purpose", list[15].getValue());
			store.setValue("export_field_doc_type_code", list[16].getValue());
			store.setValue("export_field_priority", list[17].getValue());
			store.setValue("export_field_date_in", list[18].getValue());
			store.setValue("export_field_date_out", list[19].getValue());
			
			
			store.setValue("export_field_num_b", list[0].getIsExport());
			store.setValue("export_field_date_b", list[1].getIsExport());
			store.setValue("export_field_sum_b", list[2].getIsExport());
			store.setValue("export_field_payer_name_b", list[3].getIsExport());
			store.setValue("export_field_payer_acc_b", list[4].getIsExport());
			store.setValue("export_field_payer_inn_b", list[5].getIsExport());
			store.setValue("export_field_payer_bank_bic_b", list[6].getIsExport());
			store.setValue("export_field_payer_bank_name_b", list[7].getIsExport());
			store.setValue("export_field_payer_bank_acc_b", list[8].getIsExport());
			store.setValue("export_field_payee_name_b", list[9].getIsExport());
			store.setValue("export_field_payee_acc_b", list[10].getIsExport());
			store.setValue("export_field_payee_inn_b", list[11].getIsExport());
			store.setValue("export_field_payee_bank_bic_b", list[12].getIsExport());
			store.setValue("export_field_payee_bank_name_b", list[13].getIsExport());
			store.setValue("export_field_payee_bank_acc_b", list[14].getIsExport());
			
			store.setValue("export_field_purpose_b", list[15].getIsExport());
			store.setValue("export_field_doc_type_code_b", list[16].getIsExport());
			store.setValue("export_field_priority_b", list[17].getIsExport());
			store.setValue("export_field_date_in_b", list[18].getIsExport());
			store.setValue("export_field_date_out_b", list[19].getIsExport());
			
		}
		// Returns the base result; when it is false this method has left the store unchanged.
		return isOk;
		
	}
}
