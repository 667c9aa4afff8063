/*
 * Holds one matched usage log line, built from a Matcher of UniSimLogReader.LOG_LINE_REGEX. The
 * group numbers in the constructor must stay aligned with that pattern's groups. UniSimLogReader
 * and UniSimOutputParser read the package-private fields directly.
 */
package norveDex.unisim;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;

public class UniSimLogLine {
    final String time;
    /**
     * Null unless the line carried the "(FAILED) " marker; callers test for null to detect
     * denials.
     */
    final String failed;
    final String feature;
    final String bundle;
    final String action;
    final String workstation;
    final String userOrCommuted;
    final LocalDateTime date;

    /**
     * The matcher must already have matched, or group() throws IllegalStateException. A bad time
     * throws DateTimeParseException, which handleLogEntry catches so the line is dropped.
     */
    public UniSimLogLine(Matcher matcher) throws DateTimeParseException {
        this.time = matcher.group(1);
        this.failed = matcher.group(2);
        this.feature = matcher.group(3);
        this.bundle = matcher.group(4);
        this.action = matcher.group(5);
        this.workstation = matcher.group(6);
        // user name may have domain, remove it
        String userOrCommuted = matcher.group(7);
        this.userOrCommuted = UniSimLogReader.removeDomain(userOrCommuted);
        // Local time as written in the log, still in the log's own zone; no conversion happens
        // here.
        this.date = UniSimLogReader.parseTime(time);
    }

    @Override
    public String toString() {
        return "UniSimLogLine{" +
                "time='" + time + '\'' +
                ", failed='" + failed + '\'' +
                ", feature='" + feature + '\'' +
                ", bundle='" + bundle + '\'' +
                ", action='" + action + '\'' +
                ", workstation='" + workstation + '\'' +
                ", userOrCommuted='" + userOrCommuted + '\'' +
                ", date=" + date +
                '}';
    }
}
