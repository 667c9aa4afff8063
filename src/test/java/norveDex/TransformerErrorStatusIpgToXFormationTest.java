/*
 * Error paths of the command-output transformers (IPG Automotive to X-Formation): an empty or malformed output gives
 * the status the transformer sets; where the transformer sets none, it fails the transform (and with it the data
 * inquiry of that run, whose output goes to the receiver as it is) and the broker goes on.
 */
package norveDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Broker.newPort;
import static support.Broker.status;
import static support.Broker.transform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

import norveDex.transoft.TransoftHtmlParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import project.configXml.LogFile;
import project.configXml.Port;

/**
 * Feeds empty or malformed command output to the transformer of each LM type and checks how it
 * reacts. Each test builds a port with newPort and runs transform on it. For the one type whose
 * parser is built directly from the port, that parser's own transform is run instead. status then
 * reads the status from the resulting XML. Cases either expect an exact status text, a status with
 * the broker-failure prefix, an IOException, or any unchecked exception that ends the transform
 * before a report exists. The temporary folder only supplies a path for the usage log that one
 * test registers.
 */
class TransformerErrorStatusIpgToXFormationTest {

    /**
     * Per-test folder created by JUnit; here it only gives the usage log a file name.
     */
    @TempDir
    Path dir;

    /**
     * Rows are LM type, command output and expected status. Statuses containing &quot; show that
     * status returns the text as it is escaped inside the XML, so quoted parts are compared in
     * that form.
     */
    static Stream<Arguments> statuses() {
        return Stream.of(
                Arguments.of("IPG Automotive", "* CarMaker Version 12.0, SerialNo 1234, MaxUsers 99999999999", "For input string: &quot;99999999999&quot;"),
                Arguments.of("JetBrains", "{\"licenses\":[]}", "Index 1 out of bounds for length 1"),
                Arguments.of("Moldex3D", "<MDX3DLMUtil><License Host=\"27000@lichost\" Status=\"LICENSE SERVER DOWN\" "
                        + "CurrentTime=\"Wed 2025-10-01 12:00:00\"/></MDX3DLMUtil>", "LICENSE SERVER DOWN"),
                Arguments.of("OGI", "FEATURE OGI_Viewer\n  # out = 99999999999\n", "Error: For input string: &quot;99999999999&quot;"),
                Arguments.of("Transoft", "", "Empty input"),
                Arguments.of("Transoft", "<html>ActiveUsers</html>", "Missing report delimiter"));
    }

    @ParameterizedTest(name = "{0}: [{1}]")
    @MethodSource("statuses")
    void outputGivesTheStatusTheTransformerSets(String type, String output, String status) throws IOException {
        Port port = newPort(type);
        // Transoft's parser runs inside its data-inquiry implementation, not as the command's transformer
        String xml = "Transoft".equals(type) ? new TransoftHtmlParser(port).transform(output) : transform(port, output);
        // The XML itself is the failure message, so a mismatch shows the whole report that was
        // built.
        assertEquals(status, status(xml), xml);
    }

    @Test
    void uniSimOutputWithoutItsThreeSectionsGivesAFailureStatus() throws IOException {
        Port port = newPort("UniSim");
        // The port gets a usage log before transform runs. The log is named inside the temp folder
        // and has UTF-8 set on it.
        LogFile usageLog = new LogFile(dir.resolve("UniSim_Usage.log").toString(), port);
        usageLog.setCharset("UTF-8");
        port.addLogFile(usageLog);
        // Empty output must give a status that starts with the broker-failure prefix, rather than
        // throwing.
        assertTrue(status(transform(port, "")).startsWith("Broker failure: "));
    }

    @Test
    void vslmPageWithUnreadableClientTableFailsTheInquiry() {
        // A client-overview table whose rows hold a single cell must make transform throw
        // IOException, so no status is produced.
        assertThrows(IOException.class, () -> transform(newPort("VSLM"), "<h3>Client Overview</h3><table><tr><td>alice</td></tr></table>"));
    }

    /**
     * Each row is empty output, or output whose numbers, dates or layout cannot be read, such as a
     * month of 13 or a count written as a word.
     */
    static Stream<Arguments> malformed() {
        return Stream.of(
                Arguments.of("Juniper", "idp-sig  1  5  0  2026-13-45 00:00:00 UTC"),
                Arguments.of("Moldex3D", ""),
                Arguments.of("Oracle Enterprise Manager", "Package Name\n----\nTuning Pack   TRUE    2025-13-45 09:03:31   10.7.40.251   10.7.220.88"),
                Arguments.of("Razorcat", "Product: TESSY Version 4.3\nUsers: two out of 5"),
                Arguments.of("RE:Vision", "License #1\nCurrent clients: two"),
                Arguments.of("TASKING", "0a1b-2c3d  ctc v6.2 (lichost seats:5)"),
                Arguments.of("Tebis", "Session alice-ws1: softline, since 01.10.2025 09:00:00, HID [Free]"),
                Arguments.of("tNavigator", ""),
                Arguments.of("Tweak", "License 1: rv in use"),
                Arguments.of("VASTO", "Feature Name          VASTO_Pro\nTotal Licenses Issued five"),
                Arguments.of("X-Formation", ""));
    }

    @ParameterizedTest(name = "{0}: [{1}]")
    @MethodSource("malformed")
    void malformedOutputEndsTheTransformWithoutAReport(String type, String output) {
        Port port = newPort(type);
        // Only RuntimeException is asserted. Any unchecked failure passes, but a checked
        // IOException from transform would fail the test because it is not a subtype.
        assertThrows(RuntimeException.class, () -> transform(port, output));
    }
}
