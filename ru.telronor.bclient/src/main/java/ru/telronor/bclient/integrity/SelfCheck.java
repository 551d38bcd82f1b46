/*
 * Verifies program components against the signed checksum list cs.dat read from the plugin bundle.
 * doChecks parses a header of key=value pairs naming the digest and signature algorithms. It then
 * reads module lines "name=size,checksum" up to a line starting with '#' that holds the Base64
 * signature. The signature covers the module lines joined with no separators and is checked with
 * the bank certificate's public key. Only after it verifies is each listed file checked for
 * existence, size and Base64 digest, and the first discrepancy ends the check with
 * SelfCheckException.
 */
package ru.telronor.bclient.integrity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.ICryptoModule;

import java.util.Base64;

/**
 * Проверка целостности компонентов программы по файлу контрольных сумм.
 * 
 */
public class SelfCheck {
 
	/**
	 * Сообщение об ошибке.
	 */
	private static final String FILE_CORRUPTED = "Файл контрольных сумм испорчен: %s";
   
	/**
	 * Сообщение об ошибке.
	 */
	private static final String CHECK_FAILED = "Ошибка самоконтроля. ";
   
	/**
	 * Имя файла контрольных сумм.
	 */
	private static final String checkFileName = "cs.dat";
     
	/**
	 * Объект вывода логов.
	 */
	private Log log = LogFactory.getLog(SelfCheck.class);
 
	/**
	 * Информация о модуле.
	 */
	class CheckInfo
	{
		/**
		 * Имя модуля.
		 */
		private String moduleName;
	  
		/**
		 * Контрольная сумма.
		 */
		private String checkSum;
	  
		/**
		 * Размер файла.
		 */
		private long fileSize; 
	  
		/**
		 * Создание объекта.
		 * 
		 * @param moduleName
		 *            Имя модуля.
		 * @param checkSum
		 *            Контрольная сумма.
		 * @param fileSize
		 *            Размер файла.
		 */
		public CheckInfo(String moduleName, String checkSum, long fileSize) {
			// One parsed module line: the path relative to the base directory, the expected Base64
			// digest and the expected size in bytes.
			this.moduleName = moduleName;
			this.checkSum = checkSum;
			this.fileSize = fileSize;
		}
	  
		public long getFileSize() {
			return fileSize;
		}
	  
		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
	  
		public String getModuleName() {
			return moduleName;
		}
	  
		public void setModuleName(String moduleName) {
			this.moduleName = moduleName;
		}
	  
		public String getCheckSum() {
			return checkSum;
		}
	  
		public void setCheckSum(String checkSum) {
			this.checkSum = checkSum;
		}
	}

	
	/**
	 * Осуществляет проверку компонентов программы по подписанному файлу
	 * контрольных сумм. В случае обнаружения расхождений с эталоном порождает
	 * исключение SelfCheckException.
	 * 
	 * @throws Exception
	 *             Порождается при ошибках загрузки данных для проверки или при
	 *             обнаружении ошибок.
	 */
	public void doChecks() throws Exception
	{
		BcPlugin plugin = BcPlugin.getDefault();
		boolean flag = BcPlugin.isDebugging("ru.telronor.bclient/debug/SelfCheck");
		if (flag) {
			BcPlugin.trace("Вход в процедуру doChecks", null);
		}
		// The false argument turns off $arg$ substitution in the path, so cs.dat is looked up
		// literally in the bundle.
		InputStream csStream = FileLocator.openStream(plugin.getBundle(), new Path(checkFileName), false);
		if (csStream == null) {
			throw new Exception("Отсутствует файл контрольных сумм");
		}
		try {
			InputStreamReader isr = new InputStreamReader(csStream);
			try {
				BufferedReader br = new BufferedReader(isr);
				List<CheckInfo> list;
				try {
					list = new ArrayList<CheckInfo>();
					String sign = null;
					String line;
					CheckInfo checkInfo;
					String digestAlgo = null;
					String signAlgo = null;
					line = br.readLine();
					// An empty file has no header line.
					if (line == null) {
						throw new SelfCheckException(CHECK_FAILED + String.format(FILE_CORRUPTED, "отсутствует заголовок"));
					}
					// Keys are matched case-insensitively, and a repeated key keeps its last
					// value. Values may contain only letters, digits, underscores and dots:
					// "DigestAlgo=SHA1,SignAlgo=SHA1withRSA" yields SHA1 and SHA1withRSA.
					Pattern p1 = Pattern.compile("(\\w+)=([\\w\\.]+),?");
					Matcher m1 = p1.matcher(line);
					while (m1.find()) {
						String arg = m1.group(1);
						String val = m1.group(2);
						if (arg.equalsIgnoreCase("DigestAlgo")) {
							digestAlgo = val;
						}
						else if (arg.equalsIgnoreCase("SignAlgo")) {
							signAlgo = val;
						}
					}
					if (digestAlgo == null || signAlgo == null) {
						throw new SelfCheckException(CHECK_FAILED + String.format(FILE_CORRUPTED, "в заголовке отсутствует обязательный параметр"));
					}
					// The comparison is case-sensitive and allows only this one signature
					// algorithm.
					if (!signAlgo.equals("SHA1withRSA")) {
						throw new SelfCheckException(CHECK_FAILED + String.format(FILE_CORRUPTED, "в заголовке указан неподдерживаемый алгоритм подписи"));
					}
					line = br.readLine();
					// The lazy name stops at the first '=' followed by digits and a comma.
					// "lib/a.jar=1024,q2Xw==" gives the name "lib/a.jar", size 1024 and checksum
					// "q2Xw==".
					Pattern p = Pattern.compile("(.+?)=(\\d+),(.+)");
					StringBuffer contents = new StringBuffer();
					while (line != null) {
						// The '#' line ends the list, and any lines after it are ignored.
						if (line.startsWith("#")) {
							sign = line.substring(1);
							break;
						}
						Matcher m = p.matcher(line);
						if (m.find()) {
							checkInfo = new CheckInfo(m.group(1), m.group(3), Long.parseLong(m.group(2)));
							list.add(checkInfo);
							// Lines are appended without newlines, so the signer must sign the
							// same joined text.
							contents.append(line);
							line = br.readLine();
						}
						else {
							// Any other line, including a blank one, counts as corruption.
							throw new SelfCheckException(CHECK_FAILED + String.format(FILE_CORRUPTED, "неправильный формат строки описания модуля"));
						}
					}
					if (sign == null) {
						throw new SelfCheckException(CHECK_FAILED + String.format(FILE_CORRUPTED, "строка подписи не найдена"));
					}
					Object cert = plugin.getBankCert();
					ICryptoModule cryptoModule = CryptoModuleBcFactory.getInstance();
					@SuppressWarnings("unchecked")
					PublicKey pk = (PublicKey) cryptoModule.getPublicKeyFromCert(cert);
					Base64.Decoder decoder = Base64.getMimeDecoder();
					// The MIME decoder tolerates line breaks inside the signature text.
					byte[] signArg = decoder.decode(sign);
					if (!cryptoModule.verifyDataSignature(contents.toString().getBytes(), signArg, pk)) {
						throw new SelfCheckException(CHECK_FAILED + String.format(FILE_CORRUPTED, "подпись не верна"));
					}
					// Paths are relative to the working directory unless debugging is on and the
					// base-directory option is set.
					String baseDir = "";
					if (BcPlugin.isDebugging("ru.telronor.bclient/debug/SelfCheck")) {
						if (BcPlugin.getDebugOption("ru.telronor.bclient/debug/SelfCheckBaseDir") != null) {
							baseDir = BcPlugin.getDebugOption("ru.telronor.bclient/debug/SelfCheckBaseDir");
							baseDir += File.separator;
							BcPlugin.trace("BaseDir" + "=" + baseDir, null);
						}
					}
					Base64.Encoder encoder = Base64.getEncoder();
					// Files are checked in list order and the first failure stops the loop.
					for (CheckInfo ci : list) {
						File f = new File(baseDir + ci.getModuleName());
						if (f.exists()) {
							// The size check comes first, so files of the wrong length are never
							// hashed.
							if (f.length() == ci.getFileSize()) {
								FileInputStream fis = new FileInputStream(f);
								try {
									byte[] digest = cryptoModule.getStreamDigest(fis, digestAlgo);
									String base64digest = encoder.encodeToString(digest);
									// The Base64 digest is compared with the listed checksum
									// without regard to case.
									if (!base64digest.equalsIgnoreCase(ci.getCheckSum())) {
										throw new SelfCheckException(String.format(CHECK_FAILED + "Несовпадение контрольной суммы компонента %s",ci.getModuleName()));
									}
								}
								finally {
									fis.close();
								}
							}
							else  {
								throw new SelfCheckException(String.format(CHECK_FAILED + "Несовпадение размера компонента с эталонным: %s",ci.getModuleName()));
							}
						}
						else {
							throw new SelfCheckException(String.format(CHECK_FAILED + "Компонент не найден: %s",f.getAbsolutePath()));
						}
					}
				}
				finally {
					br.close();
				}
			}
			finally {
				isr.close();
			}
		}
		finally {
			csStream.close();
		}
		// This trace is reached only when every component passed.
		flag = BcPlugin.isDebugging("ru.telronor.bclient/debug/SelfCheck");
		if (flag) {
			BcPlugin.trace("Нормальный выход из процедур doChecks", null);
		}
	}
}
