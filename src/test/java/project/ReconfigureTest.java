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

    private static Process receiver;

    @AfterAll
    static void stopReceiver() {
        receiver.destroy();
    }

    @Test
    void reconfigureTakesTheNewPortAndStopEndsReporting() throws Exception {
        Path work = Broker.workDir();
        int port = Broker.freePort();
        Path received = work.resolve("received");
        receiver = Broker.startReceiver(port, received);
        Broker.start(config(port, ""));
        assertNotNull(Broker.awaitMessage(received, "composite", m -> m.contains("first output"), Duration.ofSeconds(60)));

        Files.write(work.resolve("broker.xml"), config(port, "<Port portNumber=\"27001\" type=\"FLEXlm\">"
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"1\">echo second output</Command></Port>")
                .getBytes(StandardCharsets.UTF_8));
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

    private static String config(int port, String morePorts) {
        return "<BrokerConfiguration><webUIEnabled>false</webUIEnabled>"
                + "<Receivers><Receiver isActive=\"true\"><Saas wsdlLocation=\"http://127.0.0.1:" + port + "\"/></Receiver></Receivers>"
                + "<LicenseServers><LicenseServer host=\"localhost\"><Port portNumber=\"27000\" type=\"FLEXlm\">"
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"1\">echo first output</Command></Port>"
                + morePorts + "</LicenseServer></LicenseServers></BrokerConfiguration>";
    }
}
