/*
 * Job 1: reconfigure rebuilds the broker from its changed config file, and `stop` in the same JVM ends its
 * reporting.
 */
package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

class ReconfigureTest {

    @AfterAll
    static void stopReceiver() throws InterruptedException {
        Broker.stopReceiver();
    }

    @Test
    void reconfigureTakesTheNewPortAndStopEndsReporting() throws Exception {
        Path work = Broker.workDir();
        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        Broker.start(receiver, echoPort(27000, "first output"));
        assertNotNull(Broker.awaitMessage(received, "composite", m -> m.contains("first output"), Duration.ofSeconds(60)));

        Files.write(work.resolve("broker.xml"), Broker.config(receiver.port(), echoPort(27000, "first output")
                + echoPort(27001, "second output")).getBytes(StandardCharsets.UTF_8));
        MainProgram.getInstance().reconfigure();
        assertNotNull(Broker.awaitMessage(received, "composite", m -> m.contains("second output"), Duration.ofSeconds(60)));

        Broker.stop();
        // a send under way when stop came may still land
        Thread.sleep(3_000);
        Path log = work.resolve("received.log");
        String before = Broker.read(log);
        // the command poll alone would call every 10 seconds
        Thread.sleep(15_000);
        assertEquals(before, Broker.read(log));
    }

    /** A FLEXlm port whose data_inquiry echoes the output every second. */
    private static String echoPort(int number, String output) {
        return Broker.port(number, "FLEXlm", "", Broker.command("data_inquiry", "PERIODIC", 1, "echo " + output));
    }
}
