/*
 * Job 17, files: fetch_file uploads a file of a configured port (multipart) and refuses any other file; send_logs
 * uploads a zip of the broker's log files, which the broker writes to logs/.
 */
package project.externalcommands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

/**
 * Starts a broker with FLEXlm port 27000 and asks, through three queued commands, for two files
 * and the log archive.
 */
class FetchFileAndLogsTest {

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void fileAndLogsAreUploaded() throws Exception {
        Path work = Broker.workDir();
        Path license = work.resolve("license.dat");
        // The licence file is written before the broker starts, because flexPort sets the port's
        // licenseFilePath to work/license.dat; that makes it a file of the configured port.
        Files.write(license, "SERVER flexhost 001122334455 27000\nVENDOR vendor1\n".getBytes());
        Path received = OnDemand.start(work);

        OnDemand.queue(received, 1, "fetch_file", "27000", "", Map.of("data", license.toString()));
        // config.properties sits in the same folder but is not a file of the port, so this fetch
        // must come back as ERROR.
        OnDemand.queue(received, 2, "fetch_file", "27000", "", Map.of("data", work.resolve("config.properties").toString()));
        OnDemand.queue(received, 3, "send_logs", "", "");

        assertEquals("OK", OnDemand.result(received, 1).get("status").asText());
        Path uploaded = received.resolve("uploads/1/license.dat");
        // An OK result can arrive before the multipart upload is stored, so the test polls for up
        // to 30 seconds.
        Broker.await(Duration.ofSeconds(30), () -> Files.exists(uploaded));
        assertArrayEquals(Files.readAllBytes(license), Files.readAllBytes(uploaded));
        assertEquals("ERROR", OnDemand.result(received, 2).get("status").asText());
        assertEquals("OK", OnDemand.result(received, 3).get("status").asText());
        File logs = received.resolve("uploads/3").toFile();
        // list() returns null while the folder does not exist yet, hence the null check before
        // counting files.
        Broker.await(Duration.ofSeconds(30), () -> logs.list() != null && logs.list().length > 0);
        // The zip's name is not known, so the first file in the folder is opened; it must hold a
        // non-empty broker-service.log.
        try (ZipFile zip = new ZipFile(logs.listFiles()[0])) {
            assertTrue(zip.getEntry("broker-service.log").getSize() > 0);
        }
    }
}
