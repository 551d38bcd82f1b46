/*
 * Switches Log4j between two property files shipped in the plugin bundle and remembers the last
 * mode applied. It checks that commons-logging is backed by Log4j, resolves the chosen file
 * through the bundle, then reconfigures Log4j from its filesystem path.
 */
package ru.telronor.bclient.logging;

import java.net.URL;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

import ru.telronor.bclient.common.lib.Activator;

class Log4jConfiguration implements ILogConfiguration {

    private Log log = LogFactory.getLog(Log4jConfiguration.class);

    private static final String NORMAL_MODE_CONFIGURATION_FILE = "log4j-normal.properties";

    private static final String DEBUG_MODE_CONFIGURATION_FILE = "log4j-debug.properties";

    /**
     * Set only after reconfiguration succeeds, so a skipped or failed switch keeps the previous
     * mode.
     */
    private boolean debug = false;

    @Override
    public void activateDebugMode(boolean debugMode) throws Exception {
        String configFile;
        
        // Проверяем, находится ли класс протоколирования под управлением Log4j 
        if (!(this.log instanceof Log4JLogger)) {
            log.error(String.format("Невозможно изменить режим журналирования, поскольку Log4j не используется (%s)", this.log
                    .getClass().getName()));
            // Returns without throwing, so callers learn of the skip only through the unchanged
            // isDebugModeActivated result.
            return;
        }
        
        if(debugMode) {
            log.info("Активируем тщательный режим журналирования");
            configFile =  DEBUG_MODE_CONFIGURATION_FILE;
        } else {
            log.info("Активируем штатный режим журналирования");
            configFile = NORMAL_MODE_CONFIGURATION_FILE;
        }

        Activator plugin = Activator.getDefault();
        Path relativePath = new Path(configFile);
        URL url = FileLocator.find(plugin.getBundle(), relativePath, Collections.EMPTY_MAP);
        // Bundle entries may be packed in a jar; toFileURL gives a local file copy so
        // PropertyConfigurator can read a plain path.
        URL fileUrl = FileLocator.toFileURL(url);
        PropertyConfigurator.configure(fileUrl.getPath());
        this.debug = debugMode;
    }

    @Override
    public boolean isDebugModeActivated() {
        return debug;
    }
}
