/*
 * Tracks license use from a log in which a "Timestamp:" line sets the time for the message lines
 * after it. Every line is offered to five patterns. The timestamp handler stores the latest time
 * in a field, and each message handler reads that field, so events before the first timestamp are
 * dropped. Lock messages open a session keyed by the raw session string, and unlock and timeout
 * messages close it by that same key.
 */
package project.logreader.coscom;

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

public class CoscomLogReader extends AbstractSessionTrackingLogReader {

    private final static Logger logger = LoggerFactory.getLogger(CoscomLogReader.class);

    private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");

    final static Pattern timestampPattern     = Pattern.compile("Timestamp: ([\\d. :]+)");
    final static Pattern checkinPattern       = Pattern.compile("Message: LicenseUnlock, (\\d+) Lizenzen \\(\"(.+)\" \"(.+)\"\\) freigegeben.");
    final static Pattern lockChangePattern    = Pattern.compile("Message: LicenseLockChange, \\[(\\d+)/(\\d+)] \"(.+)\"");
    final static Pattern timeoutPattern       = Pattern.compile("Message: LicenseEntryTimeout, Timeout für Lizenzbelegung. \"(.+)\" \"(.+)\"");
    final static Pattern checkoutPattern      = Pattern.compile("Message: LicenseLock, (\\d+) Lizenzen \\(\"(.+)\" \"(.+)\"\\) belegt.");

    /**
     * Null until the first timestamp line; while it is null every handler returns null without
     * touching state, and it is never cleared afterwards.
     */
    private LocalDateTime timestamp;

    public CoscomLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        initializeSessions();
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // The timestamp pattern is tried first, so if one line holds both a timestamp and a
        // message, the message gets the new time.
        runIfMatches(line, timestampPattern,  log, this::lastTimestamp);
        runIfMatches(line, checkoutPattern,   log, this::checkOut);
        runIfMatches(line, lockChangePattern, log, this::lockChange);
        runIfMatches(line, timeoutPattern,    log, this::timeout);
        runIfMatches(line, checkinPattern,    log, this::checkIn);
    }

    // Splits "user@workstation[:suffix]" into user and workstation
    private String[] parse(String session) {
        // Example: "anna@ws7:2" gives ["anna", "ws7"]. A colon at index 0 is kept because only
        // positions above 0 are cut, and a session with no "@" makes split[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] split = session.split("@");
        int colonPosition = split[1].lastIndexOf(':');
        if (colonPosition > 0) {
            split[1] = split[1].substring(0,colonPosition);
        }
        return split;
    }

    /**
     * Groups come in pattern order, group 1 at index 0: count, feature, session. A repeated lock
     * for the same session string replaces the earlier Session and resets its start time.
     */
    private String checkOut(List<String> strings) {
        if (timestamp==null) {
            return null;
        }
        int number       = Integer.parseInt(strings.get(0));
        String feature   = strings.get(1);
        String session   = strings.get(2);
        String[] userWorkstation = parse(session);
        String user        = userWorkstation[0];
        String workstation = userWorkstation[1];
        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        users.put(session, new Session(session, user, workstation, feature, timestamp));

        return take(user, workstation, timestamp, feature);
    }

    private String checkIn(List<String> strings) {
        if (timestamp == null) {
            return null;
        }
        int number = Integer.parseInt(strings.get(0));
        String feature = strings.get(1);
        String session = strings.get(2);
        String[] userWorkstation = parse(session);
        String user = userWorkstation[0];
        String workstation = userWorkstation[1];

        // The raw session string, suffix included, is the id here, which matches the key checkOut
        // stored; only user and workstation have the suffix removed.
        return checkIn(timestamp, user, session, feature);
    }

    private String lockChange(List<String> strings) {

        if (timestamp==null) {
            return null;
        }

        // Example: "[3/10] \"F\"" with two sessions tracked for F stores total 10 and warns
        // "Expected usage is 3 actual is 2". The mismatch is only logged and never corrected.
        int used  = Integer.parseInt(strings.get(0));
        int total = Integer.parseInt(strings.get(1));
        String feature = strings.get(2);

        totals.put(feature, total);
        // this.usage is needed because the local int below shadows the field.
        Map<String, Session> sessions = this.usage.get(feature);
        int usage = sessions == null ? 0 : sessions.size();
        if (usage!=used) {
            logger.warn(String.format("Expected usage is %s actual is %s: %s", used, usage, sessions));
        }
        return null;
    }

    /**
     * A timeout releases the session exactly like an unlock.
     */
    private String timeout(List<String> strings) {
        if (timestamp==null) {
            return null;
        }
        String feature = strings.get(0);
        String session = strings.get(1);
        String[] userWorkstation = parse(session);
        String user        = userWorkstation[0];
        String workstation = userWorkstation[1];

        return checkIn(timestamp, user, session, feature);
    }

    private String lastTimestamp(List<String> strings) {
        timestamp = LocalDateTime.parse(strings.get(0), dateTimeFormatter);
        return null;
    }
}
