/*
 * Test helper for the on-demand command tests: queues commands in the receiver stand-in, reads the results it
 * keeps, and starts the broker with a FLEXlm port whose lmutil and lmgrd are the sh stand-ins of the test resources.
 */
package project.externalcommands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;

import support.Broker;

public final class OnDemand {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OnDemand() {
    }

    /** Queues a command for the broker; data holds its attribute maps, e.g. Map.of("data", "..."). */
    @SafeVarargs
    public static void queue(Path received, int id, String key, String port, String vendor, Map<String, String>... data)
            throws Exception {
        ObjectNode command = MAPPER.createObjectNode().put("id", id).put("commandKey", key).put("port", port)
                .put("vendor", vendor).put("requestTime", LocalDateTime.now().withNano(0).toString());
        command.set("data", MAPPER.valueToTree(Arrays.asList(data)));
        Path part = received.resolve("queue").resolve(id + ".part");
        Files.write(part, MAPPER.writeValueAsBytes(command));
        Files.move(part, received.resolve("queue").resolve(String.format("%04d.json", id)), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Waits for the result of the command that the stand-in keeps, and returns it (status, message). */
    public static JsonNode result(Path received, int id) {
        Path file = received.resolve("results").resolve(id + ".json");
        JsonNode[] result = new JsonNode[1];
        Broker.await(Duration.ofSeconds(60), () -> {
            try {
                result[0] = MAPPER.readTree(file.toFile());
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return result[0];
    }

    public static Path resource(String name) throws Exception {
        return Paths.get(OnDemand.class.getResource(name).toURI());
    }

    /** A FLEXlm port 27000 of vendor1 with the licence file license.dat and the options file vendor1.opt in work. */
    public static String flexPort(Path work) throws Exception {
        String lmutil = "sh " + resource("lmutil") + " ";
        return "<Port portNumber=\"27000\" type=\"FLEXlm\" isLicensePathManuallyConfigured=\"true\" licenseFilePath=\""
                + work.resolve("license.dat") + "\">"
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"3600\">" + lmutil + "lmstat -a -c 27000@localhost</Command>"
                + "<Command key=\"status\">" + lmutil + "lmstat -c 27000@localhost</Command>"
                + "<Command key=\"start\">sh " + resource("lmgrd") + " -c license.dat</Command>"
                + "<Command key=\"stop\">" + lmutil + "lmdown -c 27000@localhost -q</Command>"
                + "<Command key=\"reread\">" + lmutil + "lmreread -c 27000@localhost</Command>"
                + "<Command key=\"remove_license\">" + lmutil + "</Command>"
                + "<Vendor name=\"vendor1\"><OptionFile path=\"" + work.resolve("vendor1.opt") + "\" backupFolderPath=\""
                + work.resolve("backup") + "\"/></Vendor></Port>";
    }

    /**
     * Starts the receiver stand-in and the broker with the port of flexPort(work); returns the folder the stand-in
     * keeps what it receives in. Broker.stopAll() ends both.
     */
    public static Path start(Path work) throws Exception {
        Broker.Receiver receiver = Broker.startReceiver(work);
        Broker.start(receiver, flexPort(work));
        return receiver.folder();
    }
}
