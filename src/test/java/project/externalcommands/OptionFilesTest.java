/*
 * Job 16, option files: a receiver saves a vendor's options file (backup, write, reread), has the broker watch it
 * (the file is then sent), stop watching it and reset it; the watch switches are kept in broker.xml.
 */
package project.externalcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

/**
 * One broker with vendor1's options file; the test checks the file's content, its backup folder
 * and the enabled flag the broker writes to broker.xml.
 */
class OptionFilesTest {

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void optionsFileIsSavedWatchedAndReset() throws Exception {
        Path work = Broker.workDir();
        // The options file gets content before the broker starts; flexPort sets work/backup as its
        // backup folder.
        Files.write(work.resolve("vendor1.opt"), "INCLUDE f1 USER alice\n".getBytes());
        Path received = OnDemand.start(work);

        // The data attribute holds the whole new content of the options file, which replaces the
        // old one after a backup.
        OnDemand.queue(received, 1, "save_option_file", "27000", "vendor1", Map.of("data", "INCLUDE f1 USER bob\n"));
        OnDemand.queue(received, 2, "enable_option_file", "27000", "vendor1");
        assertEquals("File saved successfully", OnDemand.result(received, 1).get("message").asText());
        assertEquals("INCLUDE f1 USER bob\n", Broker.read(work.resolve("vendor1.opt")));
        // Exactly one backup is expected: the old content, saved once before the write.
        assertEquals(1, work.resolve("backup").toFile().list().length);
        assertEquals("OK", OnDemand.result(received, 2).get("status").asText());
        // The (?s) flag lets .* cross line breaks, so the regex finds an OptionFile element
        // carrying enabled="true" anywhere in broker.xml.
        assertTrue(Broker.read(work.resolve("broker.xml")).matches("(?s).*<OptionFile[^>]* enabled=\"true\".*"));
        // While the file is watched, its content is sent to the receiver as an optionFiles
        // message, here the content saved by command 1.
        Broker.awaitMessage(received, "optionFiles", m -> m.contains("INCLUDE f1 USER bob"), Duration.ofSeconds(30));

        // stop_watch_option_file flips the same attribute to enabled="false", checked in
        // broker.xml below.
        OnDemand.queue(received, 3, "stop_watch_option_file", "27000", "vendor1");
        // Only reset_option_file's OK status is checked; what the file holds afterwards is not.
        OnDemand.queue(received, 4, "reset_option_file", "27000", "vendor1");
        assertEquals("OK", OnDemand.result(received, 3).get("status").asText());
        assertTrue(Broker.read(work.resolve("broker.xml")).matches("(?s).*<OptionFile[^>]* enabled=\"false\".*"));
        assertEquals("OK", OnDemand.result(received, 4).get("status").asText());
    }
}
