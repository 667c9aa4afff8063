/*
 * Follows an L3Harris server log line by line, building sessions and per-feature totals on the
 * session-tracking base class. Checkout lines open sessions and return lines close them, keyed by
 * feature id and checkout id. "Matched feature" lines record a feature's total count. A multi-line
 * stdout JSON block is buffered from its opening line until the next timestamped line, then parsed
 * into feature definitions. All three sources register name and version per feature id in
 * featureMap. createFeature uses that map to label the base class's per-id totals, and sessions
 * are looked up through the id kept as the additional key.
 */
package norveDex.l3Harris;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;

public class L3HarrisLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(L3HarrisLogReader.class);
    private static final DateTimeFormatter DATETIME_FORMATTER=DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter DATETIME_FORMATTER_WITHOUT_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final String DATETIME_PATTERN = "\\[(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\]";
    private static final String FEATURE_INFO_PATTERN = "checkout_id=(\\d+), name=(.+), version=(.+), feature_id=(.+), username=(.+), hostname=(.+), borrower_id=(.+), acquired=(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})";
    private static final String LOG_LEVEL_ACTION = "\\[(\\w+)\\] (\\w+(?:-\\w+)?)";
    private static final String ACTION_TYPE = "(acquired|returned|reused)";
    private static final String MESSAGE_PREFIX = "(?:Checkout |Stale checkout )";
    private static final String OPTIONAL_EXTRAS = "(?:, last_used=(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})|(?:, count=(\\d+)))?";
    /**
     * Handlers read the groups from index 0 in order: timestamp, level, action word (acquire,
     * return or return-stale), acquired/returned/reused, checkout id, name, version, feature_id,
     * username, hostname, borrower_id and acquired. They are followed by the optional last_used or
     * count.
     */
    static final Pattern CHECK_OUT_CHECK_IN_PATTERN = Pattern.compile(String.format("%s %s - %s%s: %s%s",
            DATETIME_PATTERN, LOG_LEVEL_ACTION, MESSAGE_PREFIX, ACTION_TYPE, FEATURE_INFO_PATTERN, OPTIONAL_EXTRAS));
    static final Pattern FEATURE_MATCH_PATTERN = Pattern
            .compile("\\[(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\] \\[(\\w+)\\] acquire - Matched feature: name=(.+), version=(.+), feature_id=(.+), total_count=(\\d+)(?:, .*)?");
    private static final Pattern JSON_PATTERN = Pattern
            .compile("\\[(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\] \\[(\\w+)\\] server -(| Execution complete:) stdout=\\{$");

    /**
     * Buffer and flag carry one JSON block across successive parseLine calls.
     */
    StringBuilder jsonBuilder = new StringBuilder();
    boolean jsonStarted = false;

    List<L3HarrisFeature> features = new ArrayList<>();
    Map<String, L3HarrisFeature> featureMap = new HashMap<>();
    /**
     * initializeSessions comes from the base class. An IOException there is only logged, and the
     * reader is still built.
     */
    public L3HarrisLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            initializeSessions();
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Every line is offered to both handlers and then still passes through the JSON block
        // state below.
        runIfMatches(line, CHECK_OUT_CHECK_IN_PATTERN, log, L3HarrisLogReader.this::checkOutcheckIn);
        runIfMatches(line, FEATURE_MATCH_PATTERN, log, L3HarrisLogReader.this::processFeatureMatch);

        Matcher matcher = JSON_PATTERN.matcher(line);
        boolean matches = matcher.matches();

        // Inside a block, lines are buffered until one starts with a bracketed timestamp or is
        // exactly ", stderr=". That terminating line is not added to the JSON.
        if (jsonStarted) {
            if (line.matches("^\\[\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+\\].*") ||
            	line.matches(", stderr=")) {
                processJsonBlock(log);
                jsonStarted = false;
                jsonBuilder.setLength(0); // Clear the buffer for next use
            } else {
                jsonBuilder.append(line).append("\n");
            }
        }
        if (!jsonStarted && matches) {
            jsonStarted = true;
            jsonBuilder.setLength(0);
            // The opening line ends in "stdout={", so the brace is put back to make the buffer a
            // complete JSON object. The closing brace arrives with the body lines.
            jsonBuilder.append("{").append("\n");
        }
    }

    private String processFeatureMatch(List<String> strings) {
        String timestamp = strings.get(0);
        String level = strings.get(1);
        String name = strings.get(2);
        String version = strings.get(3);
        String featureId = strings.get(4);
        String totalCount = strings.get(5);

        L3HarrisFeature feature = new L3HarrisFeature();
        feature.setId(featureId);
        feature.setName(name);
        feature.setVersion(version);
        // total_count overwrites any earlier total for this id. featureMap keeps the first name
        // and version seen for the id.
        totals.put(featureId, Integer.valueOf(totalCount));
        featureMap.putIfAbsent(feature.getId(), feature);

        logger.info("Matched feature: name={}, version={}, feature_id={}, total_count={}", name, version, featureId, totalCount);
        return null;
    }

    private void processJsonBlock(Consumer<String> log) {
        String json = jsonBuilder.toString().trim();
        if (!json.isEmpty()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                L3HarrisJsonData jsonData = mapper.readValue(json, L3HarrisJsonData.class);
                // The list is replaced by the latest block. Each id's total from JSON overwrites
                // any earlier total, while existing featureMap entries are kept.
                features = jsonData.getFeatures() != null ? jsonData.getFeatures() : new ArrayList<>();
                for (L3HarrisFeature feature : features) {
                    featureMap.putIfAbsent(feature.getId(), feature);
                    totals.put(feature.getId(), feature.getTotalCount());
                    logger.info("Id: {}, Name: {}, Timestamp: {}, Total Count: {}, Version: {}"
                            , feature.getId(), feature.getName(), feature.getTimestamp(), feature.getTotalCount(), feature.getVersion());
                }
                for (L3HarrisFeature feature : features) {
                    logger.info("Id: {}, Name: {}, Timestamp: {}, Total Count: {}, Version: {}"
                            , feature.getId(), feature.getName(), feature.getTimestamp(), feature.getTotalCount(), feature.getVersion());
                }
            } catch (IOException e) {
                logger.error("An error occurred", e);
            }
        }
        // Resets the block state here as well, so this method leaves a clean buffer whoever calls
        // it.
        jsonStarted = false;
        jsonBuilder.setLength(0);
    }

    @Override
    protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = super.createFeature(featureTotal);
        String featureId = featureTotal.getKey();
        feature.setAdditionalKey(featureId);
        L3HarrisFeature l3HarrisFeature = featureMap.get(featureId);
        if (l3HarrisFeature != null) {
            feature.setName(l3HarrisFeature.getName());
            feature.setVersion(l3HarrisFeature.getVersion());
        }
        return feature;
    }
    
    @Override
    protected Map<String, Session> getStringSessionMap(Feature feature) {
    	// Sessions are keyed by feature id, so this is null for a feature with no recorded
    	// acquire.
    	Map<String, Session> sessions = usage.get(feature.getAdditionalKey());
    	return sessions;
    }

    private String checkOutcheckIn(List<String> list) {
        LocalDateTime time = parseTimestampWithMillis(list.get(0));
        String logLevel = list.get(1);
        String action = list.get(2);
        String specific_action = list.get(3);
        String sessionId = list.get(4);
        String name = list.get(5);
        String version = list.get(6);
        String featureId = list.get(7);
        String user = list.get(8);
        String workstation = list.get(9);
        String borrowerId = list.get(10);
        LocalDateTime acquiredTimestamp = parseTimestampWithoutMillis(list.get(11));

        // A reused checkout starts at its acquired time, which has no milliseconds, rather than at
        // the log line's timestamp.
        if (specific_action.equals("reused")) {
            time = acquiredTimestamp;
        }

        switch (action) {
            case "acquire" -> {
                // Acquire registers the session under its checkout id and the feature's name and
                // version if the id is new, then hands off to take. Both return forms close the
                // session through checkIn.
                usage.computeIfAbsent(featureId, k -> new HashMap<>());
                Map<String, Session> users = usage.get(featureId);
                L3HarrisFeature feature = new L3HarrisFeature();
                feature.setId(featureId);
                feature.setName(name);
                feature.setVersion(version);
                featureMap.putIfAbsent(feature.getId(), feature);
                users.put(sessionId, new Session(sessionId, user, workstation, featureId, time));
                return take(user, workstation, time, featureId);
            }
            case "return" -> {
                return checkIn(time, user, sessionId, featureId);
            }
            case "return-stale" -> {
                return checkIn(time, user, sessionId, featureId);
            }
            default -> {
                logger.error("Unknown L3Harris log action: " + action);
                break;
            }
        }

        return null;
    }

    /**
     * The log line timestamp carries milliseconds. Any other shape throws DateTimeParseException.
     */
    private LocalDateTime parseTimestampWithMillis(String s) {
        return LocalDateTime.parse(s, DATETIME_FORMATTER);
    }

    /**
     * The acquired field has whole seconds only, hence the second formatter.
     */
    private LocalDateTime parseTimestampWithoutMillis(String s) {
        return LocalDateTime.parse(s, DATETIME_FORMATTER_WITHOUT_MILLIS);
    }

}
