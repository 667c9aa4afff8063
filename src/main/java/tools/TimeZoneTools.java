/*
 * Converts a local wall-clock time, as licence servers and their logs print it, to UTC
 * milliseconds: in this machine's time zone or in a given one.
 */
package tools;

import java.time.LocalDateTime;
import java.time.ZoneId;

public class TimeZoneTools {

    public static long localTimeToUTCms(LocalDateTime time) {
        return localTimeToUTCms(time, ZoneId.systemDefault());
    }

    public static long localTimeToUTCms(LocalDateTime time, ZoneId zone) {
        return time.atZone(zone).toInstant().toEpochMilli();
    }
}
