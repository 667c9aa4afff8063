/*
 * Turns the features and sessions JSON bodies into Feature objects with their users. parse reads
 * each body through readArray, builds one floating Feature per catalogue entry, attaches every
 * session to the first feature with the same name, and then calls normalize on each feature.
 * Features must be built before sessions are added, because a session joins only a feature already
 * in the list.
 */
package norveDex.guardant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.User;

/**
 * Parses the two Guardant REST payloads into unified {@link Feature}/{@link User} objects.
 *
 * <p>Each endpoint returns a JSON array, either bare or wrapped under a key:
 * <pre>
 *   GET /v1.0/lm/features
 *   [
 *     { "name": "...", "productName": "...", "maxConcurrentResource": 100, ... },
 *     ...
 *   ]
 *
 *   GET /v1.0/lm/sessions
 *   [
 *     { "user": {"name": "user01"},
 *       "feature": {"name": "..."},
 *       "host": {"fqdn": "ws01.example"},
 *       "issueTime": 1717000000  // Unix epoch seconds
 *       ...
 *     }
 *   ]
 * </pre>
 * Parsing is null-tolerant: missing/null string fields map to Java {@code null} via
 * {@code asText(null)}.
 */
public class GuardantSnapshotParser {

    private static final Logger logger = LoggerFactory.getLogger(GuardantSnapshotParser.class);

    /**
     * One mapper per parser instance, used only to read trees and create empty arrays.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Builds unified {@link Feature}s from the {@code /features} catalogue, adds every session
     * from the {@code /sessions} stream as a {@link User} of its feature, and normalizes each
     * feature afterward.
     */
    public List<Feature> parse(String featuresJson, String sessionsJson, Port port) throws IOException {
        // The vendor comes from port.getVendorNameOr with Guardant as the fallback and is the same
        // for every feature.
        String vendor = port.getVendorNameOr("Guardant");
        List<Feature> features = buildFeatures(readArray(featuresJson, "features"), vendor);
        addUsers(features, readArray(sessionsJson, "sessions"));
        features.forEach(Feature::normalize);

        logger.info("Parsed {} feature(s) from Guardant snapshot", features.size());
        return features;
    }

    /**
     * Materialises one floating {@link Feature} per catalogue entry, with
     * {@code maxConcurrentResource} as the total.
     */
    private List<Feature> buildFeatures(JsonNode featuresArray, String vendor) {
        List<Feature> features = new ArrayList<>();
        for (JsonNode featureNode : featuresArray) {
            Feature feature = new Feature();
            feature.setName(featureNode.path("name").asText(null));
            feature.setProductName(featureNode.path("productName").asText(null));
            feature.setVendor(vendor);
            feature.setLicenseType("Floating");
            // A missing or non-numeric maxConcurrentResource gives a total of 0. A missing name
            // leaves the feature name null, and such a feature never receives users.
            feature.setTotal(featureNode.path("maxConcurrentResource").asInt(0));

            features.add(feature);
        }
        return features;
    }

    /**
     * Appends each session as a {@link User} to the feature it is acquired from (matched by
     * feature name). Sessions whose feature is not in the list are silently dropped.
     */
    private void addUsers(List<Feature> features, JsonNode sessions) {
        for (JsonNode session : sessions) {
            String name = session.path("feature").path("name").asText(null);
            // Sessions without a feature name are skipped before the search, so name.equals never
            // sees null.
            if (StringUtils.isBlank(name)) {
                continue;
            }
            // Linear search for each session. When the catalogue holds two entries with the same
            // name, only the first collects users.
            features.stream()
                    .filter(feature -> name.equals(feature.getName()))
                    .findFirst()
                    .ifPresent(feature -> feature.add(toUser(session)));
        }
    }

    private User toUser(JsonNode session) {
        JsonNode userNode = session.path("user");
        JsonNode hostNode = session.path("host");

        User user = new User();
        user.setName(userNode.path("name").asText(null));
        user.setWorkstation(hostNode.path("fqdn").asText(null));
        // Each session counts as exactly one license.
        user.setNumberOfLics(1);
        // Fixed linger time of 3600 s
        user.setLingerTime(3600);
        JsonNode issueTime = session.path("issueTime");
        // A missing or non-numeric issueTime leaves the start time unset; for example, 1717000000
        // seconds becomes 1717000000000 ms.
        if (issueTime.isNumber()) {
            // issueTime is in Unix epoch seconds; startTimeUtc is in epoch milliseconds.
            user.setStartTimeUtc(issueTime.asLong() * 1000L);
        }
        return user;
    }

    /**
     * Robust to both payload shapes:
     * <ul>
     *   <li>bare JSON array at top level</li>
     *   <li>JSON object with the array wrapped under {@code wrapperKey}</li>
     * </ul>
     * Returns an empty array node when the body is blank; a missing wrapper key yields a node
     * without elements.
     */
    private JsonNode readArray(String json, String wrapperKey) throws IOException {
        if (StringUtils.isBlank(json)) {
            return objectMapper.createArrayNode();
        }
        JsonNode root = objectMapper.readTree(json);
        // A non-array root without the wrapper key yields a missing node, which iterates as empty,
        // so such a body gives no features or users. Malformed JSON throws IOException from
        // readTree.
        return root.isArray() ? root : root.path(wrapperKey);
    }
}
