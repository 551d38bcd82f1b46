/*
 * Static first-launch checks and setup driven by the shared plugin's preferences. It decides
 * whether client details were entered and whether the database directory exists. It then creates
 * the default payer and its bank from the client preferences. Database paths are either absolute
 * (with a device) or relative to the plugin state location, and fixAbsoluteDbPath turns absolute
 * paths inside that location into relative ones. Database errors surface as InstallationException.
 */
package ru.telronor.bclient;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Payer;

public class Installation {

	public static final String DBDIR = "db2";

	public static boolean isFirstRun() {
		BcPlugin plugin = BcPlugin.getDefault();
		String str = plugin.getPreferenceStore().getString("client_name");
		// The preference store returns "" for an unset string, so a missing "client_name" counts
		// as a first run.
		if (str != null && !str.equals("")) {
			return false;
		}
		return true;
	}

	public static boolean isDbInstalled() {
		BcPlugin plugin = BcPlugin.getDefault();
		String dbPath = plugin.getPreferenceStore().getString("db_path2");
		if (Utils.isStringNullOrEmpty(dbPath)) {
			return false;
		}
		IPath path = new Path(dbPath);
		File file = null;
		// A path with a device such as "C:" is used as is; any other path is resolved under the
		// plugin state location.
		if (!Utils.isStringNullOrEmpty(path.getDevice())) {
			file = new File(dbPath);
		} else {
			IPath pluginWorkPath = plugin.getStateLocation();
			file = new File(pluginWorkPath.append(dbPath).toOSString());
		}
		// Also rejects the placeholder text "<Путь к БД>" left in the preference, as well as
		// anything that is not an existing directory.
		if (dbPath.equalsIgnoreCase("<Путь к БД>") || !file.exists() || !file.isDirectory()) {
			return false;
		}
		return true;
	}

	public static Bank setupClient(Payer payer) throws InstallationException {
		BcPlugin plugin = BcPlugin.getDefault();
		Payer p = null;
		// A null payer is replaced by a new Payer filled from the client_* preferences and the
		// bank found by BIC; a given payer is used unchanged.
		if (payer == null) {
			p = new Payer();
		} else {
			p = payer;
		}
		Bank bank = null;
		try {
			if (payer == null) {
				p.setName(plugin.getPreferenceStore().getString("client_name"));
				bank = getClientBank();
				p.setBank(bank);
				p.setInn(plugin.getPreferenceStore().getString("client_inn"));
				p.setKpp(plugin.getPreferenceStore().getString("client_kpp"));
				p.setAccount(new Account(new String(plugin.getPreferenceStore().getString("client_account"))));
			}
			PayerDictProvider payerDictProvider = PayerDictProvider.getProvider();
			// The payer is saved and made default only when no payers exist yet, so repeating
			// setup writes nothing. The payer's bank is returned either way.
			if (payerDictProvider.getPayersCount() == 0) {
				payerDictProvider.save(p);
				payerDictProvider.setDefaultPayer(p);
			}
			return p.getBank();
		} catch (DatabaseException e) {
			throw new InstallationException("Ошибка сохранения информации о клиенте", e);
		}
	}

	public static Bank getClientBank() throws InstallationException {
		BcPlugin plugin = BcPlugin.getDefault();
		BanksDictProvider banksDictProvider = BanksDictProvider.getProvider();
		// An unset BIC preference reads as 0.
		long bic = plugin.getPreferenceStore().getLong("client_bankbic");
		try {
			BanksDict banksDict = banksDictProvider.getBanksDictByBic(bic);
			Bank bank;
			if (banksDict != null) {
				bank = banksDict.toBank();
			} else { // банка нет в справочнике - создаём новый с указанным БИК
				// The fallback bank carries only the BIC; all its other fields keep their
				// defaults.
				bank = new Bank();
				bank.setBic(bic);
			}
			return bank;
		} catch (DatabaseException e) {
			throw new InstallationException("Ошибка определения обслуживающего банка", e);
		}
	}

	/**
	 * Если путь абсолютный - проверяет является ли он расположением в папке данных плагина.
	 * Если является - превращает в относительный. Если не является - возвращает как есть.
	 * @param dbPath
	 * @return относительный или абсолютный путь к БД
	 */
	public static String fixAbsoluteDbPath(String dbPath) throws InstallationException {
		if (Utils.isStringNullOrEmpty(dbPath)) {
			return dbPath;
		}
		IPath path = new Path(dbPath);
		if (!Utils.isStringNullOrEmpty(path.getDevice())) {
			IPath pluginWorkPath = BcPlugin.getDefault().getStateLocation();
			String pluginWorkStr = pluginWorkPath.toPortableString();
			String pathStr = path.toPortableString();
			int idx = pathStr.indexOf(pluginWorkStr);
			// The prefix must end at a segment boundary. With a state location of "C:/ws/state",
			// the path "C:/ws/state/db2" becomes "/db2", while "C:/ws/state2/db2" stays absolute.
			// A path equal to the state location becomes "".
			if (idx == 0 && (pathStr.length() == pluginWorkStr.length() || pathStr.charAt(pluginWorkStr.length()) == '/')) {
				dbPath = dbPath.substring(pluginWorkStr.length());
			}
		}
		return dbPath;
	}
}
