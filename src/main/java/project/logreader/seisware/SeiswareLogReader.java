/*
 * Turns comma-separated license records into session updates for one fixed feature, using the
 * inherited usage map and the take and checkIn helpers. An OUT record opens a session keyed by the
 * record's id column, and an IN record closes the session with that id. The constructor sets the
 * vendor before initializeSessions runs.
 */
package project.logreader.seisware;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class SeiswareLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(SeiswareLogReader.class);
    /**
     * Must match column 5 exactly, e.g. "2019-12-28 18:32:38"; a mismatch throws from parseLine,
     * which catches nothing.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Used both as vendor and as the only feature key in usage.
     */
    private static final String SEISWARE = "SeisWare";

    public SeiswareLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        this.vendor = SEISWARE;
        initializeSessions();
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // IN,<user>,<workstation>,<address>,2019-12-28 18:32:38,SSRT,<id>,2,,
        String[] fields = line.split(",");
        // split drops trailing empty fields, so the sample's ",," yields seven fields; an IN or
        // OUT line with fewer throws at fields[6].
        String action = fields[0]; // IN or OUT
        boolean checkOut = "OUT".equals(action);
        boolean checkIn = "IN".equals(action);
        // Any other first field is skipped without logging.
        if(checkOut || checkIn) {
            String user = fields[1];
            String workstation = fields[2];
            LocalDateTime time = LocalDateTime.parse(fields[4], dateFormat);
            String id = fields[6];
            String generic;
            if(checkOut) {
                usage.putIfAbsent(SEISWARE, new HashMap<>());
                Map<String, Session> users = usage.get(SEISWARE);
                // A repeated id replaces the session already open under it.
                users.put(id, new Session(id, user, workstation, SEISWARE, time));
                generic = take(user, workstation, time, SEISWARE);
            } else {
                generic = checkIn(time, user, id, SEISWARE);
            }
            log.accept(generic);
        }
    }
}
