/*
 * Jobs 6 and 7 (AbsInt to Intergraph, and the raw-output types RLM, DSLS, LUM, CodeMeter): one broker started
 * from its config with one port per LM type, each data_inquiry pointed at a sample of the vendor's output. The
 * receiver stand-in gets each port's composite report with the features and users made from the sample, the
 * LUM denial command's output through its filter, and the FlexNet Embedded allocations (XML reservations
 * from the command, JSON reservation groups from a REST stand-in) as JSON.
 */
package norveDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Broker.cat;
import static support.Broker.command;
import static support.Broker.port;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import support.Broker;

/**
 * Starts one broker for the whole class, with a port per LM type. Each port's data_inquiry runs
 * cat over a sample file. start writes generated inputs: a denial listing stamped with the current
 * time, and a truncated XML file. It also starts a local HTTP server for reservation groups,
 * builds every port's config text with port, and starts the broker. Each test then waits up to 45
 * seconds in the receiver folder for one port's composite or externalCommand message and inspects
 * its Data text. stop shuts down the broker and then the HTTP server.
 */
class TransformersAbsIntToIntergraphTest {

    /**
     * One Jackson mapper, shared, for parsing the allocations output that arrives as JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Upper bound on each wait for a receiver message. Messages only appear after the broker has
     * run the port's commands.
     */
    private static final Duration WAIT = Duration.ofSeconds(45);

    /**
     * Local HTTP server that answers the allocations command of port 27010. It is started in start
     * and stopped in stop.
     */
    private static HttpServer fneApi;
    /**
     * Folder where the receiver stores incoming messages; awaitPortMessage reads from it.
     */
    private static Path received;

    @BeforeAll
    static void start() throws Exception {
        Path work = Broker.workDir();
        // Samples are found on the test classpath and turned into a file-system path, so cat can
        // read them.
        Path s = Paths.get(TransformersAbsIntToIntergraphTest.class.getResource("/norveDex/transformers-a").toURI());
        Broker.Receiver receiver = Broker.startReceiver(work);
        received = receiver.folder();
        // The server must run before the ports are built, because the allocations command line
        // embeds its port number.
        fneApi = startFneApi();

        // two denials within the window (3 x 60 s) and one long past; a record is written when the next starts
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("MMM dd yyyy h:mm:ss a", Locale.ENGLISH);
        String now = LocalDateTime.now().format(stamp);
        // The trailing Sequence 4 line has no record of its own. It closes record 3, because a
        // record is only written when the next one starts.
        Files.write(work.resolve("lum-denial.txt"), ("Sequence     : 1\nTime Stamp   : " + now + " Event Subtype : denial\n User: alice\n"
                + "Sequence     : 2\nTime Stamp   : Jan 02 2020 9:00:00 AM Event Subtype : denial\n User: olduser\n"
                + "Sequence     : 3\nTime Stamp   : " + now + " Event Subtype : denial\n User: bob\nSequence     : 4\n")
                .getBytes(StandardCharsets.UTF_8));
        // Truncated XML for port 27031. Its transformer cannot read it, so the raw text must reach
        // the receiver.
        Files.write(work.resolve("malformed.xml"), "<alm/".getBytes(StandardCharsets.UTF_8));

        // Each port call appends one port's config: number, LM type, extra attributes,
        // data_inquiry command line, and extra child elements such as commands or log files.
        StringBuilder ports = new StringBuilder();
        port(ports, 27001, "AbsInt", "", cat(s, "absint.xml"), "");
        port(ports, 27002, "ASH WARE", "", cat(s, "ashware.txt"), "");
        port(ports, 27003, "CADMATIC", "", cat(s, "cadmatic.html"), "");
        // ' ;; ' separates several command lines within one data_inquiry, so this type gets more
        // than one output to build its report from.
        port(ports, 27004, "Chaos", "", cat(s, "chaos-status.json") + " ;; " + cat(s, "chaos-sessions.json"), "");
        port(ports, 27005, "COMOS", "", cat(s, "comos-features.txt") + " ;; " + cat(s, "comos-users.txt"),
                log(s.resolve("comos/users/2025/03/workload01.log")));
        // Here data_inquiry only echoes a word. The expected features and users can only come from
        // the license file and log file this port is given.
        port(ports, 27006, "CREO", lic(s.resolve("creo.lic")), "echo ptcstatus", log(s.resolve("creo/CREOLogFile.txt")));
        port(ports, 27007, "DSLS Cloud", "", cat(s, "dslscloud.txt"), "");
        port(ports, 27008, "DUG Insight", lic(s.resolve("dug.lic")), cat(s, "dug.html"), "");
        port(ports, 27009, "ETAP", "", cat(s, "etap.csv"), "");
        // Three data_inquiry outputs, an on-demand sub_inquiry whose command line ends with a
        // {$clientid} placeholder before .json, and a periodic allocations command calling the
        // local server.
        port(ports, 27010, "FlexNet Embedded JSON", "", cat(s, "fne-health.json") + " ;; " + cat(s, "fne-features.json") + " ;; "
                + cat(s, "fne-clients.json"), command("sub_inquiry", "ON_DEMAND", cat(s, "fne-client") + "{$clientid}.json")
                + command("allocations", "PERIODIC", "http://127.0.0.1:" + fneApi.getAddress().getPort() + "/api/1.0/reservationgroups"));
        // The reservations come from a sample XML file, yet the output that is sent must be JSON;
        // allocationsAreSentAsJson checks this.
        port(ports, 27011, "FlexNet Embedded XML", "", cat(s, "fne-health.json"), command("allocations", "PERIODIC", cat(s, "fne-reservations.xml")));
        port(ports, 27012, "GEOVIA", "", cat(s, "geovia.txt"), "");
        port(ports, 27013, "HHWU", "", cat(s, "hhwu.xml"), "");
        port(ports, 27014, "Houdini", "", cat(s, "houdini.txt"), "");
        port(ports, 27015, "Infor", lic(s.resolve("infor.lic")), cat(s, "infor.txt"), "");
        port(ports, 27016, "Intergraph", "", cat(s, "intergraph.json"), "");
        port(ports, 27017, "RLM", "", cat(s, "rlm.txt"), "");
        port(ports, 27018, "DSLS", "", cat(s, "dsls.txt"), "");
        // The periodic denial command reads the generated listing, so the time filter can be
        // checked against records of known age.
        port(ports, 27019, "LUM", "", cat(s, "lum.txt"), command("denial", "PERIODIC", cat(work, "lum-denial.txt")));
        port(ports, 27020, "CodeMeter", "", cat(s, "codemeter.txt"), "");
        port(ports, 27031, "AbsInt", "", cat(work, "malformed.xml"), "");
        // The whole config text is handed over at once, so all ports exist when the broker starts.
        Broker.start(receiver, ports.toString());
    }

    @AfterAll
    static void stop() {
        Broker.stopAll();
        // Delay 0 closes the server at once, without waiting for exchanges in progress.
        fneApi.stop(0);
    }

    /**
     * Each row is a port and snippets its report must contain. For the transformer ports these are
     * XML attributes; for the raw-output ports from 27017 on they are lines of plain text.
     */
    static Stream<Arguments> reports() {
        return Stream.of(
                Arguments.of(27001, new String[] {"name=\"a3.ppc\"", "name=\"a3.arm\"", "name=\"Alice Smith\"", "name=\"Bob Jones\""}),
                Arguments.of(27002, new String[] {"name=\"eTPU2 pIde\"", "name=\"eTpuEtec\"", "workstation=\"10.0.0.11\"", "workstation=\"10.0.0.13\""}),
                Arguments.of(27003, new String[] {"name=\"Plant Modeller\"", "name=\"Outfitting\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27004, new String[] {"name=\"vray\"", "name=\"corona\"", "workstation=\"ws-alice\"", "workstation=\"ws-carol\""}),
                Arguments.of(27005, new String[] {"name=\"PlantDesign\"", "name=\"PipingIso\"", "name=\"bob\" workstation=\"10.0.0.12\""}),
                Arguments.of(27006, new String[] {"name=\"PROE_Engineer\"", "name=\"PROE_Design\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27007, new String[] {"name=\"CATIA_MDE\"", "name=\"ENOVIA_VPM\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27008, new String[] {"name=\"insight_pro\"", "name=\"insight_viewer\"", "name=\"alice\"", "name=\"bob\""}),
                Arguments.of(27009, new String[] {"name=\"ETAPS\"", "inUse=\"2\"", "name=\"alice\"", "name=\"bob\""}),
                Arguments.of(27010, new String[] {"name=\"solver\"", "name=\"viewer\"", "workstation=\"ws-alice\"", "workstation=\"001122334455\""}),
                Arguments.of(27012, new String[] {"name=\"Surpac\"", "name=\"Minesched\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27013, new String[] {"name=\"HWPartner\"", "name=\"HWViewer\"", "name=\"alice\"", "name=\"bob\""}),
                Arguments.of(27014, new String[] {"name=\"Houdini-Master\"", "name=\"Render\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27015, new String[] {"name=\"M3 Business Engine\"", "name=\"M3 Analytics\"", "name=\"alice\"", "name=\"carol\""}),
                Arguments.of(27016, new String[] {"name=\"SmartPlant 3D\"", "name=\"CADWorx\"", "name=\"alice\"", "name=\"bob\""}),
                Arguments.of(27017, new String[] {"demo solver v1.0: alice@ws-alice", "demo viewer v2.0: bob@ws-bob"}),
                Arguments.of(27018, new String[] {"by user: alice on host: ws-alice", "by user: bob on host: ws-bob"}),
                Arguments.of(27019, new String[] {"Product Name: CATIA", "User: alice", "User: bob"}),
                Arguments.of(27020, new String[] {"\"Designer\": 5 licenses", "User alice on ws-alice", "User bob on ws-bob"}));
    }

    @ParameterizedTest(name = "port {0}")
    @MethodSource("reports")
    void compositeReportShowsFeaturesAndUsers(int port, String[] expected) {
        // The report is a string inside the JSON message, under LicenseOutput and then Data.
        String data = report(port).path("LicenseOutput").path("Data").asText();
        if (port < 27017) { // the transformers' ports; from 27017 on the raw-output types
            assertTrue(data.contains("status=\"ok\""), data);
        }
        for (String e : expected) {
            assertTrue(data.contains(e), e + " missing in " + data);
        }
    }

    @Test
    void revokedEtapSessionIsGone() {
        // The sample's session for this user must not appear in the report, while other users from
        // the same sample do.
        assertFalse(report(27009).path("LicenseOutput").path("Data").asText().contains("carol"));
    }

    @Test
    void unreadableOutputReachesTheReceiverAsItIs() {
        // The transformer failed on this port, so Data holds the command output exactly as cat
        // printed it.
        assertEquals("<alm/", report(27031).path("LicenseOutput").path("Data").asText());
    }

    @Test
    void lumDenialsOlderThanTheWindowAreFilteredOut() {
        // The denial output arrives as an externalCommand message after the filter has run, so
        // only records inside the window remain.
        String data = commandOutput(27019, "denial");
        assertTrue(data.contains("User: alice") && data.contains("User: bob"), data);
        assertFalse(data.contains("olduser"), data);
    }

    @Test
    void allocationsAreSentAsJson() throws Exception {
        JsonNode xml = JSON.readTree(commandOutput(27011, "allocations"));
        // The XML reservations yield two entries, one of them for the second host ID.
        assertTrue(xml.size() == 2 && xml.toString().contains("\"deviceID\":\"665544332211\""), xml.toString());
        JsonNode rest = JSON.readTree(commandOutput(27010, "allocations"));
        // The REST server yields three entries: g1 holds one reservation and g2 holds two.
        assertTrue(rest.size() == 3 && rest.toString().contains("\"feature\":\"viewer\""), rest.toString());
    }

    private static JsonNode report(int port) {
        // The filter accepts any composite message of the port.
        return Broker.awaitPortMessage(received, "composite", port, m -> true, WAIT);
    }

    private static String commandOutput(int port, String key) {
        // A port can send outputs of several commands, so messages are matched on their
        // CommandKey.
        JsonNode message = Broker.awaitPortMessage(received, "externalCommand", port,
                m -> key.equals(m.path("CommandOutput").path("CommandKey").asText()), WAIT);
        return message.path("CommandOutput").path("Data").asText();
    }

    /** The reservation-group REST API of a FlexNet Embedded server: two groups with three entries. */
    private static HttpServer startFneApi() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Broker.freePort()), 0);
        String groups = "[{\"id\":\"g1\"},{\"id\":\"g2\"}]";
        String g1 = "[{\"hostId\":{\"type\":\"ETHERNET\",\"value\":\"001122334455\"},"
                + "\"reservationEntries\":[{\"featureName\":\"solver\",\"featureVersion\":\"1.0\",\"featureCount\":2}]}]";
        String g2 = "[{\"hostId\":{\"type\":\"ETHERNET\",\"value\":\"665544332211\"},\"reservationEntries\":["
                + "{\"featureName\":\"viewer\",\"featureVersion\":\"2.0\",\"featureCount\":1},"
                + "{\"featureName\":\"solver\",\"featureVersion\":\"1.0\",\"featureCount\":1}]}]";
        // One context serves the whole path tree. A path ending in /g1/reservations or
        // /g2/reservations gets that group's entries; any other path gets the list of both groups.
        server.createContext("/api/1.0/reservationgroups", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/g1/reservations") ? g1 : path.endsWith("/g2/reservations") ? g2 : groups;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which the body written below must match
            // exactly.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String lic(Path file) {
        // The leading space lets the result follow the port element's other attributes directly.
        return " licenseFilePath=\"" + file + "\"";
    }

    private static String log(Path file) {
        // Builds a LogFile child element of type other, read as UTF-8, for a file in the sample
        // folder.
        return "<LogFile filePath=\"" + file + "\" type=\"other\" charset=\"UTF-8\"/>";
    }
}
