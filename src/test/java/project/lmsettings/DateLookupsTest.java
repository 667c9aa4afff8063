/*
 * The configurable-date lookups of the DSLS, Houdini, Tebis, Zoo and SIMATIC ALM types, as a port of each type
 * creates them: a sample date from the raw data_inquiry output or the first log file, or a message saying why
 * there is none.
 */
package project.lmsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;

class DateLookupsTest {

    @TempDir
    Path dir;

    /**
     * Creates a port of the given type on port 7100 and writes the sample output to a temp file
     * named after the type; the type's data_inquiry command is pointed at cat of that file, or,
     * for Zoo and for types without that command, the file becomes the port's log.
     */
    private Port port(String type, String output) throws IOException {
        Port port = new Port(new LicenseServer("localhost"), type, null, null, null, "7100");
        Path file = Files.write(dir.resolve(type + ".txt"), output.getBytes(StandardCharsets.UTF_8));
        Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
        // Zoo goes to the log branch even if it has a data_inquiry command, since its lookup takes
        // the date from the first log.
        if (!type.equals("Zoo") && dataInquiry != null) {
            dataInquiry.setCommandLine("cat " + file);
            // as the started broker joins it: the lookup must read the output before the transformer
            if (port.hasResultTransformer(COMMAND_KEY.data_inquiry)) {
                dataInquiry.setResultTransformer(port.createResultTransformer(COMMAND_KEY.data_inquiry));
            }
        } else {
            port.addLogFile(new LogFile(file.toString(), port));
        }
        return port;
    }

    /**
     * Checks first that the type reports a configurable date format, then runs the lookup the port
     * creates against that same port.
     */
    private String lookup(String type, String output) throws IOException {
        Port port = port(type, output);
        assertTrue(port.isDateFormatConfigurable());
        return port.createDateLookup().extractConfigurableDate(port);
    }

    @Test
    void dslsTakesTheFirstGrantTime() throws IOException {
        // Two grant lines: the first one's 'granted since' time is returned, not alice's 'last
        // used at' time or bob's later grant.
        assertEquals("Mar 3, 2025 9:15:00 AM", lookup("DSLS", "CATIA.Prd count: 5 inuse: 2\n"
                + " internal Id: a granted since: Mar 3, 2025 9:15:00 AM last used at: Mar 3, 2025 9:30:00 AM by user: alice\n"
                + " internal Id: b granted since: Mar 4, 2025 8:00:00 AM last used at: Mar 4, 2025 8:10:00 AM by user: bob\n"));
        // A feature line with no usage lines under it yields a message instead of a date.
        assertEquals("No usage found in DSLS output", lookup("DSLS", "CATIA.Prd count: 5 inuse: 0\n"));
        Port failing = port("DSLS", "");
        // cat of a file that doesn't exist fails, and the lookup reports the failure with the
        // 'Data Inquiry failed: ' prefix.
        failing.getCommandByKey(COMMAND_KEY.data_inquiry).setCommandLine("cat " + dir.resolve("missing"));
        assertTrue(failing.createDateLookup().extractConfigurableDate(failing).startsWith("Data Inquiry failed: "));
    }

    @Test
    void houdiniAndTebisTakeTheSessionStartOfTheRawOutput() throws IOException {
        // Houdini takes the time from the session line under the licence line; output with only
        // the licence line gives 'No active sessions found'.
        assertEquals("2025/03/03 09:15:00", lookup("Houdini", "Lic 3fa2:  5 \"Render 20.0\" Hosts  31-dec-2030 *\n"
                + "    1 by alice@ws-alice 2025/03/03 09:15:00\nNumber of licenses free: 4\n"));
        assertEquals("No active sessions found", lookup("Houdini", "Lic 3fa2:  5 \"Render 20.0\" Hosts  31-dec-2030 *\n"));
        // Tebis takes the 'since' time of the user line, returned in the output's own
        // day.month.year form.
        assertEquals("03.03.2025 09:15", lookup("Tebis", "Feature NC_Basic 3 2, total 5, x\n"
                + "  User alice ws01, since 03.03.2025 09:15, 1 license\n"));
        assertEquals("No active sessions found", lookup("Tebis", "Feature NC_Basic 3 2, total 5, x\n"));
    }

    @Test
    void zooAndSimaticTakeADateFromTheFirstLog() throws IOException {
        // a Zoo log's first row is checked through the REST API (BrokerConfigurationApiTest)
        assertEquals("No data line found in the log", lookup("Zoo", "Date,User,Feature\n"));
        // A date after the 'FR' prefix on the second line is found; in the next case the only date
        // is a bare one on the sixth line, after five other lines, and it is not found.
        assertEquals("2016/09/28 07:09:42", lookup("SIMATIC ALM", "SIMATIC ALM log\nFR 2016/09/28 07:09:42 license taken\n"));
        assertEquals("Date time not found", lookup("SIMATIC ALM", "a\nb\nc\nd\ne\n2016/09/28 07:09:42\n"));
        // A Zoo port to which no log file was added reports that none is configured instead of
        // failing.
        Port none = new Port(new LicenseServer("localhost"), "Zoo", null, null, null, "7100");
        assertEquals("No log files configured", none.createDateLookup().extractConfigurableDate(none));
    }
}
