/*
 * A cloud receiver grants a token only to the client id and secret it knows: the broker reports to the one
 * whose secret it holds, and the one that refuses its secret gets nothing.
 */
package project.transport;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import project.configXml.SaasSettings;
import support.Broker;

class CloudReceiverTest {

    private static Process good;
    private static Process refusing;

    @AfterAll
    static void stop() {
        Broker.stop();
        good.destroy();
        refusing.destroy();
    }

    @Test
    void onlyTheReceiverThatTakesTheSecretGetsReports() throws Exception {
        Path work = Broker.workDir();
        int goodPort = Broker.freePort();
        int refusingPort = Broker.freePort();
        Path goodFolder = work.resolve("good");
        Path refusingFolder = work.resolve("refusing");
        good = Broker.startReceiver(goodPort, goodFolder, "broker-client", "s3cret");
        refusing = Broker.startReceiver(refusingPort, refusingFolder, "broker-client", "s3cret");
        // Both receivers are active, and the single FLEXlm port runs its data_inquiry every
        // second, so the broker has something to send to each of them.
        Broker.start("<BrokerConfiguration><webUIEnabled>false</webUIEnabled><Receivers>"
                + "<Receiver entryId=\"good\" isActive=\"true\">" + saas(goodPort, "s3cret") + "</Receiver>"
                + "<Receiver entryId=\"refusing\" isActive=\"true\">" + saas(refusingPort, "wrong") + "</Receiver>"
                + "</Receivers><LicenseServers><LicenseServer host=\"localhost\">"
                + Broker.port(27000, "FLEXlm", "", Broker.command("data_inquiry", "PERIODIC", 1, "echo lmstat output"))
                + "</LicenseServer></LicenseServers></BrokerConfiguration>");

        assertNotNull(Broker.awaitMessage(goodFolder, "keepAlive", m -> true, Duration.ofSeconds(60)));
        Broker.await(Duration.ofSeconds(30), () -> Broker.read(work.resolve("refusing.log")).contains("invalid_client"));
        try (Stream<Path> kept = Files.list(refusingFolder.resolve("messages"))) {
            assertTrue(kept.findAny().isEmpty());
        }
    }

    /**
     * Builds a Saas element with the login and the secret passed through encryptPasswordAndSet,
     * marshalled by JAXB as the config stores it. The text is cut at "<Saas" to drop the XML
     * declaration that JAXB.marshal writes first, so the element can be placed inside a Receiver.
     */
    private static String saas(int port, String secret) {
        SaasSettings saas = new SaasSettings();
        saas.setWsdlLocation("http://127.0.0.1:" + port);
        saas.setLogin("broker-client");
        saas.encryptPasswordAndSet(secret);
        StringWriter xml = new StringWriter();
        JAXB.marshal(new JAXBElement<>(new QName("Saas"), SaasSettings.class, saas), xml);
        return xml.toString().substring(xml.toString().indexOf("<Saas"));
    }
}
