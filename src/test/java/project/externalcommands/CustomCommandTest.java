/*
 * Job 17, custom commands: refused while config.properties does not allow them, run on the port once it does; a
 * custom command names the port it runs on.
 */
package project.externalcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

class CustomCommandTest {

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void customCommandRunsOnlyWhenAllowed() throws Exception {
        Path work = Broker.workDir();
        Path received = OnDemand.start(work);
        // The data attribute holds the shell line to run; touch leaves a marker file in the work
        // folder so the test can tell the command really ran.
        Map<String, String> touch = Map.of("data", "touch " + work.resolve("custom-ran"));

        // This first command runs while config.properties still has custom.commands.allowed=false,
        // the line the replace below switches.
        OnDemand.queue(received, 1, "custom", "27000", "", touch);
        JsonNode refused = OnDemand.result(received, 1);
        assertEquals("ERROR", refused.get("status").asText());
        assertTrue(refused.get("message").asText().startsWith("Custom commands are not allowed"));

        Path properties = work.resolve("config.properties");
        // The broker is not restarted after this edit, so command 2 succeeding shows the setting
        // is read again when a command arrives.
        Files.write(properties, Broker.read(properties).replace("custom.commands.allowed=false", "custom.commands.allowed=true").getBytes());
        OnDemand.queue(received, 2, "custom", "27000", "", touch);
        // Command 3 has no port, and even with custom commands allowed it is answered with an
        // error naming the missing port.
        OnDemand.queue(received, 3, "custom", "", "", touch);
        // The marker file is only checked after result 2 arrives, so the command has finished by
        // then.
        assertEquals("OK", OnDemand.result(received, 2).get("status").asText());
        assertTrue(Files.exists(work.resolve("custom-ran")));
        assertEquals("Command custom requires a port", OnDemand.result(received, 3).get("message").asText());
    }
}
