/*
 * Job 16, licence files: a receiver uploads a licence file (with reread; a wrong CRC is refused), resets the
 * licence files, and ends sessions: remove_license by handle and RemovePolicy (the user's next session too),
 * remove_few_licenses, and a session that stays is reported with RemoveLicenseDiagnostics.
 */
package project.externalcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import project.MessageBuffer;
import project.ReceiverMonitorThread;
import project.configXml.Receiver;
import project.messages.KeepAliveMessage;

import support.Broker;

class LicenseFilesTest {

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void aMessageSentWhileALicenceIsReReadIsHeldAndQueuedOnceAfterIt() throws Exception {
        Receiver receiver = new Receiver("http://127.0.0.1:" + Broker.freePort());
        MessageBuffer buffer = new MessageBuffer(receiver, Broker.workDir().toFile(), 10);
        ReceiverMonitorThread worker = new ReceiverMonitorThread(receiver, buffer, null);
        // Suspending the worker, as happens while a licence is re-read, makes update hold the
        // keep-alive message instead of putting it in the buffer, so the buffer stays empty.
        worker.suspend();
        worker.update(null, new KeepAliveMessage("host", "127.0.0.1", "1.0.0", "/", "17", "linux"));
        assertTrue(buffer.isEmpty());
        // continueSending releases the held message: exactly one entry reaches the buffer, since
        // after one remove peek returns null.
        worker.continueSending(null, null);
        assertNotNull(buffer.peek());
        buffer.remove();
        assertNull(buffer.peek());
    }

    @Test
    void licenseFileIsUploadedAndSessionsAreRemoved() throws Exception {
        Path work = Broker.workDir();
        Path license = work.resolve("license.dat");
        // The starting licence has feature f1 expiring in 2030 with a count of 4; the upload below
        // replaces it with a 2031 expiry and a count of 9.
        Files.write(license, "SERVER flexhost 001122334455 27000\nVENDOR vendor1\nFEATURE f1 vendor1 1.0 1-jan-2030 4 SIGN=0\n".getBytes());
        Path received = OnDemand.start(work);

        String newLicense = "SERVER flexhost 001122334455 27000\nVENDOR vendor1\nFEATURE f1 vendor1 1.0 1-jan-2031 9 SIGN=1\n";
        // The data attribute is "<path>:<content>"; the reread variant writes the content over the
        // file and then has the server re-read it.
        OnDemand.queue(received, 1, "upload_license_file_reread", "27000", "vendor1", Map.of("data", license + ":" + newLicense));
        // The content "x" does not match the given Crc 12345, so this upload is refused, and the
        // message quotes the expected CRC.
        OnDemand.queue(received, 2, "upload_license_file", "27000", "vendor1", Map.of("data", license + ":x", "Crc", "12345"));
        OnDemand.queue(received, 3, "reset_license_file", "27000", "vendor1");
        // Removal is asked for handle 101 with policy UserAndHost, which per the check below also
        // ends the same user's other session on the same workstation.
        OnDemand.queue(received, 4, "remove_license", "27000", "vendor1", Map.of("Feature", "f1", "Handle", "101", "Host", "flexhost",
                "userName", "alice", "workstation", "ws1", "display", "ws1", "policy", "UserAndHost"));
        // remove_few_licenses reads its attributes with lowercase keys, unlike remove_license.
        OnDemand.queue(received, 5, "remove_few_licenses", "27000", "vendor1", Map.of("feature", "f1", "handle", "201"));
        // Handle 301 is a session that is still active after removal, so command 6 ends in ERROR
        // even though the removal was attempted.
        OnDemand.queue(received, 6, "remove_license", "27000", "vendor1", Map.of("Feature", "f1", "Handle", "301", "Host", "flexhost",
                "userName", "carol", "workstation", "ws3", "policy", "UserAndHost"));

        assertEquals("OK", OnDemand.result(received, 1).get("status").asText());
        assertEquals(newLicense, Broker.read(license));
        // Waits for a licenseFiles message carrying the 2031 expiry, showing the re-read licence
        // is reported to the receiver.
        Broker.awaitMessage(received, "licenseFiles", m -> m.contains("1-jan-2031"), Duration.ofSeconds(30));
        assertTrue(OnDemand.result(received, 2).get("message").asText().contains("doesn't match expected CRC (12345)"));
        assertEquals("OK", OnDemand.result(received, 3).get("status").asText());
        // 101 as asked, then 102: alice's other session on ws1, started before the request
        assertEquals("license was removed. handle:102 feature:f1", OnDemand.result(received, 4).get("message").asText());
        assertEquals("OK", OnDemand.result(received, 5).get("status").asText());
        assertEquals("101\n102\n201\n301\n", Broker.read(work.resolve("lmstate/removed")));
        JsonNode stuck = OnDemand.result(received, 6);
        assertEquals("ERROR", stuck.get("status").asText());
        assertTrue(stuck.get("message").asText().contains("session is still active after trying to remove"));
    }
}
