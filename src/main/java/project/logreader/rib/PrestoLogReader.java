/*
 * Reads a tab-separated session log in which init lines open a session and end lines close it,
 * reporting each through the log consumer. Sessions sit in the inherited usage map, keyed by
 * feature and then by session ID, and end lines find their session by ID alone. Check lines are
 * ignored, and any other line that begins with a time is treated as a server restart that closes
 * all sessions.
 */
package project.logreader.rib;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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

public class PrestoLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(PrestoLogReader.class);

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Matches a run of digits and colons, then whitespace, then anything, e.g. 08:15:02 Server
     * started.
     */
    private static final Pattern RESTART_PATTERN = Pattern.compile("[\\d\\:]+\\s.*");

    private static final String INIT_ACTION = "init";
    private static final String END_ACTION = "end";
    private static final String CHECK_ACTION = "check";
    private static final String CHECKMOD_ACTION = "checkmod";

    public PrestoLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            initializeSessions();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Tested before the check prefixes; a line starting with none of init, end, check or
        // checkmod falls through to the restart test.
        if (line.startsWith(INIT_ACTION) || line.startsWith(END_ACTION)) {
            // tab separated: action, user, ..., id, version, ip, workstation, ..., date, time, feature, code
            String[] elements = line.split("\\t");
            String action =  elements[0];
            String user =  elements[1];
            String id =  elements[4];
            String version = elements[5];
            String ip = elements[6];
            String workstation = elements[7];
            String e = elements[8];
            String dateString = elements[9];
            String timeString = elements[10];
            String feature = elements[11];
            String code = elements[12];

            LocalDate date = LocalDate.parse(dateString, DATE_FORMAT);
            LocalTime time = LocalTime.parse(timeString, TIME_FORMAT);
            // Dates are day-first, so 03/04 is the third of April.
            LocalDateTime dateTime = date.atTime(time);
            if (INIT_ACTION.equals(action)) {
                Map<String, Session> featureSessions = usage.computeIfAbsent(feature, s -> new HashMap<>());
                featureSessions.put(id, new Session(id, user, workstation, feature, dateTime));
                log.accept(take(user, workstation, dateTime, feature));
            } else if (END_ACTION.equals(action)) {
                // The end line's own feature column is not used: the session is found by ID across
                // all features, and only the first matching feature gets a check-in.
                for (Map.Entry<String, Map<String, Session>> entry : usage.entrySet()) {
                    feature = entry.getKey();
                    Map<String, Session> featureUsage = entry.getValue();
                    if (featureUsage.containsKey(id)) {
                        log.accept(checkIn(dateTime, user, id, feature));
                        return;
                    }
                }
                // Reached only when no feature holds the ID, e.g. for an end whose init was never
                // read.
                logger.error("Failed to close session with line: " + line);
            }
        } else if (line.startsWith(CHECK_ACTION) || line.startsWith(CHECKMOD_ACTION)) {
            // check lines are ignored
        } else {
            // a line starting with a time marks a server restart
            Matcher matcher = RESTART_PATTERN.matcher(line);
            if (matcher.matches()) {
                closeAllSessions();
            }
        }
    }
}
