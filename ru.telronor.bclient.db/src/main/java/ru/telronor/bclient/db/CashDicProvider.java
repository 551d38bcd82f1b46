/*
 * Loads cash dictionaries from CASH_DIC together with their field definitions from
 * CASH_DIC_FIELDS. populate and getCashDicById read dictionary rows and call populateFields with
 * each row's ID_CASH_DIC, so one nested query per dictionary runs while the outer result set is
 * still open. populateField reads a single field by ID_FIELD. Nothing is cached, so every call
 * goes to the database. Flags stored as small integers count as true only when they equal 1, and
 * SQL failures surface as DatabaseException.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.telronor.bclient.model.CashDic;
import ru.telronor.bclient.model.CashDicField;

/** Провайдер данных для таблиц CASH_DIC и CASH_DIC_FIELDS
 * 
 *
 */
public class CashDicProvider extends GenericProvider {

	/**
	 * The single instance, created lazily by getProvider.
	 */
	private static CashDicProvider instance;
	
	private CashDicProvider() {
		
	}
	
	public static CashDicProvider getProvider() {
		if (instance == null) {
			instance = new CashDicProvider();
		}
		return instance;
	}

	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		// refetch is ignored, because each call queries afresh.
		checkConnection();
		final List<CashDic> cashes = new ArrayList<CashDic>();
			try {
				final PreparedStatement ps = conn.prepareStatement("select ID_CASH_DIC, NAME, ACTIVE from CASH_DIC order by ID_CASH_DIC");

				try {
				final ResultSet rs = ps.executeQuery();
				try {
				while (rs.next()) {
					int i=1;
					final CashDic cashDic = new CashDic();
					cashDic.setId(rs.getInt(i++));
					cashDic.setName(rs.getString(i++));
					// ACTIVE equal to 1 means true. 0, any other value, or NULL (which getShort
					// reads as 0) means false.
					cashDic.setActive(rs.getShort(i++)==1?true:false);
					// A DatabaseException from the nested field query passes through the
					// SQLException catch unchanged, while the finally blocks still close rs and
					// ps.
					cashDic.setFields(populateFields(cashDic.getId()));
					cashes.add(cashDic);
				}
				} finally {
				rs.close();
				}
				} finally {
				ps.close();
				}
			} catch (SQLException e) {
				throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e); 
			}
			
		// An empty table gives an empty array, not null.
		return cashes.toArray();
	}
	
	/**
	 * Returns one dictionary's fields ordered by ID_FIELD; an unknown dictionary id gives an empty
	 * list.
	 */
	public List<CashDicField> populateFields(int cashDicId) throws DatabaseException {
		checkConnection();
		final List<CashDicField> fields = new ArrayList<CashDicField>();
			try {
				final PreparedStatement ps = conn.prepareStatement("select ID_FIELD, ID_CASH_DIC, FIELD_TYPE, FIELD_NAME, " +
																	    "FIELD_LENGHT, ACTIVE, OPTIONAL" +
																	    " from CASH_DIC_FIELDS where ID_CASH_DIC=? order by ID_FIELD" );
				try {
				ps.setInt(1,cashDicId);
				final ResultSet rs = ps.executeQuery();
				try {
				while (rs.next()) {
					int i=1;
					final CashDicField field = new CashDicField();
					field.setId(rs.getInt(i++));
					field.setCashDicId(rs.getInt(i++));
					field.setFieldType(rs.getString(i++));
					field.setFieldName(rs.getString(i++));
					field.setFieldLenght(rs.getShort(i++));
					field.setActive(rs.getShort(i++)==1?true:false);
					// OPTIONAL follows the same 1-means-true rule as ACTIVE.
					field.setOptional(rs.getShort(i++)==1?true:false);
					fields.add(field);
				}
				} finally {
				rs.close();
				}
				} finally {
				ps.close();
				}
			} catch (SQLException e) {
				throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e); 
			}
			
			return fields;
		}
	
	/**
	 * Looks up a single field by its own ID_FIELD rather than by dictionary. It returns null when
	 * no row matches.
	 */
	public CashDicField populateField(int id) throws DatabaseException {
		checkConnection();
		CashDicField field = null;
			try {
				final PreparedStatement ps = conn.prepareStatement("select ID_FIELD, ID_CASH_DIC, FIELD_TYPE, FIELD_NAME, " +
																	    "FIELD_LENGHT, ACTIVE, OPTIONAL" +
																	    " from CASH_DIC_FIELDS where ID_FIELD=? ");
				try {
				ps.setInt(1,id);
				final ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					int i=1;
					field = new CashDicField();
					field.setId(rs.getInt(i++));
					field.setCashDicId(rs.getInt(i++));
					field.setFieldType(rs.getString(i++));
					field.setFieldName(rs.getString(i++));
					field.setFieldLenght(rs.getShort(i++));
					field.setActive(rs.getShort(i++)==1?true:false);
					field.setOptional(rs.getShort(i++)==1?true:false);
				}
				rs.close();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e); 
			}
			
			return field;
		}
	
	@Override
	public String saveStatus(Object object) throws DatabaseException {
		return null;
	}
	
	/**
	 * Builds the query from getSelectSQL plus a where clause, then reuses the same row conversion
	 * as populate, so the returned dictionary carries its fields.
	 */
	public CashDic getCashDicById(int id) throws DatabaseException {
		checkConnection();
		final List<CashDic> list = new ArrayList<CashDic>();
			try {
				final StringBuilder sb = new StringBuilder(getSelectSQL());
				// getSelectSQL ends in a newline, which keeps the appended where clause separated
				// from the table name.
				sb.append("where ID_CASH_DIC =? \n");
				sb.append("order by ID_CASH_DIC");
				
				final PreparedStatement ps = conn.prepareStatement(sb.toString());
				try {
				ps.setInt(1,id);
				final ResultSet rs = ps.executeQuery();
				try {
				convertResultSetToEntityList(rs,list);
				} finally {
				rs.close();
				}
				} finally {
				ps.close();
				}
			} catch (SQLException e) {
				throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e); 
			}
			
		// An id with no matching row gives null.
		if (list.isEmpty()) return null;
		
		// If several rows matched, only the first in ID_CASH_DIC order is returned.
		return list.get(0);
	}

	private String getSelectSQL() {
		StringBuilder sb = null;
		sb = new StringBuilder("select ID_CASH_DIC, NAME, ACTIVE from CASH_DIC\n");
		return sb.toString();
	}

	/**
	 * Appends one CashDic per remaining row to the caller's list and fetches its fields as
	 * populate does. Columns 1 to 3 are read as ID_CASH_DIC, NAME, ACTIVE, so any query passed in
	 * must select them in that order.
	 */
	private void convertResultSetToEntityList(ResultSet rs, List<CashDic> list) throws DatabaseException {
		try{
			int i;
			while (rs.next()) {
				i = 1;
				CashDic cashDic = new CashDic();
				cashDic.setId(rs.getInt(i++));
				cashDic.setName(rs.getString(i++));
				cashDic.setActive(rs.getShort(i++)==1?true:false);
				cashDic.setFields(populateFields(cashDic.getId()));
				list.add(cashDic);
			}
		} catch (SQLException e) {
			throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e); 
		}
	}
}
