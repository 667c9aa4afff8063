/*
 * LUM's denial filter as a LUM port creates it for its denial command: a denial record older than three times the
 * command's interval is dropped, a newer one and one without a time stamp are kept, the output's last record too.
 */
package norveDex.lum;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import project.configXml.COMMAND_KEY;
import project.configXml.LicenseServer;
import project.configXml.Port;

class LumDenialFilterTest {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("MMM dd yyyy h:mm:ss a", Locale.ENGLISH);

    private static String record(int sequence, String user, Integer secondsAgo) {
        return "Sequence     : " + sequence + "\n"
                + (secondsAgo == null ? "" : "Time Stamp   : " + LocalDateTime.now().minusSeconds(secondsAgo).format(STAMP) + " Event Subtype : 3\n")
                + "User Name    : " + user + "\n";
    }

    @Test
    void recordsOlderThanThreeIntervalsAreDropped() throws Exception {
        Port port = new Port(new LicenseServer("localhost"), "LUM", null, null, null, "1515");
        port.getCommandByKey(COMMAND_KEY.denial).setTimeInterval(100);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        try (OutputStream filter = port.createFilterFactory(COMMAND_KEY.denial).wrap(kept)) {
            filter.write(("Denial report\n" + record(1, "recent", 200) + record(2, "old", 400) + record(3, "unstamped", null))
                    .getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(kept.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(out.startsWith("Denial report\nSequence     : 1\n") && out.contains("User Name    : recent\n"), out);
        assertFalse(out.contains("Sequence     : 2") || out.contains(": old"), out);
        assertTrue(out.endsWith(record(3, "unstamped", null)), out);
    }
}
