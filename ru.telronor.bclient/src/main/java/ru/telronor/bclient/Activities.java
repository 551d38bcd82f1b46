package ru.telronor.bclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.BanksDict;

/**
 * Bank dictionary updates, defaults read from files inside the plugin bundle, client version info
 * and proxy setup.
 */
public class Activities {
	private Log log = LogFactory.getLog(Activities.class);
	
	/**
	 * Класс, описыващийй БИК, наименование банка, корр. счет и является ли
	 * организация банком. Используется при подгрузке обновления справочника
	 * банков.
	 * 
	 */
	public class Bank {
		/**
		 * Held as a long, so any leading zeros of the identifier are not kept in this value.
		 */
		private long bic;

		private String corrAccount;

		private String name;

		private Date modified;

		private boolean active;

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public long getBic() {
			return bic;
		}

		public void setBic(long bic) {
			this.bic = bic;
		}

		public String getCorrAccount() {
			return corrAccount;
		}

		public void setCorrAccount(String corrAccount) {
			this.corrAccount = corrAccount;
		}

		public Date getModified() {
			return modified;
		}

		public void setModified(Date modified) {
			this.modified = modified;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	private static final String EMPTY_SPR_FILE_ERROR = "Файл подгрузки справочника не содержит данных";

	/**
	 * Читает обновление справочника банков: gzip текста UTF-8, по банку в строке
	 * "БИК;корр. счет;наименование;действует (1/0);изменен (dd.MM.yyyy HH:mm:ss)".
	 * Пустые строки и строки с "#" пропускаются.
	 * 
	 * @param file
	 *            файл обновления
	 * @return обновление справочника
	 * @throws Exception
	 *             файл не читается или не содержит ни одного банка
	 */
	public Bank[] loadBankSprUpdateFile(File file) throws Exception {
		List<Bank> banks = new ArrayList<Bank>();
		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		FileInputStream in = new FileInputStream(file);
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new GZIPInputStream(in), StandardCharsets.UTF_8));
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			for (String s; (s = reader.readLine()) != null;) {
				if (s.trim().isEmpty() || s.startsWith("#"))
					continue;
				String[] c = s.split(";");
				Bank bank = new Bank();
				bank.setBic(Long.parseLong(c[0].trim()));
				bank.setCorrAccount(c[1].trim());
				bank.setName(c[2].trim());
				bank.setActive("1".equals(c[3].trim()));
				bank.setModified(fmt.parse(c[4].trim()));
				banks.add(bank);
			}
		} finally {
			reader.close();
		}
		if (banks.isEmpty())
			throw new ApplicationException(EMPTY_SPR_FILE_ERROR);
		return banks.toArray(new Bank[0]);
	}

	/**
	 * Кладет в базу данные справочника банков. В случае если справочник
	 * обновляется первый раз, старые записи удаляются из базы
	 * 
	 * @param banks
	 *            обновление справочника банков с сервера
	 * @param fullDownload
	 *            справочник подгружается первый раз или обновление
	 * @throws DatabaseException
	 *             ошибка сохранения записей в базу
	 */
	public void applyBankSprUpdateToDB(Bank[] banks, boolean fullDownload)
			throws DatabaseException {
		// Returns before the provider is obtained, so a null argument never empties the
		// dictionary, even on a full download.
		if (banks == null) {
			log.debug("applyBankSprUpdateToDB: banks == null");
			return;
		}
		BanksDictProvider provider = BanksDictProvider.getProvider();
		try {
			// Clearing comes before the saves, so a full download replaces the dictionary rather than
			// merging into it. An empty array still clears it.
			if (fullDownload) {
				provider.emptyDict();
			}
			for (Bank bank : banks) {
				BanksDict dict = new BanksDict();
				dict.setBic(bank.getBic());
				dict.setCorrAccount(new Account(bank.getCorrAccount()));
				dict.setName(bank.getName());
				dict.setActive(bank.isActive());
				dict.setModified(bank.getModified());
				provider.save(dict);
			}
		} finally {
			provider.close();
		}
	}

	/**
	 * Кладет в базу данные справочника банков. В случае если справочник
	 * обновляется первый раз, старые записи удаляются из базы
	 * 
	 * @param banks
	 *            обновление справочника банков с сервера
	 * @param fullDownload
	 *            справочник подгружается первый раз или обновление
	 * @throws DatabaseException
	 *             ошибка сохранения записей в базу
	 */
	public void applyBankLoadUpdateToDB(List<BankLoad> banks, boolean fullDownload)
			throws DatabaseException {
		// Unlike applyBankSprUpdateToDB, an empty list also returns early. A full download with no
		// records leaves the existing dictionary untouched.
		if (banks == null || banks.size()==0 ) {
			log.debug("applyBankLoadUpdateToDB: banks == null");
			return;
		}
		BanksDictProvider provider = BanksDictProvider.getProvider();
		try {
			if (fullDownload) {
				provider.emptyDict();
			}
			for (BankLoad bank : banks) {
				BanksDict dict = new BanksDict();
				dict.setBic(bank.getBic());
				dict.setCorrAccount(new Account(bank.getCorrAccount()));
				dict.setName(bank.getName());
				dict.setActive(bank.isActive());
				dict.setModified(bank.getModified());
				provider.save(dict);
			}
		} finally {
			provider.close();
		}
	}

	/**
	 * Загружает информацию о банке по умолчанию из файла bankinfo.properties
	 * входящего в поставку плагина
	 * 
	 * @return информацию о банке по умолчанию
	 * @throws IOException
	 */
	public Bank loadDefaultBankInfo() throws IOException {
		BcPlugin plugin = BcPlugin.getDefault();
		// With false, the path is taken literally and no $nl$ or $os$ variables are substituted. A
		// null stream yields null rather than an exception.
		InputStream stream = FileLocator.openStream(plugin.getBundle(),
				new Path("bankinfo.properties"), false);
		if (stream == null) {
			return null;
		}
		try {
			Properties props = new Properties();
			props.load(stream);
			Bank bank = new Bank();
			bank.setActive(true);
			// A missing Bank.Bic key makes Long.valueOf throw NumberFormatException, which is not
			// an IOException. The modified date stays null for this record.
			bank.setBic(Long.valueOf(props.getProperty("Bank.Bic")));
			bank.setName(props.getProperty("Bank.Name"));
			bank.setCorrAccount(props.getProperty("Bank.Account"));
			return bank;
		} finally {
			// Runs whether loading succeeds or throws, so the bundle stream is never left open.
			stream.close();
		}
	}

	/**
	 * Загружает список сервисов по умолчанию из файла services, входящего в
	 * поставку плагина
	 * 
	 * @return список сервисов по умолчанию
	 * @throws IOException
	 */
	public String[] getDefaultServicesList() throws IOException {
		BcPlugin plugin = BcPlugin.getDefault();
		InputStream stream = FileLocator.openStream(plugin.getBundle(),
				new Path("services"), false);
		if (stream == null) {
			return null;
		}
		try {
			// No charset is given, so the platform default encoding decodes the file.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream));
			List<String> list = new ArrayList<String>();
			String s;
			// Every line is kept as read, including empty ones. An empty file gives an empty
			// array, not null.
			while ((s = reader.readLine()) != null) {
				list.add(s);
			}
			return list.toArray(new String[0]);
		} finally {
			stream.close();
		}
	}

	/**
	 * Filled from the bundle file "version". Fields not set keep 0 or null.
	 */
	public class ClientVersionInfo {
		private int majorVersion;

		private int minorVersion;

		private int build;

		private Date buildDate;

		/**
		 * @return the majorVersion
		 */
		public int getMajorVersion() {
			return majorVersion;
		}

		/**
		 * @param majorVersion
		 *            the majorVersion to set
		 */
		public void setMajorVersion(int majorVersion) {
			this.majorVersion = majorVersion;
		}

		/**
		 * @return the minorVersion
		 */
		public int getMinorVersion() {
			return minorVersion;
		}

		/**
		 * @param minorVersion
		 *            the minorVersion to set
		 */
		public void setMinorVersion(int minorVersion) {
			this.minorVersion = minorVersion;
		}

		/**
		 * @return the build
		 */
		public int getBuild() {
			return build;
		}

		/**
		 * @param build
		 *            the build to set
		 */
		public void setBuild(int build) {
			this.build = build;
		}

		/**
		 * @return the buildDate
		 */
		public Date getBuildDate() {
			return buildDate;
		}

		/**
		 * @param buildDate
		 *            the buildDate to set
		 */
		public void setBuildDate(Date buildDate) {
			this.buildDate = buildDate;
		}

		@Override
		public String toString() {
			// The date is printed by Date.toString, or as "null" when no build date was set.
			return String.format("Версия клиента %d.%d.%d от %s", majorVersion,
					minorVersion, build, buildDate);
		}

	}

	/**
	 * Возвращает информацию о версии клиента
	 * 
	 * @return информация о версии
	 * @throws Exception
	 */
	public ClientVersionInfo getVersionInfo() throws Exception {
		BcPlugin plugin = BcPlugin.getDefault();
		InputStream stream = FileLocator.openStream(plugin.getBundle(),
				new Path("version"), false);
		if (stream == null) {
			return null;
		}
		try {
			Properties props = new Properties();
			props.load(stream);
			ClientVersionInfo info = new ClientVersionInfo();
			// A missing key makes Integer.valueOf throw NumberFormatException.
			info.setMajorVersion(Integer.valueOf(props.getProperty("major")));
			info.setMinorVersion(Integer.valueOf(props.getProperty("minor")));
			info.setBuild(Integer.valueOf(props.getProperty("build")));
			// Expects 14 digits: four for the year, then two each for month, day, hour, minute and
			// second, read in the default time zone.
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			info.setBuildDate(df.parse(props.getProperty("build-date")));
			return info;
		} finally {
			stream.close();
		}
	}

	/**
	 * Задает настройки системного проксисервера для плагина
	 * 
	 * @param host
	 *            хост проксисервера
	 * @param port
	 *            порт проксисервера
	 * @param login
	 *            логин
	 * @param pass
	 *            пароль
	 * @param authorization
	 *            используется ли аутентификация
	 * @throws ApplicationException
	 */
	public void setupSystemProxy(String host, int port,
			String login, String pass, boolean authorization)
			throws ApplicationException {
		// Any failure, including a missing proxy service, is wrapped in ApplicationException.
		try {
			log.info(String.format(
					"Установка параметров прокси: Хост=%s, Порт=%s", host,
					port));
			BcPlugin plugin = BcPlugin.getDefault();
			IProxyService proxyService = plugin.getProxyService();
			// A null or empty host turns proxies off entirely, and port and credentials are then
			// ignored.
			if (!Utils.isStringNullOrEmpty(host)) {
				proxyService.setProxiesEnabled(true);
				// Only HTTP proxy data is set here.
				ProxyData data = new ProxyData("HTTP", host, port,
						authorization, null);
				data.setUserid(login);
				data.setPassword(pass);
				proxyService.setProxyData(new IProxyData[] { data });
			} else {
				proxyService.setProxiesEnabled(false);
			}
			log.info("Параметры прокси установлены");
		} catch (Exception e) {
			throw new ApplicationException(
					"Ошибка установки параметров прокси-сервера", e);
		}
	}

	/**
	 * Задает настройки системного проксисервера для плагина
	 * 
	 * @param host
	 *            хост проксисервера
	 * @param port
	 *            порт проксисервера
	 * @param user
	 *            логин
	 * @param password
	 *            пароль
	 * @param authorization
	 *            используется ли аутентификация
	 * @throws ApplicationException
	 */
	public void setupSystemProxy(String host, String port,
			String user, String password, boolean authorization)
			throws ApplicationException {
		// -1 stands for "no port given" when the port string is null or empty.
		int iPort = -1;
		if (!Utils.isStringNullOrEmpty(port)) {
			try {
				// Integer.decode accepts hex and octal. "0x1F90" gives 8080, and a leading zero
				// means octal, so "08080" is rejected.
				iPort = Integer.decode(port);
			} catch (NumberFormatException e) {
				throw new ApplicationException(
						"Неверно указан порт прокси. Должно быть целое положительное число");
			}
		}
		setupSystemProxy(host, iPort, user, password,
				authorization);
	}
}
