/*
 * Reads and writes rows of the users table (oid, active, modify, passMd5) as User objects, using
 * the conn field inherited from GenericProvider. A single instance is created lazily and handed
 * out by getProvider. Each data method calls checkConnection before running its own prepared
 * statement. populate returns at most one user, getUser looks a user up by the stored passMd5
 * value, and save queries by oid to choose between insert and update. SQL failures are wrapped in
 * DatabaseException.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.User;

/**
 * Таблица пользователей
 *
 */
public class UserProvider extends GenericProvider {

    /**
     * Private so that instances come only from getProvider.
     */
    private UserProvider() {
    }

    private static UserProvider instance;

    public static UserProvider getProvider() {
        if (instance == null) {
            instance = new UserProvider();
        }
        return instance;
    }

    @Override
    public Object[] populate(boolean refetch) throws DatabaseException {
        checkConnection();

        List<User> users = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("select oid, active, modify, passMd5 from users");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Column indexes follow the select list order, so i runs 1 to 4 for oid, active,
                // modify, passMd5; changing the query means keeping this order.
                int i = 1;
                User user = new User();
                user.setOid(rs.getString(i++));
                user.setActive(rs.getInt(i++));
                user.setModify(Utils.fromSqlDate(rs.getDate(i++)));
                user.setPassMd5(rs.getString(i++));

                // Добавляем пользователя в коллекцию
                users.add(user);
                break; // Выбираем только первую запись
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }

        // An empty table gives an empty array; otherwise the array holds exactly one user.
        return users.toArray();
    }

    /**
     * The argument is compared as given with the passMd5 column, with no hashing here. Returns
     * null when no row matches, and only the first row when several match.
     */
    public User getUser(String pass) throws DatabaseException {
        checkConnection();
        User user = null;
        try (PreparedStatement ps = conn.prepareStatement(
                    "select oid, active, modify, passMd5 from users where passMd5 = ?")) {
            ps.setString(1, pass);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int i = 1;
                user = new User();
                user.setOid(rs.getString(i++));
                user.setActive(rs.getInt(i++));
                user.setModify(Utils.fromSqlDate(rs.getDate(i++)));
                user.setPassMd5(rs.getString(i++));
            }
            
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }

        return user;
    }

    @Override
    public String save(Object obj) throws DatabaseException {
        // A null or non-User argument raises an assertion failure before the connection is
        // checked.
        Assert.isNotNull(obj);
        Assert.isLegal(obj instanceof User);

        checkConnection();

        User user = (User) obj;

        PreparedStatement ps = null;
        try {
            boolean isNew = false;
            ps = conn.prepareStatement("select active from users where oid=?");
            ps.setString(1, user.getOid());
            ResultSet rs = ps.executeQuery();
            // The user counts as new when no row has the same oid; the lookup statement is closed
            // before ps is reused for the write.
            isNew = !rs.next();
            rs.close();
            ps.close();

            int i = 1;
            if (isNew) {
                ps = conn
                        .prepareStatement("insert into users (oid,active,modify,passMd5) values (?,?,?,?)");
                ps.setString(i++, user.getOid());
                ps.setInt(i++, user.getActive());
                ps.setDate(i++, Utils.toSqlDate(user.getModify()));
                ps.setString(i++, user.getPassMd5());
            } else {
                ps = conn
                        .prepareStatement("update users set active=?, modify=?, passMd5=? where oid=?");
                ps.setInt(i++, user.getActive());
                ps.setDate(i++, Utils.toSqlDate(user.getModify()));
                ps.setString(i++, user.getPassMd5());

                // The oid is bound last, at index 4, because it fills the where clause that
                // follows the three set values.
                ps.setString(i, user.getOid());
            }

            ps.executeUpdate();
            ps.close();

        } catch (SQLException e) {
            throw new DatabaseException("Ошибка обновления данных", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ignored) {
                    // ignore
                }
            }
        }

        // No key or status is returned, so callers always receive null.
        return null;
    }

    @Override
    public String saveStatus(Object obj) throws DatabaseException {
        return null;
    }

}
