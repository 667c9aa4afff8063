/*
 * Builds the unified server XML from two JSON outputs joined by the delimiter of the data inquiry
 * command. The first part, the status output, supplies one feature per online license with its
 * total and expiration. The second part is a sessions array bound to session objects through the
 * shared mapper, and each session becomes a one-seat user on its product's feature. A placeholder
 * feature is created for any product the status lacked, and in-use counts are set last from the
 * number of users. Malformed JSON surfaces as an IOException from transform.
 */
package norveDex.chaos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * Converts a status output and a sessions output, separated by the configured output delimiter,
 * into a unified xml representation of the status.
 */
public class ChaosJSONParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(ChaosJSONParser.class);

    private final Port port;
    private final String vendor;
    private final String outputDelimiter;
    private final ObjectMapper mapper;

    public ChaosJSONParser(Port port) {
        this.port = port;
        this.vendor = port.getVendorNameOr("Chaos");

        CommandSettings settings = port.getCommandSettings(COMMAND_KEY.data_inquiry);
        // Read once, and later used only as literal text, never as a regular expression.
        this.outputDelimiter = settings.getOutputDelimiter();

        this.mapper = new ObjectMapper();
        // Extra properties in the session JSON are ignored instead of failing the binding.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // the timestamps carry a zone or offset, so they are bound to LocalDateTime by a dedicated
        // deserializer
        SimpleModule timeModule = new SimpleModule();
        // Applies to every LocalDateTime field the mapper binds, including those in session
        // objects.
        timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeJsonDeserializer());
        mapper.registerModule(timeModule);
        // bind fields directly, ignoring getters, setters and creators
        mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
    }

    @Override
    public String transform(String in) throws IOException {
        // Pattern.quote keeps regex characters in the delimiter literal. The limit of -1 keeps
        // trailing empty parts, so "status<delimiter>" still yields two parts with an empty
        // sessions part. Null input yields no parts, and parts after the second are ignored.
        String[] split = in == null ? new String[] {} : in.split(Pattern.quote(outputDelimiter), -1);
        // With fewer than two parts the sessions text becomes empty, so parsing goes on instead of
        // failing.
        if (split.length < 2) {
            logger.warn("The output of {} holds no '{}' delimiter, so it cannot be read as a status output followed by a sessions output. Reporting no sessions.",
                    port.getServerName(), outputDelimiter);
        }
        String statusString = split.length > 0 ? split[0] : "";
        String sessionsString = split.length > 1 ? split[1] : "";

        Server server = new Server();
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());

        // The map is shared by the license and session passes and keyed by productId; as a HashMap
        // it leaves the output order of features unspecified.
        Map<String, Feature> features = new HashMap<>();

        // Feature
        JsonNode licenses = readTree(statusString).path("online").path("user").path("licenses");
        // path never returns null, so a missing segment gives a MissingNode whose elements are
        // empty, and the loop below then runs zero times.
        if (!licenses.isArray()) {
            logger.warn("No online licenses found in the status output of " + port.getServerName());
        }
        Iterator<JsonNode> elements = licenses.elements();
        while (elements.hasNext()) {
            JsonNode license = elements.next();
            JsonNode product = license.path("product");
            // hasNonNull skips both an absent productId and a JSON null one.
            if (!product.hasNonNull("productId")) {
                logger.warn("Skip a license without a productId");
                continue;
            }
            String productId = product.get("productId").asText();
            // textValue gives null when the label is absent or not a string.
            String productLabel = product.path("productLabel").textValue();

            // -99 is kept when neither count field is present
            int total = -99;
            // Example: "1":3 with "2":2 gives 5, and "2":2 alone gives 2.
            if (product.hasNonNull("1")) {
                total = product.get("1").asInt();
            }
            if (product.hasNonNull("2")) {
                if (total == -99) {
                    total = 0;
                }
                total += product.get("2").asInt();
            }

            Feature feature = new Feature();

            JsonNode expiryDate = license.get("expiryDate");
            // An absent or null expiryDate marks the feature "permanent"; a present one is stored
            // as a number.
            if (expiryDate != null && !expiryDate.isNull()) {
                long expirationTimestamp = expiryDate.longValue();
                feature.setExpDateUtc(expirationTimestamp);
            } else {
                feature.setExpDateUtc("permanent");
            }

            feature.setName(productId);
            feature.setProductName(productLabel);
            feature.setTotal(total);
            feature.setLicenseType("Floating");
            feature.setVendor(vendor);

            // A later license with the same productId replaces the earlier feature.
            features.put(productId, feature);
        }

        // User
        for (ChaosSession session : readSessions(sessionsString)) {
            // A session without a product object or with a blank productId cannot be matched to a
            // feature.
            ChaosProduct product = session.product;
            if (product == null || StringUtils.isBlank(product.productId)) {
                logger.warn("Skip a session without a product");
                continue;
            }
            String productId = product.productId;
            String productLabel = product.productLabel;
            // newFeature runs only when the status output had no license for this product.
            Feature feature = features.computeIfAbsent(productId, p -> newFeature(productId, productLabel));
            feature.add(newUser(session));
        }

        ArrayList<Feature> f = new ArrayList<>(features.values());
        // inUse is the number of attached users, one per session; features without sessions,
        // including those from the status output, get 0.
        for (Feature feature : f) {
            feature.setInUse(feature.getUsers() == null ? 0 : feature.getUsers().size());
        }
        server.setFeatures(f);

        return server.toXML();
    }

    private JsonNode readTree(String json) throws IOException {
        // A blank part is treated as absent JSON, so later path and isArray checks still work.
        if (StringUtils.isBlank(json)) {
            return MissingNode.getInstance();
        }
        // a missing node instead of null keeps path chains working
        JsonNode node = mapper.readTree(json);
        return node == null ? MissingNode.getInstance() : node;
    }

    private List<ChaosSession> readSessions(String sessionsString) throws IOException {
        // The text is parsed twice: once as a tree to check its shape, then again to bind it to
        // session objects.
        JsonNode node = readTree(sessionsString);
        // An object, a scalar or missing input yields no sessions instead of a binding error.
        if (!node.isArray()) {
            logger.debug("No sessions reported by " + port.getServerName());
            return Collections.emptyList();
        }
        return mapper.readValue(sessionsString, mapper.getTypeFactory()
                .constructCollectionType(List.class, ChaosSession.class));
    }

    private User newUser(ChaosSession session) {
        User user = new User();
        user.setWorkstation(session.hostname);
        user.setStartTime(session.at);
        user.setNumberOfLics(1);
        return user;
    }

    /**
     * Uses the same -99 total as a status license without count fields, and is always permanent.
     */
    private Feature newFeature(String id, String label) {
        Feature feature = new Feature();
        feature.setLicenseType("Floating");
        feature.setExpDateUtc("permanent");
        feature.setTotal(-99);
        feature.setVendor(vendor);
        feature.setName(id);
        feature.setProductName(label);
        return feature;
    }

    // Timestamp like: 2023-11-15T03:20:00Z
    private static class LocalDateTimeJsonDeserializer extends JsonDeserializer<LocalDateTime> {

        /**
         * Accepts zero to three fraction digits with an optional decimal point, followed by a zone
         * ID or an offset such as Z or +02:00.
         */
        static final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
                .appendFraction(ChronoField.MILLI_OF_SECOND, 0, 3, true)
                .appendZoneOrOffsetId()
                .toFormatter();

        public LocalDateTimeJsonDeserializer() {}

        @Override
        public LocalDateTime deserialize(JsonParser parser, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // The zone or offset must parse but is then dropped; the clock time is kept as written
            // and not converted, so "03:20:00+02:00" gives 03:20, not 01:20.
            return LocalDateTime.parse(parser.getText(), formatter);
        }
    }
}
