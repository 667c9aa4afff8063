/*
 * Job 13 on Windows, where the capture tool is nmcap and its files are Network Monitor captures: IPResolver built
 * as MainProgram builds it there (windows = true) reads a .cap file made for the run with two FLEXlm clients and
 * reports them with their capture times; a truncated .cap is skipped and removed.
 */
package com.solderia.broker.flexlm.ipresolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import project.configXml.LicenseServer;
import project.configXml.Port;
import project.messages.IPConnectionMessage;
import support.Broker;

class NetworkMonitorCaptureTest {

    @Test
    void clientsOfANetworkMonitorCaptureAreSent() throws Exception {
        // the header holds the local time of the capturing host, here one on UTC
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Path work = Broker.workDir();
        // the messages' header (broker id) comes from the config file
        Files.write(work.resolve("broker.xml"), "<BrokerConfiguration/>".getBytes(StandardCharsets.UTF_8));
        Path capture = Files.createDirectory(work.resolve(IPResolver.CAPTURE_DIR));
        try (InputStream in = getClass().getResourceAsStream("clients.cap")) {
            Files.copy(in, capture.resolve("clients.cap"));
        }
        Files.write(capture.resolve("cut.cap"), "GMBU\0\2".getBytes(StandardCharsets.US_ASCII));
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        IPResolver resolver = new IPResolver(List.of(new Port(new LicenseServer("localhost"), "FLEXlm", null, null, null, "18811")),
                executor, true, "localhost");
        List<Object> sent = new CopyOnWriteArrayList<>();
        resolver.addObserver((o, message) -> sent.add(message));
        resolver.start();
        try {
            Broker.await(Duration.ofSeconds(30), () -> !sent.isEmpty());
        } finally {
            executor.shutdownNow();
        }
        assertEquals(1, sent.size());
        String json = EntityUtils.toString(((IPConnectionMessage) sent.get(0)).asRestRequest("http://127.0.0.1:1").getEntity());
        assertEquals("127.0.0.4 carol ws-carol\n127.0.0.5 dave ws-dave\n", IPCaptureTest.clients(new ObjectMapper().readTree(json)));
        // the capture start of the header plus each frame's delta
        assertTrue(json.contains("\"CapturedAtUtc\" : \"2026-12-18T03:58:30.686Z\""), json);
        assertTrue(json.contains("\"CapturedAtUtc\" : \"2026-12-18T03:58:30.886Z\""), json);
        Broker.await(Duration.ofSeconds(5), () -> !Files.exists(capture.resolve("cut.cap")) && !Files.exists(capture.resolve("clients.cap")));
        // nmcap is missing here, so no capture runs; the resolver still stops, as a reconfigure stops it
        resolver.shutdown();
    }
}
