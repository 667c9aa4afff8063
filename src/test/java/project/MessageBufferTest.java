/*
 * Job 3: while the receiver is down the broker's messages go to bufferfiles/, /api/clear-buffer empties that
 * buffer, and what is buffered is sent, marked offline, once the receiver is back.
 */
package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import support.Broker;

/**
 * The order is fixed: the first test clears the buffer while the receiver is down, and the second
 * brings the receiver back and needs messages buffered after the clear.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessageBufferTest {

    /**
     * Shared across both ordered tests; the second test reuses its port and folder.
     */
    private static Broker.Receiver receiver;
    private static int uiPort;
    /** The stand-in started again on the receiver's port once the buffer was cleared. */
    private static Process restarted;

    /**
     * Buffering is on for receiver r1, the web UI listens on a free port, and commands run every
     * one and two seconds so messages keep arriving.
     */
    @BeforeAll
    static void startWithReceiverDown() throws Exception {
        Path work = Broker.workDir();
        uiPort = Broker.freePort();
        receiver = Broker.startReceiver(work);
        Broker.start("<BrokerConfiguration><webUIPort>" + uiPort + "</webUIPort><webUIEnabled>true</webUIEnabled>"
                + "<Receivers><Receiver entryId=\"r1\" isActive=\"true\" activateBuffering=\"true\">"
                + "<Saas wsdlLocation=\"http://127.0.0.1:" + receiver.port() + "\"/></Receiver></Receivers>"
                + "<LicenseServers><LicenseServer host=\"localhost\">"
                + Broker.port(27000, "FLEXlm", "", Broker.command("data_inquiry", "PERIODIC", 1, "echo lmstat output")
                        + Broker.command("sub_inquiry", "PERIODIC", 2, "echo sub output"))
                + "</LicenseServer></LicenseServers></BrokerConfiguration>");
        // Waits until one message has reached the receiver before stopping it, so later messages
        // go to the buffer rather than failing before any delivery.
        Broker.awaitMessage(receiver.folder(), "externalCommand", m -> true, Duration.ofSeconds(60));
        Broker.stopReceiver();
    }

    @AfterAll
    static void stop() {
        Broker.stopAll();
        if (restarted != null) {
            restarted.destroy();
        }
    }

    @Test
    @Order(1)
    void clearBufferEmptiesTheReceiversBuffer() throws Exception {
        // The first non-zero size is taken as roughly one message. The second wait makes sure the
        // buffer holds more than that before clearing.
        Broker.await(Duration.ofSeconds(30), () -> bufferSize() > 0);
        long oneMessage = bufferSize();
        Broker.await(Duration.ofSeconds(30), () -> bufferSize() > oneMessage);
        long before = bufferSize();

        HttpClient http = HttpClient.newHttpClient();
        // A token from /api/new-token, trimmed of whitespace, authorises the clear call as a
        // Bearer token.
        String token = http.send(HttpRequest.newBuilder(ui("/api/new-token")).build(), HttpResponse.BodyHandlers.ofString()).body().trim();
        HttpResponse<String> cleared = http.send(HttpRequest.newBuilder(ui("/api/clear-buffer?entryId=0"))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());

        assertEquals(200, cleared.statusCode());
        // a message written since the call may have started a new file
        assertTrue(bufferSize() < before && bufferSize() <= oneMessage, "buffer of " + bufferSize() + " bytes left");
    }

    @Test
    @Order(2)
    void bufferedMessagesAreSentOnceTheReceiverIsBack() throws Exception {
        Broker.await(Duration.ofSeconds(30), () -> bufferSize() > 0);
        // The new receiver runs on the old port and folder so the broker's configured address
        // reaches it again. It is kept in restarted so that stop can end it.
        restarted = Broker.startReceiver(receiver.port(), receiver.folder());

        // A delivered buffered message carries "Offline" : true, matched with the exact spacing of
        // the JSON as written.
        assertNotNull(Broker.awaitMessage(receiver.folder(), "externalCommand", m -> m.contains("\"Offline\" : true"), Duration.ofSeconds(60)));
        // The buffer files must shrink to zero once their messages are sent.
        Broker.await(Duration.ofSeconds(30), () -> bufferSize() == 0);
    }

    private static URI ui(String path) {
        return URI.create("http://127.0.0.1:" + uiPort + path);
    }

    private static long bufferSize() {
        // The relative folder "bufferfiles" resolves against the test JVM's working directory.
        // Only segment files named message_buffer_r1.dat.N are counted. listFiles gives null when
        // the folder is missing, and that counts as 0.
        File[] files = new File("bufferfiles").listFiles((dir, name) -> name.matches("message_buffer_r1\\.dat\\.\\d+"));
        return files == null ? 0 : Arrays.stream(files).mapToLong(File::length).sum();
    }
}
