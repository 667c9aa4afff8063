/*
 * Builds seat sessions from a debug log that is fed one line at a time. Each line is appended to a
 * buffer that persists across calls, and the buffer is searched for one complete AcquireSeat or
 * ReleaseSeat entry. A match becomes a check-out or check-in keyed by IP, user and product, after
 * which the buffer is emptied. Check-outs are stored in the inherited per-product usage map and
 * passed to take, while check-ins go to the inherited checkIn overload.
 */
package norveDex.canvas;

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
 * Canvas log reader tracks license usage from log entries such as
 * <code>Method: ClientApiController::AcquireSeat</code> and
 * <code>Method: ClientApiController::ReleaseSeat</code>. Lines are accumulated until a complete
 * entry matches.
 */
public class CanvasLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(CanvasLogReader.class);
    /**
     * Four fractional digits, the same as the timestamp captured by group 1 of the pattern.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSS");

    /**
     * Kept between parseLine calls and cleared only after a complete entry matches.
     */
    private StringBuilder accumulatedLog = new StringBuilder();

    /**
     * Groups: 1 timestamp, 3 method, 4 machine ID up to the first ampersand, 5 product ID up to
     * whitespace, 6 to 8 the caller split at the slash and the backslash, with 8 used as the user
     * name, and 9 the IP; for example "Caller: x/y\z" gives user "z".
     */
    static final Pattern CHECK_OUT_CHECK_IN_PATTERN = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{4}) - DEBUG\\s+\\[([^\\]]+)\\] - \\d+"
                    + "\\s+Method: ClientApiController::(AcquireSeat|ReleaseSeat)"
                    + "\\s+Parameters: MachineID=([^&]+)&ProductID=([^\\s]+)"
                    + "\\s+Caller: ([^/]+)/([^\\\\]+)\\\\([^\\s]+)\\s+IP\\[([^\\]]+)\\]", Pattern.DOTALL);

    public CanvasLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            // A failure here is only logged, so the reader is still constructed.
            initializeSessions();
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            accumulatedLog.append(line).append("\n");
            // The whole buffer is searched again for every line, so an entry spread over several
            // lines matches once its last part has arrived.
            Matcher matcher = CHECK_OUT_CHECK_IN_PATTERN.matcher(accumulatedLog);
            if (matcher.find()) {
                String dateTime = matcher.group(1);
                String method = matcher.group(3);
                String machineID = matcher.group(4);
                String productID = matcher.group(5);
                String username = matcher.group(8);
                String ip = matcher.group(9);
                if ("AcquireSeat".equals(method)) {
                    checkOut(dateTime, machineID, productID, username, ip);
                } else if ("ReleaseSeat".equals(method)) {
                    checkIn(dateTime, machineID, productID, username, ip);
                }
                // The whole buffer is discarded after a match, not just the matched entry.
                accumulatedLog.setLength(0);
            }
        } catch (Exception e) {
            logger.error("Error parsing log entry: {}", accumulatedLog, e);
            accumulatedLog.setLength(0);
        }
    }

    private void checkOut(String dateTime, String machineID, String productID, String username, String ip) {
        LocalDateTime time = LocalDateTime.parse(dateTime, DATE_TIME_FORMAT);
        // checkIn builds the same key, so a release finds the session its acquire created.
        String sessionId = getSessionID(ip, username, productID);

        // There is one map per product keyed by session ID; put replaces an earlier session with
        // the same key, so a repeated acquire keeps only the latest start time.
        usage.computeIfAbsent(productID, k -> new HashMap<>());
        Map<String, Session> users = usage.get(productID);

        users.put(sessionId, new Session(sessionId, username, ip, productID, time));
        logger.info("OUT - {}: Method: ClientApiController::AcquireSeat", sessionId);

        take(username, ip, time, productID);

        logger.info("Feature: {}, User: {}, Machine ID: {}, IP: {}", productID, username, machineID, ip);
    }

    private void checkIn(String dateTime, String machineID, String productID, String username, String ip) {
        LocalDateTime time = LocalDateTime.parse(dateTime, DATE_TIME_FORMAT);
        String sessionId = getSessionID(ip, username, productID);
        logger.info("IN - {}: Method: ClientApiController::ReleaseSeat", sessionId);

        // Calls the inherited four-argument overload, which differs from this method by taking a
        // LocalDateTime first.
        checkIn(time, username, sessionId, productID);

        logger.info("Feature: {}, User: {}, Machine ID: {}, IP: {}", productID, username, machineID, ip);
    }

    private String getSessionID(String ip, String username, String productID) {
        // Example: IP "ip", user "u" and product "p" give "ip|u|p".
        return String.join("|", ip, username, productID);
    }
}
