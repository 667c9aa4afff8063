/*
 * Converts a JetBrains tickets report into the unified server XML. The report is a JSON object
 * holding a "licenses" array, followed by a JSON array of usage entries. transform splits the two
 * parts, and parseFeatures builds one Feature per license name with summed totals. parseUsage then
 * attaches one User per usage entry to the matching feature, creating any feature it has not seen.
 * In-use counts are set last from the user lists, and any failure becomes the server status
 * instead of a feature list.
 */
package norveDex.jetbrains;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class JetBrainsTicketsReportParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(JetBrainsTicketsReportParser.class);

    /**
     * Parses issued timestamps with milliseconds and a trailing zone offset read by pattern letter
     * X, such as Z.
     */
    static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    private final Port port;

    public JetBrainsTicketsReportParser(Port port) {
        this.port = port;
    }

    /**
     * Every feature built here is floating and from vendor JetBrains, and starts with an empty
     * mutable user list that parseUsage appends to.
     */
    private Feature newFeature(String name) {
        Feature feature = new Feature();
        feature.setUsers(new ArrayList<User>());
        feature.setName(name);
        feature.setLicenseType("Floating");
        feature.setVendor("JetBrains");
        return feature;
    }

    @Override
    public String transform(String in) throws IOException {

        Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(),
                "ok");

        try {
            // The lookbehind and lookahead keep the brace and bracket in the parts, so split[0] is
            // the whole JSON object and split[1] the usage array. The whitespace between them is
            // dropped. With no "}" followed by "[", split[1] throws, and the catch turns that into
            // the status.
            String[] split = in.split("(?<=})\\s*(?=\\[)");
            String licenses = split[0];
            Map<String, Feature> features = parseFeatures(licenses);

            String usage = split[1];
            parseUsage(usage, features);

            // inUse is the number of users on each feature, and each user holds exactly one
            // license.
            features.values().forEach(f -> f.setInUse(f.getUsers().size()));
            server.setFeatures(new ArrayList<>(features.values()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            server.setStatus(e.getMessage());
        }

        return server.toXML();
    }

    private Map<String, Feature> parseFeatures(String licenses) throws JsonProcessingException {
        HashMap<String, Feature> features = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(licenses);
        JsonNode licensesNode = jsonNode.get("licenses");
        Iterator<JsonNode> elements = licensesNode.elements();
        while (elements.hasNext()) {
            JsonNode licenseNode = elements.next();
            String name = licenseNode.path("name").textValue();
            // Entries with the same name merge. For example, available 3/allocated 2 plus
            // available 1/allocated 4 for one name give a total of 10. Missing numeric fields read
            // as 0 through path().
            Feature f = features.computeIfAbsent(name, this::newFeature);
            int available = licenseNode.path("available").intValue();
            int allocated = licenseNode.path("allocated").intValue();
            f.setTotal(available + allocated + f.getTotal());
        }
        return features;
    }

    private void parseUsage(String usage, Map<String, Feature> features) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(usage);
        Iterator<JsonNode> elements = jsonNode.elements();
        while (elements.hasNext()) {
            JsonNode usageNode = elements.next();
            JsonNode userId = usageNode.path("userId");
            // userWorkstation[1] below throws when userId has no "@", which sends the whole report
            // to the error status.
            String[] userWorkstation = userId.textValue().split("@");
            String featureName = usageNode.path("license").textValue();
            String issued = usageNode.path("issued").textValue();
            // Usage of a license absent from the licenses list still yields a feature, with total
            // 0.
            Feature f = features.computeIfAbsent(featureName, this::newFeature);
            User user = new User();
            user.setName(userWorkstation[0]);
            user.setWorkstation(userWorkstation[1]);
            user.setStartTimeUtc(parseTime(issued));
            user.setLingerTime(3600);
            user.setNumberOfLics(1);
            f.getUsers().add(user);
        }
    }

    private Long parseTime(String issued) {
        // The offset in the string fixes the instant, so the result is UTC epoch milliseconds.
        OffsetDateTime time = OffsetDateTime.parse(issued, DATETIME_FORMAT);
        return time.toInstant().toEpochMilli();
    }

}
