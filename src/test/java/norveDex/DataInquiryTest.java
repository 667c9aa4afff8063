/*
 * Job 8: the data-inquiry implementation of each LM type, run by the started broker against the
 * vendor stand-ins (stubs/vendor-http answering from the folders under datainquiry/, the AIMMS
 * monitor JAR of stubs/aimms, an SQLite file, command lines pointed at samples), sends the
 * composite report computed from the vendor's answers; a refused login or an unreachable service
 * gives the status the class sets. One broker start, one port per case.
 */
package norveDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.spi.ToolProvider;

import javax.tools.JavaCompiler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import project.lmsettings.Registry;
import support.Broker;

/**
 * All four tests share the one broker that start() launches. Each case owns a port number in
 * ports, and every test reads the first composite report received for that port, so the tests do
 * not depend on one another's order.
 */
class DataInquiryTest {

    /**
     * Every case folder named below is resolved under this directory, both as an HTTP answer
     * folder and for licence files and command-line samples.
     */
    private static final Path DATA = Broker.ROOT.resolve("src/test/resources/norveDex/datainquiry");

    /**
     * This is the folder the receiver writes incoming messages into; report() waits on it for each
     * port's message.
     */
    private static Path received;
    /**
     * A single child JVM serves every HTTP answer folder. stop() destroys it after the broker is
     * stopped.
     */
    private static Process vendors;
    /** Case name -> port number. */
    private static final Map<String, Integer> ports = new LinkedHashMap<>();

    /**
     * The order matters. The receiver exists before Broker.start is given it. The HTTP ports
     * accept connections before the broker starts. The registry settings, the JAR and the database
     * are written before the config that points at them is handed over.
     */
    @BeforeAll
    static void start() throws Exception {
        // The vendor-requests log, the server log, the JAR, the SQLite file and the hand-written
        // settings file all go under this work folder.
        Path work = Broker.workDir();
        Broker.Receiver receiver = Broker.startReceiver(work);
        received = receiver.folder();

        // the web services, each on a port of its own, answering from its folder
        List<String> standIn = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                Broker.ROOT.resolve("stubs/vendor-http/VendorHttp.java").toString(), work.resolve("vendor-requests").toString()));
        // Each folder gets its own free port and is passed as a "port=folder" argument, so the one
        // server process answers on all eighteen ports. The refused/ folders serve the answers
        // checked by the refused-login test.
        for (String folder : new String[] {"altium", "autopass", "duginsight", "fne", "gitlab", "guardant", "limbr", "purevariants",
                "salesforce", "sentinel", "squish", "aimms", "refused/altium", "refused/autopass", "refused/gitlab",
                "refused/guardant", "refused/limbr", "refused/salesforce"}) {
            ports.put(folder, Broker.freePort());
            standIn.add(ports.get(folder) + "=" + DATA.resolve(folder));
        }
        // Standard error is merged into standard output, and both go to vendor-http.log, so the
        // child's output is not left in an unread pipe and can be inspected after a failure.
        vendors = new ProcessBuilder(standIn).redirectErrorStream(true).redirectOutput(work.resolve("vendor-http.log").toFile()).start();
        // The probe returns true once a TCP connect to the port succeeds. Each port gets its own
        // wait of up to 60 seconds, so start() returns only when all eighteen answer folders are
        // reachable.
        for (int port : ports.values()) {
            Broker.await(Duration.ofSeconds(60), () -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
        // These cases need a port number but no HTTP server: the command-line types, the SQLite
        // case and the down/ cases. Nothing listens on the down/ ports, so requests to them fail
        // at connect.
        for (String other : new String[] {"cadenas", "gns", "magics", "nivlm", "etap", "transoft", "down/squish", "down/sentinel",
                "down/purevariants", "down/aimms", "down/duginsight", "down/cadenas"}) {
            ports.put(other, Broker.freePort());
        }

        // the AIMMS monitor JAR, built from its stand-in source
        Path classes = work.resolve("aimms-classes");
        // getSystemJavaCompiler gives null on a runtime without a compiler, so this setup needs a
        // JDK. A non-zero result from run stops setup before the broker starts.
        JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-d", classes.toString(),
                Broker.ROOT.resolve("stubs/aimms/com/aimms/LicenseServer/connect/LicenseServerMonitor.java").toString()));
        Path aimmsJar = work.resolve("AimmsLicenseMonitor.jar");
        // "-C classes ." packs the compiled tree from its root, so the class keeps its package
        // folders inside the JAR.
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", aimmsJar.toString(), "-C", classes.toString(), "."));

        // the CADENAS usage database: two grants kept, a third given back by a row without product
        Path db = work.resolve("cadenas.db");
        // The SQLite driver creates the file on connect. The expected usage for this case,
        // Designer=alice and Viewer=bob, leaves out carol because row 4 frees her Designer grant.
        // The connection is closed before the broker reads the file.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE USAGE (ID INTEGER PRIMARY KEY, EVNME TEXT, CTME TEXT, CNME TEXT, CUSR TEXT, LCNT INTEGER, LUSD INTEGER, LID TEXT, LPROD TEXT)");
            s.execute("INSERT INTO USAGE VALUES (1,'LicenseGrant','2024-03-05T09:15:00','WS01','alice',5,1,'L1','Designer'),"
                    + "(2,'LicenseGrant','2024-03-05T10:30:00','WS02','bob',3,1,'L2','Viewer'),"
                    + "(3,'LicenseGrant','2024-03-05T10:45:00','WS03','carol',5,2,'L1','Designer'),"
                    + "(4,'LicenseFree','2024-03-05T11:00:00','WS03','carol',5,1,'L1','')");
        }
        // The transoft command path points into this folder, which is created empty.
        Files.createDirectories(work.resolve("transoft"));

        // the per-port credentials and settings, stored as the REST API stores them
        for (String name : new String[] {"altium", "refused/altium"}) {
            // Each good case and its refused/ twin get identical settings, so any difference in
            // their results comes only from what their folders answer.
            Registry.updateProperties("Altium", ports.get(name), Map.of("Username", "admin", "Password", "secret"));
        }
        for (String name : new String[] {"autopass", "refused/autopass"}) {
            Registry.updateProperties("AutoPass", ports.get(name), Map.of("products", "HPE_APLS_Modeler_2024", "username", "apls", "password", "secret"));
        }
        for (String name : new String[] {"gitlab", "refused/gitlab"}) {
            Registry.updateProperties("GitLab", ports.get(name), Map.of("login", "admin", "password", "secret"));
        }
        // Guardant's written by hand, in the file its message names
        Files.write(work.resolve("lmsettings/guardant@" + ports.get("guardant") + ".properties"), "password=secret\n".getBytes(StandardCharsets.UTF_8));
        // Only the limbr port gets a product password; none is stored for refused/limbr.
        Registry.updateProperties("LiMBR", ports.get("limbr"), Map.of("Designer.password", "secret"));
        Registry.updateProperties("pure::variants", ports.get("purevariants"), Map.of("login", "pv", "password", "secret"));
        for (String name : new String[] {"salesforce", "refused/salesforce"}) {
            Registry.updateProperties("Salesforce", ports.get(name), Map.of("username", "admin@example.com", "password", "secret",
                    "clientId", "cid", "clientSecret", "csecret"));
        }
        // The script path points at the report.au3 sample under the data folder.
        Registry.updateProperties("Transoft", ports.get("transoft"), Map.of("script.path", DATA.resolve("transoft/report.au3").toString()));

        // port() appends one port entry per case to this builder, and Broker.start receives the
        // whole text at the end.
        StringBuilder config = new StringBuilder();
        // Four URLs are joined by " ;; ". The @...@ placeholders are left for the type to fill,
        // and the ampersands are written as &amp; because the text becomes part of the XML config.
        String limbr = "/LiMBR/ClientWeb/api/products ;; {u}/LiMBR/ClientWeb/admin/features/@productUID@ ;; {u}/LiMBR/ClientWeb/api/usage/@productUID@?key=@reportingKey@"
                + " ;; {u}/LiMBR/ClientWeb/api/denials/@productUID@?key=@reportingKey@&amp;from=@startDate@&amp;to=@endDate@";
        String fne = "/api/1.0/health ;; {u}/api/1.0/features ;; {u}/api/1.0/clients ;; {u}/api/1.0/clients/{$clientid}/features";
        // These attribute strings are built once and reused by the good and down/ cases of the
        // same type.
        String token = " licenseFilePath=\"" + DATA.resolve("duginsight/license.lic") + "\"";
        String pvLicense = " licenseFilePath=\"" + DATA.resolve("purevariants/licenses.xml") + "\"";
        port(config, "altium", "Altium", "{u}", "", "");
        port(config, "autopass", "AutoPass", "{u}/autopass", "", "");
        port(config, "duginsight", "DUG Insight", "{u}/liveusage?token={$license_token}", token, "");
        port(config, "fne", "FlexNet Embedded", "{u}" + fne, "", "");
        port(config, "gitlab", "GitLab", "{u}", "", "");
        port(config, "guardant", "Guardant", "{u}", "", "");
        port(config, "limbr", "LiMBR", "{u}" + limbr, "", "");
        port(config, "purevariants", "pure::variants", "{u}/licenses/usage?regnr={$regnr}", pvLicense, "");
        port(config, "salesforce", "Salesforce", "{u}/", "", "");
        port(config, "sentinel", "Sentinel SuperPro", "{u}/keyinfo.xml", "", "");
        port(config, "squish", "Squish", "{u}", "", "");
        // The aimms cases use the built JAR's path as their command, with no URL.
        port(config, "aimms", "AIMMS", aimmsJar.toString(), "", "");
        // the database path is the port's first log file; disabled, so that no log reader reads the database as a log
        port(config, "cadenas", "CADENAS", "", "", "<LogFile filePath=\"" + db + "\" isEnabled=\"false\"/>");
        // The command-line cases run cat on the sample files. @feature@ and @UniqueID@ stay in the
        // command for the type to substitute.
        port(config, "gns", "GNS", "cat " + DATA.resolve("gns/licstat-@feature@.txt"), " licenseFilePath=\"" + DATA.resolve("gns/license.lic") + "\"", "");
        port(config, "magics", "Materialise Magics", "cat " + DATA.resolve("magics/features.txt") + " ;; cat " + DATA.resolve("magics/users-@UniqueID@.txt"), "", "");
        // The first command prints lmstat text. The second copies the CSV to {$destination_path},
        // which is quoted so a path with spaces stays one argument.
        port(config, "nivlm", "NiVLM", "cat " + DATA.resolve("nivlm/lmstat.txt") + " ;; cp " + DATA.resolve("nivlm/nivlm-disconnected-usage-20240305-110000.csv")
                + " \"{$destination_path}\"", "", "");
        port(config, "etap", "ETAP", "cat " + DATA.resolve("etap/events.csv"), "", "");
        // AutoIt3.exe is found on the PATH (stubs/autoit)
        port(config, "transoft", "Transoft", work.resolve("transoft/LicenseManager.exe").toString(), "", "");
        // The refused/ twins repeat the good case's type and command shape; only the answers in
        // their folders differ.
        port(config, "refused/altium", "Altium", "{u}", "", "");
        port(config, "refused/autopass", "AutoPass", "{u}/autopass", "", "");
        port(config, "refused/gitlab", "GitLab", "{u}", "", "");
        port(config, "refused/guardant", "Guardant", "{u}", "", "");
        port(config, "refused/limbr", "LiMBR", "{u}" + limbr, "", "");
        port(config, "refused/salesforce", "Salesforce", "{u}/", "", "");
        // Nothing listens on these ports, so every request fails at connect.
        port(config, "down/squish", "Squish", "{u}", "", "");
        port(config, "down/sentinel", "Sentinel SuperPro", "{u}/keyinfo.xml", "", "");
        port(config, "down/purevariants", "pure::variants", "{u}/licenses/usage?regnr={$regnr}", pvLicense, "");
        port(config, "down/aimms", "AIMMS", aimmsJar.toString(), "", "");
        port(config, "down/duginsight", "DUG Insight", "{u}/liveusage?token={$license_token}", token, "");
        // This path lies under a folder that is never created.
        port(config, "down/cadenas", "CADENAS", "", "", "<LogFile filePath=\"" + work.resolve("missing/cadenas.db") + "\" isEnabled=\"false\"/>");
        Broker.start(receiver, config.toString());
    }

    private static void port(StringBuilder config, String name, String type, String command, String attributes, String inner) {
        int port = ports.get(name);
        Broker.port(config, port, type, attributes, command.replace("{u}", "http://localhost:" + port), inner);
    }

    @AfterAll
    static void stop() {
        // The broker is stopped before the HTTP server process is killed.
        Broker.stopAll();
        vendors.destroy();
    }

    /**
     * Each listed case must send an XML server report whose status is "ok" and whose usage()
     * summary matches exactly. nivlm is checked separately as text.
     */
    @Test
    void eachTypeReportsTheUsageItsVendorAnswered() {
        Map<String, String[]> expected = new LinkedHashMap<>();
        expected.put("altium", new String[] {"Altium Designer=alice", "Altium NEXUS=bob"});
        expected.put("autopass", new String[] {"Analyzer=bob", "Modeler=alice"});
        expected.put("duginsight", new String[] {"insight-pro=alice,bob", "insight-viewer="});
        expected.put("fne", new String[] {"mesher=ws02", "solver=0011223344AA*2"});
        expected.put("gitlab", new String[] {"GitLab(premium)=alice,bob"});
        expected.put("guardant", new String[] {"CAD=alice", "CAM=bob"});
        expected.put("limbr", new String[] {"Designer.Pro=alice", "Designer.Viewer=bob"});
        expected.put("purevariants", new String[] {"pure::variants Connector=bob", "pure::variants Enterprise=alice"});
        expected.put("salesforce", new String[] {"Salesforce=alice@example.com,bob@example.com"});
        expected.put("sentinel", new String[] {"SP-1001=alice", "SP-1002=bob"});
        expected.put("squish", new String[] {"execution=GeneralUser@10.0.0.1", "tester=GeneralUser@10.0.0.2"});
        expected.put("aimms", new String[] {"AIMMS Developer=alice,bob", "AIMMS Runtime=alice,bob"});
        expected.put("cadenas", new String[] {"Designer=alice", "Viewer=bob"});
        expected.put("gns", new String[] {"cadpro=alice", "camview=bob"});
        expected.put("magics", new String[] {"1001=alice", "1002=bob,carol", "1003="});
        expected.put("etap", new String[] {"ETAPS=alice,bob"});
        expected.put("transoft", new String[] {"AutoTURN Pro=alice", "NEXUS=bob"});
        for (Map.Entry<String, String[]> e : expected.entrySet()) {
            JsonNode report = report(e.getKey());
            // Jackson's path() on a missing field yields an empty asText(), so a missing report
            // fails the startsWith check with the whole report printed.
            String data = report.path("LicenseOutput").path("Data").asText();
            assertTrue(data.startsWith("<?xml"), e.getKey() + " sent no server report: " + report);
            assertEquals("ok", status(data), e.getKey() + ": " + data);
            assertEquals(Arrays.asList(e.getValue()), usage(data), e.getKey() + ": " + data);
        }
        // denials read with the usage go into the report as log data
        assertTrue(report("autopass").path("LogData").toString().contains("DENIED: \\\"Modeler\\\" carol@10.0.0.3  (Limit Reached)"));
        assertTrue(report("limbr").path("LogData").toString().contains("DENIED: \\\"Designer.M1\\\" carol@ws03  (No licenses available)"));
        // NiVLM: the lmstat text with the disconnected lease of the CSV merged into its feature
        String nivlm = report("nivlm").path("LicenseOutput").path("Data").asText();
        // The second check expects the port number of this nivlm case itself, which enters the
        // feature block through the copied CSV lease rather than through the lmstat text.
        assertTrue(nivlm.contains("alice ws01 ws01 (v2024.0331) (localhost/27000 101), start Tue 3/5 9:15"), nivlm);
        assertTrue(nivlm.contains("Users of TestStand_PKG:  (Total of 3 licenses issued;  Total of 1 license in use)\n"
                + "    ws02 ws02 ws02 (localhost/" + ports.get("nivlm") + " 1), start Tue 3/5 10:30 (linger: 604800)"), nivlm);
    }

    @Test
    void aRefusedLoginGivesTheStatusOfTheClass() {
        // Each type words a refused login its own way. Exact text is compared where it is fixed; a
        // prefix or suffix is compared where the rest of the message varies.
        assertEquals("Failed to execute request. HTTP Status Code: 401", status(data("refused/altium")));
        assertTrue(status(data("refused/autopass")).endsWith(": HTTP/1.1 401 Unauthorized. Check username and password in the AutoPass port settings"));
        assertEquals("HTTP/1.1 401 Unauthorized\n", status(data("refused/gitlab")));
        assertTrue(status(data("refused/guardant")).startsWith("Guardant login failed. Endpoint=http://localhost:" + ports.get("refused/guardant")
                + "/v1.0/lm/login, Status=401"));
        assertTrue(status(data("refused/salesforce")).startsWith("Password authentication failed: HTTP/1.1 400 Bad Request\n{\"error\":\"invalid_grant\""));
        // LiMBR skips the product whose logon fails and reports the others
        assertEquals("ok", status(data("refused/limbr")));
        assertEquals(List.of(), usage(data("refused/limbr")));
    }

    @Test
    void anUnreachableServiceGivesTheStatusOfTheClass() {
        // With no listener, the status begins "Connect to localhost:" and the port number, and the
        // report lists no features.
        for (String name : new String[] {"down/squish", "down/sentinel"}) {
            assertTrue(status(data(name)).startsWith("Connect to localhost:" + ports.get(name)), data(name));
            assertEquals(List.of(), usage(data(name)));
        }
        // pure::variants keeps the features of its licence file, without users
        assertTrue(status(data("down/purevariants")).startsWith("Connect to localhost:" + ports.get("down/purevariants")));
        assertEquals(List.of("pure::variants Connector=", "pure::variants Enterprise="), usage(data("down/purevariants")));
        // AIMMS and DUG Insight fail the inquiry: the report goes without licence output
        assertFalse(report("down/aimms").has("LicenseOutput"));
        assertFalse(report("down/duginsight").has("LicenseOutput"));
        // Here Data is the plain text "[]" rather than a server report, so status() would fail on
        // it.
        assertEquals("[]", data("down/cadenas"));
    }

    @Test
    void guardantLogsInWithThePasswordOfItsPortsFile() {
        // Waiting for the report first ensures the login request has happened before its record is
        // read.
        report("guardant");
        // The server records each request as a numbered file under vendor-requests and the port;
        // 0001 is the first request made to that port.
        String login = Broker.read(Paths.get("vendor-requests", String.valueOf(ports.get("guardant")), "0001-POST-_v1.0_lm_login.txt"));
        assertTrue(login.contains("\"loginPass\":\"secret\""), login);
    }

    /** The first composite report of the case's port. */
    private static JsonNode report(String name) {
        // The predicate accepts every message, so the first composite message for the port is
        // returned. The wait is up to 60 seconds.
        return Broker.awaitPortMessage(received, "composite", ports.get(name), m -> true, Duration.ofSeconds(60));
    }

    private static String data(String name) {
        // Missing fields give an empty string rather than an exception.
        return report(name).path("LicenseOutput").path("Data").asText();
    }

    /**
     * A parse failure becomes an AssertionError that includes the text, so the test failure shows
     * the report itself.
     */
    private static Element server(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new AssertionError("Not a server report: " + xml, e);
        }
    }

    private static String status(String xml) {
        // getAttribute returns an empty string when the attribute is absent.
        return server(xml).getAttribute("status");
    }

    /**
     * "feature=user,user" for each feature, sorted; a user is "name@workstation" where names repeat, and "name*n"
     * when it holds n licences other than one.
     */
    private static List<String> usage(String xml) {
        // TreeMap sorts features by name, and a repeated feature name overwrites the earlier
        // entry.
        Map<String, String> features = new TreeMap<>();
        NodeList list = server(xml).getElementsByTagName("feature");
        for (int i = 0; i < list.getLength(); i++) {
            Element feature = (Element) list.item(i);
            // getElementsByTagName matches user elements at any depth below the feature.
            NodeList users = feature.getElementsByTagName("user");
            List<String> names = new ArrayList<>();
            for (int j = 0; j < users.getLength(); j++) {
                Element user = (Element) users.item(j);
                names.add(user.getAttribute("name") + ("GeneralUser".equals(user.getAttribute("name")) ? "@" + user.getAttribute("workstation") : "")
                        + ("1".equals(user.getAttribute("numberOfLics")) ? "" : "*" + user.getAttribute("numberOfLics")));
            }
            // A null comparator sorts the entries by their natural string order.
            names.sort(null);
            features.put(feature.getAttribute("name"), String.join(",", names));
        }
        List<String> result = new ArrayList<>();
        // A feature without users still appears, as in "insight-viewer=".
        features.forEach((name, users) -> result.add(name + "=" + users));
        return result;
    }
}
