/*
 * Tracks license use from comma-separated Datamine log lines, one event per line. Each line gives
 * date, time, user, action, product, workstation and license id from fixed columns. Sessions are
 * keyed by user, workstation and license id, so a later unlock or check-in finds the session that
 * a lock or check-out opened. Check-outs are marked borrowed, and sessionToUser copies that flag
 * into the reported user together with a one-day linger time.
 */
package project.logreader.datamine;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.User;

public class DatamineLogReader extends AbstractSessionTrackingLogReader {

    final static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    final static DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");

    public DatamineLogReader(String server, int port, LogFile logFileConfig) {
        // ensureConfiguration is static because it must run before super; it switches the passed
        // config object to file-name-pattern mode in place.
        super(server, port, ensureConfiguration(logFileConfig));
        // An IOException from initializeSessions is logged, not thrown, so the reader is still
        // built.
        try {
            initializeSessions();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
    }

    private static LogFile ensureConfiguration(LogFile logFileConfig) {
        if (!logFileConfig.getIsFileNamePattern()) {
            LoggerFactory.getLogger(DatamineLogReader.class)
                    .warn("Watch file by pattern is not set. ");
            logFileConfig.setFileNamePattern(true);
        }
        return logFileConfig;
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {

        // Skip the CSV header line
        if (line.startsWith("Date")) {
            return;
        }

        // String.split drops trailing empty fields, so a line whose last columns are empty can
        // count fewer than 17 and be skipped.
        String[] fields = line.split(",");
        if (fields.length<17) {
            LoggerFactory.getLogger(getClass()).warn("Unexpected Datamine log line: \n" + line );
            return;
        }

        String date = fields[0];
        String time = fields[1];
        String user = fields[2];
        // Strip the domain part of "DOMAIN\\user"
        int domainSeparator = user.indexOf('\\');
        // Example: "CORP\\anna" becomes "anna"; a backslash at index 0 is left in place.
        if (domainSeparator>0) {
            user=user.substring(domainSeparator+1);
        }
        String action            = fields[3].toLowerCase();
        String checkOutPeriodDays = fields[5];
        String product           = fields[6];
        String workstation       = fields[12];
        String licenseID         = fields[16];

        LocalDate localDate;
        LocalTime localTime;
        try {
            localDate = LocalDate.parse(date, dateFormat);
            localTime = LocalTime.parse(time, timeFormat);
        } catch (DateTimeParseException e) {
            LoggerFactory.getLogger(getClass()).error(String.format("Unexpected Datamine date / time format: %s %s", date, time));
            return;
        }
        LocalDateTime localDateTime = localDate.atTime(localTime);

        // The id is built from the stripped user, so the same user logged with and without a
        // domain maps to one session.
        String sessionID = getSessionID(user, workstation, licenseID);
        switch (action) {
            case "lock":
            case "check out" :
                Map<String, Session> sessions = usage.computeIfAbsent(product, k -> new HashMap<>());
                DatamineSession session = new DatamineSession(sessionID, user, workstation, product, localDateTime);
                // Both lock and check out open a session; only check out sets borrowed.
                if ("check out".equals(action)) {
                    session.setBorrowed(true);
                }
                sessions.put(sessionID, session);

                String checkout = take(user, workstation, localDateTime, product);
                log.accept(checkout);
                break;
            case "unlock" :
            case "check in"   :
                String l = checkIn(localDateTime, user, sessionID, product);
                log.accept(l);
                break;
            default:
                LoggerFactory.getLogger(getClass()).error("Unexpected Datamine action " + action);
        }
    }

    @Override
    protected User sessionToUser(Map.Entry<String, Session> entry) {
        User user = super.sessionToUser(entry);
        DatamineSession session = (DatamineSession) entry.getValue();
        user.setBorrowed(session.isBorrowed());
        // The linger time is one day, 86400 seconds, for every Datamine user.
        user.setLingerTime( (int) TimeUnit.DAYS.toSeconds(1) );
        return user;
    }

    private String getSessionID(String... fields) {
        return String.join("|", fields);
    }
}
