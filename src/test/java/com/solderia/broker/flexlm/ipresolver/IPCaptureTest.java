/*
 * Job 13 from the broker's start: a FLEXlm port that monitors IP has its capture folder read (tcpdump, where
 * installed, captures on loopback for the host name "localhost"); a pcap file made for the run with two FLEXlm
 * clients is parsed down to the client hello and sent as IPConnectionMessage, and a file that is not a capture is
 * skipped and removed without stopping the others.
 */
package com.solderia.broker.flexlm.ipresolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import support.Broker;

class IPCaptureTest {

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    /** "ip user workstation" of each client of an IPConnectionMessage. */
    static String clients(JsonNode message) {
        StringBuilder clients = new StringBuilder();
        for (JsonNode client : message.get("ConnectionIpInfo")) {
            clients.append(client.get("Ip").asText()).append(' ').append(client.get("UserName").asText()).append(' ')
                    .append(client.get("WorkStation").asText()).append('\n');
        }
        return clients.toString();
    }

    @Test
    void clientsOfACaptureFileAreSentAndOtherFilesSkipped() throws Exception {
        Path work = Broker.workDir();
        Path capture = Files.createDirectory(work.resolve(IPResolver.CAPTURE_DIR));
        try (InputStream in = getClass().getResourceAsStream("clients.pcap")) {
            Files.copy(in, capture.resolve("clients.pcap"));
        }
        Files.write(capture.resolve("notes.txt"), "not a capture\n".getBytes(StandardCharsets.UTF_8));
        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        Broker.start(receiver, "<Port portNumber=\"" + Broker.freePort() + "\" type=\"FLEXlm\" monitorIP=\"true\" isWatchLicense=\"false\">"
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"300\">echo lmstat</Command></Port>");

        JsonNode message = new ObjectMapper().readTree(Broker.awaitMessage(received, "ipConnection", m -> true, Duration.ofSeconds(40)));
        // the port the clients connected to in the capture
        assertEquals(18811, message.get("Port").asInt());
        assertEquals("localhost", message.get("ServerHost").asText());
        assertEquals("127.0.0.2 alice ws-alice\n127.0.0.3 bob ws-bob\n", clients(message));
        assertEquals("2026-12-18T03:58:27.562Z", message.get("ConnectionIpInfo").get(0).get("CapturedAtUtc").asText());
        Broker.await(Duration.ofSeconds(5), () -> !Files.exists(capture.resolve("clients.pcap")) && !Files.exists(capture.resolve("notes.txt")));
    }
}
