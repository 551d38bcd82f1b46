/*
 * Implements signing, verification, certificate parsing and stream digests over the current user's
 * Windows-MY certificate store, accessed through the SunMSCAPI provider. openKeyStore always opens
 * that one store. Every signature uses SHA1withRSA regardless of the key, which matches what
 * getSignAlgName reports. An argument of the wrong type raises IllegalArgumentException, and
 * provider failures are wrapped in CryptoModuleException.
 */
package ru.telronor.bclient.crypto;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;

/**
 * Модуль MsCapi
 */
class MscapiCryptoModule extends CryptoModule implements ICryptoModule {

    private static final String X_509 = "X.509";
    private static final String SHA1_WITH_RSA = "SHA1withRSA";
    private static final String STORE_TYPE = "Windows-MY";
    private static final String EXPECTED_KEY_STORE = "Ожидается хранилище ключей";

    @Override
    public List<KeyStore> openKeyStores() throws CryptoModuleException {
        return null;
    }

    @Override
    public Object openKeyStore(String path, String storePassword) throws CryptoModuleException {
        try {
            KeyStore store = KeyStore.getInstance(STORE_TYPE,
                    "SunMSCAPI");
            // The store is loaded with a null stream because SunMSCAPI takes its entries from the
            // operating system's store rather than from a file.
            store.load(null);
            return store;
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public String getSignAlgName(Object key) {
        return SHA1_WITH_RSA;
    }

    @Override
    public byte[] getDataSignature(byte[] data, Object privateKey)
            throws CryptoModuleException, IllegalArgumentException {
        if (!(privateKey instanceof PrivateKey)) {
            throw new IllegalArgumentException("Ожидается закрытый ключ");
        }
        PrivateKey key = (PrivateKey) privateKey;
        try {
            // No provider is named here, so the JCA picks a provider that accepts this key at the
            // time initSign is called.
            Signature signature = Signature.getInstance(SHA1_WITH_RSA);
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

        try {
            Signature signatureAlgorithm = Signature.getInstance(SHA1_WITH_RSA);
            PublicKey key = (PublicKey) publicKey;
            signatureAlgorithm.initVerify(key);
            signatureAlgorithm.update(data);
            // A signature that does not match returns false. Both sides have to use SHA1withRSA,
            // the same name that getSignAlgName reports for any key.
            return signatureAlgorithm.verify(sign);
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
            // Certificate parsing does not depend on MSCAPI and goes through the default provider
            // chain.
            CertificateFactory fact = CertificateFactory.getInstance(X_509);
            return fact.generateCertificate(is);

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public byte[] getStreamDigest(InputStream is, String digestAlgoName)
            throws CryptoModuleException, IllegalArgumentException {
        if (is == null) {
            throw new IllegalArgumentException("Входной поток не передан");
        }

        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgoName);
            DigestInputStream din = new DigestInputStream(is, md);
            byte[] buf = new byte[1024];
            while (din.read(buf) > 0)
                // Чтение всего потока для вычисления дайджеста
                ;
            buf = null;
            // The loop stops when read returns -1 at end of stream, by which point
            // DigestInputStream has passed every byte to md. digest() then completes and resets
            // md. The caller keeps ownership of the stream, which is not closed here.
            return md.digest();

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

}
