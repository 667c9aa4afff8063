/*
 * Job 15: a receiver's stop, reread, start and restart of a FLEXlm licence server, run by the started broker on
 * lmutil/lmgrd stand-ins and judged by FlexCommandResultParser; a command for a port the broker does not have comes
 * back as an error.
 */
package project.externalcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Broker;

class LicenseServerControlTest {

    private static Path received;

    @BeforeAll
    static void start() throws Exception {
        Path work = Broker.workDir();
        received = OnDemand.start(work);
    }

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void licenseServerIsStoppedRereadStartedAndRestarted() throws Exception {
        String[] keys = {"stop", "reread", "start", "reread", "restart"};
        for (int i = 0; i < keys.length; i++) {
            OnDemand.queue(received, i + 1, keys[i], "27000", "vendor1");
        }
        String[] expected = {"OK", "ERROR", "OK", "OK", "OK"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(expected[i], OnDemand.result(received, i + 1).get("status").asText(), keys[i] + " (command " + (i + 1) + ")");
        }
        // the server is down after stop, so reread fails; start reports the status lmstat gives afterwards
        assertEquals("UP", OnDemand.result(received, 3).get("message").asText());
    }

    @Test
    void commandForAnUnknownPortIsAnError() throws Exception {
        OnDemand.queue(received, 10, "start", "27999", "vendor1");
        JsonNode result = OnDemand.result(received, 10);
        assertEquals("ERROR", result.get("status").asText());
        assertTrue(result.get("message").asText().contains("27999"));
    }
}
