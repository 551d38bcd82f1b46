/*
 * Runs against the Derby database that DbTestBase creates for the class. It covers the version
 * after creation, re-creation over an existing path, failure when the path is absent, replacing a
 * user's password hash, and storing a certificate oid only once. Tests that disconnect or move the
 * database call connect() in finally, so later tests get a live connection.
 */
package ru.telronor.bclient.db;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;

import org.junit.Test;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.User;

public class DatabaseTest extends DbTestBase {

	@Test
	public void newDatabaseIsAtItsVersionAndNeedsNoUpdate() throws Exception {
		Database db = Database.getDatabase();
		assertEquals(2, db.getNextUpdateSeqNo());
		assertEquals(0, db.doDbUpdate(2, false));
		// A new database has no users.
		assertEquals(0, UserProvider.getProvider().populate(true).length);
	}

	/** Creating a database where an earlier one stands replaces it. */
	@Test
	public void databaseIsCreatedAgainOverAnOldOne() throws Exception {
		String path = new File(tmp.getRoot(), "again").getPath();
		try {
			Database.createDatabaseAtPath(path);
			Database.createDatabaseAtPath(path);
		} finally {
			// connect() closes every provider and reconnects, so later tests do not keep a
			// connection from this test.
			Database.getDatabase().disconnect();
			connect();
		}
	}

	@Test
	public void providerFailsWithoutDatabase() throws Exception {
		Database db = Database.getDatabase();
		String path = db.getDbPath();
		db.disconnect();
		// Points at a folder that was never created.
		db.setDbPath(new File(tmp.getRoot(), "absent").getPath());
		try {
			assertThrows(DatabaseException.class, DbTestBase::connect);
			// Provider calls also fail while the database cannot be reached.
			assertThrows(DatabaseException.class, () -> PayerDictProvider.getProvider().getPayersCount());
		} finally {
			db.setDbPath(path);
			connect();
		}
	}

	@Test
	public void passwordIsStoredAndChanged() throws Exception {
		UserProvider provider = UserProvider.getProvider();
		User user = new User();
		user.setOid("key-owner");
		user.setActive(1);
		user.setModify(new Date());
		user.setPassMd5(Utils.md5("first"));
		provider.save(user);
		user.setPassMd5(Utils.md5("second"));
		// A second save with the same oid updates the row; populate still finds a single user.
		provider.save(user);
		assertEquals(1, provider.populate(true).length);
		// Users are looked up by password MD5, so the replaced hash no longer matches.
		assertNull(provider.getUser(Utils.md5("first")));
		assertEquals("key-owner", provider.getUser(Utils.md5("second")).getOid());
	}

	@Test
	public void certificateIsStoredOnce() throws Exception {
		CertProvider provider = CertProvider.getProvider();
		provider.save("cert-1");
		try {
			// Saving the same oid again throws DatabaseException.
			provider.save("cert-1");
			fail();
		} catch (DatabaseException e) {
		}
		provider.setCertOid("cert-1");
		// populate returns one element: 1 while the set oid is stored, -1 after it is deleted.
		assertEquals(1, provider.populate(true)[0]);
		provider.delete("cert-1");
		assertTrue(provider.getAllOids().isEmpty());
		assertEquals(-1, provider.populate(true)[0]);
	}
}
