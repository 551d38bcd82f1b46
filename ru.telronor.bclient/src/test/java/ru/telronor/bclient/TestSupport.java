/*
 * Builds what the tests need without an OSGi platform: RSA key pairs, a BcPlugin that keeps its
 * preferences and bank certificate in memory, and a Derby database in a temporary folder, created
 * from the db module's script. openDb does nothing once Database already has a path, so every test
 * class that calls it shares the database made by the first caller. It registers the path with
 * Database before it constructs Application.
 */
package ru.telronor.bclient;

import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.Database;

/**
 * Для тестов без OSGi: BcPlugin с настройками в памяти и тестовым сертификатом банка, БД Derby во
 * временной папке, созданная скриптом модуля db.
 */
public class TestSupport {
	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	@SuppressWarnings("deprecation")
	public static BcPlugin plugin(KeyPair bankKeys) throws Exception {
		// The certificate is self-signed, version 1: issuer and subject are the same name, it is
		// signed with the bank's own private key, and it is valid from now for one day (86400000
		// ms).
		X509V1CertificateGenerator g = new X509V1CertificateGenerator();
		X500Principal dn = new X500Principal("CN=Test bank");
		g.setSerialNumber(BigInteger.ONE);
		g.setIssuerDN(dn);
		g.setSubjectDN(dn);
		g.setNotBefore(new Date());
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(bankKeys.getPublic());
		g.setSignatureAlgorithm("SHA1withRSA");
		final X509Certificate cert = g.generate(bankKeys.getPrivate());
		final PreferenceStore store = new PreferenceStore();
		// Only the bank BIC is preset; the salary verification test computes its account keys for
		// this same BIC.
		store.setValue("client_bankbic", "042202906");
		return new BcPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}

			@Override
			public Object getBankCert() {
				return cert;
			}
		};
	}

	public static synchronized void openDb() throws Exception {
		// synchronized keeps two concurrent callers from both creating a database.
		if (Database.getDatabase().getDbPath() != null)
			return;
		File dir = Files.createTempDirectory("bcdb").toFile();
		// Derby reads this property when it starts, so it must be set before the first connection
		// opens; the log then stays in the temporary folder.
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		String path = new File(dir, "db").getPath();
		String script = Utils.readerToString(new InputStreamReader(
				Database.class.getResourceAsStream("/db/createdb_derby.sql"), StandardCharsets.UTF_8));
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + path + ";create=true", "sa", "sakey");
				Statement st = c.createStatement()) {
			// The script is split on every semicolon and blank pieces are dropped, so no statement
			// may hold a semicolon inside a literal. All pieces run as one batch.
			for (String sql : script.split(";"))
				if (!sql.trim().isEmpty())
					st.addBatch(sql);
			st.executeBatch();
		}
		// The path is set only after the batch succeeds, so a failed creation leaves it null and
		// the next call starts again in a new folder.
		Database.getDatabase().setDbPath(path);
		new Application(); // Globals.getApplication(): провайдеры регистрируются в нем
	}
}
