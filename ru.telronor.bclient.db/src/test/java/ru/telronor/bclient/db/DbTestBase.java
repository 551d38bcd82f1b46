/*
 * Base class for database tests. Once per test class it starts the db Activator with proxied OSGi
 * objects, creates a Derby database in a temporary folder through Database, points the Database
 * singleton at it and connects. After any change of path or connection, call connect() again: the
 * provider singletons keep their old connection until closed.
 */
package ru.telronor.bclient.db;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Каждому классу тестов - новая БД Derby во временном каталоге, созданная через Database,
 * как при первом запуске программы.
 */
public abstract class DbTestBase {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	protected static Connection conn;

	@BeforeClass
	public static void createDatabase() throws Exception {
		// Derby's own log goes into the temporary folder.
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		// Вне OSGi бандл активатора отдает свои файлы (db/createdb_derby.sql) из class path
		ClassLoader cl = DbTestBase.class.getClassLoader();
		// Only getEntry is answered, from the class path; every other Bundle method returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(cl, new Class<?>[] { Bundle.class },
				(p, m, a) -> "getEntry".equals(m.getName()) ? cl.getResource((String) a[0]) : null);
		// Every BundleContext method returns that bundle, which is how start() gets it.
		new Activator().start((BundleContext) Proxy.newProxyInstance(cl, new Class<?>[] { BundleContext.class },
				(p, m, a) -> bundle));
		String path = new File(tmp.getRoot(), "db").getPath();
		Database.createDatabaseAtPath(path);
		Database.getDatabase().setDbPath(path);
		connect();
	}

	@AfterClass
	public static void closeDatabase() throws Exception {
		Database.getDatabase().disconnect();
	}

	/** Подключение к БД; провайдеры (синглтоны) забывают прежнее соединение */
	protected static void connect() throws DatabaseException {
		// Each provider is closed so it takes the new connection on next use; a provider missing
		// from this list would keep the old one.
		for (GenericProvider p : new GenericProvider[] { AllDocProvider.getProvider(), BanksDictProvider.getProvider(),
				CashDicProvider.getProvider(), CashProvider.getProvider(), CertProvider.getProvider(),
				CreditDicProvider.getProvider(), CreditProvider.getProvider(), ExtractProvider.getProvider(),
				ObjectValueProvider.getProvider(), PayeeDictProvider.getProvider(), PayerDictProvider.getProvider(),
				SignProvider.getProvider(), StatementDicProvider.getProvider(), StatementProvider.getProvider(),
				UserProvider.getProvider(), ZpProvider.getProvider() })
			p.close();
		// conn is shared with exec for direct SQL.
		conn = Database.getDatabase().connect();
	}

	/** Строки справочников, которые программа только читает */
	protected static void exec(String sql, Object... args) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// Arguments bind in order to the ? marks, counted from 1.
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
	}
}
