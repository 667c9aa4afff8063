/*
 * Job 1 and 2: the broker started from a config file reports to its receiver (keep-alive, composite report of each
 * port, configuration report).
 */
package project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

/**
 * Starts one receiver and one broker, then waits for three kinds of message in the receiver's
 * folder.
 */
class BrokerStartTest {

    @AfterAll
    static void stop() {
        // Stops the broker and receiver started through the shared Broker helpers.
        Broker.stopAll();
    }

    @Test
    void startedBrokerReportsToItsReceiver() throws Exception {
        Path work = Broker.workDir();
        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        // A one-second data_inquiry whose command echoes fixed text, so that text must appear in a
        // composite report within the wait.
        Broker.start(receiver, "<Port portNumber=\"27000\" type=\"FLEXlm\"><Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"1\">"
                + "echo lmstat output</Command></Port>");

        // Each wait allows up to 60 seconds for a message on the named endpoint that passes the
        // predicate. The keep-alive must carry brokerId, and the configuration report must name
        // port 27000.
        assertTrue(Broker.awaitMessage(received, "keepAlive", m -> true, Duration.ofSeconds(60)).contains("brokerId"));
        assertTrue(Broker.awaitMessage(received, "composite", m -> m.contains("lmstat output"), Duration.ofSeconds(60)) != null);
        assertTrue(Broker.awaitMessage(received, "configuration", m -> m.contains("27000"), Duration.ofSeconds(60)) != null);
    }
}
