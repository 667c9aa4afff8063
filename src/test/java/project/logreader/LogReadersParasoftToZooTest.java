/*
 * Job 9 (log-based types Parasoft to Zoo): one broker started from its config with one port per LM type, each
 * reading a sample log in the vendor's format. The session-tracking readers feed the port's LogBasedDataInquiry, so
 * the first composite report of each such port holds the session still open in its log (alice), not the returned one
 * (bob), nor one a restart line, the last daily reset or a malformed line leaves out (erin). The line readers start
 * at the end of their log; the lines appended while the broker runs go out as log parts of a later report, checkouts
 * as OUT and returns as IN lines (TASKING's reader passes denials only), beside what the port's transformer makes of
 * its command output.
 */
package project.logreader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Broker.dataInquiry;
import static support.Broker.logParts;
import static support.Broker.port;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import project.lmsettings.Registry;

import support.Broker;

class LogReadersParasoftToZooTest {

    private static final Duration WAIT = Duration.ofSeconds(100);
    /** The line readers' ports and their logs; the vendor writes a log's .add sample to it while the broker runs. */
    private static final Map<Integer, String> LINE_READER_LOGS = Map.of(29012, "tasking", 29013, "tnavigator", 29014, "tweak",
            29015, "unisim-usage", 29017, "vslm", 29019, "zoo");

    private static Path received;
    private static Path logs;

    @BeforeAll
    static void start() throws Exception {
        Path work = Broker.workDir();
        logs = work.resolve("logs-in");
        FileUtils.copyDirectory(Paths.get(LogReadersParasoftToZooTest.class.getResource("/project/logreader/readers-b").toURI()).toFile(),
                logs.toFile());
        // Venturis drops, on start, the events before the last daily reset: its sample is dated today and yesterday
        DateTimeFormatter day = DateTimeFormatter.ofPattern("ddMMyy");
        Path venturis = logs.resolve("venturis.log");
        Files.writeString(venturis, Files.readString(venturis).replace("YESTERDAY", LocalDate.now().minusDays(1).format(day))
                .replace("TODAY", LocalDate.now().format(day)));
        // the line readers' logs are empty at start (the UniSim usage log, the third command's output, is not)
        for (String log : LINE_READER_LOGS.values()) {
            if (!Files.exists(logs.resolve(log + ".log"))) {
                Files.createFile(logs.resolve(log + ".log"));
            }
        }
        // the RigView total, stored as the REST API stores a port's properties
        Registry.updateProperties("Peloton", 29002, Map.of("total.RigView", "5"));
        Broker.Receiver receiver = Broker.startReceiver(work);
        received = receiver.folder();

        Path t = Paths.get(LogReadersParasoftToZooTest.class.getResource("/norveDex/transformers-b").toURI());
        StringBuilder ports = new StringBuilder();
        ports.append(port(29001, "Parasoft", "", log("parasoft.log", "")));
        ports.append(port(29002, "Peloton", "", log("peloton.log", "")));
        ports.append(port(29003, "Phase2Phase", "", log("phase2phase.log", "")));
        ports.append(port(29004, "Presto", "", log("presto.log", " charset=\"UTF-16LE\"")));
        ports.append(port(29005, "ProSim", "", log("prosim.log", "")));
        ports.append(port(29006, "QPS", " commandPath=\"" + logs.resolve("qps") + "\"", log("qps/ProSeries/lease.log", "")));
        ports.append(port(29007, "Seisware", "", log("seisware.log", "")));
        ports.append(port(29008, "Siemens Polarion", "", log("polarion.log", "")));
        ports.append(port(29009, "SIMATIC ALM", "", log("simatic.log", "")));
        ports.append(port(29010, "Sparx", "", "<Vendor name=\"Sparx Systems\"><OptionFile path=\"" + logs.resolve("sparx-keystore.config")
                + "\"/></Vendor>" + log("sparx.log", " charset=\"UTF-16\" vendor=\"Sparx Systems\"")));
        ports.append(port(29011, "SparxPro", "", log("sparxpro.log", "")));
        ports.append(port(29012, "TASKING", "", dataInquiry("cat " + t.resolve("tasking.txt")) + log("tasking.log", "")));
        ports.append(port(29013, "tNavigator", "", dataInquiry("cat " + t.resolve("tnavigator.txt")) + log("tnavigator.log", "")));
        ports.append(port(29014, "Tweak", "", dataInquiry("cat " + t.resolve("tweak.txt")) + log("tweak.log", "")));
        ports.append(port(29015, "UniSim", "", dataInquiry("cat " + logs.resolve("unisim-licenses.txt") + " ;; cat " + logs.resolve("unisim-sessions.txt")
                + " ;; cat " + logs.resolve("unisim-usage.log")) + log("unisim/UniSim_Usage.log", " charset=\"UTF-8\"")));
        ports.append(port(29016, "Venturis", " licenseFilePath=\"" + logs.resolve("venturis.lic") + "\"",
                "<Vendor name=\"Venturis\"><OptionFile path=\"" + logs.resolve("venturis.opt") + "\"/></Vendor>" + log("venturis.log", "")));
        ports.append(port(29017, "VSLM", "", dataInquiry("cat " + t.resolve("vslm.html")) + log("vslm.log", " charset=\"UTF-8\"")));
        ports.append(port(29018, "Zetaware", "", log("cad_log.txt", "") + log("cam_log.txt", "")));
        ports.append(port(29019, "Zoo", "", dataInquiry("") + log("zoo.log", "")));
        Broker.start(receiver, ports.toString());

        // once each line reader has had its first run (UniSim's log is written by its first data inquiry), the
        // vendors write on
        for (Map.Entry<Integer, String> e : LINE_READER_LOGS.entrySet()) {
            report(e.getKey(), m -> true);
            Files.write(logs.resolve(e.getValue() + ".log"), Files.readAllBytes(logs.resolve(e.getValue() + ".add")), StandardOpenOption.APPEND);
        }
    }

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    static Stream<Arguments> sessionTrackingPorts() {
        return Stream.of(
                Arguments.of(29001, "name=\"cpptest\""),
                Arguments.of(29002, "name=\"RigView\" licenseType=\"Floating\" total=\"5\""),
                Arguments.of(29003, "name=\"basis\" licenseType=\"Floating\" total=\"5\" inUse=\"1\""),
                Arguments.of(29004, "name=\"PRESTO_AVA\""),
                Arguments.of(29005, "name=\"PROSIMPLUS\" productName=\"ProSimPlus\""),
                Arguments.of(29006, "name=\"ProSeries\" licenseType=\"Floating\" total=\"5\" inUse=\"1\""),
                Arguments.of(29007, "name=\"SeisWare\""),
                Arguments.of(29008, "name=\"ALM\" vendor=\"Siemens\" licenseType=\"Floating\" total=\"10\" inUse=\"1\""),
                // lines as the server writes them (with a sequence number), a stats line with a space before "User"
                Arguments.of(29008, "name=\"8WLC\" vendor=\"Siemens\" licenseType=\"NamedUser\" total=\"10\" inUse=\"1\"><user name=\"carol\""),
                Arguments.of(29009, "name=\"STEP7-PRO\" productName=\"STEP 7 Professional\""),
                // alice's checkout names no feature: the keystore's option file names the product
                Arguments.of(29010, "name=\"EA Corporate\" vendor=\"Sparx Systems\" licenseType=\"Floating\" total=\"5\" inUse=\"1\""),
                Arguments.of(29011, "name=\"EA Corporate\""),
                Arguments.of(29016, "name=\"VENT_CAD\" licenseType=\"Floating\" total=\"5\" inUse=\"1\""),
                Arguments.of(29018, "name=\"cad\" licenseType=\"Floating\" total=\"5\" inUse=\"1\""),
                // a feature log in the server's full line layout
                Arguments.of(29018, "name=\"cam\" licenseType=\"Floating\" total=\"3\" inUse=\"2\""));
    }

    @ParameterizedTest(name = "port {0}")
    @MethodSource("sessionTrackingPorts")
    void reportShowsTheSessionStillOpenInTheLog(int port, String feature) {
        String data = report(port, m -> true).path("LicenseOutput").path("Data").asText();
        assertTrue(data.contains("status=\"ok\"") && data.contains(feature), data);
        assertTrue(data.contains("<user name=\"alice\" workstation=\"") && data.contains("inUse=\"1\""), data);
        assertFalse(data.contains("\"bob\"") || data.contains("\"erin\""), data);
    }

    static Stream<Arguments> lineReaderPorts() {
        return Stream.of(
                Arguments.of(29012, "DENIED: \"ctc_compil\" bob@ws2  (No free seat)", "alice@"),
                Arguments.of(29013, "OUT: \"tNav_Simulator\" alice@ws1", "IN: \"tNav_Simulator\" alice"),
                Arguments.of(29014, "OUT: \"rv\" alice@ws1", "IN: \"rv\" alice"),
                Arguments.of(29015, "OUT: \"HxRTAsnsTool\" alice@ws1", "IN: \"HxRTAsnsTool\" alice"),
                Arguments.of(29017, "OUT: \"compact\" alice@ws1", "IN: \"compact\" alice"),
                Arguments.of(29019, "OUT: \"Product A\" alice@WS1", "IN: \"Product A\" alice"));
    }

    @ParameterizedTest(name = "port {0}")
    @MethodSource("lineReaderPorts")
    void linesAppendedToTheLogGoOutAsLogParts(int port, String line, String absent) {
        String logParts = logParts(report(port, m -> logParts(m).contains(line)));
        assertFalse(logParts.contains(absent), logParts);
        if (port != 29012) {
            assertTrue(logParts.contains("IN: \"" + line.split("\"")[1] + "\" bob@"), logParts);
        }
        if (port == 29015) {
            // UniSim's session list names alice only; her checkout in the usage log gives the session its feature
            String data = report(port, m -> logParts(m).contains(line)).path("LicenseOutput").path("Data").asText();
            assertTrue(data.contains("name=\"HxRTAsnsTool\"") && data.contains("name=\"alice\" workstation=\"ws1\""), data);
        }
    }

    private static JsonNode report(int port, java.util.function.Predicate<JsonNode> accepted) {
        return Broker.awaitPortMessage(received, "composite", port, accepted, WAIT);
    }

    private static String log(String file, String attributes) {
        return "<LogFile filePath=\"" + logs.resolve(file) + "\" type=\"other\"" + attributes + "/>";
    }
}
