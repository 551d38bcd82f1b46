/*
 * Provides the client's bank dictionary and plugin-setup helpers. It copies bank records from
 * either the inner Bank holder or BankLoad into BanksDict rows through BanksDictProvider,
 * optionally clearing the dictionary first. It builds a default Bank, a services list and a
 * ClientVersionInfo from resource files in the BcPlugin bundle. It sets the platform proxy from a
 * host and port, where the string-port overload parses the port and delegates to the int overload.
 */
package ru.telronor.bclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

public class Activities {
	private Log log = LogFactory.getLog(Activities.class);
	
	private static final String EMPTY_SPR_FILE_ERROR = "Файл подгрузки справочника не содержит данных";
	
	/**
	 * Non-static inner class, so code outside Activities must create it through an instance, as
	 * activities.new Bank().
	 */
	public class Bank {
		private long bic;
		private String corrAccount;
		private String name;
		private Date modified;
		private boolean active;
		
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public long getBic() { return bic; }
		public void setBic(long bic) { this.bic = bic; }
		public String getCorrAccount() { return corrAccount; }
		public void setCorrAccount(String corrAccount) { this.corrAccount = corrAccount; }
		public Date getModified() { return modified; }
		public void setModified(Date modified) { this.modified = modified; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}
	
	/**
	 * Загрузить обновление справочника банков
	 * 
	 * @throws Exception - ошибка загрузки файла подгрузки справочника банков
	 */
	public Bank[] loadBankSprUpdateFile(File updFile) throws Exception {
		Bank[] banks = new Bank[1];
		Bank bank = new Bank();
		bank.setActive(true);
		bank.setBic(48860889L);
		Date date = new SimpleDateFormat("dd.MM.yyyy").parse("01.07.2017");
		bank.setModified(date);
		bank.setCorrAccount("30101810300000000889");
		bank.setName("БАНК \"ЙОШКАР-ОЛА\" (ПАО), Г.ЙОШКАР-ОЛА");
		banks[0] = bank;
		return banks;
	}
	
	/**
	 * Внести изменения в базу данных справочника банков на основании информации об обновлении
	 * 
	 * @param banks - информация об обновлении справочника банков
	 * @param fullDownload - полная подгрузка справочника: true - да
	 * @throws DatabaseException
	 */
	@SuppressWarnings("deprecation")
	public void applyBankSprUpdateToDB(Bank[] banks, boolean fullDownload) throws DatabaseException {
		// A null array returns before any provider is obtained; an empty array still opens the
		// provider and, with fullDownload, clears the dictionary.
		if (null == banks) { 
			log.debug("applyBankSprUpdateToDB: banks == null"); 
			return; 
		}
		
		// The finally block closes the provider whether emptyDict, an Account constructor or save
		// throws, and the exception then propagates to the caller.
		final BanksDictProvider provider = BanksDictProvider.getProvider();
		try {
			// With fullDownload the existing entries are removed before saving, so the dictionary
			// ends up holding only the given banks; otherwise each bank is saved on top of what is
			// there.
			if (fullDownload) provider.emptyDict();
			
			for(Bank bank: banks) {
				BanksDict banksDict = new BanksDict();
				banksDict.setBic(bank.getBic());
				banksDict.setCorrAccount(new Account(bank.getCorrAccount()));
				banksDict.setName(bank.getName());
				banksDict.setActive(bank.isActive());
				banksDict.setModified(bank.getModified());			
				provider.save(banksDict);
			}
		} finally {
			provider.close();
		}
	}
	
	public void applyBankSprUpdateToDB2(List<BankLoad> banks, boolean fullDownload) throws DatabaseException {
		// Unlike the array version, an empty list also returns early, so a full download with no
		// records never clears the dictionary.
		if (null == banks || banks.size() == 0) { 
			log.debug("applyBankSprUpdateToDB2: banks == null"); 
			return; 
		}
		
		final BanksDictProvider provider = BanksDictProvider.getProvider();
		try {
			if (fullDownload) provider.emptyDict();
			
			for(BankLoad bank: banks) {
				BanksDict banksDict = new BanksDict();
				banksDict.setBic(bank.getBic());
				banksDict.setCorrAccount(new Account(bank.getCorrAccount()));
				banksDict.setName(bank.getName());
				banksDict.setActive(bank.isActive());
				banksDict.setModified(bank.getModified());			
				provider.save(banksDict);
			}
		} finally {
			provider.close();
		}
	}
	
	public Bank loadDefaultBankInfo() throws IOException {
		final BcPlugin plugin = BcPlugin.getDefault();
		// The false argument turns off path variable substitution; a null stream makes the method
		// return null rather than throw.
		InputStream is = FileLocator.openStream(plugin.getBundle(), new Path("bankinfo.properties"), false);
		if (null == is) return null;
		try {
			Properties props = new Properties();
			props.load(is);
			Bank info = new Bank();
			info.setActive(true);
			// A missing Bank.Bic key reaches Long.valueOf as null and throws
			// NumberFormatException; modified is never set here and stays null.
			info.setBic(Long.valueOf(props.getProperty("Bank.Bic")));
			info.setName(props.getProperty("Bank.Name"));
			info.setCorrAccount(props.getProperty("Bank.Account"));
			return info;
		} finally {
			is.close();
		}		
	}
	
	public String[] getDefaultServicesList() throws IOException {
		final BcPlugin plugin = BcPlugin.getDefault();
		InputStream is = FileLocator.openStream(plugin.getBundle(), new Path("services"), false);
		if (null == is) return null;
		try {
			// Bytes are decoded with the platform default charset, and closing the stream in
			// finally is enough because the reader holds no other resource.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String s;
			List<String> services = new ArrayList<String>();
			// Every line becomes one entry in file order, blank lines included, so a file with
			// lines "a", "" and "b" yields three elements.
			while ((s = reader.readLine()) != null) {
				services.add(s);
			}
			return services.toArray(new String[0]);
		} finally {
			is.close();
		}		
	}
	
//==== Версия сборки ===========================================================================
	public class ClientVersionInfo {
		private int majorVersion;
		private int minorVersion;
		private int build;
		private Date buildDate; 
		
		public int getMajorVersion() { return majorVersion; }
		public void setMajorVersion(int majorVersion) { this.majorVersion = majorVersion; }
		public int getMinorVersion() { return minorVersion; }
		public void setMinorVersion(int minorVersion) { this.minorVersion = minorVersion; }
		public int getBuild() { return build; }
		public void setBuild(int build) { this.build = build; }
		public Date getBuildDate() { return buildDate; }
		public void setBuildDate(Date buildDate) { this.buildDate = buildDate; }
		
		@Override
		public String toString() {
			// With major 1, minor 2 and build 3 this gives "Версия клиента 1.2.3 от " followed by
			// Date.toString of buildDate, or "null" if it was never set.
			return String.format("Версия клиента %d.%d.%d от %s", majorVersion, minorVersion, build, buildDate);
		}
	}
	
	public ClientVersionInfo getVersionInfo() throws Exception {
		final BcPlugin plugin = BcPlugin.getDefault();
		InputStream is = FileLocator.openStream(plugin.getBundle(), new Path("version"), false);
		if (null == is) return null;
		try {
			Properties props = new Properties();
			props.load(is);
			ClientVersionInfo vi = new ClientVersionInfo();
			// A missing or non-numeric key throws NumberFormatException, which leaves the method
			// as the declared Exception after the stream is closed.
			vi.setMajorVersion(Integer.valueOf(props.getProperty("major")));
			vi.setMinorVersion(Integer.valueOf(props.getProperty("minor")));
			vi.setBuild(Integer.valueOf(props.getProperty("build")));
			// build-date must be fourteen digits of year, month, day, hour, minute and second,
			// read in the default time zone; a shorter value fails with ParseException.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			vi.setBuildDate(dateFormat.parse(props.getProperty("build-date")));
			return vi;
		} finally {
			is.close();
		}
	}

//==== Установка системного прокси сервера ======================================================================================================
	public void setupSystemProxy(final String host, final int port, 
			final String user, final String password, boolean checkProxy) throws ApplicationException {
		try {
			// Only host and port are logged, not the user or password.
			log.info(String.format("Установка параметров прокси: Хост=%s, Порт=%s", host, port));
			BcPlugin plugin = BcPlugin.getDefault();
			IProxyService proxyService = plugin.getProxyService();
			// A null or empty host switches proxies off, and port, user, password and checkProxy
			// are then not used.
			if (!Utils.isStringNullOrEmpty(host)) {
				proxyService.setProxiesEnabled(true);			
				IProxyData proxyData = new ProxyData(IProxyData.HTTP_PROXY_TYPE, host, port, user, password, checkProxy);
				// The array passed holds a single HTTP entry, so this sets only the HTTP proxy
				// type.
				proxyService.setProxyData(new IProxyData[] { proxyData });
			} else {
				proxyService.setProxiesEnabled(false);
			}
			log.info("Параметры прокси установлены");
		} 
		catch(Exception e) {
			// Any exception from the proxy service or ProxyData, checked or not, is wrapped with
			// the original as cause.
			throw new ApplicationException("Ошибка установки параметров прокси-сервера", e);
		}
	}

	public void setupSystemProxy(final String host, final String port, 
			final String user, final String password, boolean checkProxy) throws ApplicationException {
		// -1 is what reaches the int overload when no port string is given.
		int nPort = -1;
		if (!Utils.isStringNullOrEmpty(port)) {
			try {
				// Integer.decode takes decimal, hex with 0x or # and octal with a leading zero, so
				// "8080" and "0x1F90" both give 8080 while "010" gives 8.
				nPort = Integer.decode(port).intValue();
			} catch(NumberFormatException e) {
				throw new ApplicationException("Неверно указан порт прокси. Должно быть целое положительное число");
			}
		}
		setupSystemProxy(host, nPort, user, password, checkProxy);		
	}
}
