/*
 * Works with PKCS#12 key files through the BouncyCastle provider. The constructor registers that
 * provider, openKeyStore reads a key file with its password, and signing, verification,
 * certificate parsing and digests all request the provider "BC" by name. Those lookups depend on
 * the registration done when an instance is built. Signatures are always SHA1withRSA, as
 * getSignAlgName reports. An argument of the wrong type raises IllegalArgumentException, and other
 * errors are wrapped in CryptoModuleException.
 */
package ru.telronor.bclient.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

class Pkcs12CryptoModule extends CryptoModule implements ICryptoModule {
    private static final String X_509 = "X.509";
    private static final String SHA1_WITH_RSA = "SHA1withRSA";
    private static final String PROVIDER = "BC";
    private static final String STORE_TYPE = "PKCS12";

    public Pkcs12CryptoModule() {
        // Security.addProvider does nothing and returns -1 when a provider of the same name is
        // already installed, so building several instances registers BouncyCastle only once.
        Security.addProvider(new BouncyCastleProvider());
        System.out.println("Провайдер BouncyCastleProvider зарегистрирован");
    }

    @Override
    public Object openKeyStore(String path, String storePassword) throws CryptoModuleException {
        // A missing path fails here with a message that names the file, rather than with an
        // exception from the provider.
        if (!new File(path).exists()) {
            throw new CryptoModuleException("Ключевой файл не найден: " + path);
        }
        try {
            KeyStore store = KeyStore.getInstance(STORE_TYPE, PROVIDER);
            // try-with-resources closes the file even when load fails, for example on a wrong
            // password. A null storePassword throws inside the outer try and is wrapped as well.
            try (FileInputStream fis = new FileInputStream(path)) {
                store.load(fis, storePassword.toCharArray());
            }
            return store;
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public byte[] getDataSignature(byte[] data, Object privateKey)
            throws CryptoModuleException, IllegalArgumentException {
        if (!(privateKey instanceof PrivateKey)) {
            throw new IllegalArgumentException("Ожидается закрытый ключ");
        }
        PrivateKey key = (PrivateKey) privateKey;
        try {
            // Provider BC is named explicitly, so the key must be one that BouncyCastle can use
            // for SHA1withRSA, such as an RSA key taken from a store opened by openKeyStore.
            Signature signature = Signature.getInstance(SHA1_WITH_RSA, PROVIDER);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public boolean verifyDataSignature(byte[] data, byte[] sign, Object publicKey)
            throws CryptoModuleException, IllegalArgumentException {
        if (!(publicKey instanceof PublicKey)) {
            throw new IllegalArgumentException("Ожидается открытый ключ");
        }

        PublicKey key = (PublicKey) publicKey;
        try {
            Signature signature = Signature.getInstance(SHA1_WITH_RSA, PROVIDER);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public Object getCertificate(InputStream is) throws CryptoModuleException,
            IllegalArgumentException {
        if (is == null) {
            throw new IllegalArgumentException(
                    "Входной поток с сертификатом не передан");
        }

        try {
            // Certificate parsing is also requested from BC, so it relies on the registration done
            // in the constructor.
            CertificateFactory fact = CertificateFactory.getInstance(X_509, PROVIDER);
            return fact.generateCertificate(is);
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public byte[] getStreamDigest(InputStream is, String digestAlgoName) throws CryptoModuleException,
            IllegalArgumentException {
        if (is == null) {
            throw new IllegalArgumentException("Входной поток не передан");
        }

        try {
            // digestAlgoName must be a name that BC knows; otherwise NoSuchAlgorithmException is
            // wrapped as CryptoModuleException.
            MessageDigest md = MessageDigest.getInstance(digestAlgoName, PROVIDER);
            DigestInputStream din = new DigestInputStream(is, md);
            byte[] buf = new byte[1024];
            while (din.read(buf) > 0)
                // Чтение всего потока для вычисления дайджеста
                ;
            buf = null;
            // Reading until read returns -1 passes every byte through md. digest() then completes
            // and resets md, and the stream stays open for the caller.
            return md.digest();

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public List<KeyStore> openKeyStores() throws CryptoModuleException {
        return null;
    }

    @Override
    public String getSignAlgName(Object key) {
        return SHA1_WITH_RSA;
    }
}
