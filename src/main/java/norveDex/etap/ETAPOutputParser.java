/*
 * Rebuilds the live Etaps license usage of one port from Windows Event Log CSV text and renders it
 * as Server XML. transform splits the text into lines, parseLine matches each line against two
 * regexes, and applyEvent opens or closes a session in an insertion-ordered map keyed by user and
 * workstation. snapshot then wraps the remaining sessions in a single feature, whose total is the
 * seat count EtapRuntimeState holds for the port. When the command itself fails, handle instead
 * produces a Server with no features and the failure as its status.
 */
package norveDex.etap;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandExceptionResultTransformer;
import project.configXml.CommandExecutionException;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * Transforms raw Windows Event Log CSV output into a Server XML document
 * for Etaps. "Issued" and "Extend" rows open a session, "Revoked" rows close
 * it; the active sessions are emitted as one feature.
 */
public class ETAPOutputParser implements CommandResultTransformer, CommandExceptionResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(ETAPOutputParser.class);

    private static final String FEATURE_NAME = "ETAPS";
    private static final String DEFAULT_VENDOR = "ETAPS";
    private static final String LICENSE_TYPE = "Floating";
    /**
     * Written as the feature total when no seat count has been seeded for this port.
     */
    private static final int UNLIMITED_TOTAL = -99;
    /**
     * Applied as the linger time of every reported user.
     */
    private static final int LINGER_TIME = 3600;

    /** CSV row: "timestamp","event data" */
    private static final Pattern CSV_ROW = Pattern.compile("^\"([^\"]*)\",\"([^\"]*)\"$");
    /** Decodes "Action | host user.Tnnn | details". */
    private static final Pattern ACTION = Pattern.compile("^([^|]+)\\|\\s*([\\w-]+)\\s+((?:\\w+\\.)*\\w+)\\.T\\d+");
    /**
     * Reads the event time column: month and day without zero padding, a 12-hour clock and an
     * English AM/PM marker.
     */
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.ENGLISH);

    private final Port port;

    public ETAPOutputParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) {
        return toServer(in).toXML();
    }

    /** Parses the command output into the Server model. */
    Server toServer(String output) {
        return snapshot(parse(output), "ok");
    }

    /** Reconstructs the active Etaps sessions from the raw event log CSV. */
    private static Map<String, Session> parse(String output) {
        Map<String, Session> sessions = new LinkedHashMap<>();
        // A null output yields an empty map, so the snapshot still reports the feature, with zero
        // in use.
        if (output != null) {
            // \R splits on any line-break style, and the trim in the call strips any leftover
            // whitespace around each line.
            for (String line : output.split("\\R")) {
                parseLine(line.trim(), sessions);
            }
        }
        return sessions;
    }

    private static void parseLine(String line, Map<String, Session> sessions) {
        // A cheap keyword check on the whole line runs before any regex, so the CSV header row and
        // unrelated events drop out here.
        if (!line.contains("Issued") && !line.contains("Revoked") && !line.contains("Extend")) {
            return;
        }
        try {
            Matcher row = CSV_ROW.matcher(line);
            // Only rows made of exactly two quoted fields without embedded quotes pass; any other
            // line is ignored without logging.
            if (!row.matches()) {
                return;
            }
            // find() on the event data yields the text before the first pipe (group 1), the host
            // token (group 2) and the dotted user name before ".T" and digits (group 3). For
            // "Issued | WS-12 user1.T4 | x" this gives action "Issued", workstation "WS-12" and
            // user "user1"; "a.b.T7" gives user "a.b".
            Matcher action = ACTION.matcher(row.group(2));
            if (!action.find()) {
                return;
            }
            applyEvent(sessions, action.group(1).trim(), action.group(2), action.group(3), time(row.group(1)));
        } catch (Exception e) {
            logger.error("Error parsing ETAPS line: {}", line, e);
        }
    }

    private static void applyEvent(Map<String, Session> sessions, String action, String workstation,
            String user, LocalDateTime time) {
        // The key "ETAPS|user|workstation" allows one session per user and workstation pair,
        // however many Issued lines that pair produces.
        String sessionId = String.join("|", FEATURE_NAME, user, workstation);
        if (action.contains("Issued") || action.contains("Extend")) {
            // putIfAbsent keeps the first start time, so an Extend or a repeated Issued never
            // moves a session's start; an Extend with no earlier Issued opens a session at its own
            // time.
            sessions.putIfAbsent(sessionId,
                    new Session(sessionId, user, workstation, FEATURE_NAME, time));
        } else if (action.contains("Revoked")) {
            // Revoked drops the pair however many Issued lines came before it, and a Revoked for
            // an unknown pair changes nothing. Lines apply in output order, so a later Issued
            // reopens the session.
            sessions.remove(sessionId);
        } else {
            // Reached when the keyword occurred elsewhere in the line but not in the action text
            // before the first pipe.
            logger.error("Unknown ETAPS log action: {}", action);
        }
    }

    private Server snapshot(Map<String, Session> sessions, String status) {
        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus(status);
        // The server always carries exactly one feature, even when no sessions are active.
        server.setFeatures(Collections.singletonList(feature(sessions)));
        // Called last, once the feature list is in place.
        server.applyOveruseToTotals();
        return server;
    }

    private Feature feature(Map<String, Session> sessions) {
        Feature feature = new Feature();
        feature.setName(FEATURE_NAME);
        feature.setVendor(port.getVendorNameOr(DEFAULT_VENDOR));
        feature.setLicenseType(LICENSE_TYPE);
        // Null until EtapDataInquiry has seeded this port; in that case UNLIMITED_TOTAL is used
        // instead.
        Integer seededTotal = EtapRuntimeState.getTotalSeats(port.getPortAsNumber());
        feature.setTotal(seededTotal != null ? seededTotal : UNLIMITED_TOTAL);
        // In-use equals the session count, since each user below holds one license.
        feature.setInUse(sessions.size());
        List<User> users = new ArrayList<>(sessions.size());
        for (Session session : sessions.values()) {
            users.add(toUser(session));
        }
        feature.setUsers(users);
        return feature;
    }

    @Override
    public String handle(CommandExecutionException e) {
        logger.error("ETAP data inquiry command failed", e);
        // The error report carries only the server identity and a status text, with no features.
        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("SoldeRia Broker could not read Etaps license usage from the Windows Event Log. "
                + "Details: " + firstErrorLine(e));
        return server.toXML();
    }

    /** Returns the first non-blank output line, or the exception message when there is none. */
    private String firstErrorLine(CommandExecutionException e) {
        // Example: the output "\n  Access denied\nmore" gives "Access denied"; blank or null
        // output falls back to the exception message.
        if (StringUtils.isNotBlank(e.getOutput())) {
            for (String line : e.getOutput().split("\\R")) {
                if (StringUtils.isNotBlank(line)) {
                    return line.trim();
                }
            }
        }
        return e.getMessage();
    }

    /**
     * Throws DateTimeParseException for text not in the TIMESTAMP format; both callers catch it
     * and skip the row.
     */
    static LocalDateTime time(String s) {
        return LocalDateTime.parse(s, TIMESTAMP);
    }

    private static User toUser(Session session) {
        User u = new User();
        u.setName(session.user);
        u.setWorkstation(session.workstation);
        u.setNumberOfLics(1);
        u.setLingerTime(LINGER_TIME);
        u.setStartTime(session.start);
        return u;
    }
}
