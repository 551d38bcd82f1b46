/*
 * Loads, saves and deletes cash-request documents, each a CASH row with child CASH_FIELDS rows,
 * over the inherited connection conn, and every database method calls checkConnection before
 * touching it. Reads build SQL from getSelectSQL and hand the result to
 * convertResultSetToEntityList, which reads columns by position and also loads each document's
 * sign through SignProvider and its completion info through AllDocProvider. The filter fields
 * status, dateFrom and dateTo live on the shared instance and decide which rows populate returns.
 * save inserts or updates depending on whether the OID already exists, then saves or deletes the
 * sign and fires a list-changed event.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashField;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;

/**
 * DbProvider для текстовых сообщений
 */
public class CashProvider extends GenericProvider {

	private Log log = LogFactory.getLog(CashProvider.class);
	/**
	 * Last array returned by populate; it is cleared at the start of each call, so a failed query
	 * leaves it null.
	 */
	private Object[] fetched = null;
	/**
	 * Single shared instance, created on the first getProvider call and reused afterwards, so the
	 * filter fields are shared by every caller.
	 */
	private static CashProvider instance;
	/**
	 * признак отображения незавершенных
	 */
	private static String ALL_DOCS = "(незавершенные)";
	/**
	 * Obtained lazily from SignProvider.getProvider on first use by populateDocSign or
	 * saveDocSign.
	 */
	private SignProvider signProvider = null;
	private AllDocProvider allDocProvider = null;
	/**
	 * Turns the numeric dictionary ids read from CASH and CASH_FIELDS into CashDic objects and
	 * dictionary fields.
	 */
	private CashDicProvider cashDicProvider = CashDicProvider.getProvider();

	/**
	 * Status filter for populate: null keeps rows whose status is one of the three strings bound
	 * there, ALL_DOCS keeps every other row, and any other value must equal STATUS exactly.
	 */
	private String status = null;
	private Date dateTo = null;
	private Date dateFrom = null;
	
	public static CashProvider getProvider() {
		if (instance == null)
			instance = new CashProvider();
		return instance;
	}
	
	@Override
	public void close() {
		super.close();
	}	

	/**
	 * Передается ResultSet со всеми полями в правильном порядке
	 * 
	 * @param rs
	 * @throws DatabaseException
	 */
	private void convertResultSetToEntityList(ResultSet rs,
			ArrayList<Cash> list) throws DatabaseException {
		try {
			// Columns are read by position in the order of getSelectSQL: OID, ID_CASH_DIC, STATUS,
			// CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT; i restarts at 1 for each row.
			int i = 0;
			while (rs.next()) {
				i = 1;
				Cash cash = new Cash();
				cash.setOid(rs.getString(i++));
				cash.setCashDic(cashDicProvider.getCashDicById(rs.getInt(i++)));
				cash.setStatus(Utils.safeString(rs.getString(i++)));
				cash.setCreated(Utils.safeDate(rs.getDate(i++)));
				int vs = rs.getInt(i++);
				// The range check keeps vs valid as an index into VerificationStatus.statuses; a
				// code outside it throws and abandons the rest of the result set.
				if (vs < VerificationStatus.FIRST_STATUS.getCode()
						|| vs > VerificationStatus.LAST_STATUS.getCode()) {
					throw new DatabaseException(String.format(
							"Неизвестный код проверки доукмента (%d)",
							vs), null);
				}
				cash.setVerificationStatus(VerificationStatus.statuses[vs]);
				cash.setAccount(Utils.safeString(rs.getString(i++)));
				cash.setComment(Utils.safeString(rs.getString(i++)));
				cash.setSentTime(rs.getTimestamp(i++));
				// Each row costs two more lookups, one for its first sign and one for its
				// completion info, both keyed by the OID set above.
				populateDocSign(cash);
				populateDocCompleteInfo(cash);
				list.add(cash);
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * Передается ResultSet со всеми полями в правильном порядке
	 * 
	 * @param rs
	 * @throws DatabaseException
	 */
	private void convertFieldsResultSetToEntityList(ResultSet rs,
			ArrayList<CashField> list) throws DatabaseException {
		try {
			int i = 0;
			while (rs.next()) {
				// Columns follow getFieldsSelectSQL: OID_CASH, CASH_DIC_FIELDS_ID, FIELD_VALUE.
				i = 1;
				CashField field = new CashField();
				field.setCashOid(rs.getString(i++));
				field.setDicField(cashDicProvider.populateField(rs.getInt(i++)));
				field.setFieldValue(Utils.safeString(rs.getString(i++)));
				list.add(field);
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}	
	
	
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		checkConnection();
		fetched = null;
		ArrayList<Cash> list;
		try {
			int i;
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where\n");
			sb.append("CREATED>=? ");
			// The number of placeholders depends on dateTo and status, and the binding below must
			// follow the same order; for example, with dateTo set and status "X" the parameters
			// are 1 dateFrom, 2 dateTo, 3 "X".
			if (dateTo != null) sb.append(" and CREATED<=?");
			if (status == null) {
				sb.append("and (STATUS=? or STATUS=? or STATUS=?)");
			} else if (status.equals(ALL_DOCS))  {
				sb.append("and not (STATUS=? or STATUS=? or STATUS=?)");
			} else {
				sb.append("and status=?");
			}
			sb.append("order by CREATED desc");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			try {
			i = 1;
			// A null dateFrom binds the earliest date.
			ps.setDate(i++, new java.sql.Date(dateFrom != null ? dateFrom.getTime() : 0));
			if (dateTo != null) ps.setDate(i++, new java.sql.Date(dateTo.getTime()));
			if (status == null) {
				// With no status filter the three strings are bound into the positive OR clause;
				// with ALL_DOCS the same strings are bound into the negated clause.
				ps.setString(i++, "исполнен");
				ps.setString(i++, "отвергнут");
				ps.setString(i++, "не найден");					
			} else
			if (status.equals(ALL_DOCS)) {
				ps.setString(i++, "исполнен");
				ps.setString(i++, "отвергнут");
				ps.setString(i++, "не найден");					
			} else {
				ps.setString(i++, status);
			}

			ResultSet rs = ps.executeQuery();
			// Only the list filled here is exposed; any exception before this point skips the
			// assignment to fetched.
			list = new ArrayList<Cash>(100);
			convertResultSetToEntityList(rs, list);
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		fetched = list.toArray();
		return fetched;
	}
	
	/**
	 * Получение всех полей выписки по ОИД выписки
	 * @param cash
	 * @throws DatabaseException
	 */
	public List<CashField> populateFields(Cash cash) throws DatabaseException {
		checkConnection();
		try {
			int i;
			StringBuilder sb = new StringBuilder(getFieldsSelectSQL());
			sb.append("where\n");
			sb.append("OID_CASH=?");
			sb.append("order by CASH_DIC_FIELDS_ID");
			// try-with-resources closes the statement, and under JDBC that also closes its result
			// set.
			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
			i = 1;
			// The single placeholder is the document OID, so fields come back ordered by
			// dictionary field id.
			ps.setString(i, Utils.safeString(cash.getOid()));

			ResultSet rs = ps.executeQuery();
			ArrayList<CashField> list = new ArrayList<CashField>(100);
			convertFieldsResultSetToEntityList(rs, list);
			return list;
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	/**
	 * Returns ALL_DOCS as the first entry, followed by each distinct STATUS value in CASH passed
	 * through Utils.safeString.
	 */
	public String[] getDocStatuses() throws DatabaseException {
		checkConnection();
		ArrayList<String> list = new ArrayList<String>(3);
		list.add(ALL_DOCS);
		try {
			Statement stmt = conn.createStatement();
			try {
			ResultSet rs = stmt.executeQuery("select distinct(status) from CASH");
			String status;
			while (rs.next()) {
				status = Utils.safeString(rs.getString(1)); 
				list.add(status);
			}
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return list.toArray(new String[list.size()]);
	}
		
	/**
	 * Binds the seven data columns first and the OID last, which matches both the insert column
	 * list and the update statement whose last placeholder is the WHERE OID.
	 */
	private void fillParameters(String oid, Cash cash, PreparedStatement ps) throws SQLException {
		int i = 1;
		ps.setInt(i++, cash.getCashDic().getId());

		ps.setString(i++, Utils.sqlString(cash.getStatus()));
		ps.setDate(i++, Utils.toSqlDate(cash.getCreated()));
		ps.setInt(i++, cash.getVerificationStatus().getCode());
		ps.setString(i++, Utils.sqlString(cash.getAccount()));
		ps.setString(i++, Utils.sqlString(cash.getComment()));
		// A missing sent time binds SQL NULL instead of a timestamp.
		ps.setTimestamp(i++, cash.getSentTime() != null ? new Timestamp(cash.getSentTime().getTime()) : null);

		ps.setString(i++, Utils.sqlString(oid));
	}
	
	@Override
	public String save(Object obj) throws DatabaseException  {
		// A null or non-Cash argument fails this assertion before any database access.
		Assert.isLegal(obj instanceof Cash);
		Cash cash = (Cash)obj;
		
		log.info("Сохранение сообщения, oid=" + cash.getOid());
		checkConnection();
		String oid = cash.getOid();
		try {
	        boolean isNew;
	        // A null or empty OID gets a freshly generated one and is always inserted; a non-empty
	        // OID is inserted only if no CASH row has it yet, so a caller-supplied OID is kept.
	        if (oid == null || oid.equals("")) {
	        	isNew = true;
	        	oid = OidGenerator.generate();
	        } else {
	        	PreparedStatement ps = conn.prepareStatement("select OID from CASH where OID = ?");
	        	try {
	        		ps.setString(1, oid);
	        		ResultSet rs = ps.executeQuery();
	        		isNew = !rs.next();
	        	} finally {
	        		ps.close();
	        	}
	        }
	        if (isNew) {
				StringBuilder sb = new StringBuilder("insert into CASH (ID_CASH_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT, OID) values \n");
				sb.append("(?,?,?,?,?,?,?,?)");
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				try {
					fillParameters(oid, cash, ps);
					ps.executeUpdate();
				} finally {
					ps.close();
				}
				// The OID is written back before the field rows and the sign are saved, so both
				// are linked to it.
				cash.setOid(oid);
				if (cash.getFields() != null && cash.getFields().size() > 0) {
					StringBuilder sbf = new StringBuilder("insert into CASH_FIELDS (OID_CASH, CASH_DIC_FIELDS_ID, FIELD_VALUE) values \n");
					sbf.append("(?,?,?)");
					PreparedStatement psf = conn.prepareStatement(sbf.toString());
					try {
					for (CashField field : cash.getFields()) {
						field.setCashOid(cash.getOid());
						int i = 1;
						psf.setString(i++, Utils.sqlString(field.getCashOid()));
						psf.setInt(i++, field.getDicField().getId());
						psf.setString(i++, Utils.sqlString(field.getFieldValue()));
						psf.executeUpdate();	
					}
					} finally {
						psf.close();
					}
				}					
	        } else {
	        	StringBuilder sb = new StringBuilder("update CASH set\n");
	        	sb.append("ID_CASH_DIC = ?, STATUS = ?, CREATED = ?,\n");
	        	sb.append("VERIFICATION_STATUS = ?, ACCOUNT = ?, COMMENT=?, SENT=?\n");
				sb.append("where OID=?");
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				try {
					fillParameters(oid, cash, ps);
					ps.executeUpdate();
				} finally {
					ps.close();
				}
				// On update only existing field rows are changed, each matched by its own cashOid
				// and dictionary field id; a field with no matching row changes nothing.
				if (cash.getFields() != null && cash.getFields().size() > 0) {
					StringBuilder sbf = new StringBuilder("update CASH_FIELDS set\n");
					sbf.append("FIELD_VALUE = ?\n");
					sbf.append("where OID_CASH=? and CASH_DIC_FIELDS_ID=?");
					PreparedStatement psf = conn.prepareStatement(sbf.toString());					
					try {
					for (CashField field : cash.getFields()) {
						int i = 1;
						psf.setString(i++, Utils.sqlString(field.getFieldValue()));
						psf.setString(i++, Utils.sqlString(field.getCashOid()));
						psf.setInt(i++, field.getDicField().getId());
						psf.executeUpdate();	
					}
					} finally {
						psf.close();
					}
				}
			}
			// Runs after the CASH row is written in both branches, so the sign always refers to a
			// stored document.
			saveDocSign(cash);
			
			log.info("Документ успешно сохранен");
			// Listeners are told only after the row, its fields and the sign are all saved; a
			// SQLException skips the notification.
			fireDocListChanged(Cash.class);
			return oid;
		} catch (SQLException e) {			
			log.error(String.format("Ошибка сохранения документа (%s): %s", 
						e.getClass().getName(), e.getMessage()));
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}
	
	/**
	 * Points the shared SignProvider at this document's OID, refetches, and keeps only the first
	 * sign returned, or null if there is none.
	 */
	private Sign populateDocSign(Cash cash) throws DatabaseException {
		Assert.isNotNull(cash);
		checkConnection();
		if (signProvider == null) {
			signProvider = SignProvider.getProvider();			
		}
		signProvider.setDocOid(cash.getOid());
		Object[] signs = signProvider.populate(true);
		Sign sign = null;
		if (signs != null && signs.length > 0) {
			sign = (Sign)signs[0];
		}
		cash.setSign(sign);
		return sign;
	}

	/**
	 * Completion info is looked up by OID and stored on the document as returned.
	 */
	private DocCompleteInfo populateDocCompleteInfo(Cash cash) throws DatabaseException {
		Assert.isNotNull(cash);
		checkConnection();
		if (allDocProvider == null) {
			allDocProvider = AllDocProvider.getProvider();
		}
		DocCompleteInfo info = allDocProvider.getDocCompleteInfo(cash.getOid());
		cash.setDocCompleteInfo(info);
		return info;
	}	
	
	/**
	 * A document with no sign has all signs for its OID removed: the provider is pointed at the
	 * OID and delete is called with null.
	 */
	private void saveDocSign(Cash cash) throws DatabaseException {
		Assert.isNotNull(cash);
		checkConnection();
		if (signProvider == null) {
			signProvider = SignProvider.getProvider();			
		}
		if (cash.getSign() == null) {
			signProvider.setDocOid(cash.getOid());
			signProvider.delete(null);
		} else {
			signProvider.save(cash.getSign());
		}
	}	
	
	public String getDocTypeName() {
		return "Заявка на наличные";
	}

	/**
	 * The trailing newline lets callers append a WHERE clause directly.
	 */
	private String getSelectSQL() {
		StringBuilder sb = null;
		sb = new StringBuilder("select OID, ID_CASH_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT from CASH \n");
		return sb.toString();
	}
	
	private String getFieldsSelectSQL() {
		StringBuilder sb = null;
		sb = new StringBuilder("select OID_CASH, CASH_DIC_FIELDS_ID, FIELD_VALUE from CASH_FIELDS \n");
		return sb.toString();
	}	
	
	/**
	 * Документы со статусом "подписан", созданные за последние 10 дней,
	 * которые нужно попытаться послать
	 */
	public Iterable<BaseObject> getDocsToSend() throws DatabaseException {
		// The cutoff is ten days before IConst.TODAY, not before the current clock time; fields
		// are loaded because getDocsWithStatus loads them.
		Calendar cal = Calendar.getInstance();
		cal.setTime(IConst.TODAY);
		cal.add(Calendar.DATE, -10);
		return (Iterable<BaseObject>)(Iterable<?>)getDocsWithStatus("подписан",  cal.getTime());		
	}	
	
	
	/**
	 * Выборка документов с незавершенным статусом, а также
	 * исполненных или отвергнутых за последние 10 дней
	 */
	public Iterable<IStatusDoc> getIncompleteDocs() throws DatabaseException {
		// Matches rows whose status is none of the four bound strings, or is one of the last two
		// and was created within ten days of now; for example, a row of the fifth status created
		// three days ago is included, and one created twenty days ago is not.
		checkConnection();
		try {
			int i;
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where not (STATUS=? or STATUS=? or STATUS=? or STATUS=?)\n");			
			sb.append("or ((STATUS=? or STATUS=?) and CREATED>=?)\n");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			try {
			i = 1;
			ps.setString(i++, "новый");
			ps.setString(i++, "подписан");
			ps.setString(i++, "исполнен");
			ps.setString(i++, "отвергнут");
			ps.setString(i++, "исполнен");
			ps.setString(i++, "отвергнут");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -10);
			// After six increments i is 7, the position of the CREATED placeholder.
			ps.setTimestamp(i, new Timestamp(cal.getTime().getTime()));			
			ResultSet rs = ps.executeQuery();			
			ArrayList<Cash> list = new ArrayList<Cash>();
			convertResultSetToEntityList(rs, list);
			return (Iterable<IStatusDoc>)(Iterable<?>)list;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}	
	
	
	/**
	 * Выборка текстовых сообщений по заданному статусу
	 * @param status
	 * @param created
	 * @throws DatabaseException
	 */	
	public ArrayList<Cash> getDocsWithStatus(String status, Date created)  throws DatabaseException {
		// An empty status filters by date alone; any other value, null included, adds the STATUS
		// condition and takes parameter 1, moving the date to parameter 2.
		checkConnection();
		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());			
			if (!"".equals(status)) {
				sb.append("where STATUS=? and CREATED >=?\n");				
			}else {
				sb.append("where CREATED >=? \n");
			}			
			sb.append("order by CREATED desc");
			ArrayList<Cash> list = new ArrayList<Cash>();
			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
			if (!"".equals(status)) {
				ps.setString(1, status);
				ps.setDate(2, Utils.toSqlDate(created));
			} else {
				ps.setDate(1, Utils.toSqlDate(created));
			} 
			
			ResultSet rs = ps.executeQuery();
			convertResultSetToEntityList(rs, list);
			}
			// Each returned document gets its CASH_FIELDS rows, one extra query per document; an
			// empty result is returned as an empty list.
			if (list != null && list.size() > 0) {
				for (Cash cash : list) {
					cash.setFields(populateFields(cash));
				}
				return list;
			} else {
				return list;
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}		
	}

	
	@Override
	public void delete(Object obj) throws DatabaseException  {
		// An OID that is null or empty returns without touching the database or firing the event.
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof Cash);
		Cash doc = (Cash) obj;
		String oid = doc.getOid();
		if (oid == null || oid.equals("")) return;
		checkConnection();
		try {
			// Field rows are deleted before the parent CASH row.
			try (PreparedStatement ps = conn.prepareStatement("delete from CASH_FIELDS where OID_CASH=?")) {
			ps.setString(1, Utils.sqlString(oid));
			ps.executeUpdate();	
			}
			try (PreparedStatement ps = conn.prepareStatement("delete from CASH where OID=?")) {
			ps.setString(1, Utils.sqlString(oid));
			ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка удаления", e);
		}
		fireDocListChanged(Cash.class);
	}

	
	/**
	 * Сохранить только статус документа
	 * @param obj
	 * @throws DatabaseException
	 */
	@Override
	public String saveStatus(Object obj) throws DatabaseException  {
		// Updates only STATUS for the given OID and returns null, unlike save, which returns the
		// OID; fields and sign are left as they are.
		log.info("Сохранение статуса документа");
		Assert.isLegal(obj instanceof Cash);
		Cash doc = (Cash)obj;
		log.info(String.format("Документ %s, статус %s", doc.getOid(), doc.getStatus()));
		checkConnection();
		try {
        	StringBuilder sb = new StringBuilder("update CASH set\n");
        	sb.append("STATUS = ?\n");
			sb.append("where oid=?");
			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
			ps.setString(1, Utils.sqlString(doc.getStatus()));
			ps.setString(2, Utils.sqlString(doc.getOid()));
			ps.executeUpdate();
			}
			log.info("Документ успешно сохранен");
			fireDocListChanged(Cash.class);
		} catch (SQLException e) {
			log.error(String.format("Ошибка сохранения статуса документа"));
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return null;
	}	
	
}
