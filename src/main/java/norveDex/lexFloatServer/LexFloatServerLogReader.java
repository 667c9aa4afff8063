/*
 * Tracks floating-licence usage by turning matching server log lines into session check-outs and
 * check-ins on the inherited usage and totals maps. parseLine is fed one line at a time in log
 * order. Each regex match hands its captured groups (timestamp, level, then client id and IP, or a
 * count) to a handler. A renew request is held back until the next line shows whether it failed;
 * if it did, that session is checked in. get reports the total, falling back to open sessions plus
 * the last remaining count when no total line was seen.
 */
package norveDex.lexFloatServer;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.Registry;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Server;

public class LexFloatServerLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(LexFloatServerLogReader.class);
    /**
     * Parses timestamps such as "yyyy-MM-dd HH:mm:ss+02:00" or ones ending in Z; the XXX field
     * accepts both an offset and Z.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssXXX");

    /**
     * In every pattern below, group 1 is the bracketed timestamp and group 2 the log level; the
     * later groups are the client id and IP, or a single count.
     */
    static final String DATE_PREFIX_PATTERN = "\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:[+-]\\d{2}:\\d{2}|Z))\\]";
    static final Pattern TOTAL_LICENSES_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + " (\\w+) Total number of available floating licenses: (\\d+)");
    static final Pattern CHECK_OUT_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + " (\\w+) Client Id: ([\\w-]+) Floating license request successful for IP address: ([\\d.]+)");
    static final Pattern CHECK_IN_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + " (\\w+) Client Id: ([\\w-]+) Floating license dropped successfully for IP address: ([\\d.]+)");
    static final Pattern RENEW_LICENSE_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + " (\\w+) Client Id: ([\\w-]+) Floating license renewed successfully for IP address: ([\\d.]+)");
    static final Pattern REMAINING_LICENSES_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + " (\\w+) Remaining floating licenses count: (\\d+)");
    static final Pattern RENEW_REQUEST_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + " (\\w+) Client Id: ([\\w-]+) Floating license renew request from IP address: ([\\d.]+)");

    public static final String FEATURE_NAME = "CCDC";

    private Port port;
    private Properties props;
    /**
     * Groups of the last renew-request line, in the index layout the handlers read: 0 timestamp, 1
     * level, 2 client id, 3 IP. It is cleared after any line that is neither a renew request nor a
     * failure.
     */
    private List<String> renewRequestLineComponents = new ArrayList<String>();
    /**
     * Last remaining-licence count per feature, which getTotal uses only when no total line has
     * been stored.
     */
    private Map<String, Integer> totalFromRemaining = new HashMap<>();
    private boolean isTotalPresent = false;
    private boolean isRemainingPresent = false;

    public LexFloatServerLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        // If loading the properties fails, the error is only logged and the reader is still
        // constructed.
        try {
            this.port = logFileConfig.getParentPort();
            props = Registry.loadProperties("lexfloat", port);
            initializeSessions();
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    /**
     * Keys a session by feature, client id and IP, e.g. CCDC|<client id>|<IP>, so a renewal from
     * the same client and address overwrites the same entry.
     */
    private String getSessionID(String feature, String clientId, String IPAddress) {
        return String.join("|", feature, clientId, IPAddress);
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            // A renew request is only buffered here; the next line decides whether it becomes a
            // check-in.
            if(line.contains("renew request")) {
                Matcher matcher = RENEW_REQUEST_PATTERN.matcher(line);
                if (matcher.find()) {
                    // wait and see if it fails:
                    renewRequestLineComponents.clear();
                    renewRequestLineComponents.add(matcher.group(1)); // Add timestamp
                    renewRequestLineComponents.add(matcher.group(2)); // Add log level
                    renewRequestLineComponents.add(matcher.group(3)); // Add client ID
                    renewRequestLineComponents.add(matcher.group(4)); // Add client ip
                }
                return;
            }
            
            // A failure right after a renew request checks in the buffered session. If nothing was
            // buffered, list.get throws and the catch below logs it.
            if(line.contains("Request failed!")) {
                checkIn(renewRequestLineComponents);
                renewRequestLineComponents.clear();
                return;
            }
            
            logger.debug("Parsing line: {}", line);
            // Each runIfMatches call tries one pattern, so a line triggers only the handlers whose
            // patterns match it. Renewals reuse checkOut, which restarts the session's start time.
            runIfMatches(line, CHECK_OUT_PATTERN, log, this::checkOut);
            runIfMatches(line, CHECK_IN_PATTERN, log, this::checkIn);
            runIfMatches(line, TOTAL_LICENSES_PATTERN, log, this::totalLicenses);
            runIfMatches(line, RENEW_LICENSE_PATTERN, log, this::checkOut);
            runIfMatches(line, REMAINING_LICENSES_PATTERN, log, this::calculateTotalLicenses);
            // Any other line ends the window in which a failure can refer to the buffered renew
            // request.
            renewRequestLineComponents.clear();
        } catch (Exception e) {
            logger.error("Error parsing line: {}", line, e);
        }
    }

    /**
     * Records or replaces the session under its id with a fresh start time and returns what take
     * produces. The user is always recorded as GeneralUser.
     */
    public String checkOut(List<String> list) {
        LocalDateTime time = time(list.get(0));
        String clientId = list.get(2);
        String feature = FEATURE_NAME;
        String IPAddress = list.get(3);
        String sessionId = getSessionID(feature, clientId, IPAddress);
        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        users.put(sessionId, new Session(sessionId, "GeneralUser", IPAddress, feature, time));
        return take("GeneralUser", IPAddress, time, feature);
    }

    /**
     * Builds the same session id as checkOut from a timestamp/level/client/IP list and closes it
     * through the inherited checkIn.
     */
    public String checkIn(List<String> list) {
        LocalDateTime time = time(list.get(0));
        String feature = FEATURE_NAME;
        String clientId = list.get(2);
        String IPAddress = list.get(3);
        String sessionId = getSessionID(feature, clientId, IPAddress);
        return checkIn(time, "GeneralUser", sessionId, feature);
    }

    /**
     * A total line closes every open session and stores the count (group 3, list index 2) as the
     * feature's total, which getTotal prefers over any derived value.
     */
    private String totalLicenses(List<String> list) {
        isTotalPresent = true;
        closeAllSessions();
        totals.put(FEATURE_NAME, Integer.parseInt(list.get(2)));
        return null;
    }

    /**
     * Keeps the wall-clock time and drops the offset, so 10:00:00+02:00 becomes 10:00:00.
     */
    private LocalDateTime time(String s) {
        return ZonedDateTime.parse(s, DATE_TIME_FORMAT).toLocalDateTime();
    } 

    /*
    Records the remaining licence count; getTotal uses it when no total was logged
    */
    private String calculateTotalLicenses(List<String> list) {
        LocalDateTime time = time(list.get(0));
        isRemainingPresent = true;
        totalFromRemaining.put(FEATURE_NAME, Integer.parseInt(list.get(2)));
        // Remaining-count lines also drive timeout expiry, with the line's own timestamp used as
        // the current time.
        closeExpiredSessions(time);
        return null;
    }

    private void closeExpiredSessions(LocalDateTime time) {
        if(props.getProperty("timeout-enabled").equals("false")) { // Timeouts disabled: sessions are never expired here
            return;
        }
        // The timeout is in seconds. A missing value defaults to 0, and 0, negative or unparsable
        // values turn expiry off.
        long timeoutSeconds;
        try {
            timeoutSeconds = Long.parseLong(props.getProperty("timeout", "0"));
        } catch (NumberFormatException e) {
            logger.warn("Invalid timeout value in properties");
            return;
        }
        if (timeoutSeconds <= 0) {
            return;
        }
        StringBuilder log = new StringBuilder();
        List<Session> expired = findExpiredSessions(time, timeoutSeconds);
        // Each expired session is checked in at this line's time, not at the moment its timeout
        // ran out.
        expired.forEach(s -> log.append(checkIn(time, s.user, s.sessionID, s.feature)));
    }

    @Override
    public Server get() {
        // Stores the total from getTotal under the feature, then applies overuse to the server's
        // totals.
        totals.put(FEATURE_NAME, getTotal());
        Server server = super.get();
        server.applyOveruseToTotals();
        return server;
    }

    public Integer getTotal() {
        Integer total = totals.get(FEATURE_NAME);
        if (total == null || (!isTotalPresent && isRemainingPresent)) {
            total = null;
            // With 3 open sessions and a last remaining count of 7, the derived total is 10. If
            // only one of the two sources exists, that one alone is used; with neither, the result
            // is null.
            if (!usage.isEmpty()) {
                total = usage.get(FEATURE_NAME).size();
            }
            if (totalFromRemaining.get(FEATURE_NAME) != null) {
                // No total logged: open sessions plus remaining licences
                total = (total == null ? 0 : total) + totalFromRemaining.get(FEATURE_NAME);
            }
           
        }
        return total;
    }
 

    /*
    A session counts as expired once timeoutSeconds or more have passed since its start.
     */
    private boolean isExpired(Session s, LocalDateTime now, long timeoutSeconds) {
        return Duration.between(s.getStart(), now).getSeconds() >= timeoutSeconds;
    }

    /**
     * With a timeout of 300, a session started at 10:00:00 is returned for a line at 10:05:00,
     * because exactly 300 seconds have passed.
     */
    private List<Session> findExpiredSessions(LocalDateTime now, long timeoutSeconds) {
        List<Session> expired = new ArrayList<>();
        for (Map<String, Session> m : usage.values()) {
            for (Session s : m.values()) {
                if (isExpired(s, now, timeoutSeconds)) {
                    expired.add(s);
                }
            }
        }
        return expired;
    }
}
