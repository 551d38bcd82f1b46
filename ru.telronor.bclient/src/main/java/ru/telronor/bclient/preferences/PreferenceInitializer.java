/*
 * Seeds the plug-in's preference store with default values for keys from PreferenceConstants.
 * initializeDefaultPreferences writes each default through setDefault, which fills only the
 * store's default layer. A value the user has saved still wins over it, and restoring defaults
 * brings back what is set here. Numeric and boolean settings use the matching typed overloads, so
 * readers must use the matching typed getters.
 */
package ru.telronor.bclient.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

import ru.telronor.bclient.BcPlugin;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	/**
	 * This default database path is placeholder text in angle brackets, not a filesystem location.
	 */
	public final static String	EMPTY_DB_PATH	= "<Путь к БД>";

	@Override
	public void initializeDefaultPreferences() {
		// Only reads through the store returned by this call see the defaults set below.
		IPreferenceStore store = BcPlugin.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.P_SUBJECT, "респ. Марий Эл");
		store.setDefault(PreferenceConstants.P_STATE, "г. Йошкар-Ола");
		store.setDefault(PreferenceConstants.P_EMAIL, "");
		store.setDefault(PreferenceConstants.P_TELNUMBER, "");
		store.setDefault(PreferenceConstants.P_CLIENT_KEYOWNER, "");
		store.setDefault(PreferenceConstants.P_CLIENT_NAME, "");
		store.setDefault(PreferenceConstants.P_CLIENT_INN, "");
		store.setDefault(PreferenceConstants.P_CLIENT_KPP, "");
		store.setDefault(PreferenceConstants.P_CLIENT_BANKBIC, "042202906");
		store.setDefault(PreferenceConstants.P_CLIENT_ACCOUNT, "");

		// Proxy use and proxy authorization both start off. Host, port, user and password default
		// to empty strings. The port is kept as a string, so any numeric parse is left to whoever
		// reads it.
		store.setDefault(PreferenceConstants.P_NETWORK_PROXY_ENABLED, false);
		store.setDefault(PreferenceConstants.P_NETWORK_PROXY_HOST, "");
		store.setDefault(PreferenceConstants.P_NETWORK_PROXY_PORT, "");
		store.setDefault(PreferenceConstants.P_NETWORK_PROXY_AUTHORIZATION, false);
		store.setDefault(PreferenceConstants.P_NETWORK_PROXY_USER, "");
		store.setDefault(PreferenceConstants.P_NETWORK_PROXY_PASSWORD, "");

		store.setDefault(PreferenceConstants.P_NETWORK_AUTOSETTINGS, true);

		// These go through the int overload of setDefault, so getInt returns 30 and 10 when
		// nothing has been saved.
		store.setDefault(PreferenceConstants.P_LETTER_AGE, 30);
		store.setDefault(PreferenceConstants.P_LETTER_SUM, 10);

		// The doubled backslash in the Java literal stores a single one, giving the five-character
		// value in\ with a trailing separator.
		store.setDefault(PreferenceConstants.P_LETTER_FILES_IN, "in\\");

		store.setDefault(PreferenceConstants.P_NETWORK_BASE_SERVICE_INFO_PROVIDER_URL, "http://bc.example/services1.dat");

		store.setDefault(PreferenceConstants.P_DB_PATH, EMPTY_DB_PATH);

		store.setDefault(PreferenceConstants.P_GENERAL_AUTOCHECK_FOR_UPDATES, true);
		store.setDefault(PreferenceConstants.P_GENERAL_AUTOCHECK_FOR_UPDATES_SHOW_IMPORTANT_ONLY, true);
		store.setDefault(PreferenceConstants.P_GENERAL_DOC_NUMBERING, PreferenceConstants.DOC_NUMBERING_ANNUAL);
		store.setDefault(PreferenceConstants.P_GENERAL_ENABLE_DEBUG_LOGGING, false);
		store.setDefault(PreferenceConstants.P_GENERAL_APP_BLOCK_INACTIVE, true);
		// This is an int, 180, even though the neighbouring P_GENERAL_APP_BLOCK_INACTIVE is a
		// boolean. The two must be read with getInt and getBoolean respectively.
		store.setDefault(PreferenceConstants.P_GENERAL_APP_BLOCK_INACTIVE_AFTER_ICONIFIED, 180);
		store.setDefault(PreferenceConstants.P_GENERAL_ENABLE_PAYER_EDITING, false);
		// This whole-number percentage is stored as an int, so the default cannot carry a
		// fractional rate.
		store.setDefault(PreferenceConstants.P_GENERAL_NDS_PERCENT, 20);
		store.setDefault(PreferenceConstants.OLD_STYLE_EXTRACT_EDITOR, false);
		// This is the last default set. Keys such as the owner details, timezone, key type and
		// container paths, and the NOT_ACCESS flags get none and fall back to the store's empty,
		// false or zero.
		store.setDefault(PreferenceConstants.P_KEY_MODE, true);
	}
}
