/*
 * Reads, writes and deletes rows of the DocCompleteInfo table, which are keyed by a document oid
 * and hold bank oid, completion time, operator name and code, and signature. A single lazily
 * created instance is handed out by getProvider. Each method first calls the inherited
 * checkConnection, then works through the inherited conn with prepared statements that are closed
 * in finally blocks. Saving is an upsert: a select decides between an update and an insert. Every
 * SQLException is wrapped in DatabaseException, and the list-style populate and saveStatus members
 * return null.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.DocCompleteInfo;

/** Провайдер данных для таблицы DocCompleteInfo,
 *  в которой хранится информация о подписи и сведениях об отправке
 *  документов любого типа.
 *
 */
public class AllDocProvider extends GenericProvider {

	/**
	 * Created on the first call to getProvider and reused after that.
	 */
	private static AllDocProvider instance;
	
	private AllDocProvider() {
		
	}

	/**
	 * @return экземпляр провайдера
	 */
	public static AllDocProvider getProvider() {
		if (instance == null) {
			instance = new AllDocProvider();
		}
		return instance;
	}
	
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		// No table-wide listing is offered, so callers get null rather than an empty array.
		return null;
	}
	
	/** Возвращает запись о подписи документа или null */
	public DocCompleteInfo getDocCompleteInfo(final String oid) throws DatabaseException {
		// A null or empty oid fails these Asserts before any database work.
		Assert.isNotNull(oid);
		Assert.isTrue(!oid.isEmpty());
		checkConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select bankOid, tm, operator_name, operator_code, sign from DocCompleteInfo where oid=?"); //$NON-NLS-1$
			try {
				ps.setString(1, oid);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						DocCompleteInfo docCompleteInfo = new DocCompleteInfo();
						// The column index follows the select list: 1 bankOid, 2 tm, 3
						// operator_name, 4 operator_code, 5 sign. Reordering the select means
						// reordering these reads.
						int i=1;
						docCompleteInfo.setBankOid(Utils.safeString(rs.getString(i++)));
						docCompleteInfo.setCompleteTime(Utils.safeDate(rs.getTimestamp(i++)));
						docCompleteInfo.setOperatorName(Utils.safeString(rs.getString(i++)));
						// A NULL operator_code reads as 0, since JDBC getInt returns 0 for SQL
						// NULL.
						docCompleteInfo.setOperatorCode(rs.getInt(i++));
						docCompleteInfo.setSignature(Utils.safeString(rs.getString(i++)));
						return docCompleteInfo;
					} else {
						// An oid with no row gives null, not an exception.
						return null;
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
	}
	
	/** Сохраняет запись о подписи. В случае если запись существует обновляет в противном случае добавляет  */
	public void saveDocCompleteInfo(final String oid, final DocCompleteInfo entity) throws DatabaseException {
		// A record without completeTime (the bank has not finished the document) is stored with TM null.
		Assert.isNotNull(entity);
		checkConnection();
		try {
			// This separate existence check picks update or insert, so a save costs two
			// statements.
			PreparedStatement ps = conn.prepareStatement("select oid from DocCompleteInfo where oid=?"); //$NON-NLS-1$
			boolean isExist;
			try {
				ps.setString(1, oid);
				isExist = ps.executeQuery().next();
			} finally {
				ps.close();
			}
			// The insert binds oid first at index 1, and the update binds it last at index 6. The
			// five value columns therefore land at 2..6 for insert and at 1..5 for update.
			int i=1;
			if (isExist) {
				ps = conn.prepareStatement("update DocCompleteInfo set tm=?, operator_name=?, operator_code=?, bankOid=?, sign=? where oid=?"); //$NON-NLS-1$
			} else {
				ps = conn.prepareStatement("insert into DocCompleteInfo (oid, tm, operator_name, operator_code, bankOid, sign) values (?,?,?,?,?,?)"); //$NON-NLS-1$
			}
			try {
				if (!isExist) {
					ps.setString(i++, oid);
				}
				// The Date becomes a Timestamp through getTime, so milliseconds are kept.
				ps.setTimestamp(i++, entity.getCompleteTime() == null ? null : new Timestamp(entity.getCompleteTime().getTime()));
				ps.setString(i++, entity.getOperatorName());
				ps.setInt(i++, entity.getOperatorCode());
				ps.setString(i++, entity.getBankOid());
				ps.setString(i++, entity.getSignature());
				if (isExist) {
					ps.setString(i, oid);
				}
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e);
		}
	}

	/** Удаляет запись о подписи для данного документа */
	@Override
	public void delete(Object object) throws DatabaseException {
		// The argument must be a non-null String oid; anything else fails Assert.isLegal.
		Assert.isNotNull(object);
		Assert.isLegal(object instanceof String);
		checkConnection();
		String oid = (String) object;
		try {
			PreparedStatement ps = conn.prepareStatement("delete from DocCompleteInfo where oid=?"); //$NON-NLS-1$
			try {
				ps.setString(1, oid);
				// Deleting an oid that has no row changes nothing and raises no error.
				ps.execute();
			} finally {
				ps.close();				
			}
		} catch (SQLException e) {
			throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e);
		}
	}

	@Override
	public String saveStatus(Object object) throws DatabaseException {
		return null;
	}

}
