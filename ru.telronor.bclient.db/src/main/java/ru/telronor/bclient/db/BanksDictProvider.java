/*
 * Manages BanksDict, a local directory of banks keyed by BIC. populate returns the active banks
 * ordered by BIC and caches the array in fetched until a refetch is requested or close clears it.
 * getBanksDictByBic reads one bank whatever its active flag. save upserts one bank after checking
 * for its BIC, and emptyDict and getLastUpdateDate work on the whole table. Writes leave the cache
 * untouched, so callers need populate(true) afterwards to see changes. Every method checks the
 * inherited connection first and wraps SQLException in DatabaseException.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BanksDict;

/** Провайдер данных для таблицы BanksDict,
 *  которая является локальным справочником банков   
 * 
 *
 */
public class BanksDictProvider extends GenericProvider {

	/**
	 * The single instance, created lazily by getProvider.
	 */
	private static BanksDictProvider instance;
	/**
	 * Holds the last populate result; null means nothing is cached, so the next populate queries
	 * the table.
	 */
	private Object[] fetched = null;
	
	private BanksDictProvider() {
		
	}
	
	public static BanksDictProvider getProvider() {
		if (instance == null) {
			instance = new BanksDictProvider();
		}
		return instance;
	}

	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		// Example: with an array cached, populate(false) returns it at once, while populate(true)
		// drops it and queries again. With nothing cached, the flag makes no difference.
		if (fetched != null) {
			if (refetch) {
				fetched = null;
			} else {
				return fetched;
			}
		}
		checkConnection();
		ArrayList<BanksDict> entities = null;
		try {
			// Only active rows are read, so every entity is marked active without reading that
			// column.
			PreparedStatement ps = conn.prepareStatement("select bic, name, account, modified from BanksDict where active=? order by bic"); //$NON-NLS-1$
			try {
				ps.setBoolean(1, true);
				ResultSet rs = ps.executeQuery();
				try {
					// The capacity of 1000 only presizes the list; any number of rows fits.
					entities = new ArrayList<BanksDict>(1000);
					while (rs.next()) {
						BanksDict entity = new BanksDict();
						entity.setBic(rs.getInt(1));
						entity.setName(rs.getString(2));
						entity.setCorrAccount(new Account(rs.getString(3)));
						entity.setModified(Utils.fromSqlDate(rs.getDate(4)));
						entity.setActive(true);
						entities.add(entity);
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
		// The array is cached only after a complete read; an SQLException leaves fetched null.
		fetched = entities.toArray();
		return fetched;
	}
	
	/** Возвращает экземпляр справочника банков по БИК или null */
	public BanksDict getBanksDictByBic(final long bic) throws DatabaseException {
		checkConnection();
		try {
			// There is no active filter here, so inactive banks come back with their stored flag.
			// A BIC with no row gives null.
			PreparedStatement ps = conn.prepareStatement("select name, account, active, modified from BanksDict where bic=?"); //$NON-NLS-1$
			try {
				ps.setLong(1, bic);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						BanksDict banksDict = new BanksDict();
						banksDict.setBic(bic);
						banksDict.setName(rs.getString(1));
						banksDict.setCorrAccount(new Account(rs.getString(2)));
						banksDict.setActive(rs.getBoolean(3));
						banksDict.setModified(Utils.fromSqlDate(rs.getDate(4)));
						return banksDict;
					} else {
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
	
	/** Сохраняет запись банка, если такой не существует, то она инсертится, в противном случае апдейтится 
	 *  @return всегда null
	 */
	@Override
	public String save(Object object) throws DatabaseException {
		// The argument must be a non-null BanksDict.
		Assert.isNotNull(object);
		Assert.isLegal(object instanceof BanksDict);
		checkConnection();
		BanksDict entity = (BanksDict) object;
		try {
			PreparedStatement ps = conn.prepareStatement("select bic from BanksDict where bic=?"); //$NON-NLS-1$
			try {
			ps.setLong(1, entity.getBic());
			ResultSet rs = ps.executeQuery();
			// isNew is true when no row has this BIC. The lookup statement is closed before ps is
			// reassigned to the insert or update.
			boolean isNew = !rs.next();
			rs.close();
			ps.close();
			int i;
			// The insert binds bic first at index 1, and the update binds it last at index 5 in
			// its where clause. The other four values follow each statement's column order.
			if (isNew) {
				i=1;
				ps = conn.prepareStatement("insert into BanksDict (bic,name,account,active,modified) values (?,?,?,?,?)"); //$NON-NLS-1$
				ps.setLong(i++, entity.getBic());
				ps.setString(i++, entity.getName());
				// A null correspondent account is stored as NULL instead of calling getNumber on
				// null.
				ps.setString(i++, entity.getCorrAccount() != null ? entity.getCorrAccount().getNumber() : null);
				ps.setBoolean(i++, entity.isActive());
				ps.setDate(i, Utils.toSqlDate(entity.getModified()));
			} else {
				i = 1;
				ps = conn.prepareStatement("update BanksDict set name=?, account=?, active=?, modified=? where bic=?"); //$NON-NLS-1$
				ps.setString(i++, entity.getName());
				ps.setString(i++, entity.getCorrAccount() != null ? entity.getCorrAccount().getNumber() : null);
				ps.setBoolean(i++, entity.isActive());
				ps.setDate(i++, Utils.toSqlDate(entity.getModified()));
				ps.setLong(i, entity.getBic());
			}
			ps.executeUpdate();
			} finally {
				// Closes whatever ps holds at this point: the insert or update statement once
				// reassigned, otherwise the lookup statement.
				ps.close();
			}
			return null;
		} catch (SQLException e) {
			throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445", e);
		}
	}

	/** Удаляет все записи из справочника банков */
	public void emptyDict() throws DatabaseException {
		checkConnection();
		try {
			// Removes all rows, active or not, in one statement closed by try-with-resources.
			try (PreparedStatement ps = conn.prepareStatement("delete from BanksDict")) { //$NON-NLS-1$
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0447\u0438\u0441\u0442\u043a\u0438 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u0438\u043a\u0430 \u0431\u0430\u043d\u043a\u043e\u0432", e);
		}
	}
	
	/** Возвращает максимальную дату modified в справочнике. */
	public Date getLastUpdateDate() throws DatabaseException {
		checkConnection();
		try {
			// An aggregate returns one row even on an empty table, so an empty table passes a NULL
			// date to Utils.fromSqlDate rather than taking the else branch.
			PreparedStatement ps = conn.prepareStatement("select max(modified) from BanksDict"); //$NON-NLS-1$
			try {
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						return Utils.fromSqlDate(rs.getDate(1));
					} else {
						return null;
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u044f \u0434\u0430\u0442\u044b \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u0438\u043a\u0430 \u0431\u0430\u043d\u043a\u043e\u0432", e);
		}
	}
	
	@Override
	public void close() {
		// The cache is dropped before the base close, so a later populate reads from the database
		// again.
		fetched = null;
		super.close();
	}
	
	@Override
	public String saveStatus(Object object) throws DatabaseException {
		return null;
	}

}
