/*
 * Jobs 5, 6 and 9 (log readers): the broker started with one port of each log-reading LM type, each port's log a
 * sample in which alice still holds a licence and bob has returned his. Session-tracking types rebuild the sessions
 * from the log at start and report alice alone in their data; line-transforming types (and the FLEXlm debug log,
 * the CodeMeter denial log and a plain "other" log) send the log lines as log parts, next to their command's data.
 * Those readers start at the end of a log they have no marker for, so their markers are set to the log's start,
 * as a restart after reading nothing leaves them. A port whose log file is missing still reports.
 */
package project.logreader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

class LogReadersBrokerTest {

    private static final String SAMPLES = "/project/logreader/";
    private static final String[] SAMPLE_FILES = {"aescripts.log", "altium.log", "canvas.log", "comos/2024/03/workload.log",
            "comos-snapshot.txt", "coscom.log", "creo.log", "creo.lic", "datamine.csv", "dslscloud.log", "dslscloud-usage.txt",
            "esprit.log", "esprit.lic", "geovia.log", "geovia-status.txt", "hardlock.log", "helios.log", "infograph.log",
            "innovyze.csv", "ipglock.log", "ipglock-products.txt", "jazz.csv", "l3harris.log", "lexfloat.log", "limelm.log",
            "mlicadmin.log", "mlicadmin-license.xml", "lmgrd.log", "codemeter.log", "other.log"};
    private static final ObjectMapper JSON = new ObjectMapper();

    private static Path logs;

    /** What the first report of a port must show: in its data (or lack), and in its log parts. */
    private static final class Expect {
        final int port;
        final String dataHas;
        final String dataHasNot;
        final String[] logsHave;
        final String logsHaveNot;

        Expect(int port, String dataHas, String dataHasNot, String logsHaveNot, String... logsHave) {
            this.port = port;
            this.dataHas = dataHas;
            this.dataHasNot = dataHasNot;
            this.logsHave = logsHave;
            this.logsHaveNot = logsHaveNot;
        }
    }

    private static final String ALICE = "user name=\"alice\"";
    private static final String BOB = "user name=\"bob\"";

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void eachPortReportsTheSessionsItsLogImplies() throws Exception {
        Path work = Broker.workDir();
        logs = work.resolve("logs");
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        for (String name : SAMPLE_FILES) {
            Path target = logs.resolve(name);
            Files.createDirectories(target.getParent());
            // Innovyze rebuilds only the sessions of the last week
            String text = new String(getClass().getResourceAsStream(SAMPLES + name).readAllBytes(), StandardCharsets.UTF_8);
            Files.write(target, text.replace("@DATE@", yesterday).getBytes(StandardCharsets.UTF_8));
        }
        int[] lineReaderPorts = {5004, 5008, 5010, 5015, 27000, 22350, 5099};
        String[] lineReaderLogs = {"comos/2024/03/workload.log", "dslscloud.log", "geovia.log", "ipglock.log", "lmgrd.log",
                "codemeter.log", "other.log"};
        for (int i = 0; i < lineReaderPorts.length; i++) {
            markStart(lineReaderPorts[i], logs.resolve(lineReaderLogs[i]).toFile());
        }

        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        Broker.start(receiver, port(5001, "aescripts", "", null, "aescripts.log")
                + port(5002, "Altium Primary Server", "", null, "altium.log")
                + port(5003, "Canvas", "", null, "canvas.log")
                + port(5004, "COMOS", "", "cat " + logs.resolve("comos-snapshot.txt"), "comos/2024/03/workload.log")
                + port(5005, "COSCOM", "", null, "coscom.log")
                + port(5006, "CREO", lic("creo.lic"), "echo ptcstatus", "creo.log")
                + port(5007, "Datamine", "", null, "datamine.csv")
                + port(5008, "DSLS Cloud", "", "cat " + logs.resolve("dslscloud-usage.txt"), "dslscloud.log")
                + port(5009, "ESPRIT", lic("esprit.lic"), null, "esprit.log")
                + port(5010, "GEOVIA", "", "cat " + logs.resolve("geovia-status.txt"), "geovia.log")
                + port(5011, "Hardlock", "", null, "hardlock.log")
                + port(5012, "Helios", "", null, "helios.log")
                + port(5013, "Infograph", "", null, "infograph.log")
                + port(5014, "Innovyze", "", null, "innovyze.csv")
                + port(5015, "IPG Automotive", "", "cat " + logs.resolve("ipglock-products.txt"), "ipglock.log")
                + port(5016, "JAZZ", "", null, "jazz.csv")
                + port(5017, "L3Harris", "", null, "l3harris.log")
                + port(5018, "LexFloat", "", null, "lexfloat.log")
                + port(5019, "LimeLM", "", null, "limelm.log")
                + port(5020, "MLicAdmin", lic("mlicadmin-license.xml"), null, "mlicadmin.log")
                + port(27000, "FLEXlm", "", "echo lmstat output", "lmgrd.log", " type=\"debug\"")
                + port(22350, "CodeMeter", "", "echo cmu server list", "codemeter.log")
                + port(5099, "other", "", "echo other inquiry", "other.log")
                + port(5098, "aescripts", "", null, "missing.log"));

        List<Expect> expected = new ArrayList<>(List.of(
                new Expect(5001, ALICE, BOB, null),
                new Expect(5002, ALICE, BOB, null),
                new Expect(5003, ALICE, BOB, null),
                // the snapshot names the user, the workload log gives the workstation
                new Expect(5004, "user name=\"alice\" workstation=\"10.0.0.5\"", BOB, null,
                        "OUT: \"COMOS_Base\" alice@10.0.0.5", "IN: \"COMOS_Base\" bob@10.0.0.6"),
                new Expect(5005, ALICE, BOB, null),
                new Expect(5006, ALICE, BOB, null),
                new Expect(5007, ALICE, BOB, null),
                new Expect(5008, ALICE, BOB, null, "OUT: \"CATIA_MD2\" alice@pc1", "IN: \"CATIA_MD2\" bob@pc2"),
                new Expect(5009, ALICE, BOB, null),
                new Expect(5010, ALICE, BOB, null, "OUT: \"GEMS\" alice@pc1", "IN: \"GEMS\" bob@pc2"),
                new Expect(5011, ALICE, BOB, null),
                new Expect(5012, "user name=\"Alice A\"", "user name=\"Bob B\"", null),
                new Expect(5013, ALICE, BOB, null),
                new Expect(5014, ALICE, BOB, null),
                new Expect(5015, ALICE, BOB, null, "OUT: \"CarMaker\" alice@pc1", "IN: \"CarMaker\" bob@pc2"),
                new Expect(5016, ALICE, BOB, null),
                // the total comes from the JSON block the server logged
                new Expect(5017, "total=\"5\" inUse=\"1\" additionalKey=\"f1\"><user name=\"alice\"", BOB, null),
                // LexFloat knows clients by address only
                new Expect(5018, "workstation=\"10.0.0.5\"", "workstation=\"10.0.0.6\"", null),
                new Expect(5019, ALICE, BOB, null),
                // the licence file gives the count; a check-out of a licence no file defines is left out, later ones count
                new Expect(5020, "total=\"3\" inUse=\"2\"", BOB, null),
                // the lmstat output goes along only while the debug log is recent, so it is left unchecked
                new Expect(27000, null, null, null, "OUT: \"solver\" alice@pc1", "IN: \"solver\" bob@pc2"),
                new Expect(22350, null, null, "access granted", "(NO MORE LICENSES) bob@pc2"),
                new Expect(5099, "other inquiry", null, null, "bob checked in widget"),
                new Expect(5098, "status=\"ok\"", "<feature", null)));

        for (Expect e : expected) {
            String message = Broker.awaitMessage(received, "composite", m -> portOf(m).equals(String.valueOf(e.port)),
                    Duration.ofSeconds(60));
            JsonNode json = JSON.readTree(message);
            String data = json.path("LicenseOutput").path("Data").asText(null);
            String logParts = Broker.logParts(json);
            String where = "port " + e.port + ": " + message;
            if (e.dataHas != null) {
                assertNotNull(data, where);
                assertTrue(data.contains(e.dataHas), where);
            }
            if (e.dataHasNot != null) {
                assertFalse(data.contains(e.dataHasNot), where);
            }
            for (String line : e.logsHave) {
                assertTrue(logParts.contains(line), where);
            }
            if (e.logsHaveNot != null) {
                assertFalse(logParts.contains(e.logsHaveNot), where);
            }
        }
    }

    private static String port(int number, String type, String attributes, String command, String log) {
        return port(number, type, attributes, command, log, "");
    }

    private static String port(int number, String type, String attributes, String command, String log, String logAttributes) {
        return Broker.port(number, type, attributes, (command == null ? "" : Broker.dataInquiry(command))
                + "<LogFile filePath=\"" + logs.resolve(log) + "\" vendor=\"acme\" charset=\"UTF-8\"" + logAttributes + "/>");
    }

    private static String lic(String name) {
        return " licenseFilePath=\"" + logs.resolve(name) + "\"";
    }

    private static String portOf(String message) {
        try {
            return JSON.readTree(message).path("ServerInfo").path("Port").asText();
        } catch (Exception e) {
            return "";
        }
    }

    /** The marker a reader leaves when it has read nothing of its log yet. */
    private static void markStart(int port, File log) throws Exception {
        File marker = new File("markerfiles", String.format("localhost_%s_%s.brmrk", port, log.getName()));
        marker.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(marker)) {
            LogReader.xStream.toXML(new LogReader.DatePositionHolder(new Date(), 0, 0, 0, log.getAbsolutePath()), out);
        }
    }
}
