/*
 * Registers the plugin's default preference values: region and contact fields, payer details,
 * proxy settings, letter and update options, the database path, document numbering, logging,
 * inactivity blocking and editing flags. A default only applies where the store holds no value of
 * its own, so the values actually read can differ from these.
 */
package ru.telronor.bclient.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

import ru.telronor.bclient.BcPlugin;

/**
 * Initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Used as the default of db_path2 and declared public, so a stored path can be compared with
	 * it to see that no path was ever set.
	 */
	public static final String EMPTY_DB_PATH = "<Путь к БД>";

	public PreferenceInitializer() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		// The store belongs to the plugin singleton, so BcPlugin must already be started when this
		// runs.
		IPreferenceStore store = BcPlugin.getDefault().getPreferenceStore();
		store.setDefault("subject", "респ. Марий Эл");
		store.setDefault("state", "г. Йошкар-Ола");
		store.setDefault("e_mail", "");
		store.setDefault("telnumber", "");
		// =====  Payer  information =========
		store.setDefault("client_name", 			"");
		store.setDefault("client_inn", 				"");
		store.setDefault("client_kpp", 				"");
		store.setDefault("client_bankbic", 			"042202906");
		store.setDefault("client_account", 			"");
		// proxy settings
		store.setDefault("proxy_enable", 				false);
		store.setDefault("proxy_host", 					"");
		store.setDefault("proxy_port", 					"");
		store.setDefault("proxy_authorization", 		false);
		store.setDefault("proxy_user", 					"");
		store.setDefault("bb", 					"");
		
		store.setDefault("service_autosettings", 		true);
		store.setDefault("letter_age",					30);
		store.setDefault("letter_sum",					10);
		//letter files incoming directory
		store.setDefault("letter_files_in",				"in\\");
		store.setDefault("services_info_provider_url",	"http://updates.example/services1.dat");
		store.setDefault("db_path2",	EMPTY_DB_PATH);
		store.setDefault("gen_autocheck_updates",	true);
		store.setDefault("gen_autocheck_updates_show_important_only",	true);
		store.setDefault("doc_numbering",	"annual");
		store.setDefault("enable_debug_logging",	false);
		store.setDefault("app_block_inactive",	true);
		store.setDefault("app_block_inactive_after_iconified",	180);
		
		store.setDefault("enable_payer_editing",	false);
		store.setDefault("nds_percent", 20);
		store.setDefault("old_style_extract_editor", false);
		store.setDefault("key_mode", true);
	}

}
