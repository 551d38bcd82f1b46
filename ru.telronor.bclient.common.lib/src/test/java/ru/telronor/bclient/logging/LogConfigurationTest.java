/*
 * Checks that turning the debug flag on reloads log4j with a DEBUG root level and sends debug
 * lines to ${user.home}/bclient.log, and that turning it off returns to INFO. Two steps must
 * happen before LogConfigurationFactory is used. First, the Activator gets a Bundle proxy whose
 * getEntry reads from the class path. Second, user.home is pointed at a temporary folder.
 */
package ru.telronor.bclient.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Plugin;
import org.junit.Test;
import org.osgi.framework.Bundle;

import ru.telronor.bclient.common.lib.Activator;

/** Переключатель подробного журнала (enable_debug_logging): log4j получает отладочную настройку бандла и обратно штатную. */
public class LogConfigurationTest {

	@Test
	public void debugSwitchLoadsTheDebugConfigurationAndBack() throws Exception {
		ClassLoader cl = getClass().getClassLoader();
		// Plugin keeps its bundle in a private field, so it is set by reflection;
		// Activator.getDefault() then returns a plug-in whose bundle resolves entries without an
		// OSGi framework.
		Field f = Plugin.class.getDeclaredField("bundle");
		f.setAccessible(true);
		// Only getEntry is answered, from the class path; every other Bundle method returns null.
		f.set(new Activator(), Proxy.newProxyInstance(cl, new Class<?>[] { Bundle.class },
				(p, m, a) -> "getEntry".equals(m.getName()) ? cl.getResource((String) a[0]) : null));
		File home = Files.createTempDirectory("home").toFile();
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath()); // файл журнала настроек - ${user.home}/bclient.log
		try {
			ILogConfiguration config = LogConfigurationFactory.getInstance();
			config.activateDebugMode(true);
			assertTrue(config.isDebugModeActivated());
			assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
			Logger.getLogger(getClass()).debug("подробно");
			// Reading the file shows that debug lines really reach it, not only that the root
			// level changed.
			assertTrue(new String(Files.readAllBytes(new File(home, "bclient.log").toPath()), "UTF-8").contains("DEBUG"));
			config.activateDebugMode(false);
			assertFalse(config.isDebugModeActivated());
			assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
		} finally {
			// Restored in finally, so later tests in the same JVM see the real home folder.
			System.setProperty("user.home", userHome);
		}
	}
}
