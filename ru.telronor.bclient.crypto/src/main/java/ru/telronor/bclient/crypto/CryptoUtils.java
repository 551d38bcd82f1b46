package ru.telronor.bclient.crypto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;

/** Общие функции модуля управления ключами и сертификатами */
public class CryptoUtils {
	private final static String PKCS12 = "PKCS12";
	private final static String BC = "BC"; // Bouncy castle
	private final static String SHA256WITHRSA = "SHA256withRSA";
	private final static int DEFAULT_KEY_SIZE = 2048;
	private final static String DEFAULT_KEY_ALGO = "RSA";
	private final static String PBE_ALGORITHM = "1.2.840.113549.1.12.1.3";

	/** Генерация ключевой пары, параметры по-умолчанию. 
	 * @throws CryptoModuleException */
	public KeyPair generateKeyPair() throws CryptoModuleException {		
		try {
			// создадим генератор пары ключей
			KeyPairGenerator generator = KeyPairGenerator.getInstance(DEFAULT_KEY_ALGO, BC);
			// определение разрядности ключа
			generator.initialize(DEFAULT_KEY_SIZE, new SecureRandom());
			// Генерация пары ключей
			return generator.generateKeyPair();
		}
		catch (Exception e) {
			throw new CryptoModuleException("Ошибка генерации ключа" + e.getMessage(), e);
		}
	}
	
	
	/** Заполнить массив байтов случайными значениями */
	private void randomizeByteArray(byte[] arr) {
		new SecureRandom().nextBytes(arr);
	}
	
	/** Сохранение закрытого ключа в файл.
	 * Ключ зашифрован паролем, указанным пользователем, методом PBE
	 * @param privateKey - ключ для сохранения
	 * @param fileName - имя файла для сохранения
	 * @param storePass - пароль для шифрования ключа
	 * @throws CryptoModuleException
	 */
	public void savePrivateKeyToFile(PrivateKey privateKey, String fileName, char[] storePass) throws CryptoModuleException {
		try {
			// вычислить соль и хэш пароля
			byte[] salt = new byte[20];
			randomizeByteArray(salt);
			int iCount = 100;
			PBEKeySpec pbeKeySpec = new PBEKeySpec(storePass, salt, iCount);
			SecretKeyFactory secretKeyFact = SecretKeyFactory.getInstance(PBE_ALGORITHM, "BC"); 
			// шифруем ключ на переданном пароле методом PBE
			Cipher cipher = Cipher.getInstance(PBE_ALGORITHM, "BC");
			// для сохранения ENCRYPT_MODE не актуален, SECRET_KEY содержит хэш пароля, SALT, ICOUNT
			cipher.init(Cipher.WRAP_MODE, secretKeyFact.generateSecret(pbeKeySpec));
			byte[] wrappedKey = cipher.wrap(privateKey);
					
			// ключ PrivateKey, зашифрованный на пароле
			EncryptedPrivateKeyInfo pInfo = new EncryptedPrivateKeyInfo(cipher.getParameters(), wrappedKey);

			FileOutputStream fos = new FileOutputStream(fileName,false);
  		try {
			  // файл состоит из EncryptedPrivateKeyInfo (параметры шифрования, соль, зашифрованный ключ PrivateKey)
  			fos.write(pInfo.getEncoded());
  		}
  		finally {
				fos.close();
  		}
		}
		catch (Exception e) {
			throw new CryptoModuleException("Ошибка сохранения ключа в файл", e);
		}
	}

	/** Считывание закрытого ключа из файла.
	 * @param keyFile - файл с ключом
	 * @param storePass - пароль для расшифровки ключа
	 */
	public PrivateKey readPrivateKeyFromFile(File keyFile, char[] storePass) throws CryptoModuleException {
		try {
			if (keyFile.length() > 10000L) throw new IllegalArgumentException("Файл с ключами слишком велик");
			byte[] buf = new byte[(int)keyFile.length()];
  		FileInputStream fis = new FileInputStream(keyFile);
  		try {
  			fis.read(buf);
  		}
  		finally {
  			fis.close();
  		}

  		EncryptedPrivateKeyInfo pInfo = new EncryptedPrivateKeyInfo(buf);
  		SecretKeyFactory secretKeyFact = SecretKeyFactory.getInstance(PBE_ALGORITHM, "BC"); 
			PBEKeySpec pbeKeySpec = new PBEKeySpec(storePass);
			// расшифруем ключ, зашифрованный на переданном пароле методом PBE
			Cipher cipher = Cipher.getInstance(PBE_ALGORITHM, "BC");
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFact.generateSecret(pbeKeySpec), pInfo.getAlgParameters());

  		// получим PKCS8EncodedKeySpec - исходное представление нашего ключа
  		PKCS8EncodedKeySpec pkcs8Spec = pInfo.getKeySpec(cipher);
  		// теперь создадим PrivateKey
  		KeyFactory keyFact = KeyFactory.getInstance(DEFAULT_KEY_ALGO, BC);
  		return keyFact.generatePrivate(pkcs8Spec);
		}
		catch (Exception e) {
			throw new CryptoModuleException("Ошибка открытия файла с секретным ключом", e);
		}
	}

	/** Формирует запрос сертификата в формате PEM. 
	 * @param keyPair - пара ключей, для которой формируем запрос
	 * @param distinguishedName - DN
	 * @param withSignerRight - true - запрос сертификата на ключ подписи, false - ключа генерации
	 * @return - строка с запросом сертификата
	 */
	public String createCertificateRequest(KeyPair keyPair, String distinguishedName, boolean withSignerRight) 
			throws CryptoModuleException {
		try {
			ASN1Set attrs = null;
			if (withSignerRight) {
				// определим атрибуты запроса - право на подпись
				X509ExtensionsGenerator extensionsGenerator = new X509ExtensionsGenerator();
				extensionsGenerator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.dataEncipherment));
				
				Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensionsGenerator.generate()));
				attrs = new DERSet(attribute);				
			} 
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(
					SHA256WITHRSA,
					new X500Principal(distinguishedName),
					keyPair.getPublic(),
					attrs,   // права на подпись
					keyPair.getPrivate());

			StringWriter stringWriter = new StringWriter();
			PEMWriter pemWrt = new PEMWriter(stringWriter);
			try {
				pemWrt.writeObject(request);
			}
			finally {
				pemWrt.close();
			}
			return stringWriter.toString();
		}
		catch (Exception e) {
			throw new CryptoModuleException("Ошибка создания запроса сертификата", e);
		}		
	}

	/** Считывание сертификата из файла. */
	public X509Certificate readCertFromFile(File certFile) throws CryptoModuleException {
		try {
			FileReader fr = new FileReader(certFile);
			Object obj = null;
			try {
				PEMReader pemReader = new PEMReader(fr);
				obj = pemReader.readObject();
			}
			finally {
				fr.close();
			}
      if (obj == null) {
      	throw new CryptoModuleException("Данные банком не обработаны");
      }
			if (obj instanceof X509Certificate) {
				return (X509Certificate) obj;
			} 
			throw new CryptoModuleException(String.format( "", obj.getClass().getName() ));
		}
		catch (Exception e) {
			throw new CryptoModuleException("Ошибка чтения сертификата", e);
		}		
	}
	
	/** Сохранение ключа и сертификата. 
	 * @param privateKey - секретный ключ
	 * @param cert - сертификат
	 * @param storePass - пароль для доступа к файлу или контейнеру
	 * @param fn - файл хранилища (для механизма PKCS12)
	 * @param storeType - вид хранилища
	 * @param pin - пин
	 * 
	 * return boolean false if error
	 * @throws CryptoModuleException 
	 */
	public static boolean saveKeyAndCert(PrivateKey privateKey, X509Certificate cert, char[] storePass, 
			                                 String fn, int storeType, char[] pin) throws CryptoModuleException {

	  try {
		  switch (storeType) {
		  case 1:			  // PKCS12 файл
				// если файл уже существует - сохранить его под именем _old
	        File file = new File(fn);
	        try {
	            if (file.exists() && file.isFile() && file.length() > 0) {
	            	int i = fn.indexOf(".p12");
	            	if (i > 0) {
	                    final InputStream in = new FileInputStream(fn);
	                    try {
	                      final OutputStream out =new FileOutputStream(fn.substring(0, i) + "_old.p12");
	                      try {
	                        final byte[] buf = new byte[1024];
	                        int len;
	                        while ((len = in.read(buf)) > 0){
	                          out.write(buf, 0, len);
	                        }
	                      }
	                      finally {
	                        out.close();
	                      }
	                    }
	                    finally {
	                      in.close();
	                    }
	            	}
	            }
	        }
	        catch (Exception e) {
	            System.out.println(e.getMessage());
	            throw e;
	        }
		    
	        KeyStore fileStore = KeyStore.getInstance(PKCS12, BC);
			fileStore.load(null, null);
			// Ключ нельзя использовать одновременно как ключ подписи и ключ генерации, вид определяется по сертификату
			String alias = (cert.getKeyUsage() != null && cert.getKeyUsage()[0] ? "signer" : "private"); // 0-digitalSignature, 1-nonRepudiation
			fileStore.setKeyEntry(alias, privateKey, storePass, new Certificate[] {cert});

			FileOutputStream stream = new FileOutputStream(file);
			try {
				fileStore.store(stream, storePass);
			}
			finally{
				stream.close();
			}
			return true;
			
		  case 2:			  // токен PKCS#11
	        KeyStore tokenStore = KeyStore.getInstance("PKCS11", "SunPKCS11-SmartCard");
		    tokenStore.load(null, pin);  // открыть хранилище токена по пину
	        Date dt = new Date(System.currentTimeMillis());
	        String tokenAlias = Long.toString(dt.getTime());
		    tokenStore.setKeyEntry(tokenAlias, privateKey, storePass, new Certificate[] {cert});
		    // далее ключ сохраняется также во внутреннее хранилище операционной системы
			
		  case 3:			  // Внутреннее хранилище операционной системы
    		KeyStore windowsStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			windowsStore.load(null);
			Date windowsDate = new Date(System.currentTimeMillis());
			String windowsAlias = Long.toString(windowsDate.getTime());

			// сохранение ключа и сертификата в хранилище Windows
			windowsStore.setKeyEntry(windowsAlias, privateKey, storePass, new X509Certificate[]{cert});
			    
			return true;
			
		  default:			  // Не сохранять
			  return true;
		  }
		} 
	  catch (Exception e) {
		  System.out.println("Ошибка создания хранилища: " + e);
		  return false;
		} 
	}

  /**
   * Печатная форма сертификата клиента, записывается в файл fileName
   */
	public String printCertificate(X509Certificate cert, String fileName) throws CryptoModuleException {
		try {
			String s = null;
				
			StringBuffer sb = new StringBuffer(); 
			X509Certificate x509 = cert;
			
	    	sb.append("                    СЕРТИФИКАТ КЛИЕНТА\r\n");
	    	sb.append("                                                   «_____»__________________20   г.\r\n\r\n");
	    	sb.append(" Сертификат: \r\n");
	    	sb.append(" Версия: " ).append(x509.getVersion()).append("\r\n");
			sb.append(" Серийный номер сертификата: ").append((x509.getSerialNumber()).toString(16));
			sb.append("\r\n");
			sb.append(" Алгоритм получения кода аутентификации: ").append(x509.getSigAlgName()).append("\r\n");

			// Поставщик: getIssuerDN() с переносом строк по 70 символов
	    	sb.append(" Поставщик сертификата: \r\n  ");
	    	s = x509.getIssuerDN().toString();
	    	for (int i = 0; i < s.length(); i++) {
	    		sb.append(s.charAt(i));   // без учета непечатаемых символов и кодировки
	    		if ((i+1) % 70 == 0) sb.append("\r\n  ");
	    	}
	    	
	    	sb.append("\r\n");
	    	sb.append(" Срок действия сертификата\r\n");
	    	sb.append("  Не раньше: ").append(x509.getNotBefore()).append("\r\n");
	    	sb.append("  Не позже : ").append(x509.getNotAfter()).append("\r\n");
			// Владелец: getSubjectDN() с переносом строк по 70 символов
	    	sb.append(" Владелец сертификата: \r\n  ");
	    	s = x509.getSubjectDN().toString();
	    	for (int i = 0; i < s.length(); i++) {
	    		sb.append(s.charAt(i));   // без учета непечатаемых символов и кодировки
	    		if ((i+1) % 70 == 0) sb.append("\r\n  ");
	    	}

			// Открытый ключ: текстовое представление
			String skey = x509.getPublicKey().toString();   // не самое надежное представление
			sb.append("\r\n");
			sb.append(" Открытый ключ владельца сертификата: \r\n ");
	    	for (int i = 0; i < skey.length(); i++) {
	    		if (i < 16 || i > 24) sb.append(skey.charAt(i)); // символы с 16 по 24 пропускаются
	    		if ((i+1) % 72 == 0) sb.append("\r\n ");
	    	}
			// Код аутентификации: <HEX>
			// упрощенно - из текстового представления сертификата
			sb.append(" Код аутентификации:\r\n ");
			String ssig = x509.toString();
			int extPos = ssig.indexOf("Extensions:",0);
			String key = ssig.substring(ssig.indexOf("Signature:",0) + 11, extPos < 0 ? ssig.length() : extPos).replaceAll("\\s+", "");
			sb.append(key.replaceAll("((\\w\\w){16})((\\w\\w){16})", "  $1 $3 \n"));					
						    	
	    	sb.append("\r\n\r\n БАНК:                                            КЛИЕНТ:     \r\n\r\n");
	    	sb.append(" _________________________                        _________________________");
			sb.append("\r\n М.П.                                             М.П.");
    	
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
    		try {
    			out.print(sb.toString());
    		}
    		finally {
    			out.close();
    		}		  
    		return fileName;
		} 
		catch (Exception e) {
			throw new CryptoModuleException("Ошибка печати!", e);
		}
	}


	
	/**
	 * Упрощенная печатная форма сертификата клиента, записывается в файл fileName
	 */
	public String printCertificate2(X509Certificate x509, String fileName) throws CryptoModuleException {
		try {
			DateFormat dtFmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    PublicKey key = x509.getPublicKey();

		    StringBuffer sb = new StringBuffer();
			String s = null;
			
	    sb.append("\r\n                         СЕРТИФИКАТ КЛИЕНТА\r\n");
	    sb.append("                                                   «_____»__________________20   г.\r\n\r\n\r\n");
	    
	    sb.append(" Версия: " ).append(x509.getVersion()).append("\r\n");
			sb.append(" Серийный номер сертификата: ").append((x509.getSerialNumber()).toString(16));
			sb.append("\r\n");
			sb.append(" Алгоритм подписи: ").append(x509.getSigAlgName()).append("\r\n");

	    s = x509.getIssuerDN().toString();
String newStr = null;
newStr = s.trim().replace("\\", "");

	    sb.append(" Издатель: ").append(newStr).append("\r\n");
	    
	    sb.append("\r\n");
	    sb.append(" Срок действия сертификата\r\n");
	    sb.append("  Не раньше: ").append(dtFmt.format(x509.getNotBefore())).append("\r\n");
	    sb.append("  Не позже : ").append(dtFmt.format(x509.getNotAfter())).append("\r\n");
	    
	    sb.append("\r\n");
	    s = x509.getSubjectDN().toString();
newStr = s.trim().replace("\\", "");

	    sb.append(" Владелец сертификата: ").append(newStr).append("\r\n");
		sb.append("\r\n");
		sb.append(" Ключ проверки электронной подписи: \r\n ");
		sb.append(" Алгоритм ключа: ").append(key.getAlgorithm()).append("\r\n ");
		int keylen = 0;
		if (key.getAlgorithm().equals("GOST3410_2012_256")) {
      keylen = 256;
    } else if (key.getAlgorithm().equals("GOST3410_2012_512")) {
      keylen = 512;
    }
		sb.append(" Значение: ").append(bytesToHex(key.getEncoded(), keylen));
	    sb.append("\r\n\r\n\r\n\r\n БАНК:                                            КЛИЕНТ:     \r\n\r\n");
	    sb.append(" _________________________                        _________________________");
		sb.append("\r\n М.П.                                             М.П.");
	    	
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
	    	try {
	    		out.print(sb.toString());
	    	}
	    	finally {
	    		out.close();
	    	}		  
	    	return fileName;
			} 
			catch (Exception e) {
				throw new CryptoModuleException("Ошибка печати!");
			}
		}

		final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
		public static String bytesToHex(byte[] bytes, int keyLen) {
		    char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		        int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
		        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		    }
		    String out = "";
		    if (keyLen == 0) keyLen = 2 * hexChars.length;
		    // выводятся последние keyLen / 2 шестнадцатеричных символов
		    int lim = hexChars.length - keyLen / 2;
		    for (int i = lim; i < hexChars.length; i++) {
		    	out += hexChars[i];
		    	if ((i + lim + 1) % 4 == 0) out += " ";
		    	if ((i - lim + 1) % 32 == 0) out +=  "\r\n            ";  // отступ для выравнивания
		    }
		    return out;
		}
}
