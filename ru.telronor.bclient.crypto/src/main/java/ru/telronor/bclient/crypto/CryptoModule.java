/*
 * Reads keys and their X.509 certificates from already loaded java.security.KeyStore objects and
 * turns them into display data and key material. Parameters are typed as Object and checked with
 * instanceof, so a wrong argument type raises IllegalArgumentException with one of the Russian
 * messages below, while most store failures are wrapped in CryptoModuleException. getKeysInfo
 * walks a store's key aliases and builds one KeysInfo per alias, using getKeyUsageRU for the usage
 * text. getUserKeyPair returns a PrivateKeyEntry that the keyPair overloads then read for keys,
 * serial number and validity dates; the (keyStore, alias) overloads read the same data straight
 * from the store.
 */
package ru.telronor.bclient.crypto;

import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.KeysInfo;

public class CryptoModule {

	/**
	 * Messages for the IllegalArgumentException raised when an argument has the wrong runtime
	 * type; EXPECTED_KEY_STORE_PRIVATE is used only by getPrivateKeyOfKeyStore and EXPECTED_CERT
	 * only by getPublicKeyFromCert.
	 */
	private static final String EXPECTED_KEY_STORE                  = "Ожидается хранилище ключей";
	private static final String EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY= "Ожидается KeyStore.PrivateKeyEntry";
	private static final String EXPECTED_KEY_STORE_PRIVATE          = "Ожидается KeyStore";
	private static final String EXPECTED_CERT                       = "Ожидается сертификат";

	public List<KeysInfo> getKeysInfo(List<KeyStore> keyStores) throws CryptoModuleException, IllegalArgumentException
	{
		// Results of all stores are concatenated in list order; an empty list gives an empty
		// result, and a non-KeyStore element stops the loop with IllegalArgumentException.
		List<KeysInfo> result = new ArrayList<KeysInfo>();
		for (Object obj : keyStores)
		{
		    // Получить список с информацией о ключах, содержащихся в хранилище ключей
			// Добавить к существующему результату
			result.addAll(getKeysInfo(obj));
		}
		return result;
	}
	
    public List<KeysInfo> getKeysInfo(Object keyStore) throws CryptoModuleException, IllegalArgumentException
    {
        if (!(keyStore instanceof KeyStore)) {
            throw new IllegalArgumentException(EXPECTED_KEY_STORE);
        }
        KeyStore storeKs = (KeyStore)keyStore;
        
        // A new formatter is made per call and gives day.month.four-digit-year strings for the
        // validity dates; SimpleDateFormat instances are not thread-safe, so none is shared.
        DateFormat dateTimeFmt = new SimpleDateFormat ("dd.MM.yyyy"); 

        try {
            // Получить итератор по синонимам в хранилище ключей
            List<String> list = new ArrayList<String>();
            // The first pass collects only aliases for which isKeyEntry is true, so entries
            // holding just a trusted certificate produce no KeysInfo; getKeysAliases uses the same
            // filter.
            Enumeration<String> e = storeKs.aliases();
            while(e.hasMoreElements())
            {
                // Получить синоним сертификата и закрытого ключа 
                String alias = e.nextElement();
                if (storeKs.isKeyEntry(alias))
                {
                    // Если синоним соответствует ключу, то добавить к списку
                    list.add(alias);
                }
            }
           
            // Найти все сертификаты, чьи синонимы принадлежат списку а также
            // получить информацию, обобщенную в классе 
            List<KeysInfo> listKI = new ArrayList<KeysInfo>();
            for (String alias : list)
            {
                // For a key entry getCertificate returns the first certificate of its chain, and
                // the cast requires it to be X.509.
                Object cert = ((KeyStore)keyStore).getCertificate(alias);
                X509Certificate x509 = (X509Certificate)cert;

                KeysInfo ki = new KeysInfo();
                ki.setStartDate(dateTimeFmt.format(x509.getNotBefore()));
                ki.setEndDate(dateTimeFmt.format(x509.getNotAfter()));
                // The full subject DN is stored first, so it remains the name when no CN part is
                // found below.
                String orgName = x509.getSubjectDN().getName();
                ki.setOrgName(orgName);
                    
                try {
                	// The DN is split on commas and each part is tested for a case-insensitive
                	// "cn=" prefix, so "CN=Alpha, O=Beta" yields "Alpha". If several CN parts
                	// occur the last one wins, backslashes are removed, and an escaped comma
                	// inside a value also splits it.
                	for (String str : orgName.split(","))
                	{
                		if (str.trim().toLowerCase().startsWith("cn="))
                			ki.setOrgName(str.trim().substring(3).replace("\\", ""));
           		}
                }            
                catch (Exception ex) {
               	    // A failure here is only printed, and the name set so far is kept.
               	    System.out.print(ex.getMessage());
                }            
                // The issuer name goes through the same CN extraction as the subject name above.
                String caName = x509.getIssuerDN().getName();
                ki.setCaName(caName);
                    
                try {
                	 for (String str : caName.split(","))
                	{
                		if (str.trim().toLowerCase().startsWith("cn="))
                			ki.setCaName(str.trim().substring(3).replace("\\", ""));
                	}
                }
                catch (Exception ex) {
                	System.out.print(ex.getMessage());
                }            
                try {
                    // Any failure while reading key usage leaves an empty string instead of
                    // aborting the whole list.
                    ki.setKeyUsage(getKeyUsageRU(keyStore, alias));
                }
                catch (Exception ex) {
                    ki.setKeyUsage("");
                }
                ki.setAlias(alias);
                // The store's type string, for example "PKCS12", is copied into each entry.
                ki.setType(storeKs.getType());
                listKI.add(ki);                
            }
            return listKI;
        }
        catch (KeyStoreException ex) {
            // Only KeyStoreException, raised for example when the store was never loaded, is
            // wrapped; runtime errors pass through unchanged.
            throw new CryptoModuleException(ex);            
        }
    }

    public String getCertsSubjectName(Object certificate) throws CryptoModuleException, IllegalArgumentException
    {
        try 
        {
            // A non-X509 argument fails the cast and null fails on the next call; both end up
            // wrapped in CryptoModuleException, not IllegalArgumentException.
            X509Certificate x509 = (X509Certificate)certificate;
            
            return x509.getSubjectDN().getName();
        }
        catch (Exception ex) {
            throw new CryptoModuleException(ex);            
        }
    }
    
    // Возвращает строку с описанием возможных действий с ключом
    public String getKeyUsage(Object keyStore, String alias) throws Exception
    {
        Object cert = ((KeyStore)keyStore).getCertificate(alias);

        X509Certificate x509 = (X509Certificate)cert;
        // Labels follow the bit order of X509Certificate.getKeyUsage, where index 0 is
        // digitalSignature and index 8 is decipherOnly; a certificate without the extension gets
        // the fixed English message.
        String[] keyUsageExplanation = {"digitalSignature", "nonRepudiation",
        		"keyEncipherment", "dataEncipherment",
			    "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};   
        System.out.println(x509.getKeyUsage());
        if (x509.getKeyUsage() == null)
            return "Key usage is undefined for certificate";
        
		StringBuffer sb = new StringBuffer();
		// Set bits are joined with ", ", so bits 0 and 2 give "digitalSignature, keyEncipherment",
		// and an extension with no bits set gives an empty string.
		for (int i=0; i<keyUsageExplanation.length; i++)
		    if (x509.getKeyUsage()[i])
		        sb.append((sb.length()==0?"":", ") + keyUsageExplanation[i]);
		return sb.toString().trim();
    }

    // Возвращает строку с описанием возможных действий с ключом
    public String getKeyUsageRU(Object keyStore, String alias) throws Exception
    {
        Object cert = ((KeyStore)keyStore).getCertificate(alias);

        X509Certificate x509 = (X509Certificate)cert;
        // Same bit-to-label mapping as getKeyUsage, with Russian labels for some bits; getKeysInfo
        // calls this variant and replaces any exception with an empty string.
        String[] keyUsageExplanation = {"цифровая подпись", "nonRepudiation",
        		"шифрование ключей", "шифрование данных",
			    "keyAgreement", "keyCertSign", "cRLSign", "только шифрование", "только дешифрация"};   
        if (x509.getKeyUsage() == null)
            return "не определено";
        
		StringBuffer sb = new StringBuffer();
		// With bits 0 and 2 set the result is "цифровая подпись, шифрование ключей".
		for (int i=0; i<keyUsageExplanation.length; i++)
		    if (x509.getKeyUsage()[i])
		        sb.append((sb.length()==0?"":", ") + keyUsageExplanation[i]);
		return sb.toString().trim();
    }

    public Object getUserKeyPair(Object keyStore, String alias, String keyPassword) 
			throws CryptoModuleException, IllegalArgumentException
	{
		if (!(keyStore instanceof KeyStore)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE);
		}
		KeyStore storeKs = (KeyStore)keyStore;
		
		try {
			// An alias that is absent or names a trusted-certificate entry gives null before the
			// password is used.
			if (!storeKs.isKeyEntry(alias))
				return null;
	
        	// A null password fails here with NullPointerException, which the catch below wraps;
        	// if getEntry rejects the password, that exception is wrapped too.
        	PasswordProtection param = new KeyStore.PasswordProtection(keyPassword.toCharArray());
			Entry keyEntry = storeKs.getEntry(alias, param);

			if (keyEntry == null)
				return null;
			// Only a PrivateKeyEntry is returned, so a secret-key entry also gives null, and
			// callers must check for null before passing the result to the keyPair methods.
			if (keyEntry instanceof PrivateKeyEntry) {
				return (PrivateKeyEntry)keyEntry; 
			}
			return null;
		}
		catch (Exception ex) {
			throw new CryptoModuleException(ex);
		}		
	}

	public Object getPrivateKeyOfKeyStore(Object keyStore, String alias) 
			throws IllegalArgumentException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
	{
		if (!(keyStore instanceof KeyStore)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE);
		}	
		// The key is read with a null password, and KeyStore exceptions are thrown as they are
		// rather than wrapped in CryptoModuleException.
		return ((KeyStore)keyStore).getKey(alias, null);
	}
	
	public Object getPrivateKeyOfKeyPair(Object keyPair) throws IllegalArgumentException
	{
		if (!(keyPair instanceof PrivateKeyEntry)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY);
		}
		
		return ((PrivateKeyEntry)keyPair).getPrivateKey();
	}	
	
	public Object getPublicKeyOfKeyPair(Object keyPair) throws IllegalArgumentException
	{
		if (!(keyPair instanceof PrivateKeyEntry)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY);
		}
		
		PrivateKeyEntry keyEntry = (PrivateKeyEntry)keyPair;
		// The public key is taken from the entry's first chain certificate, not from the private
		// key.
		return keyEntry.getCertificate().getPublicKey();		
	}		
    		
	public String getKeyOwnerID(Object keyPair) throws IllegalArgumentException
	{
		if (!(keyPair instanceof PrivateKeyEntry)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY);
		}
		PrivateKeyEntry keyEntry = (PrivateKeyEntry)keyPair;
		
		// The serial goes through BigInteger.toByteArray, which is two's complement, so serial 255
		// becomes the bytes 00 FF and that leading zero byte reaches Utils.toHex.
		return Utils.toHex(((X509Certificate)keyEntry.getCertificate()).getSerialNumber().toByteArray());
	}
	
	public String getKeyOwnerID(Object keyStore, String alias) throws IllegalArgumentException, KeyStoreException
	{
		if (!(keyStore instanceof KeyStore)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE);
		}
		KeyStore storeKs = (KeyStore)keyStore;		
		
		// Same rendering as the keyPair overload, read from the store; the alias must have an
		// X.509 certificate.
		return Utils.toHex(((X509Certificate)storeKs.getCertificate(alias)).getSerialNumber().toByteArray());		
	}	

	public Date getNotBefore(Object keyPair) throws IllegalArgumentException
	{
		if (!(keyPair instanceof PrivateKeyEntry)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY);
		}
		PrivateKeyEntry keyEntry = (PrivateKeyEntry)keyPair;

		return((X509Certificate)keyEntry.getCertificate()).getNotBefore();
	}

	public Date getNotBefore(Object keyStore, String alias) throws IllegalArgumentException, KeyStoreException
	{
		if (!(keyStore instanceof KeyStore)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE);
		}
		KeyStore storeKs = (KeyStore)keyStore;		

		return ((X509Certificate)storeKs.getCertificate(alias)).getNotBefore();
	}	
    		
	public Date getNotAfter(Object keyPair) throws IllegalArgumentException
	{
		if (!(keyPair instanceof PrivateKeyEntry)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY);
		}
		PrivateKeyEntry keyEntry = (PrivateKeyEntry)keyPair;
		
		return((X509Certificate)keyEntry.getCertificate()).getNotAfter();
	}
	
	public Date getNotAfter(Object keyStore, String alias) throws IllegalArgumentException, KeyStoreException
	{
		if (!(keyStore instanceof KeyStore)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE);
		}
		KeyStore storeKs = (KeyStore)keyStore;		
		
		return ((X509Certificate)storeKs.getCertificate(alias)).getNotAfter();		
	}		
    		
	public String getCertSerialNumber(Object keyPair) throws IllegalArgumentException
	{
		if (!(keyPair instanceof PrivateKeyEntry)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE_PRIVATE_KEY_ENTRY);
		}
		PrivateKeyEntry keyEntry = (PrivateKeyEntry)keyPair;
		
		// Unlike getKeyOwnerID this gives the serial in decimal, so serial 255 becomes "255".
		return ((X509Certificate)keyEntry.getCertificate()).getSerialNumber().toString();
	}
    		
	public String[] getKeysAliases(Object keyStore) throws CryptoModuleException, IllegalArgumentException
	{
		if (!(keyStore instanceof KeyStore)) {
			throw new IllegalArgumentException(EXPECTED_KEY_STORE);			
		}
		KeyStore ks = (KeyStore)keyStore;
		
		try {
			List<String> list = new ArrayList<String>();
			Enumeration<String> e = ks.aliases();
			while(e.hasMoreElements())
			{
				String alias = e.nextElement();
				if (ks.isKeyEntry(alias))
					list.add(alias);
			}
			
			// Passing a zero-length array makes toArray allocate a String[] of the list's size; a
			// store without key entries gives an empty array.
			String[] arr = new String[] {};
			return list.toArray(arr);
		}
		catch (KeyStoreException ex) {
			throw new CryptoModuleException(ex);			
		}
	}
    
	public Object getPublicKeyFromCert(Object cert) throws CryptoModuleException, IllegalArgumentException
	{
		if (!(cert instanceof Certificate)) {
			throw new IllegalArgumentException(EXPECTED_CERT);			
		}
		
		try {
			Certificate certificate = (Certificate)cert;
			return certificate.getPublicKey();
		}
		catch (Exception ex) {
			throw new CryptoModuleException(ex);
		}
	}    
}
