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

class BrokerStartTest {

    private static Process receiver;

    @AfterAll
    static void stop() {
        Broker.stop();
        receiver.destroy();
    }

    @Test
    void startedBrokerReportsToItsReceiver() throws Exception {
        Path work = Broker.workDir();
        int port = Broker.freePort();
        Path received = work.resolve("received");
        receiver = Broker.startReceiver(port, received);
        Broker.start("<BrokerConfiguration><webUIEnabled>false</webUIEnabled>"
                + "<Receivers><Receiver isActive=\"true\"><Saas wsdlLocation=\"http://127.0.0.1:" + port + "\"/></Receiver></Receivers>"
                + "<LicenseServers><LicenseServer host=\"localhost\">"
                + "<Port portNumber=\"27000\" type=\"FLEXlm\"><Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"1\">echo lmstat output</Command></Port>"
                + "</LicenseServer></LicenseServers></BrokerConfiguration>");

        assertTrue(Broker.awaitMessage(received, "keepAlive", m -> true, Duration.ofSeconds(60)).contains("brokerId"));
        assertTrue(Broker.awaitMessage(received, "composite", m -> m.contains("lmstat output"), Duration.ofSeconds(60)) != null);
        assertTrue(Broker.awaitMessage(received, "configuration", m -> m.contains("27000"), Duration.ofSeconds(60)) != null);
    }
}
