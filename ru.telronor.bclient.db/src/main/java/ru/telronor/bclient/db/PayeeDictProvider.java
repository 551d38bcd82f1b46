/*
 * Keeps the payee dictionary table in memory as an array cache and writes single entries back to
 * it. populate reads every row into PayeeDict objects and turns each stored BIC into a bank on the
 * entry's Customer through the bank dictionary provider. save checks whether the oid is present,
 * then runs an insert or an update; both statements are bound by one parameter filler whose last
 * parameter is the oid. The cached array is replaced only when populate runs with refetch or after
 * close. Updates and deletes notify the listeners kept by GenericProvider.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.PayeeDict;

/**
 * Управление справочником получателей
 */
public class PayeeDictProvider extends GenericProvider {
    /**
     * Last result of populate; null means nothing is loaded or the cache was dropped by close or
     * by a refetch.
     */
    private Object[] fetched = null;
    /**
     * Single shared instance, created on the first getProvider call.
     */
    private static PayeeDictProvider instance;
    /**
     * Fetched lazily on the first populate and used to resolve the BANKBIC column into a bank.
     */
    private BanksDictProvider bankProvider = null;
    /**
     * Local registry of listeners, created on the first add and set back to null when the last one
     * is removed; notifications themselves go through the superclass list.
     */
    private ListenerList listeners = null;

    /**
     * The constructor is private, so this is the only way to obtain the provider, and every caller
     * shares the same cache.
     */
    public static PayeeDictProvider getProvider() {
        if (instance == null)
            instance = new PayeeDictProvider();

        return instance;
    }

    private PayeeDictProvider() {
    }

    @Override
    public void close() {
        fetched = null;
        super.close();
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

        ArrayList<PayeeDict> list;
        try {
            Statement stmt = conn.createStatement();
            StringBuilder sb = new StringBuilder("select OID, INN, KPP, NAME, ACCOUNT, BANKBIC, PURPOSE,\n");
            sb.append("DRAWERSTATUS, CBC, OKATO, PAYTREASON, TAXPERIOD, TAXDOCNO,\n");
            sb.append("TAXDOCDATE, TAXPAYTKIND, COMMENT from PAYEEDICT");
            ResultSet rs = stmt.executeQuery(sb.toString());
            list = new ArrayList<>(10);
            while (rs.next()) {
                // The column index i steps from 1 to 16 in the order of the select list, so a new
                // column must take the same position in the query and in this sequence.
                int i = 1;
                PayeeDict dict = new PayeeDict();
                dict.setOid(rs.getString(i++));
                Customer cust = dict.getCustomer();
                cust.setInn(Utils.safeString(rs.getString(i++)));
                cust.setKpp(Utils.safeString(rs.getString(i++)));
                cust.setName(Utils.safeString(rs.getString(i++)));
                cust.getPersonalAcc().setNumber(Utils.safeString(rs.getString(i++)));
                // An unknown BIC yields null here, and then the customer keeps whatever bank it
                // was created with.
                BanksDict bank = bankProvider.getBanksDictByBic(rs.getLong(i++));
                if (bank != null)
                    cust.setBank(bank.toBank());

                dict.setPurpose(Utils.safeString(rs.getString(i++)));
                DepartmentalInfo di = dict.getDepartamentalInfo();
                di.setDrawerStatus(Utils.safeString(rs.getString(i++)));
                di.setCbc(Utils.safeString(rs.getString(i++)));
                di.setOkato(Utils.safeString(rs.getString(i++)));
                di.setPaytReason(Utils.safeString(rs.getString(i++)));
                di.setTaxPeriod(Utils.safeString(rs.getString(i++)));
                di.setDocNo(Utils.safeString(rs.getString(i++)));
                di.setDocDate(Utils.safeString(rs.getString(i++)));
                di.setTaxPaytKind(Utils.safeString(rs.getString(i++)));
                dict.setComment(Utils.safeString(rs.getString(i++)));
                list.add(dict);
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        // An empty table gives an empty array, not null, and that array is cached, so later calls
        // without refetch also skip the query.
        fetched = list.toArray();
        return fetched;
    }

    @Override
    public String save(Object obj) throws DatabaseException {
        Assert.isLegal(obj instanceof PayeeDict);
        PayeeDict dict = (PayeeDict) obj;
        checkConnection();
        String oid = dict.getOid();
        try {
            boolean isNew;
            if (oid == null || oid.equals("")) {
                isNew = true;
            } else { // проверить что oid существует
                PreparedStatement ps = conn.prepareStatement("select oid from PAYEEDICT where oid=?");
                ps.setString(1, oid);
                ResultSet rs = ps.executeQuery();
                isNew = !rs.next();
                rs.close();
                ps.close();
            }
            if (isNew) {
                // OID is the last column in the insert list, so the final parameter bound by
                // fillParameters lines up with it, just as it does with the update's where clause.
                oid = OidGenerator.generate();
                StringBuilder sb = new StringBuilder("insert into PAYEEDICT (INN, KPP, NAME, ACCOUNT, BANKBIC, PURPOSE,\n");
                sb.append("DRAWERSTATUS, CBC, OKATO, PAYTREASON, TAXPERIOD, TAXDOCNO, TAXDOCDATE,\n");
                sb.append("TAXPAYTKIND, COMMENT, OID) values \n");
                //                       INN KPP NAME AC B  PURPOSE DS CBC OKATO PR TP TAXDOCNO TAXDATE TK comment oid
                sb.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                PreparedStatement ps = conn.prepareStatement(sb.toString());
                fillParameters(oid, dict, ps);
                ps.executeUpdate();
                ps.close();
            } else {
                StringBuilder sb = new StringBuilder("update PAYEEDICT set\n");
                sb.append("INN = ?, KPP = ?, NAME = ?, ACCOUNT = ?, BANKBIC = ?, PURPOSE = ?,\n");
                sb.append("DRAWERSTATUS = ?, CBC = ?, OKATO = ?, PAYTREASON = ?, TAXPERIOD = ?,\n");
                sb.append("TAXDOCNO = ?, TAXDOCDATE = ?, TAXPAYTKIND = ?, COMMENT = ?\n");
                sb.append("where oid=?");
                PreparedStatement ps = conn.prepareStatement(sb.toString());
                fillParameters(oid, dict, ps);
                ps.executeUpdate();
                ps.close();
                // Listeners are notified in the update branch; the insert branch returns without a
                // notification.
                fireDocListChanged(PayeeDict.class);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка обновления данных", e);
        }
        return oid;
    }

    /**
     * Binds 16 parameters: positions 1–15 are the data fields in the order shared by both
     * statements, and 16 is the oid. In the update, that means 15 set placeholders followed by
     * where oid=?.
     */
    private void fillParameters(String oid, PayeeDict dict, PreparedStatement ps) throws SQLException {
        int i = 1;
        Customer cust = dict.getCustomer();
        ps.setString(i++, Utils.sqlString(cust.getInn()));
        ps.setString(i++, Utils.sqlString(cust.getKpp()));
        ps.setString(i++, Utils.sqlString(cust.getName()));
        ps.setString(i++, Utils.sqlString(cust.getPersonalAcc().getNumber()));
        // The BIC is bound as a long from the customer's bank, so getBank() must return a bank
        // here.
        ps.setLong(i++, cust.getBank().getBic());
        ps.setString(i++, Utils.sqlString(dict.getPurpose()));
        DepartmentalInfo di = dict.getDepartamentalInfo();
        ps.setString(i++, Utils.sqlString(di.getDrawerStatus()));
        ps.setString(i++, Utils.sqlString(di.getCbc()));
        ps.setString(i++, Utils.sqlString(di.getOkato()));
        ps.setString(i++, Utils.sqlString(di.getPaytReason()));
        ps.setString(i++, Utils.sqlString(di.getTaxPeriod()));
        ps.setString(i++, Utils.sqlString(di.getDocNo()));
        ps.setString(i++, Utils.sqlString(di.getDocDate()));
        ps.setString(i++, Utils.sqlString(di.getTaxPaytKind()));
        ps.setString(i++, Utils.sqlString(dict.getComment()));
        ps.setString(i++, oid);
    }

    @Override
    public String saveStatus(Object obj) throws DatabaseException {
        return null;
    }

    /**
     * Deletes the row with the entry's oid; a missing oid affects zero rows and raises no error.
     * Any exception, not only SQLException, is wrapped, and listeners are notified after the
     * delete.
     */
    public void delete(PayeeDict dict) throws DatabaseException {
        Assert.isNotNull(dict);
        checkConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("delete from PAYEEDICT where oid=?");
            ps.setString(1, dict.getOid());
            ps.executeUpdate();
            ps.close();
            fireDocListChanged(PayeeDict.class);
        } catch (Exception e) {
            throw new DatabaseException("Ошибка удаления", e);
        }

    }

    @Override
    public void addDocChangeListener(IDocListListener listener) {
        if (listeners == null)
            listeners = new ListenerList();
        listeners.add(listener);
        super.addDocChangeListener(listener); // fireDocListChanged оповещает список GenericProvider
    }

    @Override
    public void removeDocChangeListener(IDocListListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            super.removeDocChangeListener(listener);
            if (listeners.isEmpty())
                listeners = null;
        }
    }

}
