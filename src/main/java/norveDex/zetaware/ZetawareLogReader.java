/*
 * Reads one license log per feature: the constructor takes the feature name from the file name,
 * and each line matching the usage pattern becomes a take or checkIn on the session-tracking base
 * class. The reader also keeps the per-feature session map and the latest limit in the base
 * class's shared usage and totals maps. The host is never known, so a session is identified by
 * feature and user alone. get() adds overuse to the totals after the base class has built the
 * Server.
 */
package norveDex.zetaware;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Server;

/**
 * Reads Zetaware log files, which are named "featurename_log.txt". The feature name is taken from the
 * file name. Usage lines look like:
 * <pre>
 * 08/21/24 12:22  4cb8 v5 RW/PortAtHost  user: user1  time: 08/21/24 12:22  Active 1 Limit 5 Request successful.
 * </pre>
 */
public class ZetawareLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(ZetawareLogReader.class);

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm");
    /**
     * Captures user, time, active count, limit, and the action text before the final period.
     */
    static final Pattern CHECK_OUT_CHECK_IN_PATTERN =
            Pattern.compile(".*user:\\s+(.+?)\\s+time:\\s+(\\d{2}/\\d{2}/\\d{2}\\s\\d{2}:\\d{2})\\s+Active\\s+(\\d+)\\s+Limit\\s+(\\d+)\\s+(.+)\\.");
    private final static String LOG_SUFFIX = "_log.txt";
    private String featureName;

    public ZetawareLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            String filePath = logFileConfig.getFilePath();
            if (filePath != null && filePath.endsWith(LOG_SUFFIX)) {
                // Example: for C:\logs\cad_log.txt the start is just after the last backslash and
                // the end is just before the suffix, giving "cad"; taking the larger index handles
                // either separator.
                int startIndex = Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\")) + 1;
                int endIndex = filePath.length() - LOG_SUFFIX.length();
                this.featureName = filePath.substring(startIndex, endIndex);
            } else {
                // featureName stays null here, but sessions are still initialized.
                logger.error("Invalid file name. Expected format '*" + LOG_SUFFIX + "' but got: " + filePath);
            }
            // An IOException from initializeSessions is only logged, so the reader is still
            // constructed.
            initializeSessions();
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            logger.debug("Parsing line: {}", line);
            // Any exception from a line is logged and swallowed, so one bad line does not stop the
            // reading of the rest.
            runIfMatches(line, CHECK_OUT_CHECK_IN_PATTERN, log, this::checkOutcheckIn);
        } catch (Exception e) {
            logger.error("Error parsing line: {}", line, e);
        }
    }

    private String getSessionID(String feature, String user) {
          // Example: feature cad and user user1 give "cad|user1", so repeated requests by one user
          // on one feature share one session.
          return String.join("|", feature, user);
    }

    private String checkOutcheckIn(List<String> line) { // Matches CHECK_OUT_CHECK_IN_PATTERN
        LocalDateTime time = time(line.get(1));
        String user = line.get(0);
        String host = "unknown";
        String active = line.get(2);
        int limit = Integer.parseInt(line.get(3));
        String action = line.get(4);
        String feature = this.featureName;
        String sessionId = getSessionID(feature, user);
        switch (action) {
            case "Request successful": {
                // An Active count of 0 on a successful request is taken as a fresh start, so every
                // open session is closed first.
                if (active.equals("0")) { // This is a new session.
                    closeAllSessions();
                }
                usage.putIfAbsent(feature, new HashMap<>());
                @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
                Map<String, Session> users = usage.get(feature);
                // putIfAbsent keeps the first start time if the same user requests again while a
                // session is open.
                users.putIfAbsent(sessionId, new Session(sessionId, user, host, feature, time));
                // The total is overwritten with the limit from the most recent line.
                totals.put(feature, limit);
                return take(user, host, time, feature);
            }
            case "License release successful": {
                totals.put(feature, limit);
                // An Active count of 0 or 1 on release closes all sessions before this user's
                // checkIn is recorded.
                if (active.equals("0") || active.equals("1")) {
                    closeAllSessions();
                }
                return checkIn(time, user, sessionId, feature);
            }
            default:
                logger.error("Unknown Zetaware log action: " + action);
                // Unknown actions yield null and change no state.
                return null;
        }
    }

    @Override
    public Server get() {
        Server server = super.get();
        server.applyOveruseToTotals();
        return server;
    }

    private LocalDateTime time(String s) {
        return LocalDateTime.parse(s, DATE_TIME_FORMAT);
    }
}
