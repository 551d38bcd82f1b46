/*
 * Implements the key store and signature operations on the JCSP provider. Stores are created from
 * that provider by type and loaded with no input stream, and key entries are fetched from them by
 * alias. Signing and verification both pick a GOST algorithm name through getSignAlgName, based on
 * the algorithm name of the key passed in. Certificate parsing and stream digests use the default
 * JCA provider chain rather than JCSP. An argument of the wrong type raises
 * IllegalArgumentException before any provider call, and other failures are wrapped in
 * CryptoModuleException. The remaining ICryptoModule methods are inherited from CryptoModule.
 */
package ru.telronor.bclient.crypto;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JcspCryptoModule extends CryptoModule implements ICryptoModule {

    /**
     * Message for the IllegalArgumentException thrown when getUserKeyPair receives something other
     * than a KeyStore.
     */
    private static final String EXPECTED_KEY_STORE = "Ожидается хранилище ключей";
    private static final String X_509 = "X.509";
    /**
     * Signature algorithm names requested from JCSP; getSignAlgName chooses between them by the
     * digits found in the key's algorithm name.
     */
    private static final String GOST3411_2012_256WITH_GOST3410DH_2012_256 = "GOST3411_2012_256withGOST3410DH_2012_256";
    private static final String GOST3411_2012_512WITH_GOST3410DH_2012_512 = "GOST3411_2012_512withGOST3410DH_2012_512";

    @Override
    /**
     * Функция позволяет получить список доступных хранилищ ключей,
     * по которым можно определить необходимое хранилище, а использовать его уже в последующих функциях.
     * Этот список можно получить, например, средствами используемого криптографического модуля (JCSP).
     * 
     * @return  —  список доступных хранилищ ключей
     * @throws CryptoModuleException
     */
    public List<KeyStore> openKeyStores() throws CryptoModuleException {
        // Builds one loaded store for each KeyStore service of the provider named JCSP. If no such
        // provider is registered, the loop finds nothing and an empty list is returned. Any
        // failure while creating or loading a single store aborts the whole call, so no partial
        // list is returned. Example: a JCSP provider that offers two KeyStore services yields two
        // stores, in the order getServices iterates them.
        try {
            List<KeyStore> stores = new ArrayList<KeyStore>();
            Provider[] provider = Security.getProviders();
            for (int i = 0; i < provider.length; i++) {
                if (provider[i].getName().equals("JCSP")) {
                    Set<Provider.Service> serviceSet = provider[i].getServices();
                    for (Provider.Service service : serviceSet) {
                        if (service.getType().equals("KeyStore")) {
                            KeyStore keyStore = KeyStore.getInstance(service.getAlgorithm(), "JCSP");
                            // load(null) initialises the store without reading a stream; a
                            // KeyStore must be loaded before its entries can be queried.
                            keyStore.load(null);
                            stores.add(keyStore);
                        }
                    }
                }
            }
            return stores;
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public Object openKeyStore(String algorithm, String storePassword) throws CryptoModuleException {
        try {
            // The first parameter is used as the JCSP store type, and the store is loaded the same
            // way as in openKeyStores.
            KeyStore store = KeyStore.getInstance(algorithm, "JCSP");
            store.load(null);
            return store;

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public String getSignAlgName(Object key) {
        String signAlgName = "";
        // The two checks run in order and the later one wins. A name containing both "256" and
        // "512" selects the 512 variant, one containing only "256" selects the 256 variant, and
        // one containing neither returns the empty string unchanged.
        if (((Key) key).getAlgorithm().contains("256")) {
            signAlgName = GOST3411_2012_256WITH_GOST3410DH_2012_256;
        }
        if (((Key) key).getAlgorithm().contains("512")) {
            signAlgName = GOST3411_2012_512WITH_GOST3410DH_2012_512;
        }
        return signAlgName;
    }

    @Override
    public byte[] getDataSignature(byte[] data, Object privateKey) throws CryptoModuleException, IllegalArgumentException {

        if (!(privateKey instanceof PrivateKey)) {
            throw new IllegalArgumentException("Ожидается закрытый ключ");
        }
        PrivateKey key = (PrivateKey) privateKey;
        try {
            // The algorithm name is derived from the private key itself, so keys whose algorithm
            // names carry different digits produce signatures under different algorithm names.
            String signAlgName = getSignAlgName(key);
            Signature signature = Signature.getInstance(signAlgName, "JCSP");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public boolean verifyDataSignature(byte[] data, byte[] sign, Object publicKey) throws CryptoModuleException, IllegalArgumentException {

        if (!(publicKey instanceof PublicKey)) {
            throw new IllegalArgumentException("Ожидается открытый ключ");
        }

        try {
            PublicKey key = (PublicKey) publicKey;
            // Verification has to use the same algorithm name that signing chose. Both methods
            // call getSignAlgName, so a public key whose algorithm name carries the same digits as
            // the private key resolves to the same name.
            Signature signatureAlgorithm = Signature.getInstance(getSignAlgName(key), "JCSP");

            signatureAlgorithm.initVerify(key);
            signatureAlgorithm.update(data);
            // A signature that does not match returns false. A malformed signature may instead
            // throw SignatureException, which surfaces here as CryptoModuleException.
            return signatureAlgorithm.verify(sign);
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }

    }

    @Override
    public Object getCertificate(InputStream is) throws CryptoModuleException, IllegalArgumentException {

        if (is == null)
            throw new IllegalArgumentException("Входной поток с сертификатом не передан");


        try {

            // X.509 parsing goes through the default provider chain, not JCSP. generateCertificate
            // reads one certificate from the stream, and this method does not close the stream.
            CertificateFactory fact = CertificateFactory.getInstance(X_509);
            return fact.generateCertificate(is);

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public byte[] getStreamDigest(InputStream is, String digestAlgoName) throws CryptoModuleException, IllegalArgumentException {

        if (is == null)
            throw new IllegalArgumentException("Входной поток не передан");

        try {

            // An unknown digestAlgoName throws NoSuchAlgorithmException, which is wrapped as
            // CryptoModuleException.
            MessageDigest md = MessageDigest.getInstance(digestAlgoName);
            DigestInputStream din = new DigestInputStream(is, md);
            byte[] buf = new byte[1024];

            // Чтение всего потока для вычисления дайджеста
            while (din.read(buf) > 0) ;

            buf = null;

            // DigestInputStream passes every byte it reads into md. Once read returns -1 at end of
            // stream, digest() covers the whole remaining stream and then resets md. The stream is
            // not closed here and stays with the caller.
            return md.digest();

        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }

    @Override
    public Object getUserKeyPair(Object keyStore, String alias, String keyPassword) throws CryptoModuleException, IllegalArgumentException {
        if (!(keyStore instanceof KeyStore)) {
            throw new IllegalArgumentException(EXPECTED_KEY_STORE);
        }
        KeyStore store = (KeyStore) keyStore;

        try {
            // Only key entries are looked up. An alias that is missing or holds only a certificate
            // yields null rather than an exception.
            if (store.isKeyEntry(alias)) {
                // The password conversion runs inside the try, so a null keyPassword ends as a
                // wrapped NullPointerException. A wrong password makes getEntry throw, and that
                // exception is wrapped the same way.
                KeyStore.Entry keyEntry = store.getEntry(alias, new KeyStore.PasswordProtection(keyPassword.toCharArray()));
                if (keyEntry == null) {
                    return null;
                }
                if (keyEntry instanceof KeyStore.Entry) {
                    return keyEntry;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new CryptoModuleException(e);
        }
    }
    
}
