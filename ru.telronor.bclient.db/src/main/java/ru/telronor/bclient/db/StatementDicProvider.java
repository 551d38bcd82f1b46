/*
 * Loads the dictionary of statement kinds from STATEMENT_DIC together with the field definitions
 * of each kind from STATEMENT_DIC_FIELDS, through one shared instance from getProvider. Every kind
 * read by populate or getStatementDicById gets its fields attached by a further populateFields
 * query, so loading N kinds runs N+1 queries. Columns are read by position with a running index,
 * so each mapping depends on the column order in its select list. saveStatus writes nothing and
 * returns null.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.telronor.bclient.model.StatementDic;
import ru.telronor.bclient.model.StatementDicField;

/**
 * Справочник видов заявлений
 *
 */
public class StatementDicProvider extends GenericProvider {
	
	private static StatementDicProvider instance;
	
	private StatementDicProvider(){
	}
	
	public static StatementDicProvider getProvider() {
		if (instance == null) {
			instance = new StatementDicProvider();
		}
		
		return instance;
	}
	
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		checkConnection();		
		List<StatementDic> statements = new ArrayList<StatementDic>();

		try {
			PreparedStatement ps = conn.prepareStatement("select ID_STATEMENT_DIC, NAME, ACTIVE from STATEMENT_DIC order by ID_STATEMENT_DIC");

			ResultSet rs = ps.executeQuery();
			StatementDic statementDic;
			while (rs.next()) {
				int i = 1;
				statementDic = new StatementDic();
				statementDic.setId(rs.getInt(i++));
				statementDic.setName(rs.getString(i++));
				// ACTIVE counts as true only when it equals 1; 0, 2 or any other value gives
				// false.
				statementDic.setActive(rs.getShort(i++) == 1);
				// Fields are fetched while this result set is still open, so each kind opens a
				// second statement on the same connection.
				statementDic.setFields(populateFields(statementDic.getId()));
				statements.add(statementDic);
			}
			rs.close();
			ps.close();			
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		
		return statements.toArray();
	}
	
	/**
	 * Поля вида заявления
	 */
	public List<StatementDicField> populateFields(int statementId) throws DatabaseException {
		checkConnection();		
		List<StatementDicField> fields = new ArrayList<StatementDicField>();

		try {
			// Rows come back ordered by ID_FIELD, so the returned list keeps field id order; an
			// unknown statementId gives an empty list, not null.
			PreparedStatement ps = conn.prepareStatement("select ID_FIELD, ID_STATEMENT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL from STATEMENT_DIC_FIELDS where ID_STATEMENT_DIC=? order by ID_FIELD");
			ps.setInt(1, statementId);
			ResultSet rs = ps.executeQuery();
			StatementDicField field;
			while (rs.next()) {
				int i = 1;
				field = new StatementDicField();
				field.setId(rs.getInt(i++));
				field.setStatementDicId(rs.getInt(i++));
				field.setFieldType(rs.getString(i++));
				field.setFieldName(rs.getString(i++));
				field.setFieldLenght(rs.getShort(i++));
				field.setActive((rs.getShort(i++) == 1));
				// OPTIONAL, like ACTIVE, is true only for the value 1.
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

	/**
	 * Поле вида заявления по идентификатору
	 */
	public StatementDicField populateField(int fieldId) throws DatabaseException {
		checkConnection();		
		StatementDicField field = null;

		try {
			PreparedStatement ps = conn.prepareStatement("select ID_FIELD, ID_STATEMENT_DIC, FIELD_TYPE, FIELD_NAME, FIELD_LENGHT, ACTIVE, OPTIONAL from STATEMENT_DIC_FIELDS where ID_FIELD=? ");
			ps.setInt(1, fieldId);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read, and no match leaves field null, which is what
			// the caller receives.
			if (rs.next()) {
				int i = 1;
				field = new StatementDicField();
				field.setId(rs.getInt(i++));
				field.setStatementDicId(rs.getInt(i++));
				field.setFieldType(rs.getString(i++));
				field.setFieldName(rs.getString(i++));
				field.setFieldLenght(rs.getShort(i++));
				field.setActive((rs.getShort(i++) == 1));
				field.setOptional(rs.getShort(i++) == 1);
			}
			rs.close();
			ps.close();			
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		
		return field;
	}
	
	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		return null;
	}

	/**
	 * Получение вида заявления из справочника (по идентификатору)
	 * 
	 * @param id
	 * @return
	 * @throws DatabaseException
	 */
	public StatementDic getStatementDicById(int id) throws DatabaseException{
		checkConnection();

		List<StatementDic> list = new ArrayList<StatementDic>();
		try {
			// getSelectSQL ends in a newline, so the appended where clause starts on its own line;
			// with id 5 the query selects the STATEMENT_DIC columns where ID_STATEMENT_DIC = 5.
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where ID_STATEMENT_DIC =? \n");
			sb.append("order by ID_STATEMENT_DIC");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();

			convertResultSetToEntityList(rs, list);
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		
		// No matching row gives null; otherwise the first mapped kind, with its fields already
		// loaded, is returned.
		if (list.isEmpty())
			return null;
		
		return list.get(0);
	}
		

	/**
	 * Селект
	 * @return
	 */
	private String getSelectSQL() {
		StringBuilder sb = null;
		sb = new StringBuilder("select ID_STATEMENT_DIC, NAME, ACTIVE from STATEMENT_DIC\n");
		return sb.toString();
	}
	
	/**
	 * Преобразование из ResultSet в List<StatementDic>
	 * @param rs
	 * @param list
	 * @throws DatabaseException
	 */
	private void convertResultSetToEntityList(ResultSet rs, List<StatementDic> list) throws DatabaseException {
		try {
			StatementDic statementDic;
			// Same mapping as populate, in the column order ID_STATEMENT_DIC, NAME, ACTIVE that
			// getSelectSQL produces; results are appended to the caller's list rather than
			// returned as a new one.
			while (rs.next()) {
				statementDic = new StatementDic();
				int i = 1;
				statementDic.setId(rs.getInt(i++));
				statementDic.setName(rs.getString(i++));
				statementDic.setActive(rs.getShort(i++) == 1);
				statementDic.setFields(populateFields(statementDic.getId()));
				list.add(statementDic);
			}
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		
	}	
}
