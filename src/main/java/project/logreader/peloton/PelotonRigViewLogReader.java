/*
 * Reads a tab-separated RigView usage log and reports logons as check-outs, logoffs as check-ins
 * and note lines as denials through the log consumer. All activity is counted under the single
 * feature RigView. Totals are first seeded from the registry properties for the port, and sessions
 * are kept in the inherited usage map keyed by the log's session ID.
 */
package project.logreader.peloton;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.lmsettings.Registry;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class PelotonRigViewLogReader extends AbstractSessionTrackingLogReader {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    public static final String RIG_VIEW = "RigView";
    private static final String TOTAL_PREFIX = "total.";

    private final Properties configuredTotals;

    public PelotonRigViewLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        Properties props = Registry.loadProperties("Peloton", port);
        this.configuredTotals = (props != null) ? props : new Properties();
        updateTotals(this.configuredTotals, TOTAL_PREFIX);
        try {
            initializeSessions();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {

        String[] components = line.split("\\t");
        LocalDateTime time = time(components[0]);
        String user = components[1];
        String feature = RIG_VIEW;
        String workstation = components[2];
        String action = components[3];
        String inUse = components[4];
        String version = components[5];
        String sessionId = components[6];
        String duration = components[7];
        // The ninth column is optional and is used only as the denial message; when it is absent
        // the denial carries null.
        String message = (components.length >= 9) ? components[8] : null;

        // Counted for every line, including lines whose action the switch below ignores.
        updateTotals(feature, this.configuredTotals, TOTAL_PREFIX);

        // Actions other than logon, logoff and note fall through with no effect, since there is no
        // default branch.
        switch (action) {
            case "logon":
                this.usage.putIfAbsent(feature, new HashMap<>());
                Map<String, Session> users = this.usage.get(feature);
                users.put(sessionId, new Session(sessionId, user, workstation, feature, time));
                String checkout = take(user, workstation, time, feature);
                log.accept(checkout);
                break;
            case "logoff": {
                String checkin = checkIn(time, user, sessionId, feature);
                log.accept(checkin);
                break;
            }
            case "note": {
                String deny = deny(user, workstation, time, feature, message);
                // The in-use count from a note is stored as the RigView total only when the
                // inherited totals map has no entry for it yet; a non-numeric count throws
                // NumberFormatException.
                totals.putIfAbsent(feature, Integer.parseInt(inUse));
                log.accept(deny);
                break;
            }
        }
    }

    private LocalDateTime time(String timeString) {
        return LocalDateTime.parse(timeString, TIME_FORMAT);
    }

}
