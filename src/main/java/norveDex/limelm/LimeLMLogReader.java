/*
 * Turns LimeLM server notification lines into session events for one fixed feature key, "LimeLM".
 * parseLine tests each line against the assigned, released, expired and extended patterns in that
 * order, and the first full match picks the handler. An assignment stores a Session under the id
 * user|ip in the inherited usage map, records the total lease count and reports through take.
 * Releases and expiries update the total and report through checkIn. Extensions are only logged,
 * and lines matching no pattern are ignored.
 */
package norveDex.limelm;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

/**
 * An implementation of a {@link AbstractSessionTrackingLogReader} for LimeLM license manager logs.
 * Tracks user sessions based on lease assignments.
 */
public class LimeLMLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(LimeLMLogReader.class);
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd, HH:mm:ss");
    private static final String FEATURE_NAME = "LimeLM";
    private static final String TIMESTAMP = "(\\d{4}-\\d{2}-\\d{2},\\s*\\d{2}:\\d{2}:\\d{2})";
    /**
     * Captures the user as everything up to the first comma, skips a numeric field, then captures
     * the IP and the PID; the PID is never read.
     */
    private static final String USER_PRODUCT_IP_PID = "\\(([^,]+),\\s*\\d+,\\s*IP=([^,)]+),\\s*PID=(\\d+)\\)";
    private static final String USED_TOTAL = "Used\\s*/\\s*Total leases:\\s*(\\d+)\\s*/\\s*(\\d+)";
    private static final String EXPIRES_DATETIME = "(\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})";

    /**
     * Groups are 1 timestamp, 2 user, 3 IP, 4 PID, 5 expiry, 6 used and 7 total leases.
     */
    static final Pattern LEASE_ASSIGNED = Pattern.compile(
            TIMESTAMP + "\\s*<notification>:\\s*New lease assigned\\s*" + USER_PRODUCT_IP_PID + ".*?Expires:\\s*" + EXPIRES_DATETIME + ".*?" + USED_TOTAL
    );
    /**
     * Groups are 1 timestamp, 2 user, 3 IP, 4 PID, 5 used and 6 total; LEASE_EXPIRED has the same
     * layout, so one handler serves both.
     */
    static final Pattern LEASE_RELEASED = Pattern.compile(
            TIMESTAMP + "\\s*<notification>:\\s*Lease was released by client\\s*" + USER_PRODUCT_IP_PID + ".*?" + USED_TOTAL
    );
    static final Pattern LEASE_EXPIRED = Pattern.compile(
            TIMESTAMP + "\\s*<notification>:\\s*Lease has expired\\s*" + USER_PRODUCT_IP_PID + ".*?" + USED_TOTAL
    );
    // The extension notification carries no PID
    static final Pattern LEASE_EXTENDED = Pattern.compile(
            TIMESTAMP + "\\s*<notification>:\\s*Extended existing lease\\s*" + "\\(([^,]+),\\s*\\d+,\\s*IP=([^,)]+)\\)" + ".*?New expiration time:\\s*" + EXPIRES_DATETIME
    );

    /**
     * An IOException from initializeSessions is only logged, and the reader is still constructed.
     */
    public LimeLMLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            initializeSessions();
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // matches() requires the whole line to fit a pattern, and each branch returns, so one line
        // reaches at most one handler. Any exception, such as an unparsable timestamp or a lease
        // total beyond int range, is logged and the line is skipped.
        try {
            Matcher matcher = LEASE_ASSIGNED.matcher(line);
            if (matcher.matches()) {
                handleLeaseAssigned(matcher, log);
                return;
            }

            matcher = LEASE_RELEASED.matcher(line);
            if (matcher.matches()) {
                handleLeaseCheckIn(matcher, log, "Lease released by client");
                return;
            }

            matcher = LEASE_EXPIRED.matcher(line);
            if (matcher.matches()) {
                handleLeaseCheckIn(matcher, log, "Lease expired");
                return;
            }

            matcher = LEASE_EXTENDED.matcher(line);
            if (matcher.matches()) {
                handleLeaseExtended(matcher);
            }
        } catch (Exception e) {
            logger.error("Error parsing log line: {}", line, e);
        }
    }

    /**
     * Both parses run before usage or totals change, so a failing line leaves state untouched. A
     * second assignment for the same user and IP replaces the stored Session instead of adding
     * one.
     */
    private void handleLeaseAssigned(Matcher matcher, Consumer<String> log) {
        String dateTime = matcher.group(1);
        String user = matcher.group(2);
        String ip = cleanIP(matcher.group(3));
        int totalLeases = Integer.parseInt(matcher.group(7));

        LocalDateTime time = LocalDateTime.parse(dateTime, DATE_TIME_FORMAT);
        String sessionId = getSessionID(user, ip);
        usage.computeIfAbsent(FEATURE_NAME, k -> new HashMap<>());
        Map<String, Session> sessions = usage.get(FEATURE_NAME);
        sessions.put(sessionId, new Session(sessionId, user, ip, FEATURE_NAME, time));
        // Each line's total overwrites the previous one; the used count is not read.
        totals.put(FEATURE_NAME, totalLeases);
        logger.info("OUT - {}: New lease assigned", sessionId);
        String logLine = take(user, ip, time, FEATURE_NAME);
        if (logLine != null) {
            log.accept(logLine);
        }
    }

    private void handleLeaseCheckIn(Matcher matcher, Consumer<String> log, String reason) {
        String dateTime = matcher.group(1);
        String user = matcher.group(2);
        String ip = cleanIP(matcher.group(3));
        int totalLeases = Integer.parseInt(matcher.group(6));

        LocalDateTime time = LocalDateTime.parse(dateTime, DATE_TIME_FORMAT);
        String sessionId = getSessionID(user, ip);
        totals.put(FEATURE_NAME, totalLeases);
        logger.info("IN - {}: {}", sessionId, reason);
        String logLine = checkIn(time, user, sessionId, FEATURE_NAME);
        if (logLine != null) {
            log.accept(logLine);
        }
    }

    /**
     * Only logs; the new expiration time and the timestamp are not read, and no session state
     * changes.
     */
    private void handleLeaseExtended(Matcher matcher) {
        String user = matcher.group(2);
        String ip = cleanIP(matcher.group(3));
        String sessionId = getSessionID(user, ip);
        logger.info("EXTEND - {}: Lease extended", sessionId);
    }

    private String getSessionID(String user, String ip) {
        return String.join("|", user, ip);
    }

    private String cleanIP(String ip) {
        if (ip.startsWith("::ffff:")) {
            return ip.substring(7);
        }
        return ip;
    }
}
