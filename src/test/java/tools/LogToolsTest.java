/*
 * The broker's log level, set as MainProgram and the REST API set it, takes effect on the loggers.
 */
package tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogToolsTest {

    @Test
    void levelSetTakesEffect() {
        LogTools.setLogLevel("DEBUG");
        assertEquals("DEBUG", LogTools.getLogLevel());
        assertTrue(LoggerFactory.getLogger("project.Any").isDebugEnabled());
        LogTools.setLogLevel("WARN");
        assertFalse(LoggerFactory.getLogger("project.Any").isInfoEnabled());
        assertFalse(LogTools.isValidLevel("LOUD"));
    }
}
