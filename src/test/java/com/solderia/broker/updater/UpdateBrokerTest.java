/*
 * Job 19: update_broker downloads an update package (served on loopback), refuses one whose version is not newer,
 * and for a newer one starts the package's Updater.jar (the stand-in of stubs/updater, which records its call in
 * logs/updater.log) and keeps update-status.json for the report after the restart; at the start that report of a
 * previous update goes to its receiver.
 */
package com.solderia.broker.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import project.externalcommands.OnDemand;
import support.Broker;

class UpdateBrokerTest {

    private static HttpServer packages;

    @AfterAll
    static void stop() {
        Broker.stopAll();
        packages.stop(0);
    }

    @Test
    void newerPackageStartsUpdaterOlderIsRefused() throws Exception {
        Path work = Broker.workDir();
        Path updater = updaterJar(work.resolve("updater"));
        packages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        packages.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(work.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        packages.start();
        String url = "http://127.0.0.1:" + packages.getAddress().getPort() + "/";
        updatePackage(work.resolve("old.tar.gz"), "0.0.1", updater);
        updatePackage(work.resolve("new.tar.gz"), "99.0.0", updater);
        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        // left by the update of a previous run (command 1) to be reported after the restart
        new ObjectMapper().writeValue(work.resolve("update-status.json").toFile(), Map.of("currentVersion", "0.0.1",
                "newerVersion", "0.0.2", "onDemandCommandId", 1, "receiverUrl", "http://127.0.0.1:" + receiver.port()));
        Broker.start(receiver, "");

        assertEquals("OK", OnDemand.result(received, 1).get("status").asText());
        OnDemand.queue(received, 2, "update_broker", "", "", Map.of("data", url + "old.tar.gz"));
        OnDemand.queue(received, 3, "update_broker", "", "", Map.of("data", url + "new.tar.gz"));
        assertTrue(OnDemand.result(received, 2).get("message").asText().startsWith("There's no newer version available"));
        Path log = work.resolve("logs/updater.log");
        Broker.await(Duration.ofSeconds(40), () -> Files.exists(log) && Broker.read(log).contains("Updater stand-in called with "
                + "[./broker.sh, SoldeRiaBroker, " + work.resolve("update/update/broker-99.0.0") + "]"));
        assertEquals(3, new ObjectMapper().readTree(work.resolve("update-status.json").toFile()).get("onDemandCommandId").asInt());
    }

    /** Builds Updater.jar from the stand-in's source with javac and jar. */
    private static Path updaterJar(Path dir) {
        Path jar = dir.resolve("Updater.jar");
        assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", dir.resolve("classes").toString(),
                Broker.ROOT.resolve("stubs/updater/Updater.java").toString()));
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", jar.toString(), "Updater",
                "-C", dir.resolve("classes").toString(), "."));
        return jar;
    }

    /** An update package: broker-VERSION/ holding config.properties of that version and Updater.jar. */
    private static void updatePackage(Path file, String version, Path updater) throws Exception {
        Path content = Files.createDirectories(file.resolveSibling(version).resolve("broker-" + version));
        Files.write(content.resolve("config.properties"), ("version=" + version + "\nservice.name=SoldeRiaBroker\n").getBytes());
        Files.copy(updater, content.resolve("Updater.jar"));
        assertEquals(0, new ProcessBuilder("tar", "czf", file.toString(), "-C", content.getParent().toString(), content.getFileName().toString())
                .inheritIO().start().waitFor());
    }
}
