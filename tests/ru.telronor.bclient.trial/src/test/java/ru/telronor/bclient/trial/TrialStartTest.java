package ru.telronor.bclient.trial;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.telronor.bclient.bankserver.BankServer;

/**
 * Starts the trial product (target/product) through the Equinox launcher on a fresh workspace, with
 * the bank stand-in on a free loopback port, in self-test mode: a test key made through the bank,
 * login through the real login dialog, then every entry of the document-type tree opened through
 * the tree. Needs a display (CI runs it under Xvfb).
 */
public class TrialStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyTreeEntryOpensItsEditorAfterTheRealStart() throws Exception {
		assertNotNull("no DISPLAY: run under Xvfb (see .ci/run)", System.getenv("DISPLAY"));
		File product = new File(System.getProperty("basedir", "."), "target/product");
		File[] launcher = new File(product, "plugins").listFiles((d, n) -> n.startsWith("org.eclipse.equinox.launcher-"));
		assertEquals(1, launcher.length);
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		BankServer.main(new String[] { "" + port, tmp.newFolder("bank").getPath() });

		File conf = tmp.newFolder("configuration");
		Files.copy(new File(product, "configuration/config.ini").toPath(), new File(conf, "config.ini").toPath());
		File ini = tmp.newFile("customization.ini");
		String bank = "http://127.0.0.1:" + port + "/services";
		Files.writeString(ini.toPath(), "ru.telronor.bclient/services_info_provider_url=" + bank + "1.dat\n"
				+ "ru.telronor.bclient/service_url_default=" + bank + "/exchange3\n"
				// the client's registration data, so that the first run asks for none
				+ "ru.telronor.bclient/client_name=ООО Проба\nru.telronor.bclient/client_inn=7701234567\n"
				+ "ru.telronor.bclient/client_kpp=770101001\nru.telronor.bclient/client_bankbic=42202906\n"
				+ "ru.telronor.bclient/client_account=40702810000000000001\n");
		File result = new File(tmp.getRoot(), "result.txt");
		File log = new File(product.getParentFile(), "trial-selftest.log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + tmp.newFolder("home"), "-Dbclient.trial.key=" + tmp.getRoot() + "/test.p12",
				"-Dbclient.trial.pass=Проба1", "-Dbclient.trial.selftest=" + result,
				"-jar", launcher[0].getPath(), "-configuration", conf.getPath(), "-data", tmp.getRoot() + "/ws",
				"-consoleLog", "-pluginCustomization", ini.getPath())
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(100, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		String out = Files.readString(log.toPath());
		String tail = out.substring(Math.max(0, out.length() - 4000));
		assertTrue("no result; output ends:\n" + tail, result.exists());
		String res = Files.readString(result.toPath());
		assertTrue(res, res.endsWith("done\n") && res.contains("login\tLoginDialog filled"));
		assertFalse(res, res.contains("FAIL\t") || res.contains("ERROR\t"));
		Matcher tree = Pattern.compile("tree\t(\\d+) groups, (\\d+) entries, visible true").matcher(res);
		assertTrue(res, tree.find() && Integer.parseInt(tree.group(1)) > 0 && Integer.parseInt(tree.group(2)) > 0);
		assertEquals(res, Integer.parseInt(tree.group(2)), res.split("\nOK\t", -1).length - 1);
		assertFalse("exception in the log:\n" + out, out.contains("Exception"));
		assertTrue("the workbench did not close:\n" + tail, ended && p.exitValue() == 0);
	}
}
