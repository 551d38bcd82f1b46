/*
 * Reads and writes salary-payment documents (rows of zpfiles) and their recipient rows
 * (zprecepients) over the connection inherited from GenericProvider, with one lazily created
 * instance handed out by getProvider. The list reads map each header row into a ZpDoc with a
 * ZpHead, load that document's recipients with a second query, check each recipient, and then set
 * the document's verification status from those checks. getZpFile instead takes the stored status
 * code. Saves look the oid up first to choose insert or update, generating an oid when none is
 * set, and each write fires fireDocListChanged(ZpDoc.class).
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpHead;
import ru.telronor.bclient.model.ZpRecepient;

/**
 * Relies on GenericProvider for conn, checkConnection, close and fireDocListChanged; every
 * SQLException caught here is rethrown as DatabaseException with the same message pattern.
 */
public class ZpProvider extends GenericProvider {

	private Log log = LogFactory.getLog(ZpProvider.class);
	/**
	 * Created on the first getProvider call and returned to every later caller, so all state below
	 * is shared by them.
	 */
	private static ZpProvider instance;
	/**
	 * Shared SignProvider whose doc oid is set before each populate or delete, so the oid from the
	 * last call stays in it afterwards.
	 */
	private SignProvider signProvider = SignProvider.getProvider();
	
	public static ZpProvider getProvider() {
		if (instance==null) instance = new ZpProvider();
		return instance;
	}
	
	/**
	 * Because instance is reused, closing here affects every holder of the object returned by
	 * getProvider.
	 */
	public void close() {
		super.close();
	}
	
	/***
	 * функция-заглушка
	 */
	@Override
	public Object[] populate(boolean refetch) {
		// Returns null whatever refetch is; documents are loaded through getZpFiles,
		// getDocsWithStatus or getZpFile.
		return null;
	}

	public Iterable<BaseObject> getDocsOfStatus(String status) throws DatabaseException {
		// Java generics reject a direct cast from ArrayList<ZpDoc> to Iterable<BaseObject>, so the
		// unchecked cast passes through Iterable<?> and returns the same list object.
		return (Iterable<BaseObject>)(Iterable<?>) getDocsWithStatus(status);
	}
	
	/** ERROR if any recipient of the document is ERROR, otherwise OK. */
	private static void setVerificationStatusFromRecepients(ZpDoc zpFile) {
		// Starting from OK means a document with no recipients stays OK; recipients OK, ERROR, OK
		// give ERROR, and later OK recipients never reset it.
		zpFile.setVerificationStatus(VerificationStatus.OK);
		for (ZpRecepient recepient : zpFile.getRecepients()) {
			if(recepient.getVerificationStatus() == VerificationStatus.ERROR)
				zpFile.setVerificationStatus(VerificationStatus.ERROR);
		}
	}

	/**
	 * Loads every document whose status equals the argument exactly, newest dt first, with
	 * recipients, derived verification status and signature filled in.
	 */
	public ArrayList<ZpDoc> getDocsWithStatus(String status)throws DatabaseException
	{
		checkConnection();
		ArrayList<ZpDoc> list = new ArrayList<ZpDoc>();
		try {
			StringBuilder sb = new StringBuilder(
					"select oid, dt, status, sent, comment, org, per, dnum, dpp, fioboss, fiogb, ndd, fiosender, VERIFICATION_STATUS from zpfiles ");
			sb.append("where status=?");
			sb.append("order by dt desc ");
			PreparedStatement ps = this.conn.prepareStatement(sb.toString());
			try {
			ps.setString(1, status);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Column counter: the getter order below must match the select list, so a new
				// column must be added in both places in the same position.
				int i = 1;
				ZpDoc zpFile = new ZpDoc();
				ZpHead head = new ZpHead();
				zpFile.setOid(rs.getString(i++));
				// The date is converted through Utils.fromSqlDate; save later feeds getDt to
				// Long.parseLong, so this string has to stay a decimal number.
				zpFile.setDt(Utils.fromSqlDate(rs.getDate(i++)));
				zpFile.setStatus(rs.getString(i++));
				zpFile.setSentTime(rs.getTimestamp(i++));
				zpFile.setComment(rs.getString(i++));
				head.setOrganization(rs.getString(i++));
				head.setPeriod(rs.getString(i++));
				head.setDocNumbers(rs.getString(i++));
				head.setDatePP(rs.getString(i++));
				head.setFioBoss(rs.getString(i++));
				head.setFioGlavBuh(rs.getString(i++));
				head.setNumDateDoverennost(rs.getString(i++));
				head.setFioSender(rs.getString(i++));
				zpFile.setHead(head);
				// Runs one more query per document row while this result set is still open on the
				// same connection.
				zpFile.setRecepients(getRecepients(zpFile.getOid()));
				// As in getZpFiles, the status comes from the recipients. Unlike getZpFiles, it
				// also loads the signature.
				setVerificationStatusFromRecepients(zpFile);
				// Sets the shared SignProvider to this document's oid and keeps only the first
				// signature it returns, or null.
				populateDocSign(zpFile);
				list.add(zpFile);
			}
			return list;
			} finally { ps.close(); }
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", (Throwable)e);
		}
	}
	
	/***
	 * Метод возвращает список документов платежных поручений и ведомостей
	 * @param withStatus - если true, то возвращаются документы со статусами "новый", "подписан",
	 * "доставлен" и "на исполнении",
	 * если false, то только со статусами "исполнен", "отвергнут" и "не найден"
	 * @throws DatabaseException 
	 */
	public ArrayList<ZpDoc> getZpFiles(boolean withStatus) throws DatabaseException {
		checkConnection();
		ArrayList<ZpDoc> list = new ArrayList<ZpDoc>();
		try {
			StringBuilder sb = new StringBuilder(
					"select oid, dt, status, sent, comment, org, per, dnum, dpp, fioboss, fiogb, ndd, fiosender, VERIFICATION_STATUS from zpfiles ");
			// Three placeholders are always present and a fourth only when withStatus is true, so
			// the binding below must bind four values for true and three for false.
			sb.append("where status=? or status=? or status=? ");
			if (withStatus)
				sb.append("or status=? ");
			sb.append("order by dt desc ");
			PreparedStatement ps = this.conn.prepareStatement(sb.toString());
			try {
			// true binds the four statuses the Javadoc calls new, signed, delivered and in
			// execution; false binds executed, rejected and not found.
			if (withStatus) {
				ps.setString(1, "новый");
				ps.setString(2, "подписан");
				ps.setString(3, "доставлен");
				ps.setString(4, "на исполнении");
			}
			else {
				ps.setString(1, "исполнен");
				ps.setString(2, "отвергнут");
				ps.setString(3, "не найден");
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int i = 1;
				ZpDoc zpFile = new ZpDoc();
				ZpHead head = new ZpHead();
				zpFile.setOid(rs.getString(i++));
				zpFile.setDt(Utils.fromSqlDate(rs.getDate(i++)));
				zpFile.setStatus(rs.getString(i++));
				zpFile.setSentTime(rs.getTimestamp(i++));
				zpFile.setComment(rs.getString(i++));
				head.setOrganization(rs.getString(i++));
				head.setPeriod(rs.getString(i++));
				head.setDocNumbers(rs.getString(i++));
				head.setDatePP(rs.getString(i++));
				head.setFioBoss(rs.getString(i++));
				head.setFioGlavBuh(rs.getString(i++));
				head.setNumDateDoverennost(rs.getString(i++));
				head.setFioSender(rs.getString(i++));
				zpFile.setHead(head);
				zpFile.setRecepients(getRecepients(zpFile.getOid()));
				// The stored code is skipped, so a recipient that fails checkZpRecepient now marks
				// the document ERROR even if it was saved as OK.
				rs.getInt(i++);//Verification status, computed from recepients below
				setVerificationStatusFromRecepients(zpFile);
				list.add(zpFile);
			}
			} finally { ps.close(); }
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", (Throwable)e);
		}
		return list;
	}
	
	/***
	 * функция возвращает платежное поручение или ведомость
	 * @param oid идентификатор документа
	 * @throws DatabaseException 
	 */
	public ZpDoc getZpFile(String oid) throws DatabaseException {
		checkConnection();
		// Starts as an empty ZpDoc, so an oid with no row returns an empty document rather than
		// null.
		ZpDoc result = new ZpDoc();
		try {
			PreparedStatement ps = this.conn.prepareStatement("select oid, dt, status, sent, comment, org, per, dnum, dpp, fioboss, fiogb, ndd, fiosender, VERIFICATION_STATUS from zpfiles where oid = ?");
			try {
			ps.setString(1, oid);
			ResultSet rs = ps.executeQuery();
			// If several rows matched, each overwrites result and the last one wins.
			while (rs.next()) {
				int i = 1;
				ZpDoc zpFile = new ZpDoc();
				ZpHead head = new ZpHead();
				zpFile.setOid(rs.getString(i++));
				zpFile.setDt(Utils.fromSqlDate(rs.getDate(i++)));
				zpFile.setStatus(rs.getString(i++));
				zpFile.setSentTime(rs.getTimestamp(i++));
				zpFile.setComment(rs.getString(i++));
				head.setOrganization(rs.getString(i++));
				head.setPeriod(rs.getString(i++));
				head.setDocNumbers(rs.getString(i++));
				head.setDatePP(rs.getString(i++));
				head.setFioBoss(rs.getString(i++));
				head.setFioGlavBuh(rs.getString(i++));
				head.setNumDateDoverennost(rs.getString(i++));
				head.setFioSender(rs.getString(i++));
				zpFile.setHead(head);
				zpFile.setRecepients(getRecepients(zpFile.getOid()));
				int vs = rs.getInt(i++);//Verification status 
				// A code below FIRST_STATUS or above LAST_STATUS throws DatabaseException with a
				// null cause; it is not an SQLException, so it passes the catch unchanged after
				// finally closes ps.
				if(vs<VerificationStatus.FIRST_STATUS.getCode() || vs>VerificationStatus.LAST_STATUS.getCode())
					throw new DatabaseException(String.format("Неизвестный код проверки доукмента (%d)",vs),null);
				// Uses the code directly as an index into VerificationStatus.statuses, so array
				// position and getCode must line up.
				zpFile.setVerificationStatus(VerificationStatus.statuses[vs]);
				result = zpFile;
			}
			} finally { ps.close(); }
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", (Throwable)e);
		}
		return result;
	}
	
	public ArrayList<ZpRecepient> getRecepients(String oid) throws DatabaseException {
		checkConnection();
		ArrayList<ZpRecepient> list = new ArrayList<ZpRecepient>();
		try {
			// Recipients come back ordered by num, the order in which documents hold them.
			PreparedStatement ps = this.conn.prepareStatement("select oid, num, acc, summa, lname, fname, mname from zprecepients where oidFiles = ? order by num");
			try {
			ps.setString(1, oid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int i = 1;
				ZpRecepient zpRecepient = new ZpRecepient();
				zpRecepient.setOid(rs.getString(i++));
				zpRecepient.setNumber(rs.getInt(i++));
				zpRecepient.setPersonalAcc(new Account(rs.getString(i++)));
				zpRecepient.setSum(rs.getDouble(i++));
				zpRecepient.setLastName(rs.getString(i++));
				zpRecepient.setFirstName(rs.getString(i++));
				zpRecepient.setMiddleName(rs.getString(i++));
				// The owning document's oid comes from the parameter, not from the oidfiles
				// column, which is not selected.
				zpRecepient.setOidDoc(oid);
				// Each recipient is checked as it is read, so every loaded recipient carries OK or
				// ERROR.
				list.add(checkZpRecepient(zpRecepient));
			}
			} finally { ps.close(); }
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", (Throwable)e);
		}
		return list;
	}

	/**
	 * Runs all three checks and marks ERROR if any fails: sum not above zero, an account that is
	 * not exactly twenty digits, or an account changed by Utils.CheckAccount.
	 */
	private ZpRecepient checkZpRecepient(ZpRecepient zpRecepient) {
		boolean isError=false;
		if(zpRecepient.getSum()<=0) isError = true;
		if(!zpRecepient.getPersonalAcc().getNumber().matches("\\d{20}")) isError = true;
		// The account must come back unchanged from Utils.CheckAccount called with the fixed
		// number 42202906; any difference marks ERROR even if the digit check passed.
		String rightAcc = Utils.CheckAccount(42202906, zpRecepient.getPersonalAcc().getNumber());
		if(!zpRecepient.getPersonalAcc().getNumber().equals(rightAcc)) isError = true;
		if(!isError)
			zpRecepient.setVerificationStatus(VerificationStatus.OK);
		else
			zpRecepient.setVerificationStatus(VerificationStatus.ERROR);
		return zpRecepient;
	}
	
	/***
	 * Сохраняет документ и вносит данные в базу данных
	 * @throws DatabaseException
	 */
	public String save(Object obj) throws DatabaseException {
		log.info("Сохранение зп файла");
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof ZpDoc);
		ZpDoc zpFile = (ZpDoc) obj;
		// Long.parseLong on getDt runs before checkConnection, so a non-numeric dt fails with
		// NumberFormatException before any database work.
		log.info( String.format("Документ id:%s за дату %s", zpFile.getOid(),Utils.dateToString(new Date(Long.parseLong(zpFile.getDt())))));

		checkConnection();		
		boolean isNew = false;
		String oid = zpFile.getOid();
		//определение как обработать документ
		try {
			// A null or empty oid gets a new generated oid, written back into the document so the
			// caller can read it afterwards.
			if(oid==null || oid.equals(""))
				isNew = true;
			
			//генерируем oid
			if (isNew) {
				oid = OidGenerator.generate();
				zpFile.setOid(oid);
			}

			PreparedStatement ps  = conn.prepareStatement("select oid from zpfiles where oid=?");
			ps.setString(1,zpFile.getOid());
			ResultSet rs = ps.executeQuery();
			// The lookup overrides the earlier guess: a caller-supplied oid absent from zpfiles is
			// inserted and a present one is updated.
			isNew = !rs.next();
			rs.close();
			ps.close();
			
			int i=1;
			if (isNew) {
				// The insert column order differs from the select list, with VERIFICATION_STATUS
				// and sent before org; the bindings follow this insert order.
				ps = conn.prepareStatement("insert into zpfiles (oid, dt, status, comment, VERIFICATION_STATUS, sent, org, per, dnum, dpp, fioboss, fiogb, ndd, fiosender) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setString(i++, zpFile.getOid());
				ps.setDate(i++, Utils.toSqlDate(new Date(Long.parseLong(zpFile.getDt()))));
				ps.setString(i++, zpFile.getStatus());
				ps.setString(i++, zpFile.getComment());
				// Stores the numeric code that getZpFile later reads back and range-checks.
				ps.setInt(i++, zpFile.getVerificationStatus().getCode());
				ps.setTimestamp(i++, zpFile.getSentTime()!=null?new Timestamp(zpFile.getSentTime().getTime()):null);
				ps.setString(i++, zpFile.getHead().getOrganization());
				ps.setString(i++, zpFile.getHead().getPeriod());
				ps.setString(i++, zpFile.getHead().getDocNumbers());
				ps.setString(i++, zpFile.getHead().getDatePP());
				ps.setString(i++, zpFile.getHead().getFioBoss());
				ps.setString(i++, zpFile.getHead().getFioGlavBuh());
				ps.setString(i++, zpFile.getHead().getNumDateDoverennost());
				ps.setString(i++, zpFile.getHead().getFioSender());
			}
			else {
				// The update binds the same thirteen values and then the oid last for the where
				// clause.
				ps = conn.prepareStatement("update zpfiles set dt=?, status=?, comment=?, VERIFICATION_STATUS=?, sent=?, org=?, per=?, dnum=?, dpp=?, fioboss=?, fiogb=?, ndd=?, fiosender=? where oid=?");
				ps.setDate(i++, Utils.toSqlDate(new Date(Long.parseLong(zpFile.getDt()))));
				ps.setString(i++, zpFile.getStatus());
				ps.setString(i++, zpFile.getComment());
				ps.setInt(i++, zpFile.getVerificationStatus().getCode());
				Timestamp ts = zpFile.getSentTime()!=null?new Timestamp(zpFile.getSentTime().getTime()):null;
				ps.setTimestamp(i++, ts);
				ps.setString(i++, zpFile.getHead().getOrganization());
				ps.setString(i++, zpFile.getHead().getPeriod());
				ps.setString(i++, zpFile.getHead().getDocNumbers());
				ps.setString(i++, zpFile.getHead().getDatePP());
				ps.setString(i++, zpFile.getHead().getFioBoss());
				ps.setString(i++, zpFile.getHead().getFioGlavBuh());
				ps.setString(i++, zpFile.getHead().getNumDateDoverennost());
				ps.setString(i++, zpFile.getHead().getFioSender());
				ps.setString(i++, zpFile.getOid());
			}
			ps.executeUpdate();
			ps.close();
			// The signature is written after the header row; recipients are not written here and
			// each goes through saveZpRecepient.
			saveDocSign(zpFile);
		
			log.info("Документ успешно сохранен: "+zpFile.getOid());
			fireDocListChanged(ZpDoc.class);
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", (Throwable)e);
		}
		// Always returns null; the oid, including a newly generated one, is available from
		// zpFile.getOid().
		return null;
	}

	public String saveZpRecepient(String oidfiles, Object obj) throws DatabaseException {
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof ZpRecepient);
		ZpRecepient zpRecepient = (ZpRecepient) obj;
		log.info("Сохранение получателя зп "+zpRecepient.getNumber());

		checkConnection();		
		boolean isNew = false;
		String oid = zpRecepient.getOid();
		//определение как обработать документ
		try {
			// oidfiles is applied only when the recipient has no oid; an existing recipient keeps
			// whatever getOidDoc returns, and that value is written on update.
			if(oid==null || oid.equals("")){
				isNew = true;
				oid = OidGenerator.generate();
				zpRecepient.setOid(oid);
				zpRecepient.setOidDoc(oidfiles);
			}
			PreparedStatement ps  = conn.prepareStatement("select oid from zprecepients where oid=?");
			ps.setString(1,zpRecepient.getOid());
			ResultSet rs = ps.executeQuery();
			// As in save, table lookup, not the empty oid, decides insert versus update.
			isNew = !rs.next();
			rs.close();
			ps.close();
			
			int i=1;
			if (isNew) {
				ps = conn.prepareStatement("insert into zprecepients (oid, num, acc, summa, lname, fname, mname, oidfiles) values (?,?,?,?,?,?,?,?)");
				ps.setString(i++, zpRecepient.getOid());
				ps.setInt(i++, zpRecepient.getNumber());
				ps.setString(i++, zpRecepient.getPersonalAcc().getNumber());
				ps.setDouble(i++, zpRecepient.getSum());
				ps.setString(i++, zpRecepient.getLastName());
				ps.setString(i++, zpRecepient.getFirstName());
				ps.setString(i++, zpRecepient.getMiddleName());
				ps.setString(i++, zpRecepient.getOidDoc());
			}
			else {
				ps = conn.prepareStatement("update zprecepients set num=?, acc=?, summa=?, lname=?, fname=?, mname=?, oidfiles=? where oid=?");
				ps.setInt(i++, zpRecepient.getNumber());
				ps.setString(i++, zpRecepient.getPersonalAcc().getNumber());
				ps.setDouble(i++, zpRecepient.getSum());
				ps.setString(i++, zpRecepient.getLastName());
				ps.setString(i++, zpRecepient.getFirstName());
				ps.setString(i++, zpRecepient.getMiddleName());
				ps.setString(i++, zpRecepient.getOidDoc());
				ps.setString(i++, zpRecepient.getOid());
			}
			ps.executeUpdate();
			ps.close();
		
			log.info("Документ успешно сохранен: "+zpRecepient.getOid());
			// Each saved recipient fires the document-list event on its own, so saving n
			// recipients fires it n times.
			fireDocListChanged(ZpDoc.class);
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", (Throwable)e);
		}
		return null;
	}

	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		// Returns null without touching the database.
		return null;
	}

	/**
	 * удаляет документ и все получателей по нему, вносит изменения в базу данных
	 * @throws DatabaseException
	 */
	public void delete(Object obj) throws DatabaseException {
		log.info("Удаление зп файла");
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof ZpDoc);
		ZpDoc zpFile = (ZpDoc) obj;
		// Parses dt only for the log line, so a non-numeric dt stops the delete before anything is
		// removed.
		log.info(String.format("Документ id:%s за дату %s", zpFile.getOid(), Utils.dateToString(new Date(Long.parseLong(zpFile.getDt())))));

		checkConnection();	
		try {
			// Only recipients held in the object are deleted, each by its own oid; a null list
			// skips straight to the header row.
			if(zpFile.getRecepients() !=null){
				deleteZpRecepients(zpFile.getRecepients());
			}
			PreparedStatement ps = conn.prepareStatement("delete from zpfiles where oid=?");
			ps.setString(1,zpFile.getOid());
			ps.executeUpdate();
			ps.close();
			fireDocListChanged(ZpDoc.class);
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", (Throwable)e);
		}
	}
	
	public void deleteZpRecepients(ArrayList<ZpRecepient> recepients) throws DatabaseException {
		// A DatabaseException stops the loop, leaving recipients before it already deleted and the
		// header row still present.
		for (ZpRecepient recepient : recepients) {
			deleteZpRecepient(recepient);			
		}
	}

	public void deleteZpRecepient(ZpRecepient recepient) throws DatabaseException {
		log.info("Удаление зп получателя");
		log.info(String.format("Документ id:%s", recepient.getOid()));

		checkConnection();	
		try {
			PreparedStatement ps = conn.prepareStatement("delete from zprecepients where oid=?");
			ps.setString(1,recepient.getOid());
			ps.executeUpdate();
			ps.close();
			// Fires for each recipient, so deleting a document fires once per recipient and once
			// more for the header.
			fireDocListChanged(ZpDoc.class);
			
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", (Throwable)e);
		}
	}
	
	/***
	 * Возвращает подпись документа
	 * @throws DatabaseException
	 */
	private Sign populateDocSign(ZpDoc zpdoc) throws DatabaseException {
		Assert.isNotNull(zpdoc);
		checkConnection();
		if(signProvider == null)
			signProvider = SignProvider.getProvider();
		// Sets the shared provider to this document before populate(true), which the call depends
		// on to return this document's signatures.
		signProvider.setDocOid(zpdoc.getOid());
		Object[] signs = signProvider.populate(true);
		Sign sign = null;
		if(signs != null && signs.length>0)
			sign = (Sign)signs[0];
		// A null here clears any signature the object already held.
		zpdoc.setSign(sign);
		return sign;
	}
	
	/***
	 * Сохраняет подпись в базу данных, а если подписи нет, удаляет её
	 * @throws DatabaseException 
	 */
	private void saveDocSign(ZpDoc zpdoc) throws DatabaseException {
		Assert.isNotNull(zpdoc);
		checkConnection();
		if(signProvider == null)
			signProvider = SignProvider.getProvider();
		// With no signature the provider gets this document's oid and delete(null), so the oid set
		// just before is the only value naming the document on this path.
		if(zpdoc.getSign() == null) {
			signProvider.setDocOid(zpdoc.getOid());
			signProvider.delete(null);
		}
		else
			signProvider.save(zpdoc.getSign());
	}

}
