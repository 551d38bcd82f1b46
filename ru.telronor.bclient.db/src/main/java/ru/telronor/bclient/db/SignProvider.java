/*
 * Reads, replaces and deletes the signature stored for a document in the sign table, through one
 * shared instance obtained from getProvider. The target document is held in docOid, which populate
 * requires and delete falls back on, so a caller sets it before populating. Save instead takes the
 * document from the Sign it is given and first removes that document's existing rows, so each save
 * leaves a single signature row for it.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Sign;

/**
 * Подписи документов
 *
 */
public class SignProvider extends GenericProvider {
	
	/**
	 * Lazily created by getProvider; every caller shares it, and with it the docOid value.
	 */
	private static SignProvider instance;
	
	private String docOid = null;
	
	public String getDocOid() {
		return docOid;
	}


	public void setDocOid(String docOid) {
		this.docOid = docOid;
	}

	private SignProvider(){
	}
	
	public static SignProvider getProvider() {
		if (instance == null) {
			instance = new SignProvider();
		}
		
		return instance;
	}	
	
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		Assert.isNotNull(docOid, "Документ, которому принадлежит подпись не определен");
		checkConnection();
		
		Sign sign = null;

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("select owner, tm, signature, algname, keyownername from sign where docoid=? order by tm");
			ps.setString(1, docOid);
			ResultSet rs = ps.executeQuery();
			// Only the earliest row by tm is read, since the query orders by time and just one
			// rs.next() is taken; no row leaves sign null and yields an empty array.
			if (rs.next()) {
				int i = 1;
				String owner = Utils.safeString(rs.getString(i++));
				Date tm = new Date(Utils.safeDate(rs.getTimestamp(i++)).getTime());
				byte[] signature = rs.getBytes(i++);
				sign = new Sign(docOid, owner, tm, signature);
				// The same stored time becomes both the Sign's constructed time and its signed
				// time.
				sign.setSigned(tm);
				sign.setAlgName(rs.getString(i++));
				sign.setKeyOwnerName(rs.getString(i++));
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		} finally {
			closeSignStatement(ps);
		}
		
		return sign == null ? new Object[0] : new Object[]{sign};
	}

	private static void closeSignStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				// nothing more can be done here
			}
		}
	}

	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		return null;
	}

	@Override
	public String save(Object obj) throws DatabaseException {
		
		Assert.isLegal(obj instanceof Sign);
		// Removing every row for the sign's document before inserting keeps one signature per
		// document.
		delete(obj);

		Sign sign = (Sign) obj;
		checkConnection();
		
		StringBuilder sb = new StringBuilder("insert into Sign (docoid, owner, tm, signature, algname, keyownername)\n");
		sb.append("values (?,?,?,?,?,?)");		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sb.toString());
			int i = 1;
			ps.setString(i++, Utils.sqlString(sign.getDocOid()));
			ps.setString(i++, Utils.sqlString(sign.getOwner()));
			// The timestamp is built from getSigned, not from the constructor time, so the value
			// populate sets through setSigned is what is stored back.
			ps.setTimestamp(i++, new Timestamp(sign.getSigned().getTime()));
			ps.setBytes(i++, sign.getSignature());
			ps.setString(i++, sign.getAlgName());
			ps.setString(i++, sign.getKeyOwnerName());
			
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", e);
		} finally {
			closeSignStatement(ps);
		}
		
		return null;
	}

	@Override
	public void delete(Object obj) throws DatabaseException {
		// A null obj is allowed only when docOid is set and non-empty; then all signatures of that
		// document are removed.
		Assert.isTrue(obj!=null || (docOid!=null&&!docOid.isEmpty()), "Документ не определен");
		
		Sign sign = (Sign)obj;
		
		checkConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from Sign where docoid=?");
			if (sign!=null)
				ps.setString(1, Utils.sqlString(sign.getDocOid()));
			else
				ps.setString(1, docOid);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка удаления", e);
		} finally {
			closeSignStatement(ps);
		}		
	}

}
