/*
 * Stores and reads statement documents in the STATEMENT table and their field values in
 * STATEMENT_FIELDS through the inherited JDBC connection. Every read funnels rows through
 * convertResultSetToEntityList, which also attaches each document's signature and completion info
 * from SignProvider and AllDocProvider. populate filters by the status, dateFrom and dateTo fields
 * held on the shared instance, so those must be set before it is called. save chooses insert or
 * update by checking whether the oid already exists, then writes field rows, then the signature,
 * and finally fires a document-list change event, as delete and saveStatus also do.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.model.VerificationStatus;

public class StatementProvider extends GenericProvider {
	private Log log = LogFactory.getLog(StatementProvider.class);
	/**
	 * Result of the most recent populate call; reset to null at its start, so it stays null if
	 * that query throws.
	 */
	private Object[] fetched = null;
	/**
	 * Single shared instance, created lazily by getProvider on its first call.
	 */
	private static StatementProvider instance;
	/**
	 * Sentinel status label: offered as the first choice by getDocStatuses and, when set as the
	 * filter, makes populate return every document that is not executed, rejected or not found.
	 */
	private static String ALL_DOCS = "(незавершенные)";

	private SignProvider signProvider = null;
	private AllDocProvider allDocProvider = null;
	private StatementDicProvider statementDicProvider = StatementDicProvider.getProvider();

	/**
	 * Filter used by populate: null selects only finished documents, ALL_DOCS selects all
	 * unfinished ones, and any other value is matched exactly.
	 */
	private String status = null;
	private Date dateTo = null;
	private Date dateFrom = null;

	public static StatementProvider getProvider() {
		if (instance == null)
			instance = new StatementProvider();

		return instance;
	}
	
	@Override
	public void close() {
		super.close();
	}

	/**
	 * Reads columns by position, so the order here must match the column list in getSelectSQL:
	 * OID, ID_STATEMENT_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT.
	 */
	private void convertResultSetToEntityList(ResultSet rs, ArrayList<Statement> list) throws DatabaseException {
		try {
			while (rs.next()) {
				Statement statement = new Statement();
				int i = 1;
				statement.setOid(rs.getString(i++));
				statement.setStatementDic(statementDicProvider.getStatementDicById(rs.getInt(i++)));
				statement.setStatus(Utils.safeString(rs.getString(i++)));
				statement.setCreated(Utils.safeDate(rs.getDate(i++)));

				// The code indexes VerificationStatus.statuses directly, so it is checked against
				// the first and last known codes first; an out-of-range value throws and aborts
				// the whole conversion.
				int vs = rs.getInt(i++);
				if (vs < VerificationStatus.FIRST_STATUS.getCode() || vs > VerificationStatus.LAST_STATUS.getCode())
					throw new DatabaseException(String.format("Неизвестный код проверки доукмента (%d)", vs), null);
				statement.setVerificationStatus(VerificationStatus.statuses[vs]);

				statement.setAccount(Utils.safeString(rs.getString(i++)));
				statement.setComment(Utils.safeString(rs.getString(i++)));
				statement.setSentTime(rs.getTimestamp(i++));
				
				// Each row triggers further queries through the sign and all-doc providers, so a
				// result with N rows costs N extra lookups of each kind.
				populateDocSign(statement);
				populateDocCompleteInfo(statement);

				list.add(statement);
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * Column order matches getFieldsSelectSQL: statement oid, dictionary field id, value; the id
	 * is resolved to its dictionary field via StatementDicProvider.
	 */
	private void convertFieldsResultSetToEntityList(ResultSet rs, ArrayList<StatementField> list)
			throws DatabaseException {
		try {
			while (rs.next()) {
				StatementField field = new StatementField();
				int i = 1;
				field.setStatmentOid(rs.getString(i++));
				field.setDicField(statementDicProvider.populateField(rs.getInt(i++)));
				field.setFieldValue(Utils.safeString(rs.getString(i++)));
				list.add(field);
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * The refetch flag is not consulted; every call runs the query again.
	 */
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		checkConnection();
		fetched = null;

		ArrayList<Statement> list = null;
		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where\n");
			sb.append("CREATED>=? ");
			if (dateTo != null)
				sb.append(" and CREATED<=?");
			// Both of the first two branches bind the same three status values and differ only by
			// the word not; e.g. with status null a document with status исполнен is returned,
			// while with ALL_DOCS it is excluded.
			if (status == null)
				sb.append("and (STATUS=? or STATUS=? or STATUS=?)");
			else if (status.equals(ALL_DOCS))
				sb.append("and not (STATUS=? or STATUS=? or STATUS=?)");
			else
				sb.append("and status=?");
			sb.append("order by CREATED desc"); // Отображение в реверсном
												// порядке

			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
				// Parameters are bound in the order the placeholders were appended. A null dateFrom
				// binds the earliest date; dateTo is optional.
				int i = 1;
				// A null dateFrom binds time 0, so no lower bound on CREATED is effectively
				// applied.
				ps.setDate(i++, new java.sql.Date(dateFrom != null ? dateFrom.getTime() : 0));
				if (dateTo != null) {
					// Устанавливаем конечную дату
					ps.setDate(i++, new java.sql.Date(dateTo.getTime()));
				}
				// This binding must mirror the branch taken when building the SQL, otherwise the
				// placeholder count would not match.
				if (status == null) {
					ps.setString(i++, "исполнен");
					ps.setString(i++, "отвергнут");
					ps.setString(i++, "не найден");
				} else if (status.equals(ALL_DOCS)) { // Все, кроме исполнен,
														// отвергнут, не найден
					ps.setString(i++, "исполнен");
					ps.setString(i++, "отвергнут");
					ps.setString(i++, "не найден");
				} else
					ps.setString(i++, status);

				ResultSet rs = ps.executeQuery();
				list = new ArrayList<Statement>(100);
				convertResultSetToEntityList(rs, list);
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}

		fetched = list.toArray();
		return fetched;
	}

	/**
	 * Получить поля документа
	 * @param statement документ
	 * @return список полей документа
	 * @throws DatabaseException
	 */
	public List<StatementField> populateFields(Statement statement) throws DatabaseException {
		// Fields are returned ordered by their dictionary field id; a null oid is passed through
		// Utils.safeString before binding.
		checkConnection();
		try {
			StringBuilder sb = new StringBuilder(getFieldsSelectSQL());
			sb.append("where\n");
			sb.append("OID_STATEMENT=?");
			sb.append("order by STATEMENT_DIC_FIELDS_ID");
			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
				ps.setString(1, Utils.safeString(statement.getOid()));
				ResultSet rs = ps.executeQuery();
				ArrayList<StatementField> list = new ArrayList<StatementField>(100);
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
	 * Returns ALL_DOCS plus each distinct status currently stored, so the list grows only as new
	 * statuses appear in the table.
	 */
	public String[] getDocStatuses() throws DatabaseException {
		checkConnection();
		ArrayList<String> list = new ArrayList<String>(3);
		// ALL_DOCS always comes first, followed by the distinct statuses read from STATEMENT.
		list.add(ALL_DOCS);
		try {
			try (java.sql.Statement stmt = conn.createStatement()) {
				ResultSet rs = stmt.executeQuery("select distinct(status) from STATEMENT");
				while (rs.next()) {
					String status = Utils.safeString(rs.getString(1));
					list.add(status);
				}
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Binds eight parameters with the oid last, which fits both the insert column list and the
	 * update statement whose SET columns are followed by where OID=?.
	 */
	private void fillParameters(String oid, Statement statement, PreparedStatement ps) throws SQLException {
		int i = 1;
		ps.setInt(i++, statement.getStatementDic().getId());
		ps.setString(i++, Utils.sqlString(statement.getStatus()));
		ps.setDate(i++, Utils.toSqlDate(statement.getCreated()));
		ps.setInt(i++, statement.getVerificationStatus().getCode());
		ps.setString(i++, Utils.sqlString(statement.getAccount()));
		ps.setString(i++, Utils.sqlString(statement.getComment()));
		// A null sent time is stored as SQL NULL rather than converted.
		ps.setTimestamp(i++, statement.getSentTime() != null ? new Timestamp(statement.getSentTime().getTime()) : null);
		ps.setString(i++, Utils.sqlString(oid));
	}

	@Override
	public String save(Object obj) throws DatabaseException {
		// Any other object type fails the assertion before the connection is touched.
		Assert.isLegal(obj instanceof Statement);
		Statement statement = (Statement) obj;

		log.info("Сохранение сообщения, oid=" + statement.getOid());

		checkConnection();

		String oid = statement.getOid();
		try {
			boolean isNew = true;

			// An empty or missing oid always means a new document and gets a generated oid.
			if (oid == null || oid.equals("")) {
				isNew = true;
				oid = OidGenerator.generate();
			} else {
				// oid задан. Если сообщения с таким oid нет в таблице,
				// то его нужно добавить (isNew=true)
				try (PreparedStatement ps = conn.prepareStatement("select OID from STATEMENT where OID = ?")) {
					ps.setString(1, oid);
					ResultSet rs = ps.executeQuery();
					// A caller-supplied oid that is not in the table still leads to an insert,
					// keeping that oid.
					isNew = !rs.next();
				}
			}

			if (isNew) {
				// Создание
				StringBuilder sb = new StringBuilder(
						"insert into STATEMENT (ID_STATEMENT_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT, OID) values \n");
				sb.append("(?,?,?,?,?,?,?,?)");
				try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
					fillParameters(oid, statement, ps);
					ps.executeUpdate();
				}
				// The generated oid is written back before the field loop, which copies it into
				// every field row.
				statement.setOid(oid);

				// Сохранить поля, если не null
				if (statement.getFields() != null && statement.getFields().size() > 0) {
					// Создание
					sb = new StringBuilder(
							"insert into STATEMENT_FIELDS (OID_STATEMENT, STATEMENT_DIC_FIELDS_ID, FIELD_VALUE) values \n");
					sb.append("(?,?,?)");
					try (PreparedStatement psf = conn.prepareStatement(sb.toString())) {
						// One insert is executed per field with the same prepared statement.
						for (StatementField field : statement.getFields()) {
							field.setStatmentOid(statement.getOid());
							int i = 1;
							psf.setString(i++, Utils.sqlString(field.getStatmentOid()));
							psf.setInt(i++, field.getDicField().getId());
							psf.setString(i++, Utils.sqlString(field.getFieldValue()));
							psf.executeUpdate();
						}
					}
				}
			} else {
				// Обновление
				StringBuilder sb = new StringBuilder("update STATEMENT set\n");
				sb.append("ID_STATEMENT_DIC = ?, STATUS = ?, CREATED = ?,\n");
				sb.append("VERIFICATION_STATUS = ?, ACCOUNT = ?, COMMENT=?, SENT=?\n");
				sb.append("where OID=?");

				try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
					fillParameters(oid, statement, ps);
					ps.executeUpdate();
				}

				// Сохранить поля, если не null
				if (statement.getFields() != null && statement.getFields().size() > 0) {
					// Обновление
					sb = new StringBuilder("update STATEMENT_FIELDS set\n");
					sb.append("FIELD_VALUE = ?\n");
					sb.append("where OID_STATEMENT=? and STATEMENT_DIC_FIELDS_ID=?");

					try (PreparedStatement psf = conn.prepareStatement(sb.toString())) {
						for (StatementField field : statement.getFields()) {
							int i = 1;
							psf.setString(i++, Utils.sqlString(field.getFieldValue()));
							psf.setString(i++, Utils.sqlString(field.getStatmentOid()));
							psf.setInt(i++, field.getDicField().getId());
							psf.executeUpdate();
						}
					}
				}
			}

			// The signature is saved after the document rows; a null signature removes any stored
			// one for this oid.
			saveDocSign(statement);

			log.info("Документ успешно сохранен");
			// Listeners are notified only after every write succeeded; on SQLException the method
			// logs and throws instead.
			fireDocListChanged(Statement.class);

			return oid;
		} catch (SQLException e) {
			log.error(String.format("Ошибка сохранения документа (%s): %s", e.getClass().getName(), e.getMessage()));
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * Points the shared SignProvider at this document's oid and keeps only the first returned
	 * signature, or null when none exists.
	 */
	private Sign populateDocSign(Statement statement) throws DatabaseException {
		Assert.isNotNull(statement);
		checkConnection();

		if (signProvider == null)
			signProvider = SignProvider.getProvider();
		signProvider.setDocOid(statement.getOid());
		Object[] signs = signProvider.populate(true);
		Sign sign = null;
		if (signs != null && signs.length > 0)
			sign = (Sign) signs[0];
		statement.setSign(sign);
		return sign;
	}

	/**
	 * Completion info is looked up by oid and attached as returned, which may be null.
	 */
	private DocCompleteInfo populateDocCompleteInfo(Statement statement) throws DatabaseException {
		Assert.isNotNull(statement);
		checkConnection();

		if (allDocProvider == null)
			allDocProvider = AllDocProvider.getProvider();
		DocCompleteInfo info = allDocProvider.getDocCompleteInfo(statement.getOid());
		statement.setDocCompleteInfo(info);
		return info;
	}

	/**
	 * With a null signature the provider is given the document oid and delete(null) is called, so
	 * deletion is keyed by the oid set here.
	 */
	private void saveDocSign(Statement statement) throws DatabaseException {
		Assert.isNotNull(statement);
		checkConnection();

		if (signProvider == null)
			signProvider = SignProvider.getProvider();
		if (statement.getSign() == null) {
			signProvider.setDocOid(statement.getOid());
			signProvider.delete(null);
		} else
			signProvider.save(statement.getSign());

	}

	public String getDocTypeName() {
		return "Заявление";
	}

	private String getSelectSQL() {
		StringBuilder sb = null;
		sb = new StringBuilder(
				"select OID, ID_STATEMENT_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT from STATEMENT \n");
		return sb.toString();
	}

	private String getFieldsSelectSQL() {
		StringBuilder sb = null;
		sb = new StringBuilder(
				"select OID_STATEMENT, STATEMENT_DIC_FIELDS_ID, FIELD_VALUE from STATEMENT_FIELDS \n");
		return sb.toString();
	}

	/**
	 * Возвращает список документов для отправки
	 * 
	 * @return итератор по списку ArrayList<Statement> документов
	 * @throws DatabaseException
	 */
	public Iterable<BaseObject> getDocsToSend() throws DatabaseException {
		// Даты - все с текущей минус 10
		Calendar cal = Calendar.getInstance();
		cal.setTime(IConst.TODAY);
		cal.add(Calendar.DATE, -10);

		// Возвращаем подписанные документы
		return (Iterable<BaseObject>) (Iterable<?>) getDocsWithStatus("подписан", cal.getTime());
	}

	/**
	 * Возвращает список незавершенных документов
	 * 
	 * @return итератор по списку ArrayList<Statement> документов
	 * @throws DatabaseException
	 */
	public Iterable<IStatusDoc> getIncompleteDocs() throws DatabaseException {
		checkConnection();

		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
			// Все документы, кроме новых, подписанных, исполненных и
			// отвергнутых
			sb.append("where not (STATUS=? or STATUS=? or STATUS=? or STATUS=?)\n");
			// Или исполненные и отвергнутые документы за последние 10 дней
			sb.append("or ((STATUS=? or STATUS=?) and CREATED>=?)\n");

			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
				int i = 1;
				ps.setString(i++, "новый");
				ps.setString(i++, "подписан");
				ps.setString(i++, "исполнен");
				ps.setString(i++, "отвергнут");

				ps.setString(i++, "исполнен");
				ps.setString(i++, "отвергнут");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -10);
				// The seventh and last parameter, so the index is not advanced.
				ps.setTimestamp(i, new Timestamp(cal.getTime().getTime()));

				ResultSet rs = ps.executeQuery();
				ArrayList<Statement> list = new ArrayList<Statement>();
				convertResultSetToEntityList(rs, list);

				return (Iterable<IStatusDoc>) (Iterable<?>) list;
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * Поиск документов по заданным параметрам
	 * 
	 * @param status статус документа (пустая строка - любой)
	 * @param created минимальная дата создания
	 * @return список документов с заполненными полями
	 * @throws DatabaseException
	 */
	public ArrayList<Statement> getDocsWithStatus(String status, Date created) throws DatabaseException {
		checkConnection();

		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
			if (!"".equals(status))
				sb.append("where STATUS=? and CREATED >=?\n");
			else
				sb.append("where CREATED >=? \n");
			sb.append("order by CREATED desc");

			ArrayList<Statement> list = new ArrayList<Statement>();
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

			// Заполняем дополнительные поля
			if (list != null && list.size() > 0) {
				for (Statement statement : list) {
					statement.setFields(populateFields(statement));
				}
			} else
				return list;
			return list;
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * A document without an oid was never stored, so the method returns without touching the
	 * connection or firing a change event.
	 */
	@Override
	public void delete(Object obj) throws DatabaseException {
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof Statement);

		Statement doc = (Statement) obj;

		String oid = doc.getOid();
		if (oid == null || oid.equals("")) {
			// Новый документ, удалять нечего
			return;
		}

		checkConnection();
		try {
			// Поля документа
			PreparedStatement ps;
			// Field rows are deleted before the document row so that no field rows remain for a
			// removed document; if this step throws, the document row is left in place.
			ps = conn.prepareStatement("delete from STATEMENT_FIELDS where OID_STATEMENT=?");
			try {
				ps.setString(1, Utils.sqlString(oid));
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			// Документ
			ps = conn.prepareStatement("delete from STATEMENT where OID=?");
			try {
				ps.setString(1, Utils.sqlString(oid));
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка удаления", e);
		}

		fireDocListChanged(Statement.class);

	}

	/**
	 * Writes only the STATUS column for the given oid, leaving fields and signature unchanged, and
	 * always returns null.
	 */
	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		log.info("Сохранение статуса документа");

		Assert.isLegal(obj instanceof Statement);
		Statement doc = (Statement) obj;

		log.info(String.format("Документ %s, статус %s", doc.getOid(), doc.getStatus()));

		checkConnection();
		try {
			// Обновление
			StringBuilder sb = new StringBuilder("update STATEMENT set\n");
			sb.append("STATUS = ?\n");
			sb.append("where oid=?");

			try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
				ps.setString(1, Utils.sqlString(doc.getStatus()));
				ps.setString(2, Utils.sqlString(doc.getOid()));
				ps.executeUpdate();
			}

			log.info("Документ успешно сохранен");
			fireDocListChanged(Statement.class);

			return null;
		} catch (SQLException e) {
			log.error(String.format("Ошибка сохранения статуса документа"));
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}
}
