/*
 * Job 13 from the broker's start: a FLEXlm port that monitors IP has tcpdump capture on loopback (the host name
 * "localhost"); two clients that connect to the port are sent as IPConnectionMessage once the broker reads tcpdump's
 * own capture (60 s after start). Then a pcap file made for the run with two FLEXlm clients is parsed down to the
 * client hello and sent the same way, and a file that is not a capture is skipped and removed without stopping the
 * others.
 */
package com.solderia.broker.flexlm.ipresolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    /** Connects to the port from the loopback address and sends a FLEXlm client hello: user and workstation. */
    static void hello(int port, String from, String user, String workstation) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName(from), 0);
                OutputStream out = socket.getOutputStream()) {
            out.write(("h\0" + "13" + user + "\0\0" + workstation + "\0").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(200);
        }
    }

    @Test
    void clientsCapturedByTcpdumpThenOfACaptureFileAreSentAndOtherFilesSkipped() throws Exception {
        Path work = Broker.workDir();
        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            Broker.start(receiver, "<Port portNumber=\"" + port + "\" type=\"FLEXlm\" monitorIP=\"true\" isWatchLicense=\"false\">"
                    + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"300\">echo lmstat</Command></Port>");
            Broker.await(Duration.ofSeconds(20), () -> Files.exists(work.resolve(IPResolver.CAPTURE_DIR).resolve("capture.pcap")));
            Thread.sleep(2000);
            hello(port, "127.0.0.2", "carol", "ws-carol");
            hello(port, "127.0.0.3", "dave", "ws-dave");

            JsonNode captured = new ObjectMapper().readTree(Broker.awaitMessage(received, "ipConnection", m -> true, Duration.ofSeconds(90)));
            assertEquals(port, captured.get("Port").asInt());
            assertEquals("127.0.0.2 carol ws-carol\n127.0.0.3 dave ws-dave\n", clients(captured));
        }

        Path capture = work.resolve(IPResolver.CAPTURE_DIR);
        try (InputStream in = getClass().getResourceAsStream("clients.pcap")) {
            Files.copy(in, capture.resolve("clients.pcap"));
        }
        Files.write(capture.resolve("notes.txt"), "not a capture\n".getBytes(StandardCharsets.UTF_8));
        JsonNode message = new ObjectMapper().readTree(Broker.awaitMessage(received, "ipConnection", m -> m.contains("ws-alice"), Duration.ofSeconds(40)));
        // the port the clients connected to in the capture
        assertEquals(18811, message.get("Port").asInt());
        assertEquals("localhost", message.get("ServerHost").asText());
        assertEquals("127.0.0.2 alice ws-alice\n127.0.0.3 bob ws-bob\n", clients(message));
        assertEquals("2026-12-18T03:58:27.562Z", message.get("ConnectionIpInfo").get(0).get("CapturedAtUtc").asText());
        Broker.await(Duration.ofSeconds(5), () -> !Files.exists(capture.resolve("clients.pcap")) && !Files.exists(capture.resolve("notes.txt")));
    }
}
