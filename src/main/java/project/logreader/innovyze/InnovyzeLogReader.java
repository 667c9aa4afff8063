/*
 * Reads a comma-separated license log and turns successful check-outs, renewals, check-ins and
 * collective check-ins into session events, and failed check-outs into denials, all reported
 * through the log consumer. The constructor loads per-port totals from the registry and sets a
 * one-week cutoff before it calls initializeSessions. Each line's feature, workstation and user
 * form a lowercased session key. parseLine and closeAllSessionsByUserWorkstation both use that key
 * against the inherited usage map of sessions per feature.
 */
package project.logreader.innovyze;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.lmsettings.Registry;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class InnovyzeLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(InnovyzeLogReader.class);
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

    private static final String CHECK_OUT = "Check Out";
    private static final String CHECK_IN = "Check In";
    private static final String CHECK_IN_COLLECT = "Check In Collect";
    private static final String RENEW = "Renew Check Out";
    private static final String SUCCESS = "Success";
    private static final String TOTAL_PREFIX = "total.";

    private final Properties configuredTotals;
    /**
     * Lines older than this are skipped only while isInitializing() is true, so live lines are
     * never filtered by age.
     */
    private final LocalDateTime dateInitThreshold;

    public InnovyzeLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        Properties props = Registry.loadProperties("Innovyze", port);
        // A missing properties set becomes an empty one, so updateTotals always receives a
        // non-null Properties.
        this.configuredTotals = (props != null) ? props : new Properties();
        updateTotals(this.configuredTotals, TOTAL_PREFIX);
        // initialize
        dateInitThreshold = LocalDateTime.now().minusWeeks(1);
        try {
            initializeSessions();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void parseLine(final String line, final Consumer<String> log) {

        logger.debug("Parsing line \n" + line);

        String[] components = line.split(",");
        // The header row is recognised by its first cell alone and produces nothing.
        if ("Date Time".equalsIgnoreCase(components[0])) { // CSV has a header
            return;
        }

        LocalDateTime time = time(components[0]);
        if (isInitializing() && time.isBefore(dateInitThreshold)) {
            return;
        }

        String feature = extractFeature(components[1]);
        String checkOutType = components[2];
        String action = components[3];
        // userName drops any domain prefix from the user part, so DOMAIN\jdoe and jdoe map to the
        // same session.
        String[] who = components[4].split(":"); // workstation:user
        String workstation = who[0];
        String user = userName(who[1]);
        String result = components[5];

        // Totals are updated for every parsed line, whatever its action or result.
        updateTotals(feature, this.configuredTotals, TOTAL_PREFIX);

        boolean checkOut = CHECK_OUT.equalsIgnoreCase(action);
        boolean checkIn = CHECK_IN.equalsIgnoreCase(action);
        boolean checkInCollect = CHECK_IN_COLLECT.equalsIgnoreCase(action);
        boolean renew = RENEW.equalsIgnoreCase(action);

        if (SUCCESS.equalsIgnoreCase(result)) {
            String sessionID = sessionID(feature, workstation, user);
            // check out/renew
            if (checkOut || renew) {
                Map<String, Session> sessions = this.usage.computeIfAbsent(feature, k -> new HashMap<String, Session>());
                // A check out always replaces any session with the same key, while a renewal opens
                // one only when none exists, e.g. when the original check out fell before the
                // one-week cutoff.
                if (checkOut || !sessions.containsKey(sessionID)) {
                    sessions.put(sessionID, new Session(sessionID, user, workstation, feature, time));
                    log.accept(take(user, workstation, time, feature));
                }
            }
            // check in
            if (checkIn) {
                log.accept(checkIn(time, user, sessionID, feature));
            }
            // check in all sessions of the user at the workstation
            if (checkInCollect) {
                closeAllSessionsByUserWorkstation(log, time, workstation, user);
            }
        }
        // failures
        else if (checkOut) {
            log.accept(deny(user, workstation, time, feature, result));
        } else {
            logger.warn("Unknown failure type"+ line);
        }
    }

    /**
     * Builds the same key for every feature in usage, so one collect line logs a check-in for each
     * feature the user holds at that workstation and nothing where no such session exists.
     */
    public void closeAllSessionsByUserWorkstation(Consumer<String> log, LocalDateTime time, String workstation, String user) {
        usage.forEach((feature, sessions) -> {
            String sessionID = sessionID(feature, workstation, user);
            if (sessions.containsKey(sessionID)) {
                log.accept(checkIn(time, user, sessionID, feature));
            }
        });
    }

    public String userName(String user) {
        int domainDelimiterPosition = user.indexOf("\\");
        if (domainDelimiterPosition >= 0) {
            user = user.substring(domainDelimiterPosition + 1);
        }
        return user;
    }

    /**
     * Lowercasing makes matching case-insensitive: user JDoe on WS1 for feature Net gives
     * jdoe|ws1|net.
     */
    public String sessionID(String feature, String workstation, String user) {
        return String.join("|", user, workstation, feature).toLowerCase();
    }


    /**
     * Takes the text between the last '(' and the last ')', splits it on single spaces and drops
     * the final two words, so a value ending in (Flow Solver 3 x) yields Flow Solver.
     */
    private String extractFeature(String cdKey) {
        int leftBrace = cdKey.lastIndexOf('(');
        int rightBrace = cdKey.lastIndexOf(')');
        String details = cdKey.substring(leftBrace + 1, rightBrace);
        String[] words = details.split(" ");
        words = Arrays.copyOf(words, words.length - 2);
        return String.join(" ", words);
    }

    private LocalDateTime time(String text) {
        return LocalDateTime.parse(text, TIME_FORMATTER);
    }
}
