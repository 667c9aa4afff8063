/*
 * Reads usage log lines, matches them against LOG_LINE_REGEX and turns checkouts, checkins and
 * denials into the generic lines of AbstractTransformerLogReader. handleLogEntry is the shared
 * entry point: it builds a UniSimLogLine and passes it to a consumer. UniSimOutputParser also
 * calls it when scanning the file backwards. parseLine maps each record to deny, take or release
 * after shifting its time from the log zone into the system zone. The static helpers parseTime and
 * removeDomain are shared with UniSimLogLine and the output parser.
 */
package norveDex.unisim;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

public class UniSimLogReader extends AbstractTransformerLogReader {
    private static final Logger logger = LoggerFactory.getLogger(UniSimLogReader.class);

    /**
     * Minute precision with two-digit month, day and hour; parseTime pads a space-padded hour
     * before using it.
     */
    private static final DateTimeFormatter logTimeFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.ENGLISH);
    // groups: 1 time, 2 optional (FAILED) marker, 3 feature, 4 bundle, 5 action, 6 workstation, 7 user
    final static Pattern LOG_LINE_REGEX = Pattern.compile("(\\d{2}/\\d{2}/\\d{4} [ \\d]{2}:\\d{2}) {2}(\\(FAILED\\) )?\\w+: (\\S+) \\((\\S+)\\) ([+-]\\d+) {2}Referencer: [^@]*@ ([\\S&&[^:]]+)[^:]*:([\\S&&[^:]]+).*");
    /**
     * Zone in which the log timestamps are written; when it equals the system zone, toBrokerZone
     * changes nothing.
     */
    private final ZoneId logZone;

    public UniSimLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        this.logZone = ZoneId.systemDefault();
    }

    /**
     * Overload accepting the resolved log zone. A null zone falls back to the system zone.
     */
    public UniSimLogReader(String server, int port, LogFile logFileConfig, ZoneId logZone) throws IOException {
        super(server, port, logFileConfig);
        this.logZone = logZone != null ? logZone : ZoneId.systemDefault();
    }

    public void handleLogEntry(String textLine, Consumer<UniSimLogLine> consumer) {
        Matcher matcher = LOG_LINE_REGEX.matcher(textLine);
        // Lines that do not match are skipped silently; lines with an unparsable date are logged
        // and the consumer is not called.
        if (matcher.matches()) {
            try {
                UniSimLogLine line = new UniSimLogLine(matcher);
                consumer.accept(line);
            } catch (DateTimeParseException e) { logger.error(e.getMessage(), e); }
        }
    }

    @Override
    public void parseLine(String textLine, Consumer<String> log) {
        this.handleLogEntry(textLine, (line) -> {
            LocalDateTime date = this.toBrokerZone(line.date);
            String genericLine = null;
            // A denial wins over the action sign, so "(FAILED)" lines never become take or
            // release.
            if (line.failed != null) {
                genericLine = this.deny(line.userOrCommuted, line.workstation, date, line.feature);
            } else {
                // Only "+1" and "-1" are mapped; the pattern also admits values such as "+2",
                // which produce no output line.
                if (line.action.equals("+1")) {
                    genericLine = this.take(line.userOrCommuted, line.workstation, date, line.feature);
                }
                if (line.action.equals("-1")) {
                    genericLine = this.release(line.userOrCommuted, line.workstation, date, line.feature);
                }
            }
            // drop unsupported action log entries
            if (genericLine != null) {
                log.accept(genericLine);
            }
        });
    }

    /**
     * Re-express a local-time {@link LocalDateTime} captured in the log zone as the equivalent
     * local time in the Broker system zone. Both conversions anchor on the actual instant, so
     * DST is handled correctly. No-op when the two zones are the same.
     */
    private LocalDateTime toBrokerZone(LocalDateTime logTime) {
        // With log zone Europe/London in July (UTC+1) and a UTC system zone, 10:00 becomes 09:00.
        return logTime.atZone(this.logZone)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    static LocalDateTime parseTime(String time) throws DateTimeParseException {
        // The pattern allows a space-padded hour, so "01/02/2020  9:05" becomes "01/02/2020
        // 09:05", which the HH field accepts.
        time = time.replace("  ", " 0"); // fix the date to accommodate the formatter
        LocalDateTime logTime = LocalDateTime.parse(time, logTimeFormat);

        // UniSim usage log format has no seconds in date, set seconds to 59 for past minutes
        final LocalDateTime now = LocalDateTime.now();
        // With now at 10:07:30, a log time of 10:05 becomes 10:05:59. With now at 10:05:40, whole
        // minutes between is 0, so the time stays 10:05:00.
        if (now.isAfter(logTime) && ChronoUnit.MINUTES.between(logTime, now) > 0) {
            logTime = logTime.withSecond(59);
        }
        return logTime;
    }

    public File getFile() {
        // Returns the inherited file; UniSimOutputParser writes the usage log there and reads it
        // back.
        return this.file;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    public static String removeDomain(String user) {
        // Keeps the text before the first '@', so "alice@corp" becomes "alice"; a name without '@'
        // is returned unchanged.
        if (user.contains("@")) {
            user = user.substring(0, user.indexOf('@'));
        }
        return user;
    }

}
