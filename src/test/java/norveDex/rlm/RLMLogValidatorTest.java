/*
 * The RLM log validator as an RLM port applies it to a log path before it is saved: a report log (or no path) is
 * accepted; a missing file, a debug log and any other file are refused with a message saying why.
 */
package norveDex.rlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.LicenseServer;
import project.configXml.Port;

class RLMLogValidatorTest {

    @TempDir
    Path dir;

    private Optional<String> validate(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        if (content != null) {
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        }
        return new Port(new LicenseServer("localhost"), "RLM", null, null, null, "5053").validateLogFile(file.toString());
    }

    @Test
    void onlyAReportLogIsAccepted() throws Exception {
        assertEquals(Optional.empty(), validate("report.log", "\nISV: demo\nRLM Report Log Format 2.0\n"));
        assertEquals(Optional.empty(), new Port(new LicenseServer("localhost"), "RLM", null, null, null, "5053").validateLogFile(" "));
        assertTrue(validate("missing.log", null).get().endsWith("does not exist."));
        assertTrue(validate("debug.log", "03/03 09:15 (rlm) RLM License Server Version 15.1\nISV: demo\n").get().contains("is a RLM Debug Log"));
        assertTrue(validate("other.log", "hello\n").get().contains("is neither a valid RLM Report Log"));
    }
}
