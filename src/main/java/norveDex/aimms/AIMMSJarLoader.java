/*
 * Process-wide holder of one class loader for the AIMMS JAR and of the monitor class loaded from
 * it. getMonitorClass reuses both while the same path is requested; for any other path it closes
 * the old loader and opens the new JAR. All methods are synchronized on the instance, so the
 * loader, the class and the path are always seen together.
 */
package norveDex.aimms;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AIMMSJarLoader {
    private static final Logger logger = LoggerFactory.getLogger(AIMMSJarLoader.class);
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile AIMMSJarLoader INSTANCE;

    private URLClassLoader classLoader;
    private Class<?> monitorClass;
    private String loadedJarPath;

    private static final String CLS_MONITOR = "com.aimms.LicenseServer.connect.LicenseServerMonitor";

    private AIMMSJarLoader() {}

    public static AIMMSJarLoader getInstance() {
        if (INSTANCE == null) {
            synchronized (AIMMSJarLoader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AIMMSJarLoader();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns the LicenseServerMonitor class from the specified AIMMS JAR.
     * Reuses the cached classloader if available for the same JAR, otherwise loads fresh.
     */
    public synchronized Class<?> getMonitorClass(String jarPath) throws Exception {
        // Reuse needs all three cached values; a different path or an earlier partial load forces
        // a reload.
        if (jarPath.equals(loadedJarPath) && classLoader != null && monitorClass != null) {
            logger.debug("Reusing cached AIMMS JAR [{}]", jarPath);
            return monitorClass;
        }

        // New JAR or stale classloader → close and reload
        close();
        File jar = new File(jarPath);
        if (!jar.exists()) {
            logger.error("AIMMS JAR not found at path [{}]", jarPath);
            throw new IllegalStateException("AIMMS JAR not found at: " + jarPath);
        }

        // The parent is this class's own loader, so classes that are not in the JAR are resolved
        // from the application.
        classLoader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                AIMMSJarLoader.class.getClassLoader());
        monitorClass = classLoader.loadClass(CLS_MONITOR);
        // Recorded only after loadClass succeeds. A failed load leaves the path unset, so the next
        // call closes that loader and tries again.
        loadedJarPath = jarPath;

        logger.info("Loaded AIMMS JAR [{}] into singleton classloader", jarPath);
        return monitorClass;
    }

    /**
     * Returns the current AIMMS classloader.
     */
    public synchronized ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Closes the current AIMMS classloader and clears cached class references.
     */
    public synchronized void close() {
        try {
            if (classLoader != null) {
                classLoader.close();
                logger.info("Closed AIMMS classloader");
            }
        } catch (Exception e) {
            logger.warn("Error closing AIMMS classloader", e);
        } finally {
            // Cleared even if closing fails, so the next getMonitorClass always builds a new
            // loader.
            classLoader = null;
            monitorClass = null;
            loadedJarPath = null;
        }
    }
}
