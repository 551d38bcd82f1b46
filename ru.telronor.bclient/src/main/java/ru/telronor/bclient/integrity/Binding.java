/*
 * Derives a machine code from BIOS and first-baseboard properties read through WMI, and checks a
 * signed key file against such a code. getBindingCode queries Win32_BIOS and Win32_BaseBoard on
 * the local host, hashes the two property texts separately with MD5, interleaves the digests and
 * keeps up to 16 decimal digits in dash-separated groups of four. checkBinding reads the key file
 * as code lines each followed by a Base64 signature line. It accepts the file only if some line
 * equals the digits of the given code and its signature verifies under the bank certificate's
 * public key. getKeyFile and getKeyFileDir resolve the key file name relative to the working
 * directory.
 */
package ru.telronor.bclient.integrity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.PublicKey;

import org.jawin.DispatchPtr;
import org.jawin.IEnumVariant;
import org.jawin.IUnknown;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.ICryptoModule;

import java.util.Base64;

import wmi.script.ISWbemLocator;
import wmi.script.ISWbemObject;
import wmi.script.ISWbemObjectSet;
import wmi.script.ISWbemServices;

/**
 * Модуль обеспечения привязки к компьютеру.
 * 
 */
public class Binding
{
	/**
	 * Имя файла ключа.
	 */
	private static final String HW_KEY = "hw.key"; 

	/**
	 * Сообщение об ошибке.
	 */
	private static final String LIC_VERIFICATION_ERR = "Ошибка проверки лицензии.";
    
	/**
	 * Паттерн для удаления из строки всего, кроме цифр.
	 */
	private static final String NON_DIGITS = "\\D";
      
	/**
	 * Идентификатор языка WQL.
	 */
	private static final String WQL = "WQL";
  
	/**
	 * Сообщение об ошибке.
	 */
	private static final String REGISTER_NEED = "Требуется повторная регистрация копии программы.";
  
	/**
	 * Аргумент, соответствующий строке.
	 */
	private static final String STRING_ARG = "%s";
  
	/**
	 * Host.
	 */
	private static final String host = ".";
  
	/**
	 * User name.
	 */
	private static final String username = "";
  
	/**
	 * Password.
	 */
	private static final String password = "";
  
	/**
	 * Namespace.
	 */
	private static final String namespace = "root/cimv2";
  
	/**
	 * Первый запрос к WMI.
	 */
	private static final String query1 = "SELECT * FROM Win32_BIOS";
     
	/**
	 * Второй запрос к WMI.
	 */
	private static final String query2 = "SELECT * FROM Win32_BaseBoard";
 
	/**
	 * Получение кода привязки к компьютеру.
	 * 
	 * @return Код.
	 * @throws Exception
	 *             Сообщение об ошибке генерации уникального кода.
	 */
	public String getBindingCode() throws Exception {
		try {
			ISWbemLocator locator = new ISWbemLocator("WbemScripting.SWbemLocator");
			// Host "." with empty user and password connects to the local machine under the
			// current account.
			ISWbemServices wbemServices = locator.ConnectServer(host, namespace, username, password, "", "", 0, null);
			ISWbemObjectSet wbemObjectSet = wbemServices.ExecQuery(query1, WQL, 0, null);
			int sizeOfObjectSet = wbemObjectSet.getCount();
			// The array is sized from the set's count so that one Next call fills every slot.
			DispatchPtr[] results = new DispatchPtr[sizeOfObjectSet];
			IUnknown unknown = wbemObjectSet.get_NewEnum();
			IEnumVariant ev = (IEnumVariant) unknown.queryInterface(IEnumVariant.class);
			ev.Next(sizeOfObjectSet, results);
			StringBuffer sb1 = new StringBuffer();
			// Only the first BIOS object is read; an empty set makes results[0] fail, which the
			// catch below wraps.
			ISWbemObject wbemObject = (ISWbemObject) results[0].queryInterface(ISWbemObject.class);
			// The "%s" format renders a missing property as the text "null". Each value is
			// followed by a newline, so the field order here is part of the hashed text and
			// changes the resulting code.
			sb1.append(String.format(STRING_ARG, wbemObject.get("BuildNumber")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("Manufacturer")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("Name")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("ReleaseDate")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("SerialNumber")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("SMBIOSBIOSVersion")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("SMBIOSMajorVersion")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("SMBIOSMinorVersion")));
			sb1.append('\n');
			sb1.append(String.format(STRING_ARG, wbemObject.get("Version")));
			sb1.append('\n');
 
			StringBuffer sb2 = new StringBuffer();
			wbemObjectSet = wbemServices.ExecQuery(query2, WQL, 0, null);
			sizeOfObjectSet = wbemObjectSet.getCount();
			results = new DispatchPtr[sizeOfObjectSet];
			unknown = wbemObjectSet.get_NewEnum();
			ev = (IEnumVariant) unknown.queryInterface(IEnumVariant.class);
			ev.Next(sizeOfObjectSet, results);
			// Используется только первая системная плата
			for (DispatchPtr result : results) {
				ISWbemObject wbemObject1 = (ISWbemObject) result.queryInterface(ISWbemObject.class);
				sb2.append(String.format(STRING_ARG, wbemObject1.get("Manufacturer")));
				sb1.append('\n');
				sb2.append(String.format(STRING_ARG, wbemObject1.get("Product")));
				break;
			}
 
			// digest() resets the MessageDigest, so md52 covers only the baseboard text. getBytes
			// uses the platform default charset.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sb1.toString().getBytes());
			byte[] md51 = md.digest();
			md.update(sb2.toString().getBytes());
			byte[] md52 = md.digest();
			// Interleaves the two 16-byte digests into 32 bytes: d[0]=md51[0], d[1]=md52[0],
			// d[2]=md51[1], and so on.
			byte[] d = new byte[md51.length + md52.length];
			for (int i = 0; i < Math.min(md51.length, md52.length); i++) {
				d[i << 1] = md51[i];
				d[(i << 1) + 1] = md52[i];
			}
			String str = Utils.toHex(d);
			// Removes every non-digit from the Utils.toHex text, so hex letters drop out: "3fa07b"
			// becomes "307".
			str = str.replaceAll(NON_DIGITS, "");
			String s = "";
			// Takes at most 16 digits and adds a dash after the 4th, 8th and 12th, giving
			// "1234-5678-9012-3456". With only 8 digits the result is "1234-5678-", because the
			// dash is added whenever i+1 is a multiple of 4 and i is not 15.
			for (int i = 0; i < Math.min(str.length(), 16); i++) {
				char ch = str.charAt(i);
				s += (ch);
				if ((i + 1) % 4 == 0 && i != 15) {
					s += "-";
				}
			}
			return s;
		}
		catch (Exception e) {
			throw new Exception("Ошибка получения идентификационного кода лицензии", e);
		}
	}

	/**
	 * Получение файла ключа.
	 * 
	 * @return файл ключа. Null, если его нет.
	 */
	public File getKeyFile() {
		// The bare file name resolves against the process working directory.
		File f = new File(HW_KEY);
		if (!f.exists()) {
			return null;
		}
		else {
			return f;
		}
	}
  
	/**
	 * Получение каталога расположения файла ключа.
	 * 
	 * @return каталог расположения файла ключа.
	 */
	public String getKeyFileDir() {
		File f = new File(HW_KEY);
		// Returns the absolute path of the key file itself, file name included.
		return f.getAbsolutePath();
	}
  
	/**
	 * Проверка файла ключа.
	 * 
	 * @param hwFile
	 *            Файл ключа.
	 * @param identCode
	 *            Код.
	 * @throws BindingException
	 *             Ошибка проверки.
	 */
	public void checkBinding(File hwFile, String identCode) throws Exception {
		try {
			BcPlugin plugin = BcPlugin.getDefault();
			ICryptoModule cryptoModule = CryptoModuleBcFactory.getInstance();
			@SuppressWarnings("unchecked")
			PublicKey publicKey = (PublicKey) cryptoModule.getPublicKeyFromCert(plugin.getBankCert());
			FileReader fr = new FileReader(hwFile);
			try {
				BufferedReader br = new BufferedReader(fr);
				try {
					String line;
					boolean flag = false; // код из файла ключа, совпавший с
                    // текущим.
					line = br.readLine();
					while (line != null) {
						// Dashes and other non-digits are stripped from the given code before it
						// is compared. The file line must match exactly, with no trimming:
						// "1234-5678-9012-3456" matches the line "1234567890123456".
						if (!flag && identCode.replaceAll(NON_DIGITS, "").equals(line)) {
							// The line after a matching code is its signature; a missing line
							// yields null, decoding fails, and the general catch wraps the error.
							String signLine = br.readLine();
							Base64.Decoder decoder = Base64.getMimeDecoder();
							byte[] sign = decoder.decode(signLine);
							// The signature covers the bytes of the code line.
							if (!cryptoModule.verifyDataSignature(line.getBytes(), sign, publicKey)) {
								throw new BindingException(LIC_VERIFICATION_ERR + " " +
                                    "Ключевой файл испорчен. " +
                                    REGISTER_NEED);
							}
							// Once a match has verified, later matching lines are not checked, but
							// the file is still read to the end.
							flag = true;
						}
						line = br.readLine();
					}
					if (flag) {
					}
					else {
						// Reaching the end without a verified match means the file holds no
						// signature for this machine's code.
						throw new BindingException(LIC_VERIFICATION_ERR + " " +
                            "Регистрационный код не совпадает с кодом, содержащимся в ключевом файле. " +
                            REGISTER_NEED);
					}
				}
				finally {
					br.close();
				}
			}
			finally {
				fr.close();
			}
		}
		catch (BindingException be) {
			// Rethrown unchanged so that the general handler below does not wrap it a second time.
			throw be;
		}
		catch (Exception e) {
			// I/O, Base64 and crypto failures become a BindingException with the original as its
			// cause.
			throw new BindingException("Ошибка проверки лицензии.", e);
		}
	}
}
