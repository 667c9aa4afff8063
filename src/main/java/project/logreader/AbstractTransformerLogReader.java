/*
 * Turns vendor log text into generic licence log lines. logRead splits a batch into trimmed lines
 * and feeds each to the subclass's parseLine with a consumer that appends to a buffer. It then
 * checks timezone skew and passes the buffer on to LogReader.logRead. take, release and deny
 * format lines as time, vendor, action, quoted feature, user@workstation and reason, and record
 * the newest event time of the batch. take and release also put a TIMESTAMP line in front at most
 * every four hours. LogServiceImpl adapts these helpers to LogService, writing into a
 * StringBuilder that the caller supplies.
 */
package project.logreader;

import com.solderia.logmonitor.LogService;
import com.solderia.logmonitor.xml.Workstation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;

public abstract class AbstractTransformerLogReader extends LogReader {
    private static final Logger logger = LoggerFactory.getLogger(AbstractTransformerLogReader.class);
    protected static final String NEW_LINE = "\n";

    protected String vendor;
    /**
     * Wall-clock time of the last TIMESTAMP line emitted; null until the first one.
     */
    private LocalDateTime lastTimestamp;
    /**
     * Latest event time seen in the current batch; reset at the start of each logRead and used for
     * the skew check.
     */
    private LocalDateTime newestLineTime;
    private final TimezoneSkewDetector skewDetector;

    public AbstractTransformerLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        this.vendor = logFileConfig.getVendor();
        skewDetector = new TimezoneSkewDetector(server, port, vendor);
    }

    @Override
    protected void logRead(String originalLog) {
        StringBuilder genericLog = new StringBuilder();
        Consumer<String> log = genericLog::append;

        newestLineTime = null;
        // StringTokenizer skips empty lines between consecutive newlines; a trailing carriage
        // return is removed by trim.
        StringTokenizer st = new StringTokenizer(originalLog, NEW_LINE);
        while (st.hasMoreTokens()) {
            String line = st.nextToken().trim();
            parseLine(line, log);
        }
        // Runs after every line is parsed, so newestLineTime is the maximum over the whole batch.
        checkTimezoneSkew();
        logRead(genericLog);
    }

    public void logRead(StringBuilder log) {
        super.logRead(log.toString());
    }

    public abstract void parseLine(String line, Consumer<String> log);

    /**
     * The whole line must match the pattern. Groups 1..n are passed in order (group 0 is excluded,
     * and unmatched groups are null), and the consumer's line is appended unless it is null. The
     * return value lets callers try patterns one after another.
     */
    protected boolean runIfMatches(String line, Pattern pattern, Consumer<String> log, Function<List<String>, String> consumer) {
        Matcher matcher = pattern.matcher(line);
        boolean matches = matcher.matches();
        if (matches) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Port: %s parsing line: %s", port, line));
            }
            ArrayList<String> components = new ArrayList<>();
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String component = matcher.group(i);
                components.add(component);
            }
            String logLine = consumer.apply(components);
            if (logLine != null) {
                log.accept(logLine);
            }
        }
        return matches;
    }

    private String timestamp(String nextLine) {
        LocalDateTime now = LocalDateTime.now();
        // The check uses the wall clock, not event times. With the last timestamp at 08:00, a call
        // at exactly 12:00 adds none (12:00 is not before 12:00), and one at 12:01 adds one.
        if (lastTimestamp == null || lastTimestamp.plusHours(4).isBefore(now)) {
            lastTimestamp = now;
            return timestamp() + nextLine;
        }
        return nextLine;
    }

    /**
     * Line print, denial
     *
     * @param user
     * @param workstation
     * @param date
     * @param feature
     * @param reason
     * @return
     */
    public String deny(String user, String workstation, LocalDateTime date, String feature, String reason) {
        recordEventTime(date);
        reason = normalizeReason(reason);
        return log(user, workstation, date, "DENIED", feature, reason);
    }

    /**
     * Unlike the instance deny, this static form records no event time and takes the vendor as an
     * argument.
     */
    public static String denyWithVendor(String user, String workstation, LocalDateTime date, String feature, String vendor, String reason) {
        reason = normalizeReason(reason);
        return log(user, workstation, date, "DENIED", feature, vendor, reason);
    }

    private static String normalizeReason(String reason) {
        // Wraps the reason unless it already starts with "(": "Limit" becomes "(Limit)". The
        // reason must not be null.
        if (!reason.startsWith("(")) {
            reason = "(" + reason + ")";
        }
        return reason;
    }

    public static String denyWithVendor(String user, String workstation, LocalDateTime date, String feature, String vendor) {
        // TODO denial reason variants?
        return log(user, workstation, date, "DENIED", feature, vendor, "(Limit Reached (-4,0))");
    }

    /**
     * Line print, denial
     *
     * @param user
     * @param workstation
     * @param date
     * @param feature
     * @return
     */
    protected String deny(String user, String workstation, LocalDateTime date, String feature) {
        // Denials record the event time but, unlike take and release, never put a TIMESTAMP line
        // in front.
        recordEventTime(date);
        // TODO denial reason variants?
        return log(user, workstation, date, "DENIED", feature, "(Limit Reached (-4,0))");
    }

    /**
     * Check In
     *
     * @param user
     * @param workstation
     * @param date
     * @param feature
     * @return
     */
    protected String release(String user, String workstation, LocalDateTime date, String feature) {
        recordEventTime(date);
        return timestamp(log(user, workstation, date, "IN", feature, ""));
    }

    /**
     * Check Out
     *
     * @param user
     * @param workstation
     * @param date
     * @param feature
     * @return
     */
    protected String take(String user, String workstation, LocalDateTime date, String feature) {
        recordEventTime(date);
        return timestamp(log(user, workstation, date, "OUT", feature, ""));
    }

    protected String timestamp() {
        // Uses the current time and date, not an event time, and ends with a newline so the
        // following line starts fresh.
        return String.format("%1$tH:%1$tM:%1$tS (%2$s) TIMESTAMP %1$tm/%1$td/%1$tY\n", new Date(), vendor);
    }

    /**
     * 09:43:00 (vendor) DENIED: "feature" user@workstation  (Insufficient licenses (-4,2))
     *
     * @param user
     * @param workstation
     * @param dateTime
     * @param action
     * @param feature
     * @param error
     * @return
     */
    protected String log(String user, String workstation, LocalDateTime dateTime, String action, String feature, String error) {
        return log(user, workstation, dateTime, action, feature, vendor, error);
    }

    public static String log(String user, String workstation, LocalDateTime dateTime, String action, String feature, String vendor, String error) {
        // Two spaces go before the error text; with an empty error the line ends in those two
        // spaces and a newline.
        return String.format("%1$tH:%1$tM:%1$tS (%2$s) %3$s: \"%4$s\" %5$s@%6$s  %7$s\n", dateTime, vendor, action, feature, user, workstation, error);
    }

    private void recordEventTime(LocalDateTime time) {
        // Null times and lines replayed during session initialisation do not affect the newest
        // event time.
        if (time == null || isInitializing()) {
            return;
        }
        if (newestLineTime == null) {
            newestLineTime = time;
        } else if (time.isAfter(newestLineTime)) {
            newestLineTime = time;
        }
    }

    protected boolean isInitializing() {
        return false;
    }

    private void checkTimezoneSkew() {
        // Skew is observed only for realtime readers outside initialisation, and only when the
        // batch produced at least one event time.
        if (newestLineTime == null || !isRealtime() || isInitializing()) {
            return;
        }
        skewDetector.observe(newestLineTime, getTimeInterval());
    }

    /**
     * An inner class: it uses the outer reader's vendor, timestamp state and event-time tracking,
     * and appends every produced line to the builder passed in.
     */
    public class LogServiceImpl implements LogService {
        private final StringBuilder log;

        public LogServiceImpl(StringBuilder log) {
            this.log = log;
        }

        @Override
        public void release(Workstation workstation, LocalDateTime date, String feature) {
            log.append(AbstractTransformerLogReader.this.release(workstation.getUser(), workstation.getWorkstation(), date, feature));
        }

        @Override
        public void take(Workstation workstation, LocalDateTime date, String feature) {
            log.append(AbstractTransformerLogReader.this.take(workstation.getUser(), workstation.getWorkstation(), date, feature));
        }

        @Override
        public void denied(Workstation workstation, LocalDateTime date, String feature, String reason) {
            log.append(AbstractTransformerLogReader.this.deny(workstation.getUser(), workstation.getWorkstation(), date, feature, reason));
        }

        @Override
        public void timestamp() {
            log.append(AbstractTransformerLogReader.this.timestamp());
        }
    }
}
