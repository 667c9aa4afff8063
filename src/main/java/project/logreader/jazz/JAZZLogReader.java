/*
 * Reads a comma-separated floating-license lease log and reports each lease's start and end
 * through the log consumer. Sessions are keyed by lease ID. They are held both in sessionByID,
 * which finds a lease on check-in, and in the inherited usage map grouped by product. Timestamps
 * carry a zone and are converted to the system zone before use.
 */
package project.logreader.jazz;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class JAZZLogReader extends AbstractSessionTrackingLogReader {

    static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ISO_DATE_TIME;

    /**
     * Holds open leases by lease ID; an entry is removed on check-in or expiry, so a repeated
     * check-in for the same lease logs nothing.
     */
    private final Map<String, Session> sessionByID = new HashMap<>();

    public JAZZLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            initializeSessions();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Lines starting with Server, such as the column header, are skipped.
        if (line.startsWith("Server")) {
            return;
        }

        String[] fields = line.split(",");
        if (fields.length < 11) {
            LoggerFactory.getLogger(getClass()).warn("Unexpected JAZZ Floating License log line: \n" + line);
            return;
        }

        String licenseServer = fields[0].trim();
        String startTime = fields[1].trim();
        String expirationDate = fields[2].trim();
        String licType = fields[3].trim();
        String leaseId = fields[4].trim();
        String userId = fields[5].trim();
        String idType = fields[6].trim();
        String description = fields[7].trim();
        String product = fields[8].trim();
        String version = fields[9].trim();
        String licId = fields[10].trim();

        LocalDateTime start = time(startTime);
        LocalDateTime expiration = time(expirationDate);

        // The log names no workstation, so every session uses this fixed value.
        String workstation = "unknown";
        switch (description) {
            case "checkout":
            case "extend":
                // An extend opens a session only for a lease not already tracked, e.g. one checked
                // out before reading began, while a checkout always replaces the entry.
                boolean checkout = description.equals("checkout") || !sessionByID.containsKey(leaseId);
                if (checkout) {
                    Session session = new Session(leaseId, userId, workstation, product, start);
                    sessionByID.put(leaseId, session);
                    Map<String, Session> sessions = usage.computeIfAbsent(product, k -> new HashMap<>());
                    sessions.put(leaseId, session);
                    String message = take(userId, workstation, start, product);
                    log.accept(message);
                }
                break;
            case "checkin":
            case "expire":
                Session session = sessionByID.remove(leaseId);
                if (session != null) {
                    LocalDateTime now = LocalDateTime.now();
                    // The check-in time is the earlier of the current clock and the lease expiry:
                    // expiry 10:00 with now at 12:00 gives 10:00, while now at 09:00 gives 09:00.
                    LocalDateTime checkInTime = now.isAfter(expiration) ? expiration : now;
                    String l = checkIn(checkInTime, userId, leaseId, session.feature);
                    log.accept(l);
                }
                break;
            default:
                LoggerFactory.getLogger(getClass()).error("Unexpected JAZZ action " + description);
                break;
        }
    }

    /**
     * A string without an offset or zone fails to parse. A UTC time read on a host at UTC+2
     * becomes a local time two hours later.
     */
    static LocalDateTime time(String timeString) {
        // converting to system time zone
        return ZonedDateTime.parse(timeString, dateTimeFormat)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime();
    }
}
