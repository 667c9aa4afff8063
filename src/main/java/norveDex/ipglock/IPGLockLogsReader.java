/*
 * Turns matching lines of an IPG license usage log into checkout, release or denial events.
 * parseLine passes each line, the usage pattern and processUsage to the inherited runIfMatches.
 * processUsage reads the captured fields in group order and calls the inherited take, release or
 * deny for the action word.
 */
package norveDex.ipglock;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

/**
 * Parses IPG Automotive license usage log.
 * <p>
 * Log entries have the following format "YYYY-MM-DD HH:MM:SS Action Product Version User@Workstation:PID ...".
 */
public class IPGLockLogsReader extends AbstractTransformerLogReader {

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Seven groups: timestamp, action, product, a version of digits with exactly one dot, user,
     * the workstation after "@", and the numeric PID after ":"; anything after the PID is ignored.
     * "10.2" matches, but "10.2.1" does not.
     */
    static final Pattern usagePattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\s+" +
            "(\\S+)\\s+" +
            "(\\S+)\\s+" +
            "(\\d+\\.\\d+)\\s+" +
            "(\\S+)@(\\S+):" +
            "(\\d+).*");


    public IPGLockLogsReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);

    }


    @Override
    public void parseLine(String line, Consumer<String> log) {
        runIfMatches(line, usagePattern, log, this::processUsage);
    }

    private String processUsage(List<String> fields) {

        LocalDateTime time = time(fields.get(0));
        String action = fields.get(1);
        String feature = fields.get(2);
        String version = fields.get(3);
        String user = fields.get(4);
        String workstation = fields.get(5);
        String pid = fields.get(6);

        // Action words match case-sensitively; any other word is logged and yields null.
        switch (action) {
            case "CHECKOUT":
                return take(user, workstation, time, feature);
            case "RELEASE":
                return release(user, workstation, time, feature);
            case "DENIED":
                return deny(user, workstation, time, feature);
            default:
                LoggerFactory.getLogger(getClass()).warn("Unexpected action: " + action);
                return null;
        }
    }

    private LocalDateTime time(String s) {
        return LocalDateTime.parse(s, dateTimeFormatter);
    }

}
