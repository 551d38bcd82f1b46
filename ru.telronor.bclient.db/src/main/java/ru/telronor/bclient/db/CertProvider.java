/*
 * Reads and writes rows of the Certs table through the connection inherited from GenericProvider,
 * using one lazily created shared instance. setCertOid must be called before populate, which
 * returns the active flag stored for that OID. getAllOids lists every stored OID, save inserts a
 * new active row, and delete removes rows by OID. Each database method calls checkConnection
 * before preparing a statement and rethrows any SQLException as a DatabaseException.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.Utils;

public class CertProvider extends GenericProvider {
    /**
     * Shared instance, created on the first getProvider call and returned by every later call.
     */
    private static CertProvider instance = null;

    /**
     * OID that populate looks up; it stays null until setCertOid is called, and populate rejects
     * null.
     */
    private String certOid = null;

    public String getCertOid() {
        return this.certOid;
    }

    public void setCertOid(String certOid) {
        this.certOid = certOid;
    }

    /**
     * Private, so the only instance comes from getProvider.
     */
    private CertProvider() {

    }

    public static CertProvider getProvider() {
        if (instance == null) {
            instance = new CertProvider();
        }
        return instance;
    }

    @Override
    public Object[] populate(boolean refetch) throws DatabaseException {
        // Assert.isNotNull throws an AssertionFailedException with this message when no OID was
        // set, before any database access.
        Assert.isNotNull(certOid, "Сертификат не определен");
        checkConnection();
        // Stays -1 when no row has this OID, so an unknown certificate yields {-1} rather than a
        // stored active value.
        int active = -1;
        try {
            int i;
            PreparedStatement ps = conn.prepareStatement("select active from certs where oid=?");
            try {
                ps.setString(1, certOid);
                ResultSet rs = ps.executeQuery();

                // Only the first matching row is read; any further rows with the same OID are
                // ignored.
                if (rs.next()) {
                    i = 1;
                    active = rs.getInt(i++);
                }
                rs.close();
            } finally {
                // The finally block closes the statement even when the query or the read fails.
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        return new Object[]{active};
    }

    public List<String> getAllOids() throws DatabaseException {
        checkConnection();
        List<String> list = new ArrayList<String>();
        try {
            int i;
            PreparedStatement ps = conn.prepareStatement("select OID from Certs");
            try {
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    i = 1;
                    list.add(rs.getString(i++));
                }
                rs.close();
            } finally {
                ps.close();
            }
            // An empty Certs table gives an empty list, not null.
            return list;

        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
    }


    @Override
    public String saveStatus(Object obj) throws DatabaseException {
        // Returns null without touching the database.
        return null;
    }

    @Override
    public String save(Object obj) throws DatabaseException {
        checkConnection();
        StringBuilder sb = new StringBuilder("insert into Certs (oid, active, added)\n");
        sb.append("values (?,?,?)");
        try {
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            try {
                int i = 1;
                // obj must be a String OID, otherwise the cast throws ClassCastException before
                // any insert; the value passes through Utils.sqlString before binding.
                ps.setString(i++, Utils.sqlString((String) obj));
                // New rows are always marked active (1), and added gets the current time.
                ps.setInt(i++, 1);
                ps.setTimestamp(i++, new Timestamp((new Date()).getTime()));
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка обновления данных", e);
        }
        return null;
    }

    @Override
    public void delete(Object obj) throws DatabaseException {
        // A null obj fails here, before the cast and the connection check.
        Assert.isTrue(obj != null, "Сертификат не определен");
        String oid = (String) obj;
        checkConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("delete from Certs where oid=?");
            try {
                ps.setString(1, oid);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка удаления", e);
        }
    }
}
