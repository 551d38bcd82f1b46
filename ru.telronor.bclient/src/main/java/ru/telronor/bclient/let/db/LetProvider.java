/*
 * Stores and loads letters (Letter objects) in the MESSAGE table over the connection inherited
 * from GenericProvider, handing out one shared instance through getProvider. Reads build on
 * getSelectSQL, whose column order convertResultSetToEntityList relies on; each row becomes a
 * Letter and also gets its signature from SignProvider and its completion info from
 * AllDocProvider. Writes decide between insert and update by looking the OID up first. They may
 * copy the attachment into the plugin state location and bind fields through fillParameters, then
 * save the signature and add unknown recipients of "новый" letters to AddressBook. save and delete
 * notify listeners with fireDocListChanged; saveWithoutNotify does not.
 */
package ru.telronor.bclient.let.db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.AllDocProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.GenericProvider;
import ru.telronor.bclient.db.SignProvider;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.MessageType;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;

/**
 * Провайдер для писем
 *
 */
public class LetProvider extends GenericProvider {

    private Log log = LogFactory.getLog(LetProvider.class);
    private BcPlugin plugin = BcPlugin.getDefault();
    /**
     * Created on the first getProvider call and never reset in this class, so close() leaves the
     * same object in place for later calls.
     */
    private static LetProvider instance;
    /**
     * Sentinel placed first in the array from getDocStatuses; it is not a value read from the
     * STATUS column.
     */
    private static String ALL_DOCS = "(незавершенные)";
    /**
     * Created on first use by populateDocSign or saveDocSign. Each use first sets the provider's
     * document OID, so that OID stays set to the last letter handled.
     */
    private SignProvider signProvider = null;
    private AllDocProvider allDocProvider = null;

	/**
	 * Only stored and returned through getDateTo/setDateTo; no query in this class reads it.
	 */
	private Date dateTo = null;

	/**
	 * Lazily creates the single instance on first call and returns the same object afterwards.
	 */
	public static LetProvider getProvider() {
		if (instance == null)
			instance = new LetProvider();
		return instance;
	} // getProvider

	
	@Override
	public void close() {
		super.close();
	}

	/**
	 * Заполнение документа по результирующему набору
	 * @param rs - результирующий набор по SELECT-запросу, первая колонка которого есть поле OID.<br/>
	 * 
	 * @param list - список, в который будет складываться документ
	 */
	private void convertResultSetToEntityList(ResultSet rs, ArrayList<Letter> list) throws DatabaseException {
		// Columns are read by position starting at 1, so their order must stay exactly that of
		// getSelectSQL (OID, STATUS, MSGDATE … COMMENT). Each row also triggers a signature lookup
		// and a completion-info lookup, so N rows cost 2N further calls.
		try {
			while (rs.next()) {
				Letter let = new Letter();
				int i = 1;

				let.setOid(rs.getString(i++));
				let.setStatus(Utils.safeString(rs.getString(i++)));
				let.setLetDate(Utils.safeDate(rs.getDate(i++)));
				let.setSubject(Utils.safeString(rs.getString(i++)));
				let.setBody(Utils.safeString(rs.getString(i++)));
				let.setRecipient(Utils.safeString(rs.getString(i++)));
				let.setInout(rs.getInt(i++));
				// A code outside FIRST_STATUS..LAST_STATUS aborts the whole conversion. Rows
				// converted before it stay in the caller's list. The code is then used directly as
				// an index into VerificationStatus.statuses.
				int vs = rs.getInt(i++);
				if (vs < VerificationStatus.FIRST_STATUS.getCode()
						|| vs > VerificationStatus.LAST_STATUS.getCode())
					throw new DatabaseException(String.format("Неизвестный код проверки доукмента (%d)", vs), null);
				let.setVerificationStatus(VerificationStatus.statuses[vs]);

				let.setAccount(Utils.safeString(rs.getString(i++)));
				let.setIdABS(rs.getString(i++));
				let.setSendFileName(rs.getString(i++));
				let.setPathSendFile(rs.getString(i++));
				let.setHashFile(rs.getString(i++));
				let.setSentTime(rs.getTimestamp(i++));
				let.setComment(Utils.safeString(rs.getString(i++)));

				// Both lookups key on the letter's OID, so they must come after setOid above.
				populateDocSign(let);
				populateDocCompleteInfo(let);
				list.add(let);
			} // while
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	} // convertResultSetToEntityList

	/**
	 * Ignores refetch and always returns null; letters are loaded through getDocsWithStatus,
	 * getIncompleteDocs or getDocsByOid instead.
	 */
	public Object[] populate(boolean refetch) throws DatabaseException {
		return null;
	}

	public Date getDateTo() {
		return dateTo;
	}
	
	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}
	
	
	/**
	 * Возвращает список, содержащий значения полей STATUS из таблицы MESSAGE.<br/>
	 * <br/>
	 * В списке первый элемент - "(незавершенные)".
	 * 
	 * @return массив со значениями поля STATUS
	 */
	public String[] getDocStatuses() throws DatabaseException {
		// Result order is ALL_DOCS first, then each distinct STATUS as the database returns it,
		// with null statuses passed through Utils.safeString; the capacity 3 is only an initial
		// size.
		checkConnection();
		ArrayList<String> list = new ArrayList<String>(3);
		list.add(ALL_DOCS);
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select distinct(status) from MESSAGE");
			while (rs.next()) {
				String status = Utils.safeString(rs.getString(1));
				list.add(status);
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return list.toArray(new String[list.size()]);
	} // getDocStatuses
	
	/**
	 * Binds the 14 data columns in the same order as the insert column list and the update SET
	 * list, then the OID as parameter 15. That makes it the key value for insert and the WHERE
	 * value for update, so both statements must keep this order.
	 */
	private void fillParameters(String oid, Letter msg, PreparedStatement ps) throws SQLException {
		int i = 1;
		ps.setString(i++, Utils.sqlString(msg.getStatus()));
		// The letter date is held as a string of epoch milliseconds, e.g. "86400000" becomes one
		// day after the epoch. A null or non-numeric value makes Long.parseLong throw
		// NumberFormatException, which is not the SQLException the callers catch.
		ps.setDate(i++, Utils.toSqlDate(new Date(Long.parseLong(msg.getLetDate()))));
		ps.setString(i++, Utils.sqlString(msg.getSubject()));
		ps.setString(i++, Utils.sqlString(msg.getBody()));
		ps.setString(i++, Utils.sqlString(msg.getRecipient()));
		ps.setInt(i++, msg.getInout());
		ps.setInt(i++, msg.getVerificationStatus().getCode());
		ps.setString(i++, Utils.sqlString(msg.getAccount()));
		ps.setString(i++, Utils.sqlString(msg.getIdABS()));
		ps.setString(i++, Utils.sqlString(msg.getSendFileName()));
		ps.setString(i++, Utils.sqlString(msg.getPathSendFile()));
		ps.setString(i++, Utils.sqlString(msg.getHashFile()));
		// A missing sent time is written as SQL NULL instead of a timestamp.
		ps.setTimestamp(i++, msg.getSentTime() != null ? new Timestamp(msg.getSentTime().getTime())  : null);
		ps.setString(i++, Utils.sqlString(msg.getComment()));
		/*OID это ключ*/
		ps.setString(i++, Utils.sqlString(oid));
	}
	
	/**
	 * @param obj объект письма
	 * @return oid документа
	 */
	@Override
	public String save(Object obj) throws DatabaseException {
		log.info("Сохранение сообщения");
		// Assert.isLegal throws IllegalArgumentException when obj is not a Letter, before any
		// database work.
		Assert.isLegal(obj instanceof Letter);
		Letter let = (Letter)obj;
		log.info("Сообщение id локальное " + let.getOid());
		log.info("Сообщение id в банке " + let.getIdABS());
		log.info("Сообщение тема " + let.getSubject() + " за дату " + let.getLetDate());
		checkConnection();
		String oid = let.getOid();
		try {
			boolean isNew;
			// With no OID a fresh one is generated and the letter is inserted. With a preset OID
			// the table is checked, so an OID not yet in MESSAGE is inserted under that same
			// value.
			if (oid == null || oid.equals("")) {
				isNew = true;
				oid = OidGenerator.generate();
			} else {
				PreparedStatement ps = conn.prepareStatement("select oid from MESSAGE where oid=?");
				ps.setString(1, oid);
				ResultSet rs = ps.executeQuery();
				isNew = !rs.next();
				rs.close();
				ps.close();
			}
			
			// Copies the attachment only for "новый" letters with IN_OUT 0 or 2 and a file name.
			// The copy goes into the plugin state location under a name equal to the OID, and
			// PATHSENDFILE is switched to it. This runs before the row is written, so a failed
			// copy throws and leaves the table untouched.
			if (let.getSendFileName() != null && !let.getSendFileName().equals(""))
				if (let.getStatus().equals("новый")&&(let.getInout()==0||let.getInout()==2))		
				try {
					IPath stateLoc = plugin.getStateLocation();
					Utils.fileCopy(let.getPathSendFile(),stateLoc.append(oid).toOSString());
					let.setPathSendFile(stateLoc.append(oid).toOSString());
					log.info("Прикрепленный файл успешно скопирован во временное хранилище");
				}
				catch(Exception e){
					log.error("Не удалось сохранить прикрепленный файл во временном хранилище");
					throw new DatabaseException("Не удалось сохранить прикрепленный файл во временном хранилище", null);
				}
			if (isNew) {
				StringBuilder sb = new StringBuilder("insert into MESSAGE (STATUS, MSGDATE, SUBJECT, BODY, RECIPIENT, IN_OUT, VERIFICATION_STATUS, ACCOUNT, OIDABS, SENDFILENAME, PATHSENDFILE, HASHFILE, SENT, COMMENT, OID) values \n");
				sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				fillParameters(oid, let, ps);
				ps.executeUpdate();
				ps.close();
				// The generated OID is put on the letter only after the insert succeeds;
				// saveDocSign below reads it from the letter.
				let.setOid(oid);
			} else {
				StringBuilder sb = new StringBuilder("update MESSAGE set\n");
				sb.append("STATUS = ?, MSGDATE = ?, SUBJECT = ?, BODY = ?, RECIPIENT = ?,\n");
				sb.append("IN_OUT = ?, VERIFICATION_STATUS = ?, ACCOUNT = ?, OIDABS = ?, SENDFILENAME = ?, PATHSENDFILE =?, HASHFILE=?, SENT=?, COMMENT=?\n");
				sb.append("where oid=?");
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				fillParameters(oid, let, ps);
				ps.executeUpdate();
				ps.close();
			}
		
			// Runs after the MESSAGE row is written so the signature work uses the final OID.
			saveDocSign(let);	
			log.info("Документ успешно сохранен");
			// For "новый" letters the recipient name is added to AddressBook when no row has that
			// NAME. Any failure in this block is only logged, so the save itself still counts as
			// done.
			if (let.getStatus().equals("новый")) {
				try {
					boolean isNewRecipient = false;
					PreparedStatement ps = conn.prepareStatement("select oid from AddressBook where NAME=?");
					ps.setString(1, let.getRecipient());
					ResultSet rs = ps.executeQuery();
					isNewRecipient = !rs.next();	
					rs.close();
					ps.close();
				if (isNewRecipient){
						StringBuilder sb = new StringBuilder("insert into AddressBook (OID, NAME) values (? , ?)\n");
						
						PreparedStatement ps2 = conn.prepareStatement(sb.toString());
						ps2.setString(1, Utils.sqlString(OidGenerator.generate()));
						ps2.setString(2, Utils.sqlString(let.getRecipient()));
						ps2.executeUpdate();
						ps2.close();
					 }
				}
					catch(Exception ex) {
						log.error(ex.getMessage());
					}
				
				}
			// Listeners are told the Letter list changed, and the OID (generated or given) is
			// returned.
			fireDocListChanged(Letter.class);
			return oid;
		} catch (SQLException e) {
			// Only SQLException reaches here; it is logged with its class name and rethrown
			// wrapped.
			log.error(String.format("Ошибка сохранения документа (%s): %s", e.getClass().getName(), e.getMessage()));
			throw new DatabaseException("Ошибка получения данных", e);
		}
	} // save

	/**
	 * Сохранение письма без уведомления об изменении списка документов.
	 * Вложение копируется только для IN_OUT = 0.
	 */
	public String saveWithoutNotify(Object obj) throws DatabaseException {
		// Follows save but returns null instead of the OID, and a failed attachment copy is only
		// logged instead of aborting.
		log.info("Сохранение сообщения");
		Assert.isLegal(obj instanceof Letter);
		Letter let = (Letter)obj;
		log.info("Сообщение id локальное " + let.getOid());
		log.info("Сообщение id в банке " + let.getIdABS());
		log.info("Сообщение тема " + let.getSubject() + " за дату " + let.getLetDate());
		checkConnection();
		String oid = let.getOid();
		try {
			boolean isNew;
			if (oid == null || oid.equals("")) {
				isNew = true;
				oid = OidGenerator.generate();
			} else {
				PreparedStatement ps = conn.prepareStatement("select oid from MESSAGE where oid=?");
				ps.setString(1, oid);
				ResultSet rs = ps.executeQuery();
				isNew = !rs.next();			}
			
			if (let.getSendFileName() != null && !let.getSendFileName().equals(""))
				if (let.getStatus().equals("новый")&&(let.getInout()==0))		
				try {
					IPath stateLoc = plugin.getStateLocation();
					Utils.fileCopy(let.getPathSendFile(),stateLoc.append(oid).toOSString());
					let.setPathSendFile(stateLoc.append(oid).toOSString());
					log.info("Прикрепленный файл успешно скопирован во временное хранилище");
				}
				catch(Exception e){
					// The save continues, and PATHSENDFILE keeps the original path because
					// setPathSendFile was skipped.
					log.error("Не удалось сохранить прикрепленный файл во временном хранилище");
				}
			if (isNew) {
				StringBuilder sb = new StringBuilder("insert into MESSAGE (STATUS, MSGDATE, SUBJECT, BODY, RECIPIENT, IN_OUT, VERIFICATION_STATUS, ACCOUNT, OIDABS, SENDFILENAME, PATHSENDFILE, HASHFILE, SENT, COMMENT, OID) values \n");
				sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				fillParameters(oid, let, ps);
				ps.executeUpdate();
				let.setOid(oid);
			} else {
				StringBuilder sb = new StringBuilder("update MESSAGE set\n");
				sb.append("STATUS = ?, MSGDATE = ?, SUBJECT = ?, BODY = ?, RECIPIENT = ?,\n");
				sb.append("IN_OUT = ?, VERIFICATION_STATUS = ?, ACCOUNT = ?, OIDABS = ?, SENDFILENAME = ?, PATHSENDFILE =?, HASHFILE=?, SENT=?, COMMENT=?\n");
				sb.append("where oid=?");
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				fillParameters(oid, let, ps);
				ps.executeUpdate();
			}
		
			saveDocSign(let);	
			log.info("Документ успешно сохранен");
			if (let.getStatus().equals("новый")) {
				try {
					boolean isNewRecipient = false;
					PreparedStatement ps = conn.prepareStatement("select oid from AddressBook where NAME=?");
					ps.setString(1, let.getRecipient());
					ResultSet rs = ps.executeQuery();
					isNewRecipient = !rs.next();	
				if (isNewRecipient){
						StringBuilder sb = new StringBuilder("insert into AddressBook (OID, NAME) values (? , ?)\n");
						
						PreparedStatement ps2 = conn.prepareStatement(sb.toString());
						ps2.setString(1, Utils.sqlString(OidGenerator.generate()));
						ps2.setString(2, Utils.sqlString(let.getRecipient()));
						ps2.executeUpdate();
					 }
				}
					catch(Exception ex) {
						log.error(ex.getMessage());
					}
				
				}
			// Returns null even when an OID was generated; callers can read it from the letter,
			// which was updated on insert.
			return null;
		} catch (SQLException e) {
			log.error(String.format("Ошибка сохранения документа (%s): %s", e.getClass().getName(), e.getMessage()));
			throw new DatabaseException("Ошибка получения данных", e);
		}
	} // saveWithoutNotify
	
	/**
	 * Scopes the shared SignProvider to this letter's OID and reloads with populate(true). Only
	 * the first returned sign is kept; with none, the letter's sign is set to null.
	 */
	private Sign populateDocSign(Letter msg) throws DatabaseException {
		Assert.isNotNull(msg);
		
		checkConnection();
		if (signProvider == null)
			signProvider = SignProvider.getProvider();
			signProvider.setDocOid(msg.getOid());
			Object[] signs = signProvider.populate(true);
			Sign sign = null;
			if (signs != null && signs.length > 0) {
				sign = (Sign)signs[0];
			}	
			msg.setSign(sign);
		return sign;
	} // populateDocSign
	
	/**
	 * Looks up completion info by the letter's OID through the shared AllDocProvider and stores it
	 * on the letter, null included.
	 */
	private DocCompleteInfo populateDocCompleteInfo(Letter msg) throws DatabaseException {
		Assert.isNotNull(msg);
		
		checkConnection();
		if (allDocProvider == null)
			allDocProvider = AllDocProvider.getProvider();
		DocCompleteInfo info = allDocProvider.getDocCompleteInfo(msg.getOid());
		msg.setDocCompleteInfo(info);
		return info;
	} // populateDocCompleteInfo
	
	
	/**
	 * With no sign on the letter, the provider is scoped to its OID and delete(null) is called.
	 * Otherwise the letter's sign is saved.
	 */
	private void saveDocSign(Letter msg) throws DatabaseException {
		Assert.isNotNull(msg);
	
		checkConnection();
		if (signProvider == null)
			signProvider = SignProvider.getProvider();
		if (msg.getSign() == null) {
			signProvider.setDocOid(msg.getOid());
			signProvider.delete(null);
		} else signProvider.save(msg.getSign());
	
	} // saveDocSign
	

	public String getDocTypeName() {
		return "Текстовое сообщение";
	} // getDocTypeName
	
	/**
	 * Counts MESSAGE rows with the given IN_OUT and status, e.g. mode 1 gives "IN_OUT = 1 and
	 * status=?". The int is written into the SQL text while status is bound; the result is 0 when
	 * no row is returned.
	 */
	public int getLetsSum(int mode, String status) throws DatabaseException {
		checkConnection();
		int sum = 0;
		try {
			StringBuilder sb = new StringBuilder("select count(*) from MESSAGE where IN_OUT = "+ mode + "\n");
			sb.append("and status=?\n");
	
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ps.setString(1, status);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) sum = rs.getInt(1);
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return sum;
	} // getLetsSum
	
	
	/**
	 * Column order here is what convertResultSetToEntityList reads by index. The trailing newline
	 * lets callers append a WHERE clause directly.
	 */
	private String getSelectSQL() {
		StringBuilder sb = null;

		sb = new StringBuilder("select OID, STATUS, MSGDATE, SUBJECT, BODY, RECIPIENT, IN_OUT, VERIFICATION_STATUS, ACCOUNT, OIDABS, SENDFILENAME, PATHSENDFILE, HASHFILE, SENT, COMMENT from MESSAGE \n");		
		return sb.toString();
	}


	/**
	 * Returns "подписан" letters of the given type whose MSGDATE is no earlier than three calendar
	 * months before IConst.TODAY. The double cast only changes the element type of the same list.
	 */
	public Iterable<BaseObject> getDocsToSend(MessageType mode) throws DatabaseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(IConst.TODAY);
        cal.add(Calendar.MONTH, -3);   
        return (Iterable<BaseObject>)(Iterable<?>)getDocsWithStatus("подписан", mode, cal.getTime());
	}




	/**
	 * Selects letters whose status is none of the four listed. It also selects "исполнен" or
	 * "отвергнут" letters whose SENT falls in the last three days by the current clock, not
	 * IConst.TODAY. By SQL three-valued logic, rows with NULL status match neither branch.
	 */
	public Iterable<IStatusDoc> getIncompleteDocs() throws DatabaseException {
		checkConnection();
		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
			sb.append("where not (status=? or status=? or status=? or status=?)\n");
			sb.append("or ((status=? or status=?) and sent>=?)\n");

			PreparedStatement ps = conn.prepareStatement(sb.toString());
			int i = 1;
			ps.setString(i++, "новый");
			ps.setString(i++, "подписан");
			ps.setString(i++, "исполнен");
			ps.setString(i++, "отвергнут");
			
			ps.setString(i++, "исполнен");
			ps.setString(i++, "отвергнут");
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.DATE, -3);
	        // i is 7 here, the last placeholder, so no increment is needed.
	        ps.setTimestamp(i, new Timestamp(cal.getTime().getTime()));

			ResultSet rs = ps.executeQuery();
			ArrayList<Letter> list = new ArrayList<Letter>();
			convertResultSetToEntityList(rs, list);
			return (Iterable<IStatusDoc>)(Iterable<?>)list;
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}		
	} // getIncompleteDocs
	
/**
 * Maps the message type to IN_OUT: OUTMESSAGE 1, INMESSAGE 0, SERVICEMESSAGE 2. A null mode makes
 * the switch throw NullPointerException.
 */
public ArrayList<Letter> getDocsWithStatus(String status, MessageType mode, Date dt) throws DatabaseException {
	
	 int modeNum = 0;	
	 
	  switch (mode) {
      case OUTMESSAGE:  modeNum = 1; break;
      case INMESSAGE:   modeNum = 0;  break;
      case SERVICEMESSAGE: modeNum = 2; break;
	  }	  
		checkConnection();
		try {
			StringBuilder sb = new StringBuilder(getSelectSQL());
				// Builds the query with or without a status filter; the bindings below use the
				// same test, since the placeholder positions shift by one between the two shapes.
				if (status!=""){
				sb.append("where status=? and IN_OUT =? and msgdate >=?\n");}else{
				sb.append("where IN_OUT =?  and msgdate >=? \n");
			}
			// Newest first by MSGDATE, so callers see the latest letters at the start of the list.
			sb.append("order by msgdate desc");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			if (status!=""){
				ps.setString(1, status);
				ps.setInt(2, modeNum);
				ps.setDate(3, Utils.toSqlDate(dt));
				}else{
					ps.setInt(1, modeNum);
					ps.setDate(2, Utils.toSqlDate(dt));
					}

			ResultSet rs = ps.executeQuery();
			ArrayList<Letter> list = new ArrayList<Letter>();
			convertResultSetToEntityList(rs, list);
			return list;
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	} // getDocsWithStatus

/**
 * Returns the first letter with this OID, or null when none matches.
 */
public Letter getDocsByOid(String oid) throws DatabaseException {
	checkConnection();
	ArrayList<Letter> list = new ArrayList<Letter>();
	try {
		
		StringBuilder sb = new StringBuilder(getSelectSQL());
		sb.append("where OID =? \n");
		sb.append("order by msgdate desc");
		PreparedStatement ps = conn.prepareStatement(sb.toString());
		ps.setString(1, oid);	
		ResultSet rs = ps.executeQuery();
		convertResultSetToEntityList(rs, list);
	} catch (SQLException e) {
		throw new DatabaseException("Ошибка получения данных", e);
	}
	if (list.isEmpty())
		return null;
	else
		return list.get(0);
} // getDocsByOid

	/**
	 * Returns without any action for a letter with no OID. Otherwise it removes its attachment
	 * file if it exists, is writable and is not a directory, logging any error there. It then
	 * deletes the MESSAGE row and notifies listeners.
	 */
	@Override
	public void delete(Object obj) throws DatabaseException {
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof Letter);
		Letter doc = (Letter)obj;
		String oid = doc.getOid();
		if (oid == null || oid.equals("")) return;
		if (doc.getSendFileName() != null && !doc.getSendFileName().equals(""))
		try{
			File file = new File(doc.getPathSendFile());	
			if(file.exists() && file.canWrite() && !file.isDirectory()){
			file.delete();
			log.info("Прикрепленный файл во временном хранилище удален");}
		}	
		catch(Exception e) {
			log.error("Ошибка удаления прикрепленного файла из временного хранилища");
		}

		checkConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement("delete from MESSAGE where oid=?");
			ps.setString(1, Utils.sqlString(oid));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка удаления", e);
		}
		
		fireDocListChanged(Letter.class);
	} // delete
	
	/**
	 * Returns every NAME in AddressBook in database order, duplicates included.
	 */
	public ArrayList<String> getAddressBook() throws DatabaseException{
		checkConnection();
		ArrayList<String> addressBook = new ArrayList<String>();
		try{
			StringBuilder sb = new StringBuilder("select Name from AddressBook");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()){
				addressBook.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return addressBook;
		
	}

	/**
	 * Writes nothing and always returns null.
	 */
	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		return null;
	}

}
