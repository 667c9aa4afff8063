/*
 * Turns a JSON document of license records into the unified server XML, producing one floating
 * feature for each product and key store pair. The constructor fixes the port and the vendor name
 * once. transform parses the input, builds the server shell through newGenericXML, and then fills
 * in either the features with status "ok" or an error status. handle builds the same shell for a
 * failed command and carries only the exception message.
 */
package norveDex.intergraph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.LoggerFactory;

import project.configXml.CommandExceptionResultTransformer;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.configXml.Vendor;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class IntergraphJSONParser implements CommandExceptionResultTransformer {

    /**
     * Month comes before day, with a four-digit year and a 24-hour clock; dateAcquired values in
     * any other layout throw while parsing.
     */
    private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    private final Port port;
    private final String vendor;

    public IntergraphJSONParser(Port port) {
        this.port = port;
        ArrayList<Vendor> vendors = port.getVendors();
        // Only the first configured vendor is consulted; an empty list or a first vendor marked
        // default both fall back to "Intergraph".
        if (vendors.isEmpty() || vendors.get(0).isDefault()) {
            vendor = "Intergraph";
        } else {
            vendor = vendors.get(0).getVendor();
        }
    }

    /**
     * Transforms Intergraph JSON output into unified XML
     */
    @Override
    public String transform(String in) throws IOException {

        JsonNode root = new ObjectMapper().readTree(in);

        Server server = newGenericXML();

        // "records" wins when both keys are present; a document with neither still yields XML,
        // with a fixed hint as its status.
        if (root.has("records")) {
            JsonNode records = root.get("records");
            Iterator<JsonNode> elements = records.elements();
            Map<String, Feature> totals = new HashMap<>();
            while (elements.hasNext()) {

                JsonNode record = elements.next();

                String featureName = record.get("productName").asText();
                String keystoreName = record.get("keystoreName").textValue();
                // Keying on product and key store keeps one product held in two key stores apart,
                // e.g. product A in K1 and K2 gives features "A:K1" and "A:K2".
                String licenseId = featureName + ":" + keystoreName;
                String status = record.get("status").asText();
                int quantity = record.get("quantity").intValue();

                Feature feature = totals.get(licenseId);

                if (feature == null) {

                    feature = new Feature();
                    feature.setUsers(new ArrayList<>());
                    feature.setLicenseType("Floating");
                    feature.setName(featureName);
                    feature.setVendor(vendor);
                    feature.setAdditionalKey(keystoreName);

                    totals.put(licenseId, feature);
                } else {
                    LoggerFactory.getLogger(getClass()).warn(String.format("Merged multiple entries of product %s at key store %s.",
                            featureName, keystoreName));
                }

                // Every record adds to the total whatever its status, so records of quantity 2
                // (any other status) and 3 ("In Use") for one key give total 5 and inUse 3.
                feature.setTotal(feature.getTotal() + quantity);

                if ("In Use".equals(status)) {

                    User user = new User();
                    // A parse failure here escapes transform unchecked and discards every record
                    // already read.
                    LocalDateTime dateAcquired = LocalDateTime.parse(record.get("dateAcquired").asText(), dateTimeFormatter);

                    String username = record.get("usernameDecrypted").asText();
                    String workstation = record.get("machineNameDecrypted").asText();

                    user.setNumberOfLics(quantity);
                    // The acquisition time is taken as UTC wall-clock time, not as the local zone.
                    user.setStartTimeUtc(dateAcquired.atZone(ZoneId.of("UTC")).toInstant().toEpochMilli());
                    user.setWorkstation(workstation);
                    user.setName(username);
                    user.setLingerTime(3600);

                    feature.setInUse(feature.getInUse() + quantity);
                    feature.getUsers().add(user);
                }
            }

            // The features come from a HashMap, so their order does not follow the order of the
            // input records.
            server.setFeatures(new ArrayList<>(totals.values()));
            server.setStatus("ok");

        } else if (root.has("error")) {

            JsonNode error = root.get("error");

            if (error.has("message")) {
                // A structured error contributes its "message" field; otherwise the error node's
                // own text becomes the status.
                server.setStatus(error.get("message").asText());
            } else {
                server.setStatus(error.asText());
            }
        } else {
            server.setStatus("No records nor errors found in JSON output. Please check Broker log files for details");
        }

        return server.toXML();
    }

    private Server newGenericXML() {

        Server server = new Server();

        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setRequestTimeUtc(System.currentTimeMillis());

        return server;
    }

    @Override
    public String handle(CommandExecutionException e) {
        Server server = newGenericXML();
        server.setStatus(e.getMessage());
        return server.toXML();
    }
}
