/*
 * Loads credit dictionaries from CREDIT_DIC and their fields from CREDIT_DIC_FIELDS, using one
 * lazily created shared instance. populate and getCreditDicById map the same three columns into
 * CreditDic objects. For each dictionary row they call populateFields, which runs a second query
 * for its fields in ID_FIELD order, so N dictionaries cost N+1 queries. populateField fetches one
 * field by its own id. ACTIVE and OPTIONAL become true only when the stored value is 1, and every
 * SQLException is rethrown as a DatabaseException.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.telronor.bclient.model.CreditDic;
import ru.telronor.bclient.model.CreditDicField;

public class CreditDicProvider extends GenericProvider {
    /**
     * Shared instance, created on the first getProvider call and returned by every later call.
     */
    private static CreditDicProvider instance = null;

    private CreditDicProvider() {
    }

    public static CreditDicProvider getProvider() {
        if (instance == null) {
            instance = new CreditDicProvider();
        }
        return instance;
    }

    @Override
    public Object[] populate(boolean refetch) throws DatabaseException {
        checkConnection();
        List<CreditDic> credits = new ArrayList<CreditDic>();

        try {
            // The column order here must match the index sequence read below: id, name, active.
            PreparedStatement ps = conn.prepareStatement("select ID_CREDIT_DIC, NAME, ACTIVE from CREDIT_DIC order by ID_CREDIT_DIC");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                int i = 1;
                CreditDic creditDic = new CreditDic();
                creditDic.setId(rs.getInt(i++));
                creditDic.setName(rs.getString(i++));
                // Any value other than 1 becomes false, including a SQL NULL, which getShort reads
                // as 0.
                creditDic.setActive(rs.getShort(i++) == 1);
                // Runs a separate field query while this result set is still open, so three
                // dictionaries trigger three populateFields calls.
                List<CreditDicField> fields = populateFields(creditDic.getId());
                creditDic.setFields(fields);
                credits.add(creditDic);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        // The array holds CreditDic objects in ID_CREDIT_DIC order; an empty table gives an empty
        // array.
        return credits.toArray();
    }

    /**
     * A dictionary with no fields yields an empty list, never null.
     */
    public List<CreditDicField> populateFields(int creditId) throws DatabaseException {
        checkConnection();
        List<CreditDicField> fields = new ArrayList<CreditDicField>();

        try {
            // The seven selected columns are read below by index in exactly this order, so adding
            // or reordering a column means changing both places.
            PreparedStatement ps = conn.prepareStatement("select ID_FIELD, ID_CREDIT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL from CREDIT_DIC_FIELDS where ID_CREDIT_DIC=? order by ID_FIELD");
            ps.setInt(1, creditId);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                int i = 1;
                CreditDicField field = new CreditDicField();
                field.setId(rs.getInt(i++));
                field.setCreditDicId(rs.getInt(i++));
                field.setFieldType(rs.getString(i++));
                field.setFieldName(rs.getString(i++));
                field.setFieldLenght(rs.getShort(i++));
                field.setActive(rs.getShort(i++) == 1);
                field.setOptional(rs.getShort(i++) == 1);
                fields.add(field);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        return fields;
    }

    public CreditDicField populateField(int fieldId) throws DatabaseException {
        checkConnection();
        // Stays null when no row has this field id, and that null is what the method returns.
        CreditDicField field = null;
        try {
            PreparedStatement ps = conn.prepareStatement("select ID_FIELD, ID_CREDIT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL from CREDIT_DIC_FIELDS where ID_FIELD=? ");
            ps.setInt(1, fieldId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int i = 1;
                field = new CreditDicField();
                field.setId(rs.getInt(i++));
                field.setCreditDicId(rs.getInt(i++));
                field.setFieldType(rs.getString(i++));
                field.setFieldName(rs.getString(i++));
                field.setFieldLenght(rs.getShort(i++));
                field.setActive(rs.getShort(i++) == 1);
                field.setOptional(rs.getShort(i++) == 1);
            }
            rs.close();
            ps.close();
            return field;
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
    }

    @Override
    public String saveStatus(Object obj) throws DatabaseException {
        // Returns null without touching the database.
        return null;
    }

    public CreditDic getCreditDicById(int id) throws DatabaseException {
        checkConnection();
        List<CreditDic> list = new ArrayList<CreditDic>();

        try {
            // The base select ends with a newline, so the appended where clause starts on its own
            // line.
            StringBuilder sb = new StringBuilder(getSelectSQL());
            sb.append("where ID_CREDIT_DIC =? \n");
            sb.append("order by ID_CREDIT_DIC");

            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int i = 1;
            ps.setInt(i++, id);
            ResultSet rs = ps.executeQuery();
            // Shares the row mapping and per-dictionary field loading with populate.
            convertResultSetToEntityList(rs, list);
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        // No matching row gives null; if several rows matched, the first in ID_CREDIT_DIC order is
        // returned.
        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Select without a where clause; callers append their own filter and ordering.
     */
    private String getSelectSQL() {
        StringBuilder sb = null;
        sb = new StringBuilder("select ID_CREDIT_DIC, NAME, ACTIVE from CREDIT_DIC\n");
        return sb.toString();
    }

    /**
     * Adds to the caller's list instead of returning a new one and leaves rs open for the caller
     * to close; it reads columns 1 to 3 in the order given by getSelectSQL.
     */
    private void convertResultSetToEntityList(ResultSet rs, List<CreditDic> list) throws DatabaseException {
        try {
            while (rs.next()) {
                CreditDic creditDic = new CreditDic();
                int i = 1;
                creditDic.setId(rs.getInt(i++));
                creditDic.setName(rs.getString(i++));
                creditDic.setActive(rs.getShort(i++) == 1);
                List<CreditDicField> fields = populateFields(creditDic.getId());
                creditDic.setFields(fields);
                list.add(creditDic);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
    }
}
