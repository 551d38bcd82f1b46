/*
 * Manages the payer dictionary: it loads all payers into a cached array, tracks which payer is
 * marked as default, and writes, deletes and counts entries. populate and getDefaultPayer build
 * Payer objects from the same columns and resolve bankbic through the bank dictionary provider.
 * populate records the first row flagged as default, while getDefaultPayer queries for a flagged
 * row unless a default is already cached. save, delete and setDefaultPayer clear the cached array
 * so the next populate rereads it; delete also clears the cached default. All access goes through
 * one lazily created instance.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Payer;

/**
 * Управление справочником плательщиков
 */
public class PayerDictProvider extends GenericProvider {
    /**
     * Used to trace entry to and exit from setDefaultPayer and to log the new default.
     */
    private Log log = LogFactory.getLog(PayerDictProvider.class);
    /**
     * Last populate result; null forces the next populate to query again.
     */
    private Object[] fetched = null;
    /**
     * Cached default payer, set by populate, getDefaultPayer and setDefaultPayer. It is cleared at
     * the start of each populate query and by any delete.
     */
    private Payer defaultPayer = null;
    private static PayerDictProvider instance;
    /**
     * Set on first use by populate or by getDefaultPayer, whichever runs first.
     */
    private BanksDictProvider bankProvider = null;
    private ListenerList listeners = null;

    private PayerDictProvider() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PayerDictProvider getProvider() {
        if (instance == null)
            instance = new PayerDictProvider();
        return instance;
    }

    @Override
    public Object[] populate(boolean refetch) throws DatabaseException {
        if (fetched != null) {
            if (!refetch) return fetched;
            else fetched = null;
        }
        checkConnection();
        if (bankProvider == null)
            bankProvider = BanksDictProvider.getProvider();
        // Cleared before reading, so the default reflects only this read and stays null if no row
        // is flagged.
        defaultPayer = null;
        ArrayList<Payer> list;
        // try-with-resources closes the statement, and closing a JDBC Statement also closes its
        // ResultSet.
        try (Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("select * from Payer");
            list = new ArrayList<>(3);
            while (rs.next()) {
                Payer payer = new Payer();
                payer.setOid(Utils.safeString(rs.getString("oid")));
                payer.setName(Utils.safeString(rs.getString("name")));
                payer.setInn(Utils.safeString(rs.getString("inn")));
                payer.setKpp(Utils.safeString(rs.getString("kpp")));
                payer.setSubject(Utils.safeString(rs.getString("subject")));
                payer.setState(Utils.safeString(rs.getString("state")));
                payer.setEmail(Utils.safeString(rs.getString("email")));
                payer.setTelnumber(Utils.safeString(rs.getString("telnumber")));
                long bic = rs.getLong("bankbic");
                BanksDict dict = bankProvider.getBanksDictByBic(bic);
                payer.setBank(dict.toBank());
                payer.setAccount(new Account(Utils.safeString(rs.getString("account"))));
                payer.setDefaultPayer(rs.getBoolean("is_default"));
                payer.setIndPred(rs.getBoolean("IS_INDPRED"));
                // When several rows are flagged, the first one in result order becomes the
                // default; for example, if rows A and B are both flagged and A comes first, A is
                // kept.
                if (defaultPayer == null && payer.isDefaultPayer())
                    defaultPayer = payer;
                list.add(payer);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }

        fetched = list.toArray();
        return fetched;
    }

    /**
     * Получить плательщика по умолчанию.
     *
     * @param forceReload перезагрузить данные из БД. Если false, то
     *                    будет возвращено кэшированное значение.
     * @return плательщик по умолчанию или null, если он не задан
     */
    public Payer getDefaultPayer(boolean forceReload) throws DatabaseException {
        // The cache is used only when it is non-null. When no default exists, every call queries
        // the database, even with forceReload false.
        if (!forceReload && defaultPayer != null)
            return defaultPayer;
        checkConnection();
        try (PreparedStatement ps = conn.prepareStatement("select * from Payer where is_default=?")) {
            ps.setBoolean(1, true);
            ResultSet rs = ps.executeQuery();
            // Only the first flagged row is read; any further flagged rows are ignored.
            if (rs.next()) {
                defaultPayer = new Payer();
                defaultPayer.setOid(Utils.safeString(rs.getString("oid")));
                defaultPayer.setName(Utils.safeString(rs.getString("name")));
                defaultPayer.setInn(Utils.safeString(rs.getString("inn")));
                defaultPayer.setKpp(Utils.safeString(rs.getString("kpp")));
                defaultPayer.setSubject(Utils.safeString(rs.getString("subject")));
                defaultPayer.setState(Utils.safeString(rs.getString("state")));
                defaultPayer.setEmail(Utils.safeString(rs.getString("email")));
                defaultPayer.setTelnumber(Utils.safeString(rs.getString("telnumber")));
                long bic = rs.getLong("bankbic");
                if (bankProvider == null)
                    bankProvider = BanksDictProvider.getProvider();
                BanksDict dict = bankProvider.getBanksDictByBic(bic);
                defaultPayer.setBank(dict.toBank());
                defaultPayer.setAccount(new Account(Utils.safeString(rs.getString("account"))));
                // Set directly to true because the query already filtered on is_default.
                defaultPayer.setDefaultPayer(true);
                defaultPayer.setIndPred(rs.getBoolean("IS_INDPRED"));
            } else
                defaultPayer = null;
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        return defaultPayer;
    }

    /**
     * The passed object itself becomes the cached default and is marked as default.
     */
    public void setDefaultPayer(Payer payer) throws DatabaseException {
        log.trace("Вход setDefaultPayer");
        Assert.isNotNull(payer);
        checkConnection();
        try {
            // The oid is looked up first, so an unknown payer leaves the current default in place.
            // Then all rows are cleared and one is flagged, which leaves at most one default.
            if (!isStored(payer.getOid())) {
                throw new DatabaseException(
                        "Ошибка установки плательщика по-умолчанию: Плательщика OID="
                                + payer.getOid() + " не найден в БД", null);
            }
            // Clears the flag on every row before one row is flagged below.
            try (PreparedStatement ps = conn.prepareStatement("update Payer set is_default = ?")) {
                ps.setBoolean(1, false);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("update Payer set is_default = ? where oid=?")) {
                ps.setBoolean(1, true);
                ps.setString(2, payer.getOid());
                ps.executeUpdate();
            }
            payer.setDefaultPayer(true);
            defaultPayer = payer;
            log.info("Установлен клиент по-умолчанию: " + payer.toString());
            // The cached array is dropped because its Payer objects still carry the old default
            // flags.
            fetched = null;
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка обновления данных", e);
        }
        log.trace("Выход setDefaultPayer");
    }

    /**
     * Получить список счетов всех плательщиков
     */
    public List<String> getAllAccounts() throws DatabaseException {
        checkConnection();
        try (PreparedStatement ps = conn.prepareStatement("select distinct account from Payer")) {
            ResultSet rs = ps.executeQuery();
            ArrayList<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(Utils.safeString(rs.getString(1)));
            }
            return list;
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
    }

    /**
     * count(*) always returns exactly one row, so the result of rs.next() is not checked.
     */
    public int getPayersCount() throws DatabaseException {
        checkConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("select count(*) from Payer");
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    return rs.getInt(1);
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка определения количества плательщиков в справочнике", e);
        }
    }

    /**
     * Returns whether a row with this oid exists. The caller must have checked the connection, and
     * any SQLException propagates to the caller, which wraps it.
     */
    private boolean isStored(String oid) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select oid from Payer where oid=?");
        try {
            ps.setString(1, oid);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    @Override
    public String save(Object obj) throws DatabaseException {
        Assert.isNotNull(obj);
        Assert.isLegal(obj instanceof Payer);
        Payer payer = (Payer) obj;
        checkConnection();
        try {
            PreparedStatement ps;
            boolean isExist = false;
            if (payer.getOid() != null && !payer.getOid().isEmpty()) {
                isExist = isStored(payer.getOid());
            }
            // The insert binds the oid at position 1, so its data fields occupy positions 2–12.
            // The update binds the data fields at 1–11 and the oid at 12 in its where clause.
            int i = 1;
            if (isExist) {
                ps = conn.prepareStatement("update Payer set name=?, inn=?, kpp=?, bankbic=?, account=?, " +
                        "is_default=?, IS_INDPRED=?, subject=?, state=?, email=?, telnumber=?" +
                        " where oid=?");
            } else {
                ps = conn.prepareStatement("insert into Payer (oid, name, inn, kpp, bankbic, account, is_default, " +
                        "IS_INDPRED, subject, state, email, telnumber) values (?,?,?,?,?,?,?,?,?,?,?,?)");
                if (payer.getOid() == null || payer.getOid().isEmpty())
                    payer.setOid(OidGenerator.generate());
                ps.setString(i++, payer.getOid());
            }
            try {
                ps.setString(i++, payer.getName());
                ps.setString(i++, payer.getInn());
                ps.setString(i++, payer.getKpp());
                ps.setLong(i++, payer.getBank().getBic());
                ps.setString(i++, payer.getAccount().getNumber());
                // The flag is written exactly as the object holds it, and other rows are left
                // unchanged; only setDefaultPayer clears the flag on the other rows.
                ps.setBoolean(i++, payer.isDefaultPayer());
                ps.setBoolean(i++, payer.isIndPred());
                ps.setString(i++, payer.getSubject());
                ps.setString(i++, payer.getState());
                ps.setString(i++, payer.getEmail());
                ps.setString(i++, payer.getTelnumber());
                if (isExist)
                    ps.setString(i, payer.getOid());
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            // Only the cached array is dropped; the cached default payer is kept.
            fetched = null;
            return payer.getOid();
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка обновления данных", e);
        }
    }

    @Override
    public void delete(Object obj) throws DatabaseException {
        Assert.isNotNull(obj);
        Assert.isLegal(obj instanceof Payer);
        Payer payer = (Payer) obj;
        checkConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("delete from Payer where oid=?");
            try {
                ps.setString(1, payer.getOid());
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            fetched = null;
            defaultPayer = null;
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка удаления плательщика из справочника", e);
        }
    }

    @Override
    public void close() {
        fetched = null;
        super.close();
    }

    @Override
    public String saveStatus(Object obj) throws DatabaseException {
        return null;
    }

}
