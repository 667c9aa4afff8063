/*
 * Reads and changes the broker's log level at run time through logback, the backend Spring Boot
 * brings, and switches the Apache HttpClient wire and header logs off while a request carries
 * credentials, then back to what they were.
 */
package tools;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class LogTools {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(LogTools.class);

    /**
     * The level names the broker accepts, from the most quiet to the most verbose.
     */
    public static final List<String> LOG_LEVELS = Collections.unmodifiableList(
            Arrays.asList("OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"));

    private static final String[] HTTP_WIRE_LOGGERS = {"org.apache.http.wire", "org.apache.http.headers"};
    /**
     * Levels the wire loggers had before disableHttpWireLog; null entries mean inherited.
     */
    private static final Level[] savedWireLevels = new Level[HTTP_WIRE_LOGGERS.length];
    private static int wireLogDisabled;

    private static Logger rootLogger() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    /**
     * The name of the root logger's level, e.g. "INFO".
     */
    public static String getLogLevel() {
        return rootLogger().getLevel().toString();
    }

    public static boolean isValidLevel(String level) {
        return level != null && LOG_LEVELS.contains(level.trim().toUpperCase());
    }

    /**
     * Sets the root logger's level; an unknown name is logged and changes nothing.
     */
    public static void setLogLevel(String level) {
        if (!isValidLevel(level)) {
            logger.warn("Unknown log level: " + level);
            return;
        }
        Level newLevel = Level.toLevel(level.trim().toUpperCase());
        rootLogger().setLevel(newLevel);
        logger.info("Log level set to " + newLevel);
    }

    public static synchronized void disableHttpWireLog() {
        if (wireLogDisabled++ == 0) {
            for (int i = 0; i < HTTP_WIRE_LOGGERS.length; i++) {
                Logger wire = (Logger) LoggerFactory.getLogger(HTTP_WIRE_LOGGERS[i]);
                savedWireLevels[i] = wire.getLevel();
                wire.setLevel(Level.OFF);
            }
        }
    }

    public static synchronized void enableHttpWireLog() {
        if (wireLogDisabled > 0 && --wireLogDisabled == 0) {
            for (int i = 0; i < HTTP_WIRE_LOGGERS.length; i++) {
                ((Logger) LoggerFactory.getLogger(HTTP_WIRE_LOGGERS[i])).setLevel(savedWireLevels[i]);
            }
        }
    }
}
