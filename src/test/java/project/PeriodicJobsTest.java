/*
 * Jobs 10, 11, 12 (TCP count) and 14 from the broker's start: a periodic vendor command, the option- and licence-file
 * watch with their CRC statuses, sorting and reset, the TCP connections of a monitored port, and a recording
 * started from the configurator stand-in. Two FLEXlm ports: P1 sorts its licence, watches three option files (one
 * missing) and has two established connections; P2 may not sort and is left out of the recording.
 */
package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Broker.json;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

import project.configXml.ConfigFile;
import project.configXml.Port;
import project.externalcommands.CommandResult;
import support.Broker;

/**
 * One broker serves all tests, started in BeforeAll. The order matters: the option-file test
 * expects the start-up sends first, the save test follows them, and the licence test's reset
 * relies on the earlier passes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PeriodicJobsTest {

    /**
     * Upper bound for each message wait in this class.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);

    private static Path work;
    private static Path received;
    private static ServerSocket licenceServer;
    /**
     * Both ends of each connection stay open until stop, so the broker sees them as established
     * while it counts.
     */
    private static final List<Socket> connections = new ArrayList<>();
    private static int p1;
    private static int p2;

    @BeforeAll
    static void start() throws Exception {
        work = Broker.workDir();
        // The configuration names these files by relative path, and the tests read them back from
        // work, so the broker is expected to resolve them there.
        for (String sample : List.of("lmstat-c.txt", "a.lic", "demo.opt")) {
            try (InputStream in = PeriodicJobsTest.class.getResourceAsStream("periodic/" + sample)) {
                Files.copy(in, work.resolve(sample));
            }
        }
        // b.lic starts identical to a.lic, so only P1's sorting can make them differ. mism.opt
        // starts as a copy of demo.opt.
        Files.copy(work.resolve("a.lic"), work.resolve("b.lic"));
        Files.copy(work.resolve("demo.opt"), work.resolve("mism.opt"));
        // P1 stands for a licence server with two clients connected
        licenceServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The port comes from the socket bound to port 0. The backlog of 5 is enough for the two
        // connects that follow.
        p1 = licenceServer.getLocalPort();
        // Each pass connects a client and accepts it, giving exactly two connections on p1, the
        // count asserted later.
        for (int i = 0; i < 2; i++) {
            connections.add(new Socket(InetAddress.getLoopbackAddress(), p1));
            connections.add(licenceServer.accept());
        }
        // Nothing listens on p2, so it has no connections to count.
        p2 = Broker.freePort();
        Broker.Receiver receiver = Broker.startReceiver(work);
        received = receiver.folder();
        // Assets are ordered SOLV-1 before VIEW-1. Sorting must move SOLV-1 first in P1's file,
        // while P2's copy keeps the sample's order with VIEW-1 first.
        String assets = "<AssetOrder><Asset>SOLV-1</Asset><Asset>VIEW-1</Asset></AssetOrder>";
        // P1 lists a.lic and a missing file separated by a colon, checks every 3 seconds, and
        // allows sorting. P2's path is set manually and has no sortingAllowed. The reread command
        // appends to mism.opt and is run with needPromptExec.
        Broker.start("<BrokerConfiguration><webUIEnabled>false</webUIEnabled><tcpMonitoringEnabled>true</tcpMonitoringEnabled>"
                + "<Receivers><Receiver isActive=\"true\"><Saas wsdlLocation=\"http://127.0.0.1:" + receiver.port() + "\"/></Receiver></Receivers>"
                + "<LicenseServers><LicenseServer host=\"localhost\">"
                + "<Port portNumber=\"" + p1 + "\" type=\"FLEXlm\" licenseFilePath=\"a.lic:missing.lic\" watchLicenseInterval=\"3\" sortingAllowed=\"true\">" + assets
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"300\">cat lmstat-c.txt</Command>"
                + "<Command key=\"status\" type=\"PERIODIC\" timeInterval=\"300\">cat lmstat-c.txt</Command>"
                + "<Command key=\"denial\" type=\"PERIODIC\" timeInterval=\"1\">echo DENIED: solver bob@ws-bob</Command>"
                + "<Command key=\"stop\" type=\"ON_DEMAND\">echo lmdown</Command>"
                + "<Command key=\"start\" type=\"ON_DEMAND\">echo lmgrd</Command>"
                // the licence server rewrites mism.opt when it rereads
                + "<Command key=\"reread\" type=\"ON_DEMAND\" needPromptExec=\"true\">echo '# reread' &gt;&gt; mism.opt</Command>"
                + "<Vendor name=\"demo\"><OptionFile path=\"demo.opt\" enabled=\"true\" timeInterval=\"1\"/></Vendor>"
                + "<Vendor name=\"mism\"><OptionFile path=\"mism.opt\" enabled=\"true\" timeInterval=\"1\"/></Vendor>"
                + "<Vendor name=\"gone\"><OptionFile path=\"gone.opt\" enabled=\"true\" timeInterval=\"1\"/></Vendor>"
                + "</Port>"
                + "<Port portNumber=\"" + p2 + "\" type=\"FLEXlm\" licenseFilePath=\"b.lic\" isLicensePathManuallyConfigured=\"true\" watchLicenseInterval=\"3\">" + assets
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"300\">echo lmstat</Command>"
                + "<Command key=\"denial\" type=\"PERIODIC\" timeInterval=\"1\">echo no denials</Command>"
                + "</Port></LicenseServer></LicenseServers></BrokerConfiguration>");
    }

    @AfterAll
    static void stop() throws Exception {
        // The broker is stopped before the sockets are closed, so no count is taken while
        // connections drop.
        Broker.stopAll();
        for (Socket socket : connections) {
            socket.close();
        }
        licenceServer.close();
    }

    /**
     * Each candidate message is parsed as JSON for the predicate, and the match is parsed again
     * for the caller.
     */
    private static JsonNode await(String endpoint, Predicate<JsonNode> accepted) {
        return json(Broker.awaitMessage(received, endpoint, m -> accepted.test(json(m)), WAIT));
    }

    /**
     * Only P1's option-file messages for the given vendor and CRC status match.
     */
    private static JsonNode optionFile(String vendor, String crcStatus) {
        return await("optionFiles", m -> m.path("Port").asText().equals(String.valueOf(p1)) && m.path("Vendor").asText().equals(vendor)
                && m.path("CrcStatus").asText().equals(crcStatus));
    }

    /**
     * Only the first entry of LicenseFileList is checked, because the missing file is not listed.
     */
    private static JsonNode licenceFile(int port, String crcStatus, Predicate<JsonNode> accepted) {
        return await("licenseFiles", m -> m.path("Port").asText().equals(String.valueOf(port))
                && m.path("LicenseFileList").get(0).path("CrcStatus").asText().equals(crcStatus) && accepted.test(m));
    }

    @Test
    @Order(1)
    void tcpConnectionsOfTheMonitoredPortAreCounted() {
        // The first message carrying PortwiseConnections is checked, and only p1 may appear in it.
        JsonNode message = await("connectionMonitoring", m -> m.has("PortwiseConnections"));
        List<JsonNode> ports = new ArrayList<>();
        message.get("PortwiseConnections").forEach(ports::add);
        assertEquals(1, ports.size(), message.toString());
        assertEquals(p1, ports.get(0).get("Port").asInt());
        assertEquals(2, ports.get(0).get("Connections").asInt());
        // Only a lower bound is checked, because TotalConnections may count more than the two
        // connections made here.
        assertTrue(message.get("TotalConnections").asInt() >= 2);
    }

    @Test
    @Order(2)
    void optionFileIsSentAtStartThenWhenItChanges() throws Exception {
        // The first send has status new and the full text. A missing file gives status error,
        // empty Data and Crc -1. An unchanged file gives status same with empty Data.
        assertEquals("\n# demo options\nMAX 2 solver USER alice", optionFile("demo", "new").get("Data").asText());
        JsonNode missing = optionFile("gone", "error");
        assertEquals("", missing.get("Data").asText());
        assertEquals(-1, missing.get("Crc").asLong());
        assertEquals("", optionFile("demo", "same").get("Data").asText());
        // The append changes the CRC, so the next pass must send status new with the full text,
        // which now ends with the added line.
        Files.write(work.resolve("demo.opt"), "EXCLUDE viewer USER bob\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        await("optionFiles", m -> m.path("Vendor").asText().equals("demo") && m.path("CrcStatus").asText().equals("new")
                && m.path("Data").asText().endsWith("\nEXCLUDE viewer USER bob"));
    }

    @Test
    @Order(3)
    void licenceFileIsSortedWhereAllowedAndSentAgainWhenChangedOrReset() throws Exception {
        // The first pass reports P1's licence file as new.
        JsonNode first = licenceFile(p1, "new", m -> true);
        // the missing file of the licence path is dropped, not reported
        assertEquals(1, first.get("LicenseFileList").size(), first.toString());
        String sorted = first.get("LicenseFileList").get(0).get("Data").asText();
        assertTrue(sorted.indexOf("SOLV-1") < sorted.indexOf("VIEW-1"), sorted);
        // Sorting rewrites a.lic on disk, and a copy starting with the file name must exist in the
        // backup folder under work.
        assertEquals(sorted, Broker.read(work.resolve("a.lic")));
        try (Stream<Path> backups = Files.walk(work.resolve("ExampleCo Backup"))) {
            assertTrue(backups.anyMatch(f -> f.getFileName().toString().startsWith("a.lic")));
        }
        String unsorted = licenceFile(p2, "new", m -> true).get("LicenseFileList").get(0).get("Data").asText();
        assertTrue(unsorted.indexOf("VIEW-1") < unsorted.indexOf("SOLV-1"), unsorted);
        assertEquals(unsorted, Broker.read(work.resolve("b.lic")));

        // An unchanged file on a later pass is reported as same with empty Data.
        assertEquals("", licenceFile(p1, "same", m -> true).get("LicenseFileList").get(0).get("Data").asText());
        Files.write(work.resolve("a.lic"), "INCREMENT extra demo 2026.0 31-dec-2027 1 SIGN=\"00CC\"\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The appended INCREMENT line changes the file, so the next matching message is new and
        // contains that line.
        JsonNode changed = licenceFile(p1, "new", m -> m.toString().contains("INCREMENT extra"));
        long crc = changed.get("LicenseFileList").get(0).get("Crc").asLong();
        // The CRC of the changed file is remembered, and the following pass must report same with
        // that CRC.
        licenceFile(p1, "same", m -> m.get("LicenseFileList").get(0).get("Crc").asLong() == crc);

        // the 12-hour reset sends the unchanged file again in full (right after a pass: the message holds the reader's
        // live LicenseFile objects until it is sent)
        int before = Broker.messages(received, "licenseFiles").size();
        // The reset is called directly on the configured P1 port rather than waiting for its
        // schedule.
        Port port = ConfigFile.Instance().getPort("localhost", p1);
        MainProgram.getInstance().resetPortLicenseFiles(port, new CommandResult(-1, null, port));
        // Only messages after the count taken before the reset are considered. The reset must
        // resend the unchanged file as new, with the same CRC and the full text.
        Broker.await(WAIT, () -> Broker.messages(received, "licenseFiles").stream().skip(before).map(Broker::json)
                .anyMatch(m -> m.path("Port").asInt() == p1 && m.get("LicenseFileList").get(0).get("CrcStatus").asText().equals("new")
                        && m.get("LicenseFileList").get(0).get("Crc").asLong() == crc && m.toString().contains("INCREMENT extra")));
    }

    @Test
    @Order(4)
    void savedOptionFileIsSentAsOverrideOrMismatch() throws Exception {
        // Each JSON file placed in the receiver's queue folder is an on-demand command. Two
        // save_option_file commands go to P1, for vendors demo and mism.
        Path queue = received.resolve("queue");
        Files.write(queue.resolve("1.json"), ("{\"id\":1,\"commandKey\":\"save_option_file\",\"vendor\":\"demo\",\"port\":\"" + p1
                + "\",\"data\":[{\"data\":\"MAX 3 solver USER alice\\n\"}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(queue.resolve("2.json"), ("{\"id\":2,\"commandKey\":\"save_option_file\",\"vendor\":\"mism\",\"port\":\"" + p1
                + "\",\"data\":[{\"data\":\"MAX 1 solver USER bob\\n\"}]}").getBytes(StandardCharsets.UTF_8));
        // The saved demo file is reported with status override and the saved text.
        assertEquals("\nMAX 3 solver USER alice", optionFile("demo", "override").get("Data").asText());
        // The reread appends "# reread" to mism.opt after it is saved, so the file on disk differs
        // from the saved text. It is reported as mismatch, starting with the saved line followed
        // by the appended comment.
        assertTrue(optionFile("mism", "mismatch").get("Data").asText().startsWith("\nMAX 1 solver USER bob\n# reread"));
    }

    @Test
    @Order(5)
    void periodicCommandOutputIsSent() {
        // The denial command runs every second, unlike the 300-second commands, so it gives P1's
        // first externalCommand message.
        JsonNode message = await("externalCommand", m -> m.path("ServerInfo").path("Port").asText().equals(String.valueOf(p1)));
        assertEquals("denial", message.get("CommandOutput").get("CommandKey").asText());
        // The data keeps the newline that echo adds.
        assertEquals("DENIED: solver bob@ws-bob\n", message.get("CommandOutput").get("Data").asText());
    }

    @Test
    @Order(6)
    void recordingHoldsTheMessagesOfItsPortsOnly() throws Exception {
        Path folder = Files.createDirectories(work.resolve("recordings"));
        // The configurator is run in start-recording mode with the folder and P1's host:port, and
        // it must exit with 0.
        Process configurator = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                Broker.ROOT.resolve("stubs/configurator/Configurator.java").toString(), "start-recording", folder.toString(), "3000",
                "localhost:" + p1).redirectErrorStream(true).start();
        assertEquals(0, configurator.waitFor());
        // Gives the broker five seconds to write recordings before the folder is listed.
        Thread.sleep(5000);
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.collect(Collectors.toList());
        }
        String names = files.toString();
        // Recording files are named host_port_…, and there must be one for P1 and none for P2.
        assertTrue(files.stream().anyMatch(f -> f.getFileName().toString().startsWith("localhost_" + p1 + "_")), names);
        assertFalse(names.contains("_" + p2 + "_"), names);
        for (Path file : files) {
            String recorded = Broker.read(file);
            // Every file starts with a recorder marker and never mentions P2's port.
            assertTrue(recorded.startsWith("#### Recorder marker:"), recorded);
            assertFalse(recorded.contains("port=\"" + p2 + "\""), recorded);
        }
        String p1Records = files.stream().filter(f -> f.getFileName().toString().startsWith("localhost_" + p1 + "_"))
                .map(Broker::read).collect(Collectors.joining());
        // P1's recordings together must contain at least one ExternalCommand entry.
        assertTrue(p1Records.contains("type=\"ExternalCommand\""), p1Records);
    }
}
