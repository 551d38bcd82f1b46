package ru.telronor.bclient.trial;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.telronor.bclient.bankserver.BankServer;
import ru.telronor.bclient.crypto.CryptoModuleBcFactory;
import ru.telronor.bclient.crypto.CryptoUtils;

/**
 * Starts the trial product (target/product) through the Equinox launcher on a fresh workspace, with
 * the bank stand-in on a free loopback port, in self-test mode: a test key made through the bank,
 * login through the real login dialog, then every entry of the document-type tree opened through
 * the tree and SelfTest's scenarios. It runs in the product folder, as run.sh does. Needs a display
 * (CI runs it under Xvfb).
 */
public class TrialStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String out;
	private int exit;

	@Test
	public void everyTreeEntryOpensItsEditorAfterTheRealStart() throws Exception {
		String res = start(tmp.getRoot() + "/test.p12");
		String tail = out.substring(Math.max(0, out.length() - 4000));
		assertFalse("no result; output ends:\n" + tail, res.isEmpty());
		assertTrue(res, res.endsWith("done\n") && res.contains("login\tLoginDialog filled"));
		assertFalse(res, res.contains("FAIL\t") || res.contains("ERROR\t"));
		Matcher tree = Pattern.compile("tree\t(\\d+) groups, (\\d+) entries, visible true").matcher(res);
		assertTrue(res, tree.find() && Integer.parseInt(tree.group(1)) > 0 && Integer.parseInt(tree.group(2)) > 0);
		assertEquals(res, Integer.parseInt(tree.group(2)) + 4, res.split("\nOK\t", -1).length - 1);
		assertTrue(res, res.contains("\nOK\tcopy\t") && res.contains("\nOK\turgent commitment\t") && res.contains("\nOK\tzp copy\t")
				&& res.contains("\nOK\tzp editor closed\t"));
		assertFalse("exception in the log:\n" + out, out.contains("Exception"));
		assertTrue("the workbench did not close:\n" + tail, exit == 0);
	}

	/** Application.login: a key whose certificate has ended is refused, one that ends within 14 days warns. */
	@Test
	public void expiredKeyIsRefusedAndAnEndingOneWarns() throws Exception {
		String res = start(key(-1));
		assertTrue(res, res.contains("\tПроверка ключа: Сегодня ") && res.contains(" закончилось  действие  вашего ключа!")
				&& res.contains("the test key did not log in") && !res.contains("\ntree\t") && exit == 0);
		res = start(key(10), "-Dbclient.trial.step=200");
		assertTrue(res, res.contains(" заканчивается действие вашего ключа!") && res.contains("\ntree\t") && res.endsWith("done\n"));
	}

	/** A key file (password Проба1) whose certificate, from a CA of its own, ends in that many days. */
	@SuppressWarnings("deprecation")
	private String key(int days) throws Exception {
		CryptoModuleBcFactory.getInstance(); // registers BC, as the program does
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		long now = System.currentTimeMillis(), day = 86400000L;
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		cg.setSerialNumber(BigInteger.valueOf(now));
		cg.setIssuerDN(new X500Principal("CN=Test CA"));
		cg.setSubjectDN(new X500Principal("O=ООО Проба, CN=bclientYOBank/ИНН=7701234567"));
		cg.setNotBefore(new Date(now - 400 * day));
		cg.setNotAfter(new Date(now + days * day));
		cg.setPublicKey(kp.getPublic());
		cg.setSignatureAlgorithm("SHA256withRSA");
		String file = tmp.newFolder() + "/key.p12";
		assertTrue(CryptoUtils.saveKeyAndCert(kp.getPrivate(), cg.generate(kp.getPrivate(), "BC"), "Проба1".toCharArray(), file, 1, null));
		return file;
	}

	/**
	 * Starts target/product on a fresh workspace in self-test mode with the key FILE (password Проба1; made through
	 * the bank when missing); returns RESULT's text, "" when none.
	 */
	private String start(String key, String... props) throws Exception {
		assertNotNull("no DISPLAY: run under Xvfb (see .ci/run)", System.getenv("DISPLAY"));
		File dir = tmp.newFolder();
		File product = new File(System.getProperty("basedir", "."), "target/product");
		File[] launcher = new File(product, "plugins").listFiles((d, n) -> n.startsWith("org.eclipse.equinox.launcher-"));
		assertEquals(1, launcher.length);
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		BankServer.main(new String[] { "" + port, new File(dir, "bank").getPath() });

		File conf = new File(dir, "configuration");
		conf.mkdir();
		Files.copy(new File(product, "configuration/config.ini").toPath(), new File(conf, "config.ini").toPath());
		File ini = new File(dir, "customization.ini");
		String bank = "http://127.0.0.1:" + port + "/services";
		Files.writeString(ini.toPath(), "ru.telronor.bclient/services_info_provider_url=" + bank + "1.dat\n"
				+ "ru.telronor.bclient/service_url_default=" + bank + "/exchange3\n"
				// the client's registration data, so that the first run asks for none
				+ "ru.telronor.bclient/client_name=ООО Проба\nru.telronor.bclient/client_inn=7701234567\n"
				+ "ru.telronor.bclient/client_kpp=770101001\nru.telronor.bclient/client_bankbic=42202906\n"
				+ "ru.telronor.bclient/client_account=40702810000000000001\n");
		File result = new File(dir, "result.txt");
		File log = new File(product.getParentFile(), "trial-selftest.log");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + new File(dir, "home"), "-Dbclient.trial.key=" + key,
				"-Dbclient.trial.pass=Проба1", "-Dbclient.trial.selftest=" + result));
		cmd.addAll(List.of(props));
		cmd.addAll(List.of("-jar", launcher[0].getPath(), "-configuration", conf.getPath(), "-data", dir + "/ws",
				"-consoleLog", "-pluginCustomization", ini.getPath()));
		Process p = new ProcessBuilder(cmd).directory(product).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(100, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		out = Files.readString(log.toPath());
		exit = ended ? p.exitValue() : -1;
		return result.exists() ? Files.readString(result.toPath()) : "";
	}
}
