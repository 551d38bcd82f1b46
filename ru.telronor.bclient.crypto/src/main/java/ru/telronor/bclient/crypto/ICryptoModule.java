package ru.telronor.bclient.crypto;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.List;

import ru.telronor.bclient.model.KeysInfo;

/**
 * Интерфейс CryptoModule, предоставляющий общие методы работы с ключами и подписью,
 * реализация которых изменяется в зависимости от используемого криптографического модуля
 * (например: MSCAPI, BC, JCSP)
 */
public interface ICryptoModule {

    /**
     * Функция позволяет получить список доступных хранилищ ключей,
     * по которым можно определить необходимое хранилище, а использовать его уже в последующих функциях.
     * Этот список можно получить, например, средствами используемого криптографического модуля (JCSP).
     *
     * @return — список доступных хранилищ ключей
     * @throws CryptoModuleException
     */
    List<KeyStore> openKeyStores() throws CryptoModuleException;

    /**
     * Функция загружает коллекцию ключей в хранилище
     *
     * @param path     путь к хранилищу KeyStore или тип хранилища,
     *                 в зависимости от криптографического модуля
     * @param password пароль хранилища
     * @return - хранилище ключей
     * @throws CryptoModuleException
     */
    Object openKeyStore(String path, String password) throws CryptoModuleException;

    /**
     * Функция получает по алиасу контейнер закрытого и открытого ключей
     *
     * @param keyStoreObj   пользовательское хранилище ключей
     * @param alias         Алиас пользователя
     * @param keyPassword   Пароль доступа к ключу
     * @return контейнер ключей либо null, если он не найден
     * @throws CryptoModuleException
     * @throws IllegalArgumentException
     */
    public Object getUserKeyPair(final Object keyStoreObj, final String alias, final String keyPassword) throws CryptoModuleException, IllegalArgumentException;

    /**
     * Получить закрытый ключ из контейнера открытого и закрытого ключа
     *
     * @param keyPairObj - контейнер "ключи"
     * @return - закрытый ключ
     */
    public Object getPrivateKeyOfKeyPair(final Object keyPairObj)
            throws IllegalArgumentException;

    /**
     * Функция получения закрытого ключа из хранилища ключей
     *
     * @param keyStoreObj
     * @param alias
     * @return
     * @throws IllegalArgumentException
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public Object getPrivateKeyOfKeyStore(final Object keyStoreObj, final String alias)
            throws IllegalArgumentException, UnrecoverableKeyException,
            KeyStoreException, NoSuchAlgorithmException;

    /**
     * Метод предназначен для получения серийного номера сертификата,
     * полученного при помощи применения одной из функций модуля ICryptoModule.
     *
     * @param cert cert - сертификат.
     * @return String - серийный номер ключа.
     * @throws IllegalArgumentException
     */
    public String getCertSerialNumber(final Object cert)
            throws IllegalArgumentException;

    /**
     * Функция предназначена для получения открытого ключа
     * из контейнера ключей (KeyPair).
     *
     * @param keyPair keyPair - KeyPair, из которой нужно извлечь
     *                публичный ключ.
     * @return Object - публичный ключ.
     * @throws IllegalArgumentException
     */
    public Object getPublicKeyOfKeyPair(final Object keyPair)
            throws IllegalArgumentException;

    /**
     * Функция получения идентификаторов сертификата в формате:
     * CN: ..., OGRN: ..., SNILS: ..., ERROR: ..., OU: ..., T: ...,
     * STREET: ..., L: ..., ST: ..., C: ...
     *
     * @param cert
     * @return - идентификаторы владельца сертификата.
     */
    public String getKeyOwnerID(final Object cert)
            throws IllegalArgumentException;

    public String getKeyOwnerID(final Object cert, final String store)
            throws IllegalArgumentException, KeyStoreException;

    /**
     * Метод искления даты начала действия сертификата.
     * Метод несет тот же смысл и применим в тех же случаях, что и
     * метод getNotAfter(Object cert).
     *
     * @param cert cert - сертификат
     * @return Date - Дата старта сертификата в виде обобщенного типа данных.
     * @throws IllegalArgumentException
     */
    public Date getNotBefore(final Object cert) throws IllegalArgumentException;

    public Date getNotBefore(final Object cert, final String store)
            throws IllegalArgumentException, KeyStoreException;

    /**
     * Метод искления даты окончания действия сертификата.
     *
     * @param cert  cert - сертификат
     * @return Date - Дата окончания срока действия сертификата в виде обобщенного типа данных.
     * @throws IllegalArgumentException
     */
    public Date getNotAfter(final Object cert) throws IllegalArgumentException;

    public Date getNotAfter(final Object cert, final String store)
            throws IllegalArgumentException, KeyStoreException;
    /**
     * Функция подписи данных указанным закрытым ключом
     *
     * @param data data - массив байт, который нужно подписать.
     * @param privateKey privateKey - закрытый ключ,
     *        которым нужно подписать данные. (Закрытый ключ в виде обобщенного типа данных.)
     * @return byte[] - подпись данных.
     * @throws CryptoModuleException
     * @throws IllegalArgumentException
     */
    public byte[] getDataSignature(final byte[] data, final Object privateKey) throws CryptoModuleException, IllegalArgumentException;

    /**
     * Функция проверки подписи данных указанным открытым ключом
     *
     * @param data      data - данные, которые нужно проверить на
     *                  правильность эцп.
     * @param signature signature - эцп, проверку которой нужно
     *                  произвести.
     * @param publicKey publicKey - открытый ключ, которым нужно проверить
     * @return - результат проверки эцп
     * @throws CryptoModuleException
     * @throws IllegalArgumentException
     */
    public boolean verifyDataSignature(final byte[] data, final byte[] signature,
                                       Object publicKey) throws CryptoModuleException, IllegalArgumentException;

    /**
     * Функция списка алиасов из контейнера ключей
     *
     * @param keyStoreObj keyStore - контейнер ключей в виде обобщенного типа данных.
     * @return - список алиасов.
     * @throws CryptoModuleException
     * @throws IllegalArgumentException
     */
    public String[] getKeysAliases(final Object keyStoreObj) throws CryptoModuleException, IllegalArgumentException;

    /**
     * Функция исления назначения ключа.
     *
     * @param keyStore keyStore - хранилище ключей.
     * @param alias    alias - алиас назначения ключей.
     * @return - назначение ключа.
     * @throws Exception
     */
    public String getKeyUsage(final Object keyStore, final String alias)
            throws Exception;

    public List<KeysInfo> getKeysInfo(final List<KeyStore> keyStores) throws CryptoModuleException, IllegalArgumentException;

    public List<KeysInfo> getKeysInfo(final Object keyStore) throws CryptoModuleException, IllegalArgumentException;

    
    public String getCertsSubjectName(Object cert) throws CryptoModuleException, IllegalArgumentException;

    public Object getCertificate(final InputStream inputStream) throws CryptoModuleException, IllegalArgumentException;

    public Object getPublicKeyFromCert(final Object cert) throws CryptoModuleException, IllegalArgumentException;


    /**
     * Функция получения дайджеста содержимого потока
     * @param is
     * @param digestAlgoName
     * @return
     * @throws CryptoModuleException
     * @throws IllegalArgumentException
     */
    public byte[] getStreamDigest(final InputStream is, final String digestAlgoName) throws CryptoModuleException, IllegalArgumentException;

    
    public String getSignAlgName(Object key);
}
