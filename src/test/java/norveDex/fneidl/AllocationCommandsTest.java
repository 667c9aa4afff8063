/*
 * Job 18: a receiver's create_allocation and delete_allocation on a FlexNet Embedded port, through the XML API
 * (FNEXMLOnDemandCommand: the whole reservation list is posted back) and the JSON API (FNEXMLOnDemandCommandJson:
 * a reservation group is created or deleted), the device alias ws1 looked up as its host id first. The licence
 * server is the vendor stand-in of stubs/vendor-http answering from the test resources.
 */
package norveDex.fneidl;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import project.externalcommands.OnDemand;
import support.Broker;

/**
 * Starts one separate Java process that serves both the XML port and the JSON port, then starts a
 * broker whose two ports point at it. It queues four on-demand commands and checks the requests
 * that process wrote to disk, not only the command results.
 */
class AllocationCommandsTest {

    /**
     * Static so that the AfterAll method can end the process once the broker has been stopped.
     */
    private static Process fne;

    @AfterAll
    static void stop() {
        // The broker is stopped before the process it calls, so no allocation request is still in
        // flight when the answering process goes away.
        Broker.stopAll();
        fne.destroy();
    }

    @Test
    void allocationsAreCreatedAndDeleted() throws Exception {
        Path work = Broker.workDir();
        int xml = Broker.freePort();
        int json = Broker.freePort();
        // The same resource folder is passed as the answer source for both ports, so the XML and
        // JSON answers come from one set of files.
        String answers = Paths.get(getClass().getResource("fne").toURI()).toString();
        // Runs VendorHttp.java in source-file mode on the JVM that runs the tests. Its arguments
        // are the request folder, then one port=answers pair per port. Its output goes to fne.log,
        // which the next wait polls.
        fne = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                Broker.ROOT.resolve("stubs/vendor-http/VendorHttp.java").toString(), work.resolve("fne-requests").toString(),
                xml + "=" + answers, json + "=" + answers).redirectErrorStream(true).redirectOutput(work.resolve("fne.log").toFile()).start();
        Broker.Receiver receiver = Broker.startReceiver(work);
        Path received = receiver.folder();
        // The broker is started only once fne.log names the JSON port. Without this wait, its
        // first requests could meet a port that is not listening yet.
        Broker.await(Duration.ofSeconds(60), () -> Broker.read(work.resolve("fne.log")).contains(":" + json));
        // Both ports disable data_inquiry and give allocations an hourly interval. This leaves the
        // queued on-demand commands as the traffic under test.
        Broker.start(receiver, fnePort("FlexNet Embedded XML", xml, "/fne/xml/features ;; %s/fne/xml/featureusage ;; %s/fne/xml/devices", "/fne/xml/reservations")
                + fnePort("FlexNet Embedded", json, "/api/1.0/health ;; %s/api/1.0/features ;; %s/api/1.0/clients", "/api/1.0/reservationgroups"));

        // All four commands share this data. The deviceID is the alias ws1, and the posted
        // requests below must carry its resolved host id 001122334455 rather than the alias.
        Map<String, String> allocation = Map.of("data", "{\"feature\":\"f1\",\"version\":\"1.0\",\"count\":2,\"deviceID\":\"ws1\",\"IDType\":\"ETHERNET\"}");
        // The command's port is chosen by port number, so ids 1 and 3 go to the XML port and ids 2
        // and 4 go to the JSON port.
        OnDemand.queue(received, 1, "create_allocation", String.valueOf(xml), "", allocation);
        OnDemand.queue(received, 2, "create_allocation", String.valueOf(json), "", allocation);
        OnDemand.queue(received, 3, "delete_allocation", String.valueOf(xml), "", allocation);
        OnDemand.queue(received, 4, "delete_allocation", String.valueOf(json), "", allocation);
        // A result must exist for each id and must not have status ERROR. The command id is part
        // of the message so a failure shows which command failed.
        for (int id = 1; id <= 4; id++) {
            assertNotEquals("ERROR", OnDemand.result(received, id).get("status").asText(), "command " + id);
        }

        // POSTs to the XML port in order: index 0 comes from the create and index 1 from the
        // delete, because each call posts the whole reservation list.
        List<String> posted = requests(work.resolve("fne-requests/" + xml), "POST");
        assertTrue(posted.get(0).contains("<reservation count=\"2\" granted=\"true\"><feature name=\"f1\" version=\"1.0\"/>"
                + "<device hostid=\"001122334455\" hostid-type=\"ETHERNET\" name=\"ws1\" type=\"CLIENT\"/>"), posted.get(0));
        // The delete posts the list back with f0 from the answers still present but without f1.
        assertTrue(posted.get(1).contains("name=\"f0\"") && !posted.get(1).contains("name=\"f1\""), posted.get(1));
        assertTrue(requests(work.resolve("fne-requests/" + json), "POST").get(0)
                .contains("{\"hostId\":{\"type\":\"ETHERNET\",\"value\":\"001122334455\"},\"reservationEntries\":[{\"featureName\":\"f1\",\"featureVersion\":\"1.0\",\"featureCount\":2}]}"));
        // The JSON delete names the reservation group g1 in its path, which the API's answers
        // supply, rather than sending a body.
        assertTrue(requests(work.resolve("fne-requests/" + json), "DELETE").get(0).startsWith("DELETE /api/1.0/reservationgroups/g1"));
    }

    private static String fnePort(String type, int port, String dataInquiry, String allocations) {
        String base = "http://localhost:" + port;
        return "<Port portNumber=\"" + port + "\" type=\"" + type + "\">"
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" enabled=\"false\">" + base + String.format(dataInquiry, base, base) + "</Command>"
                + "<Command key=\"allocations\" type=\"PERIODIC\" timeInterval=\"3600\">" + base + allocations + "</Command></Port>";
    }

    /** The requests of a method the stand-in kept, oldest first. */
    private static List<String> requests(Path folder, String method) throws Exception {
        // A file belongs to a method when its name contains "-POST-" or "-DELETE-". Sorting by
        // file name gives oldest first only because of how the files are named. The
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().contains("-" + method + "-")).sorted().map(Broker::read)
                    .collect(Collectors.toList());
        }
    }
}
