/*
 * Reads license server log lines and tracks open sessions per activation code. parseLine tries
 * three patterns on each line and passes the captured fields to checkOut, checkIn or
 * checkInLogoff. These keep sessions in the inherited usage map, keyed by activation code and then
 * by a user|host|feature|code ID. Check-out also stores each code's feature name and total in
 * featureIdMap, which createFeature reads later. Logged in-use counts are only compared with map
 * sizes, and mismatches are logged.
 */
package norveDex.altiumPrimaryServer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;

public class AltiumLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(AltiumLogReader.class);
    /**
     * Parses the date and time groups once joined by a space: two-digit day, month, four-digit
     * year, then a 12-hour clock with an AM or PM marker.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH);

    /**
     * Handlers read the groups as list indices: 0 date, 1 time, 2 user, 3 host, 6 activation code,
     * 7 feature, 8 in-use count, 9 total; indices 4 and 5 are captured but never read.
     */
    final static Pattern CHECK_OUT_PATTERN = Pattern.compile(
            "(\\d{2}-\\d{2}-\\d{4})\\s+(\\d{1,2}:\\d{2}:\\d{2}\\s+[AP]M)\\s+([^\\t]+)\\s+([^\\t]+)\\s+([^\\t]+)\\s+check-out completed[^\\t]*\\s+([^\\t]+)\\s+([^\\t]+)\\s+([^\\t]+)\\s+(\\d+)\\s+(\\d+)"
    );
    final static Pattern CHECK_IN_PATTERN = Pattern.compile(
            "(\\d{2}-\\d{2}-\\d{4})\\s+(\\d{1,2}:\\d{2}:\\d{2}\\s+[AP]M)\\s+([^\\t]+)\\s+([^\\t]+)\\s+([^\\t]+)\\s+check-in completed[^\\t]*\\s+([^\\t]+)\\s+([^\\t]+)\\s+([^\\t]+)\\s+(\\d+)\\s+(\\d+)"
    );
    /**
     * "check-in completed" does not occur inside "check-in on logoff completed", so a logoff line
     * is matched only by this pattern.
     */
    final static Pattern CHECK_IN_LOGOFF_PATTERN = Pattern.compile(
            "(\\d{2}-\\d{2}-\\d{4})\\s+(\\d{1,2}:\\d{2}:\\d{2}\\s+[AP]M)\\s+([^\\t]+)\\s+([^\\t]+)\\s+([^\\t]+)\\s+check-in on logoff completed[^\\t]*\\s+([^\\t]+)\\s+([^\\t]+)\\s+([^\\t]+)\\s+(\\d+)\\s+(\\d+)"
    );

    /**
     * Maps an activation code to a Feature holding the name and total from the first check-out
     * seen for that code; putIfAbsent ignores later totals.
     */
    final Map<String, Feature> featureIdMap = new HashMap<>();

    public AltiumLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        // A failure here is only logged, so construction still completes.
        try {
            initializeSessions();
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Each line goes through all three patterns, and any exception is logged, so one bad line
        // does not stop the rest.
        try {
            logger.debug("Parsing line: {}", line);
            runIfMatches(line, CHECK_OUT_PATTERN, log, this::checkOut);
            runIfMatches(line, CHECK_IN_PATTERN, log, this::checkIn);
            runIfMatches(line, CHECK_IN_LOGOFF_PATTERN, log, this::checkInLogoff);
        } catch (Exception e) {
            logger.error("Error parsing line: {}", line, e);
        }
    }

    /**
     * Example: u1, h1, F, K give "u1|h1|F|K", so a user on one host holds at most one session per
     * feature and code.
     */
    private String getSessionID(String user, String computer, String feature, String additionalKey) {
        return String.join("|", user, computer, feature, additionalKey);
    }

    private String checkOut(List<String> list) {
        try {
            LocalDateTime time = time(list.get(0) + " " + list.get(1));
            String user = list.get(2);
            String host = list.get(3);
            String additionalKey = list.get(6);  // Activation code
            String feature = list.get(7);
            String sessionId = getSessionID(user, host, feature, additionalKey);
            int logInUse = Integer.parseInt(list.get(8));
            int total = Integer.parseInt(list.get(9));

            Feature f = new Feature();
            f.setName(feature);
            f.setTotal(total);
            featureIdMap.putIfAbsent(additionalKey, f);

            usage.putIfAbsent(additionalKey, new HashMap<>());
            Map<String, Session> users = usage.get(additionalKey);
            // putIfAbsent keeps an existing session, so a repeated check-out with the same ID does
            // not raise the count.
            users.putIfAbsent(sessionId, new Session(sessionId, user, host, feature, time));

            // Compared after adding; a mismatch is only logged.
            if (usage.get(additionalKey).size() != logInUse) {
                logger.error("In-use count mismatch for feature '{}' with activation code '{}' on check-out. Calculated: {}, Log value: {}",
                        feature, additionalKey, usage.get(additionalKey).size(), logInUse);
            }

            return take(user, host, time, additionalKey);
        } catch (Exception e) {
            logger.error("Error during session checkout", e);
            return null;
        }
    }

    private String checkIn(List<String> list) {
        try {
            LocalDateTime time = time(list.get(0) + " " + list.get(1));
            String user = list.get(2);
            String host = list.get(3);
            String additionalKey = list.get(6);  // Activation code
            String feature = list.get(7);
            String sessionId = getSessionID(user, host, feature, additionalKey);
            int logInUse = Integer.parseInt(list.get(8));

            // The session is still in the map here, so the log's count after release should be one
            // less, e.g. 3 held and the log says 2. If no check-out was seen for this code, the
            // lookup is null, the exception is caught and null is returned without checking in.
            if (usage.get(additionalKey).size() - 1 != logInUse) {
                logger.error("In-use count mismatch for feature '{}' with activation code '{}' on check-in. Calculated: {}, Log value: {}",
                        feature, additionalKey, usage.get(additionalKey).size() - 1, logInUse);
            }

            return checkIn(time, user, sessionId, additionalKey);
        } catch (Exception e) {
            logger.error("Error during session check-in", e);
            return null;
        }
    }

    private String checkInLogoff(List<String> list) {
        try {
            LocalDateTime time = time(list.get(0) + " " + list.get(1));
            String user = list.get(2);
            String host = list.get(3);
            String additionalKey = list.get(6);  // Activation code
            String feature = list.get(7);
            String sessionId = getSessionID(user, host, feature, additionalKey);
            int logInUse = Integer.parseInt(list.get(8));

            // Unlike a plain check-in, the count is compared with the size before release: with 3
            // sessions held, the log must report 3.
            if (usage.get(additionalKey).size() != logInUse) {
                logger.error("In-use count mismatch for feature '{}' with activation code '{}' on check-in on logoff. Calculated: {}, Log value: {}. The inuse value from log should be 1 more than the calculated in-use value.",
                        feature, additionalKey, usage.get(additionalKey).size() - 1, logInUse);
            }

            return checkIn(time, user, sessionId, additionalKey);
        } catch (Exception e) {
            logger.error("Error during session check-in on logoff", e);
            return null;
        }
    }

    @Override
    protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = super.createFeature(featureTotal);

        String featureId = featureTotal.getKey();
        // Every key passed in must have had a check-out parsed, since f is dereferenced without a
        // null check.
        Feature f = featureIdMap.get(featureId);
        feature.setName(f.getName());
        feature.setAdditionalKey(featureId);
        feature.setTotal(f.getTotal());

        return feature;
    }

    @Override
    protected Map<String, Session> getStringSessionMap(Feature feature) {
        // Returns the live session map for the feature's activation code, or null if none was
        // recorded.
        return usage.get(feature.getAdditionalKey());
    }

    private LocalDateTime time(String s) {
        return LocalDateTime.parse(s, DATE_TIME_FORMAT);
    }
}
