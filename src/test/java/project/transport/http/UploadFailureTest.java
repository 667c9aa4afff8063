/*
 * A file upload (fetch_file, send_logs) that the receiver rejects is reported back as the command's error result,
 * worded by UploadFailureMessage, and the temporary file is removed.
 */
package project.transport.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import project.BrokerMessage;
import project.configXml.ConfigFile;
import project.configXml.Receiver;
import project.messages.FileFetchMessage;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;
import support.Broker;

class UploadFailureTest {

    @Test
    void rejectedUploadIsReportedAsTheCommandsError() throws Exception {
        Path work = Broker.workDir();
        // A config holding only a broker id is loaded before the transport or any message is
        // built.
        Files.write(work.resolve("broker.xml"), "<BrokerConfiguration><brokerId>b1</brokerId></BrokerConfiguration>".getBytes());
        ConfigFile.Instance(work.resolve("broker.xml").toString());
        AtomicReference<String> result = new AtomicReference<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request whose path ends in /files counts as an upload and gets 413; every other
        // request gets 200, and its body is kept as the command's result.
        receiver.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean upload = exchange.getRequestURI().getPath().endsWith("/files");
            if (!upload) {
                result.set(body);
            }
            exchange.sendResponseHeaders(upload ? 413 : 200, -1);
            exchange.close();
        });
        receiver.start();
        AtomicInteger failures = new AtomicInteger();
        // 1024 zero bytes, small enough to show as 0.0 MB in the rejection text.
        Path file = Files.write(work.resolve("broker-logs.zip"), new byte[1024]);
        try {
            Transport transport = new Transport(OpenLmTransport.createTransport(new Receiver("http://127.0.0.1:" + receiver.getAddress().getPort())),
                    new FailureCounter() {
                        @Override
                        public void failed() {
                            failures.incrementAndGet();
                        }
                    });
            // A fetch result for command id 7 on localhost:27000 whose own status is OK; the
            // rejected upload must turn that into ERROR.
            transport.send(new BrokerMessage(new FileFetchMessage(file.toFile(), "localhost", "27000", "7", "OK", null)));
            // Waits both for the follow-up result and for the temporary file to be deleted.
            Broker.await(Duration.ofSeconds(30), () -> result.get() != null && !Files.exists(file));
        } finally {
            receiver.stop(0);
        }
        // (?s) lets .* span line breaks, and " ?" allows either JSON spacing around colons. The
        // size is 1024 / 1048576 = 0.0009765625 MB, which shows as 0.0 at one decimal.
        assertTrue(result.get().matches("(?s).*\"commandId\" ?: ?\"7\".*\"message\" ?: ?\"Upload rejected by Broker Hub: HTTP 413 "
                + "\\(file too large: 0.0 MB\\)\".*\"status\" ?: ?\"ERROR\".*"), result.get());
        // The rejected upload is counted as exactly one failure.
        assertEquals(1, failures.get());
    }
}
