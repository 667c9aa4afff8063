/*
 * Turns tab-separated Helios log lines into license check-out and check-in events, keeping open
 * sessions in the inherited usage map, keyed first by feature and then by session id. Each line is
 * tested against both patterns, and the matched groups go to a handler. A feature usage line opens
 * a session for its feature unless that session id is already open for it. A logout line checks in
 * every feature that holds an entry for its session id. The constructor runs initializeSessions
 * before any line is parsed.
 */
package norveDex.helios;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class HeliosLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(HeliosLogReader.class);
    /**
     * Day first, with a colon before the milliseconds, matching the date and time fields joined by
     * one space.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss:SSS");

    /**
     * Eight tab-separated groups: date, time, session id, user id, full name, machine, one group
     * that is not read, and feature; only the last must be non-empty.
     */
    static final Pattern FEATURE_USAGE_PATTERN =
        Pattern.compile("feature usage\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]+)");

    /**
     * Seven groups, of which only the first five (date, time, session id, user id, full name) are
     * read.
     */
    static final Pattern LOGOUT_PATTERN =
        Pattern.compile("logout Helios\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)");

    public HeliosLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);

        try {
            // A failure here is only logged, so the reader is still built, without the sessions it
            // would have loaded.
            initializeSessions();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            runIfMatches(line, FEATURE_USAGE_PATTERN,
                         log, this::featureUsage);

            runIfMatches(line, LOGOUT_PATTERN,
                         log, this::logout);
        } catch (Exception e) {
            logger.error("Error parsing Helios log line: {}", line, e);
        }
    }

    private String featureUsage(List<String> line) {
        LocalDateTime time = time(line.get(0), line.get(1));
        String sessionId = line.get(2);
        String userId = line.get(3);
        String fullName = line.get(4);
        String machine = line.get(5);
        String feature = line.get(7).trim();
        String user = user(fullName, userId);

        Map<String, Session> sessions = usage.computeIfAbsent(feature, f -> new HashMap<>());

        // A repeated usage line for an open session returns null, so the same session is never
        // checked out twice for one feature.
        if (sessions.containsKey(sessionId)) {
            return null;
        }

        sessions.put(sessionId, new Session(sessionId, user, machine, feature, time));
        return take(user, machine, time, feature);
    }

    private String logout(List<String> line) {
        LocalDateTime time = time(line.get(0), line.get(1));
        String sessionId = line.get(2);
        String userId = line.get(3);
        String fullName = line.get(4);
        String user = user(fullName, userId);

        StringBuilder log = new StringBuilder();

        // A logout ends the session for every feature it had checked out
        for (Map<String, Session> sessions : usage.values()) {
            Session session = sessions.get(sessionId);
            if (session != null) {
                log.append(checkIn(time, user, sessionId, session.feature));
            }
        }

        // Empty when no feature holds this session id; otherwise one checkIn result per matching
        // feature, in map order.
        return log.toString();
    }

    private static String user(String fullName, String userId) {
        // A blank or whitespace-only full name falls back to the user id.
        return StringUtils.isNotBlank(fullName) ? fullName : userId;
    }

    private LocalDateTime time(String date, String time) {
        return LocalDateTime.parse(date + " " + time, DATE_TIME_FORMAT);
    }
}
