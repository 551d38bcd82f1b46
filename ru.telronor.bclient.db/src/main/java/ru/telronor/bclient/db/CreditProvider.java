/*
 * Reads and writes credit documents in the CREDIT table and their per-field values in
 * CREDIT_FIELDS over the inherited connection, and hands them out as Credit objects. Each row read
 * through convertResultSetToEntityList is also filled with its signature from the shared
 * SignProvider and its completion info from AllDocProvider. The filter fields status, dateFrom and
 * dateTo are state held between calls and are read by populate when it builds its WHERE clause.
 * save, delete and saveStatus each end by calling fireDocListChanged(Credit.class) so that
 * listeners can reload the list.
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
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;

public class CreditProvider extends GenericProvider {

	private Log log = LogFactory.getLog(CreditProvider.class);
	/**
	 * Holds the array last returned by populate; it is reset to null before each query, so after a
	 * failed query it stays null.
	 */
	private Object[] fetched = null;
	private static CreditProvider instance;
	/**
	 * A sentinel status value that is never stored in the database: populate treats it as "every
	 * document except the three final statuses", and getDocStatuses puts it first in the list.
	 */
	private static String ALL_DOCS = "(незавершенные)";
	/**
	 * Both helper providers are fetched lazily on first use, by populateDocSign,
	 * populateDocCompleteInfo or saveDocSign.
	 */
	private SignProvider signProvider = null;
	private AllDocProvider allDocProvider = null;
	/**
	 * Maps the dictionary ids read from CREDIT and CREDIT_FIELDS to dictionary objects while rows
	 * are converted.
	 */
	private CreditDicProvider creditDicProvider = CreditDicProvider.getProvider();

	/* Фильтры */
	private String status = null;
	/**
	 * A null dateTo leaves the query without an upper date bound; a null dateFrom is bound as time
	 * zero, so it imposes no lower bound.
	 */
	private Date dateTo = null;
	private Date dateFrom = null;

	/**
	 * Lazily created shared instance: every caller, and so every caller's filter settings, shares
	 * one CreditProvider.
	 */
	public static CreditProvider getProvider() {
		if (instance == null) {
			instance = new CreditProvider();
		}
		return instance;
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Reads columns by position, so the order here must match the column list in getSelectSQL
	 * (OID, ID_CREDIT_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT). Each row
	 * costs two further lookups, a signature query and a completion-info query, made before the
	 * row is added to the list.
	 */
	private void convertResultSetToEntityList(ResultSet rs,
			ArrayList<Credit> list) throws DatabaseException {
		try {
			/* Создаем список объектов - кредитов */
			while (rs.next()) {
				Credit credit = new Credit();

				int i = 1;
				credit.setOid(rs.getString(i++));

				/* Справочник кредитов */
				credit.setCreditDic(creditDicProvider.getCreditDicById(rs
						.getInt(i++)));

				/* Статус сообщения */
				credit.setStatus(Utils.safeString(rs.getString(i++)));

				/* Дата сообщения */
				credit.setCreated(Utils.safeDate(rs.getDate(i++)));

				/* Статус проверки */
				int vs = rs.getInt(i++);
				// Codes outside FIRST_STATUS..LAST_STATUS abort the whole conversion with a
				// DatabaseException before the code is used as an index into
				// VerificationStatus.statuses; rows already added stay in the caller's list.
				if (vs < VerificationStatus.FIRST_STATUS.getCode()
						|| vs > VerificationStatus.LAST_STATUS.getCode()) {
					throw new DatabaseException(String.format(
							"Неизвестный код проверки доукмента (%d)", vs),
							null);
				}
				credit.setVerificationStatus(VerificationStatus.statuses[vs]);

				/* Номер счета */
				credit.setAccount(Utils.safeString(rs.getString(i++)));
				/* Коментарий */
				credit.setComment(Utils.safeString(rs.getString(i++)));
				/* время отправки на сервер */
				credit.setSentTime(rs.getTimestamp(i++));

				/* Сразу пытаемся достать по этому сообщению подпись */
				populateDocSign(credit);

				/* Сразу пытаемся достать по этому сообщению инфо для списка */
				populateDocCompleteInfo(credit);

				list.add(credit);
			}

		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}

	}

	/**
	 * Positional read that matches getFieldsSelectSQL: credit OID, dictionary field id (resolved
	 * through populateField), value.
	 */
	private void convertFieldsResultSetToEntityList(ResultSet rs,
			ArrayList<CreditField> list) throws DatabaseException {

		try {
			/* Создаем список объектов - полей кредита */
			while (rs.next()) {
				CreditField creditField = new CreditField();

				int i = 1;
				creditField.setCreditOid(rs.getString(i++));
				creditField.setDicField(creditDicProvider.populateField(rs
						.getInt(i++)));
				creditField.setFieldValue(Utils.safeString(rs.getString(i++)));
				list.add(creditField);
			}

		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		checkConnection();

		// Cleared first, so a thrown exception never leaves a stale array from an earlier call
		// behind.
		fetched = null;
		ArrayList<Credit> list;
		try {
			/* Текст запроса */
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where\n");
			sb.append("CREATED>=? ");

			if (dateTo != null) {
				sb.append(" and CREATED<=?");
			}

			/* По статусу занимаемся паранойей! */
			if (status == null) {
				// With no status filter only documents in one of the three final statuses bound
				// below are listed; the ALL_DOCS branch uses the same three values negated, so it
				// lists everything else. Any other status matches that exact value only.
				sb.append("and (STATUS=? or STATUS=? or STATUS=?)");
			} else if (status.equals(ALL_DOCS)) {
				sb.append("and not (STATUS=? or STATUS=? or STATUS=?)");
			} else {
				sb.append("and status=?");
			}

			sb.append("order by CREATED desc");

			// The placeholders are bound in the same order they were appended: the lower date,
			// then the optional upper date, then one or three status values.
			PreparedStatement ps = conn.prepareStatement(sb.toString());

			/* Заполнение параметров */
			int i = 1;
			// The lower bound is always bound; a null dateFrom binds the earliest date.
			ps.setDate(i++, new java.sql.Date(dateFrom != null ? dateFrom.getTime() : 0));

			if (dateTo != null) {
				ps.setDate(i++, new java.sql.Date(dateTo.getTime()));
			}

			/* И здесь опять паранойя */
			if (status == null) {
				// The three final status values; the ALL_DOCS branch binds the same values so that
				// its "not (...)" clause excludes them.
				ps.setString(i++, "исполнен");
				ps.setString(i++, "отвергнут");
				ps.setString(i++, "не найден");
			} else if (status.equals(ALL_DOCS)) {
				ps.setString(i++, "исполнен");
				ps.setString(i++, "отвергнут");
				ps.setString(i++, "не найден");
			} else {
				ps.setString(i++, status);
			}

			/* Выполняем запрос */
			ResultSet rs = ps.executeQuery();

			list = new ArrayList<Credit>(100);

			convertResultSetToEntityList(rs, list);
			ps.close();

		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);

		}

		// list is always assigned here, because any SQLException before this point leaves the
		// method by throwing.
		fetched = list.toArray();

		return fetched;
	}

	/**
	 * Loads the field rows of one credit ordered by dictionary field id; getDocsWithStatus calls
	 * it once per returned credit. A null OID is passed through Utils.safeString before binding.
	 */
	public List<CreditField> populateFields(Credit credit)
			throws DatabaseException {
		checkConnection();

		try {
			/* Текст запроса */
			StringBuilder sb = new StringBuilder(getFieldsSelectSQL());
			sb.append("where\n");
			sb.append("OID_CREDIT=?");

			sb.append("order by CREDIT_DIC_FIELDS_ID");

			PreparedStatement ps = conn.prepareStatement(sb.toString());

			/* Заполнение параметров */
			ps.setString(1, Utils.safeString(credit.getOid()));

			/* Выполняем запрос */
			ResultSet rs = ps.executeQuery();

			ArrayList<CreditField> list = new ArrayList<CreditField>(100);

			convertFieldsResultSetToEntityList(rs, list);
			ps.close();

			return list;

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
	 * The list is ALL_DOCS followed by the distinct statuses read from CREDIT, so the first entry
	 * never comes from the database.
	 */
	public String[] getDocStatuses() throws DatabaseException {
		checkConnection();

		// The 3 is only the initial capacity; the list grows with as many distinct statuses as
		// CREDIT holds.
		ArrayList<String> list = new ArrayList<String>(3);

		list.add(ALL_DOCS);
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt
					.executeQuery("select distinct(status) from CREDIT");

			while (rs.next()) {
				String status = Utils.safeString(rs.getString(1));
				list.add(status);
			}
			stmt.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}

		return list.toArray(new String[list.size()]);

	}

	/**
	 * Binds the seven data columns followed by the OID. The insert column list and the update SET
	 * list in save use this same order with OID last, so one routine serves both statements. A
	 * null sentTime is bound as SQL NULL.
	 */
	private void fillParameters(String oid, Credit credit, PreparedStatement ps)
			throws SQLException {

		int i = 1;
		/* Справочник кредитов */
		ps.setInt(i++, credit.getCreditDic().getId());
		/* Статус сообщения */
		ps.setString(i++, Utils.sqlString(credit.getStatus()));
		/* Дата сообщения */
		ps.setDate(i++, Utils.toSqlDate(credit.getCreated()));
		/* Статус проверки */
		ps.setInt(i++, credit.getVerificationStatus().getCode());
		/* Номер счета */
		ps.setString(i++, Utils.sqlString(credit.getAccount()));
		/* Коментарий */
		ps.setString(i++, Utils.sqlString(credit.getComment()));
		/* Время отправки на сервер */
		ps.setTimestamp(
				i++,
				credit.getSentTime() != null ? new Timestamp(credit
						.getSentTime().getTime()) : null);

		/* OID - всегда в последней */
		ps.setString(i++, Utils.sqlString(oid));
	}

	@Override
	public String save(Object obj) throws DatabaseException {
		/* Если не тот объект, что надо, бывают ошибки */
		Assert.isLegal(obj instanceof Credit);
		// A non-Credit argument fails Assert.isLegal before any database work begins.
		Credit credit = (Credit) obj;

		log.info("Сохранение сообщения, oid=" + ((Credit) obj).getOid());

		checkConnection();
		String oid = credit.getOid();
		try {
			boolean isNew;
			// A missing or empty OID means a new document and gets a generated OID; a non-empty
			// OID is inserted only when no CREDIT row with it exists yet.
			if (oid == null || oid.equals("")) {
				isNew = true;
				oid = OidGenerator.generate();
			}

			else {
				PreparedStatement ps = conn
						.prepareStatement("select OID from CREDIT where OID = ?");

				ps.setString(1, oid);
				ResultSet rs = ps.executeQuery();
				isNew = !rs.next();
				ps.close();
			}

			// Insert path: the CREDIT row is written first, then the OID is stored on the credit
			// so the field rows and the signature saved afterwards refer to the same key.
			if (isNew) {

				StringBuilder sb = new StringBuilder(
						"insert into CREDIT (ID_CREDIT_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT, OID) values \n");

				sb.append("(?,?,?,?,?,?,?,?)");
				PreparedStatement ps = conn.prepareStatement(sb.toString());

				fillParameters(oid, credit, ps);
				ps.executeUpdate();
				ps.close();

				/* Зафиксировали OID - для сборки подписи */
				credit.setOid(oid);

				/* new CreditFiels */
				if (credit.getFields() != null && credit.getFields().size() > 0) {

					// One prepared statement is reused for every field, and each field is stamped
					// with the credit's OID before its parameters are bound.
					StringBuilder sbf = new StringBuilder(
							"insert into CREDIT_FIELDS (OID_CREDIT, CREDIT_DIC_FIELDS_ID, FIELD_VALUE) values \n");

					sbf.append("(?,?,?)");
					PreparedStatement psf = conn
							.prepareStatement(sbf.toString());
					/* Цикл по коллекции CreditFields */
					for (CreditField field : credit.getFields()) {

						/* OidCredit для определенного кредита */
						field.setCreditOid(credit.getOid());
						int i = 1;
						psf.setString(i++,
								Utils.sqlString(field.getCreditOid()));
						psf.setInt(i++, field.getDicField().getId());
						psf.setString(i++,
								Utils.sqlString(field.getFieldValue()));
						psf.executeUpdate();

					}
					psf.close();

				}

			} else {

				// Update path: the CREDIT row is rewritten in full via fillParameters, which puts
				// OID last to match the WHERE clause.
				StringBuilder sb = new StringBuilder("update CREDIT set\n");
				sb.append("ID_CREDIT_DIC = ?, STATUS = ?, CREATED = ?,\n");
				sb.append("VERIFICATION_STATUS = ?, ACCOUNT = ?, COMMENT=?, SENT=?\n");
				sb.append("where OID=?");

				PreparedStatement ps = conn.prepareStatement(sb.toString());
				fillParameters(oid, credit, ps);
				ps.executeUpdate();
				ps.close();

				/* Если есть коллекция CreditFields */
				if (credit.getFields() != null && credit.getFields().size() > 0) {

					// Field updates change FIELD_VALUE only in rows already keyed by the field's
					// own creditOid and dictionary id; a field with no matching row is not
					// inserted here.
					StringBuilder sbf = new StringBuilder(
							"update CREDIT_FIELDS set\n");
					sbf.append("FIELD_VALUE = ?\n");
					sbf.append("where OID_CREDIT=? and CREDIT_DIC_FIELDS_ID=?");

					PreparedStatement psf = conn
							.prepareStatement(sbf.toString());

					/* Цикл по коллекции CreditFields */
					for (CreditField field : credit.getFields()) {

						int i = 1;
						psf.setString(i++,
								Utils.sqlString(field.getFieldValue()));
						psf.setString(i++,
								Utils.sqlString(field.getCreditOid()));
						psf.setInt(i++, field.getDicField().getId());
						psf.executeUpdate();

					}
					psf.close();

				}

			}
			/* Сохранить подпись документа */
			saveDocSign(credit);

			log.info("Документ успешно сохранен");

			// Reached only after the document, its fields and its signature have all been written;
			// a failure in any of them skips the notification.
			fireDocListChanged(Credit.class);

			return oid;
		} catch (SQLException e) {
			log.error(String.format("Ошибка сохранения документа (%s): %s",
					e.getClass().getName(), e.getMessage()));

			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * Points the shared SignProvider at this credit's OID and keeps only the first signature
	 * returned, or null when there is none. The docOid set here persists on that shared provider
	 * after the call.
	 */
	private Sign populateDocSign(Credit credit) throws DatabaseException {
		Assert.isNotNull(credit);
		checkConnection();

		if (signProvider == null) {
			signProvider = SignProvider.getProvider();
		}
		signProvider.setDocOid(credit.getOid());

		Object[] signs = signProvider.populate(true);
		Sign sign = null;
		if (signs != null && signs.length > 0) {
			sign = (Sign) signs[0];
		}
		credit.setSign(sign);

		return sign;
	}

	/**
	 * Looks up completion info by OID and stores it on the credit, which may be null if the lookup
	 * returns nothing.
	 */
	private DocCompleteInfo populateDocCompleteInfo(Credit credit)
			throws DatabaseException {
		Assert.isNotNull(credit);
		checkConnection();

		if (allDocProvider == null) {
			allDocProvider = AllDocProvider.getProvider();
		}

		DocCompleteInfo info = allDocProvider.getDocCompleteInfo(credit.getOid());
		credit.setDocCompleteInfo(info);
		return info;
	}

	/**
	 * A credit without a signature causes delete(null) on SignProvider after its docOid is set to
	 * this credit, so that its signature is removed; otherwise the signature object is saved as
	 * is.
	 */
	private void saveDocSign(Credit credit) throws DatabaseException {
		Assert.isNotNull(credit);
		checkConnection();

		if (signProvider == null) {
			signProvider = SignProvider.getProvider();
		}

		if (credit.getSign() == null) {
			signProvider.setDocOid(credit.getOid());
			signProvider.delete(null);
		} else {
			signProvider.save(credit.getSign());
		}
	}

	public String getDocTypeName() {
		return "Кредит";
	}

	/**
	 * Column order here is what convertResultSetToEntityList reads by position; callers append
	 * their own WHERE clause after the trailing newline.
	 */
	private String getSelectSQL() {

		StringBuilder sb = null;
		sb = new StringBuilder(
				"select OID, ID_CREDIT_DIC, STATUS, CREATED, VERIFICATION_STATUS, ACCOUNT, COMMENT, SENT from CREDIT \n");

		return sb.toString();
	}

	private String getFieldsSelectSQL() {

		StringBuilder sb = null;
		sb = new StringBuilder(
				"select OID_CREDIT, CREDIT_DIC_FIELDS_ID, FIELD_VALUE from CREDIT_FIELDS \n");

		return sb.toString();
	}

	/**
	 * Uses IConst.TODAY as the reference day; for example, if it is the 15th of a month, signed
	 * credits created on or after the 5th are returned, with their fields loaded. The double cast
	 * only re-types the list to Iterable<BaseObject>.
	 */
	public Iterable<BaseObject> getDocsToSend() throws DatabaseException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(IConst.TODAY);
		/* Подписанные документы за последние 10 дней */
		cal.add(Calendar.DATE, -10);
		return (Iterable<BaseObject>) (Iterable<?>) getDocsWithStatus(
				"подписан", cal.getTime());
	}

	/**
	 * Lists credits whose status is not one of the four listed values, plus the two final statuses
	 * when created within the last ten days. The cutoff is taken from the current clock, time of
	 * day included, not from IConst.TODAY.
	 */
	public Iterable<IStatusDoc> getIncompleteDocs() throws DatabaseException {
		checkConnection();

		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where not (STATUS=? or STATUS=? or STATUS=? or STATUS=?)\n");
			sb.append("or ((STATUS=? or STATUS=?) and CREATED>=?)\n");
			PreparedStatement ps = conn.prepareStatement(sb.toString());

			int i = 1;
			ps.setString(i++, "новый");
			ps.setString(i++, "подписан");
			ps.setString(i++, "исполнен");
			ps.setString(i++, "отвергнут");
			ps.setString(i++, "исполнен");
			ps.setString(i++, "отвергнут");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -10);
			// The seventh parameter is the last one in the query, so i is not advanced after it.
			ps.setTimestamp(i, new Timestamp(cal.getTime().getTime()));

			/* Выполняем запрос */
			ResultSet rs = ps.executeQuery();

			ArrayList<Credit> list = new ArrayList<Credit>();

			convertResultSetToEntityList(rs, list);
			ps.close();

			return (Iterable<IStatusDoc>) (Iterable<?>) list;
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * An empty status drops the status condition and binds only the date, so the parameter indexes
	 * shift from 2 to 1. Each returned credit then gets its fields loaded, costing one extra query
	 * per row.
	 */
	public ArrayList<Credit> getDocsWithStatus(String status, Date created)
			throws DatabaseException {
		checkConnection();

		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
			if (!"".equals(status)) {
				sb.append("where STATUS=? and CREATED >=?\n");
			} else {
				sb.append("where CREATED >=? \n");
			}
			sb.append("order by CREATED desc");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			/* Заполнение параметров */

			if (!"".equals(status)) {
				ps.setString(1, status);
				ps.setDate(2, Utils.toSqlDate(created));
			} else {
				ps.setDate(1, Utils.toSqlDate(created));
			}
			/* Выполняем запрос */
			ResultSet rs = ps.executeQuery();

			ArrayList<Credit> list = new ArrayList<Credit>();

			convertResultSetToEntityList(rs, list);
			ps.close();

			// Both branches return the same list, which is empty rather than null when nothing
			// matches.
			if (list != null && list.size() > 0) {
				for (Credit credit : list) {
					credit.setFields((populateFields(credit)));
				}
				return list;
			}

			return list;
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	/**
	 * A credit without an OID has never been saved, so the method returns without touching the
	 * database or firing the change event.
	 */
	@Override
	public void delete(Object obj) throws DatabaseException {
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof Credit);
		Credit doc = (Credit) obj;

		String oid = doc.getOid();
		if (oid == null || oid.equals("")) {
			return;
		}

		checkConnection();
		try {
			// Field rows are removed before the CREDIT row so that none are left pointing at a
			// deleted credit. The two deletes run as separate statements.
			PreparedStatement ps = conn
					.prepareStatement("delete from CREDIT_FIELDS where OID_CREDIT=?");
			ps.setString(1, Utils.sqlString(oid));
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("delete from CREDIT where OID=?");
			ps.setString(1, Utils.sqlString(oid));
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка удаления", e);
		}

		fireDocListChanged(Credit.class);
	}

	/**
	 * Writes only the STATUS column for the given OID, leaving fields and signature untouched, and
	 * always returns null instead of an OID.
	 */
	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		log.info("Сохранение статуса документа");
		Assert.isLegal(obj instanceof Credit);
		Credit doc = (Credit) obj;

		log.info(String.format("Документ %s, статус %s", doc.getOid(),
				doc.getStatus()));

		checkConnection();

		try {
			StringBuilder sb = new StringBuilder("update CREDIT set\n");
			sb.append("STATUS = ?\n");
			sb.append("where oid=?");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ps.setString(1, Utils.sqlString(doc.getStatus()));
			ps.setString(2, Utils.sqlString(doc.getOid()));
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			log.error(String.format("Ошибка сохранения статуса документа"));
			throw new DatabaseException("Ошибка получения данных", e);
		}

		log.info("Документ успешно сохранен");

		fireDocListChanged(Credit.class);
		return null;
	}

}
