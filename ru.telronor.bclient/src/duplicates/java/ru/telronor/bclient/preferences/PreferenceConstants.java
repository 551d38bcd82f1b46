/*
 * Collects the string keys under which the plug-in keeps its settings in the preference store,
 * plus a few constants whose values are not key names. Pages such as the network page read a key
 * to fill a widget and write it back on confirmation. Changing a value here therefore leaves
 * settings saved under the old string unreachable.
 */
package ru.telronor.bclient.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	public static final String P_SUBJECT = "subject";
	public static final String P_STATE = "state";
	public static final String P_EMAIL = "e_mail";
	public static final String P_TELNUMBER = "telnumber";

	/**
	 * Keys carry no type of their own. NetworkPreferencePage2 pairs P_NETWORK_PROXY_PORT with
	 * getInt and setValue(int), and the flags with getBoolean, so any other reader of these keys
	 * must use matching accessors.
	 */
	public static final String P_CLIENT_NAME = "client_name";
	public static final String P_CLIENT_INN = "client_inn";
	public static final String P_CLIENT_KPP = "client_kpp";
	public static final String P_CLIENT_BANKBIC = "client_bankbic";
	public static final String P_CLIENT_ACCOUNT = "client_account";
	
	/**
	 * Keys read and written by NetworkPreferencePage2: the proxy flag, host, port, authorization
	 * flag, user and password, plus the service auto-setup flag and the manually entered service
	 * URL.
	 */
	public static final String P_NETWORK_PROXY_ENABLED = "proxy_enable";
	public static final String P_NETWORK_PROXY_HOST = "proxy_host";
	public static final String P_NETWORK_PROXY_PORT = "proxy_port";
	public static final String P_NETWORK_PROXY_AUTHORIZATION = "proxy_authorization";
	public static final String P_NETWORK_PROXY_USER = "proxy_user";
	/**
	 * The network page writes the encoded proxy password under this constant but reads it back
	 * with the literal "bb", so this value and that literal must stay the same.
	 */
	public static final String P_NETWORK_PROXY_PASSWORD = "bb";
	public static final String P_NETWORK_AUTOSETTINGS = "service_autosettings";
	public static final String P_NETWORK_DEFAULT_SERVICE_URL = "service_url_default";

	public static final String P_OWNER_NAME = "owner_name";
	public static final String P_OWNER_STATE = "owner_state";
	public static final String P_OWNER_DOC_TYPE = "owner_doc_type";
	public static final String P_OWNER_DOC_SERIA = "owner_doc_seria";
	public static final String P_OWNER_DOC_NUMBER = "owner_doc_number";
	public static final String P_OWNER_DOC_DATE = "owner_doc_date";
	public static final String P_OWNER_DOC_DEP_CODE = "owner_doc_dep_code";
	public static final String P_OWNER_DOC_DEP_NAME = "owner_doc_dep_name";

	public static final String P_LETTER_AGE = "letter_age";
	public static final String P_LETTER_SUM = "letter_sum";

	public static final String P_LETTER_FILES_IN = "letter_files_in";

	public static final String P_NETWORK_BASE_SERVICE_INFO_PROVIDER_URL = "services_info_provider_url";
	public static final String P_DB_PATH = "db_path2";
	public static final String P_GENERAL_AUTOCHECK_FOR_UPDATES = "gen_autocheck_updates";
	public static final String P_GENERAL_AUTOCHECK_FOR_UPDATES_SHOW_IMPORTANT_ONLY = "gen_autocheck_updates_show_important_only";
	public static final String P_GENERAL_TIMEZONE="timezone";
	/**
	 * Unlike the surrounding keys, these two hold time zone identifiers in Region/City form rather
	 * than store key names.
	 */
	public static final String P_TIMEZONE3 = "Europe/Minsk";
	public static final String P_TIMEZONE4 = "Europe/Moscow";
	public static final String P_GENERAL_DOC_NUMBERING="doc_numbering";

	/**
	 * These hold period words rather than store key names, and none of them carries the P_ prefix
	 * used by the keys.
	 */
	public static final String DOC_NUMBERING_CONTINUOUS = "continuous";
	public static final String DOC_NUMBERING_DAILY = "daily";
	public static final String DOC_NUMBERING_WEEKLY = "weekly";
	public static final String DOC_NUMBERING_MONTHLY = "monthly";
	public static final String DOC_NUMBERING_QUARTERLY = "quarterly";
	public static final String DOC_NUMBERING_SEMIANNUAL = "semiannual";
	public static final String DOC_NUMBERING_ANNUAL = "annual";


	public static final String P_GENERAL_ENABLE_DEBUG_LOGGING="enable_debug_logging";
	public static final String P_GENERAL_APP_BLOCK_INACTIVE="app_block_inactive";
	public static final String P_GENERAL_APP_BLOCK_INACTIVE_AFTER_ICONIFIED="app_block_inactive_after_iconified";
	public static final String P_GENERAL_ENABLE_PAYER_EDITING="enable_payer_editing";
	public static final String P_GENERAL_NDS_PERCENT="nds_percent";
	public static final String OLD_STYLE_EXTRACT_EDITOR = "old_style_extract_editor";
	public static final String ENABLE_OPEN_FILE = "enable_open_file";
	
	public static final String P_KEY_MODE = "key_mode";
	public static final String P_JCSP_USE = "jcsp_use";
	public static final String P_KEY_TYPE = "key_type";
	public static final String P_KEY_CONTAINER_WORK="prefs_keystore_path";
	public static final String P_KEY_CONTAINER_SIGN="prefs_signer_keystore_path";
	
	public static final String NOT_ACCESS_ED101 = "not_access_ed101";
	public static final String NOT_ACCESS_EXTRACT = "not_access_extract";
	public static final String NOT_ACCESS_SPR = "not_access_spr";
	public static final String NOT_ACCESS_MESSAGE = "not_access_message";
	public static final String NOT_ACCESS_ZPDOC = "not_access_zpdoc";
}
