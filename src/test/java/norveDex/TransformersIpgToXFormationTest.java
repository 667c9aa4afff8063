/*
 * Jobs 7 (IPG Automotive to X-Formation) and 5 (FLEXlm lmstat output): one broker started from its config with one
 * port per LM type, each data_inquiry pointed at a sample of the vendor's output. The receiver stand-in gets each
 * port's composite report with the features and users the transformer made from the sample, and the lmstat output
 * of a FLEXlm port without its reservations when the port asks for that. (Transoft's parser runs inside its
 * data-inquiry implementation: DataInquiryTest.)
 */
package norveDex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Broker.cat;
import static support.Broker.port;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import project.lmsettings.Registry;

import support.Broker;

/**
 * Runs one broker for the class, with a port per LM type, and checks the composite reports the
 * receiver gets. Each port's data_inquiry reads a sample with cat. start first prepares what the
 * transformers read besides their samples: a license file copied into the broker's folder, a
 * stored property for port 27003, and a denial file stamped with the current minute. It then
 * builds the config text with port and starts the broker. Tests wait up to 45 seconds for each
 * port's composite message in the receiver folder. Two ports read the same listing sample, one
 * with reservation filtering on, so the filtered and raw texts can be compared.
 */
class TransformersIpgToXFormationTest {

    /**
     * Upper bound on each wait for a port's message.
     */
    private static final Duration WAIT = Duration.ofSeconds(45);

    /**
     * Receiver folder that every test reads from.
     */
    private static Path received;

    @BeforeAll
    static void start() throws Exception {
        Path work = Broker.workDir();
        Path s = Paths.get(TransformersIpgToXFormationTest.class.getResource("/norveDex/transformers-b").toURI());
        Broker.Receiver receiver = Broker.startReceiver(work);
        received = receiver.folder();

        // the IPGLock listing names its license file relative to the broker's folder
        Files.copy(s.resolve("ipglock.lic"), work.resolve("ipglock.lic"));
        // the Juniper feature that connections count against, stored as the REST API stores it
        Registry.updateProperties("Juniper", 27003, Map.of("consumable.license", "ssl-vpn-sessions"));
        // an LM-X denial of this minute: denials older than the previous minute are not reported
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // The stamp is written as yyyy-MM-dd HH:mm from the current time. The denial is therefore
        // this minute's and still counts when the broker reports shortly after start.
        Files.write(work.resolve("xformation-denial.xml"), ("<CUSTOMSTAT VENDOR=\"ACME\"><USAGE FEATURE=\"solver\" TOTALLICENSES=\"2\" "
                + "USEDLICENSES=\"2\" DENIEDLICENSES=\"1\"><USER USERNAME=\"dave\" HOSTNAME=\"ws4\" DENIEDLICENSES=\"1\" CHECKOUTTIME=\""
                + now + "\"/></USAGE></CUSTOMSTAT>").getBytes(StandardCharsets.UTF_8));

        // Each port call appends one port's config: number, LM type, extra attributes,
        // data_inquiry command line, and child elements.
        StringBuilder ports = new StringBuilder();
        port(ports, 27001, "IPG Automotive", "", cat(s, "ipglock.txt"), "");
        // Two outputs separated by ' ;; ', both read by one data_inquiry.
        port(ports, 27002, "JetBrains", "", cat(s, "jetbrains-licenses.json") + " ;; " + cat(s, "jetbrains-tickets.json"), "");
        port(ports, 27003, "Juniper", "", cat(s, "juniper.txt"), "");
        port(ports, 27004, "Moldex3D", "", cat(s, "moldex3d.xml"), "");
        port(ports, 27005, "OGI", "", cat(s, "ogi.txt"), "");
        port(ports, 27006, "Oracle Enterprise Manager", "", cat(s, "oracle.txt"), "");
        port(ports, 27007, "Razorcat", "", cat(s, "razorcat.txt"), "");
        port(ports, 27008, "RE:Vision", "", cat(s, "revision.txt"), "");
        port(ports, 27009, "TASKING", "", cat(s, "tasking.txt"), "");
        // The extra attribute gives the day-first date pattern in which the sample's times are
        // written.
        port(ports, 27010, "Tebis", " datetimeFormat=\"dd.MM.yyyy HH:mm:ss\"", cat(s, "tebis.txt"), "");
        port(ports, 27011, "tNavigator", "", cat(s, "tnavigator.txt"), "");
        port(ports, 27013, "Tweak", "", cat(s, "tweak.txt"), "");
        // Three outputs, the last one a usage log, plus a LogFile element whose path lies under
        // the broker's work folder.
        port(ports, 27014, "UniSim", "", cat(s, "unisim-licenses.txt") + " ;; " + cat(s, "unisim-sessions.txt") + " ;; "
                + cat(s, "unisim-usage.log"), "<LogFile filePath=\"" + work.resolve("unisim/UniSim_Usage.log") + "\" type=\"other\" charset=\"UTF-8\"/>");
        port(ports, 27015, "VASTO", "", cat(s, "vasto.txt"), "");
        port(ports, 27016, "VSLM", "", cat(s, "vslm.html"), "");
        port(ports, 27017, "X-Formation", "", cat(s, "xformation.xml"), "");
        // Both ports read the same sample; filterFlexLMReservations is set only on 27018.
        port(ports, 27018, "FLEXlm", " filterFlexLMReservations=\"true\"", cat(s, "lmstat.txt"), "");
        port(ports, 27019, "FLEXlm", "", cat(s, "lmstat.txt"), "");
        // Reads the generated denial file instead of a sample.
        port(ports, 27027, "X-Formation", "", cat(work, "xformation-denial.xml"), "");
        Broker.start(receiver, ports.toString());
    }

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    /**
     * Besides feature and user names, some rows check derived attributes. These include an expiry
     * starting with 1, a total of -99, the borrowed flag, numberOfLics and lingerTime.
     */
    static Stream<Arguments> reports() {
        return Stream.of(
                Arguments.of(27001, new String[] {"name=\"CarMaker\"", "name=\"TruckMaker\"", "name=\"alice\"", "name=\"carol\"",
                        "expDateUtc=\"1"}),
                Arguments.of(27002, new String[] {"name=\"IntelliJ IDEA Ultimate\"", "name=\"PyCharm\"", "name=\"alice\"", "name=\"bob\""}),
                Arguments.of(27003, new String[] {"name=\"ssl-vpn-sessions\"", "name=\"idp-sig\"", "name=\"alice\"",
                        "name=\"bob\" workstation=\"10.0.0.12\" numberOfLics=\"2\""}),
                Arguments.of(27004, new String[] {"name=\"Solver\"", "name=\"Designer\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27005, new String[] {"name=\"OGI_Viewer\"", "name=\"OGI_Editor\"", "total=\"-99\"", "name=\"bob\" workstation=\"ws2\"",
                        "name=\"carol\" workstation=\"ws3\""}),
                Arguments.of(27006, new String[] {"name=\"Portal and Analytics\"", "name=\"Diagnostics Pack\"", "workstation=\"10.7.40.251\"",
                        "workstation=\"10.7.40.253\"", "workstation=\"10.7.40.255\""}),
                Arguments.of(27007, new String[] {"name=\"TESSY\"", "name=\"CTE\"", "name=\"bob\" workstation=\"ws2\"", "name=\"carol\""}),
                Arguments.of(27008, new String[] {"name=\"ReelSmartMotionBlur(Pro)\"", "name=\"Twixtor\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27009, new String[] {"name=\"ctc\"", "name=\"vx\"", "name=\"alice\"", "name=\"bob\"", "borrowed=\"true\""}),
                Arguments.of(27010, new String[] {"name=\"softline\"", "name=\"milling\"", "name=\"alice\"", "name=\"bob\" workstation=\"ws2\""}),
                Arguments.of(27011, new String[] {"name=\"tNav_Simulator\"", "name=\"tNav_Designer\"", "inUse=\"3\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27013, new String[] {"name=\"rv\"", "name=\"rvio\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27014, new String[] {"name=\"HxRTAsnsTool\"", "name=\"Moonlight\"", "name=\"alice\" workstation=\"ws1\"",
                        "name=\"bob\" workstation=\"ws2\""}),
                Arguments.of(27015, new String[] {"name=\"VASTO_Pro\"", "name=\"VASTO_Lite\"", "name=\"alice\"", "name=\"carol\"",
                        "name=\"dave\" workstation=\"ws4\" numberOfLics=\"1\" lingerTime"}),
                Arguments.of(27016, new String[] {"name=\"compact\"", "name=\"premium\"", "name=\"alice\"", "name=\"bob\""}),
                Arguments.of(27017, new String[] {"name=\"solver\"", "name=\"mesher\"", "name=\"alice\"", "name=\"carol\""}));
    }

    @ParameterizedTest(name = "port {0}")
    @MethodSource("reports")
    void compositeReportShowsFeaturesAndUsers(int port, String[] expected) {
        String data = report(port).path("LicenseOutput").path("Data").asText();
        // Every port in these rows has a transformer, so each report must carry status ok.
        assertTrue(data.contains("status=\"ok\""), data);
        for (String e : expected) {
            assertTrue(data.contains(e), e + " missing in " + data);
        }
    }

    @Test
    void xFormationDenialGoesIntoTheReportsLog() {
        // The denial appears in the log parts of the composite message, not in its license data.
        JsonNode log = report(27027).path("LogData").path("LogsParts");
        assertTrue(log.toString().contains("DENIED") && log.toString().contains("dave"), log.toString());
    }

    @Test
    void lmstatOutputLosesItsReservationsOnlyWhenThePortAsks() {
        String filtered = report(27018).path("LicenseOutput").path("Data").asText();
        assertFalse(filtered.contains("RESERVATION"), filtered);
        // in-use counts lowered by the reserved licenses; a version without users is left out
        assertTrue(filtered.contains("Users of CAD_A:  (Total of 10 licenses issued;  Total of 3 licenses in use)"), filtered);
        assertTrue(filtered.contains("Users of CAD_B:  (Total of 4 licenses issued;  Total of 1 license in use)"), filtered);
        // The user line must stay, while the version v2024.0, which has no users, is gone.
        assertTrue(filtered.contains("carol ws3") && !filtered.contains("v2024.0"), filtered);

        String raw = report(27019).path("LicenseOutput").path("Data").asText();
        // The unfiltered port keeps the reservation line and an unlowered in-use total of 6.
        assertTrue(raw.contains("\t3 RESERVATIONs for GROUP DESIGN") && raw.contains("Total of 6 licenses in use"), raw);
    }

    private static JsonNode report(int port) {
        // The filter accepts any composite message of the port.
        return Broker.awaitPortMessage(received, "composite", port, m -> true, WAIT);
    }
}
