/*
 * Receives a part of a log that a reader extracted, with its time, the server and port it belongs
 * to, the reader's interval in seconds, the log type and the vendor.
 */
package project.logreader;

import java.util.Date;

@FunctionalInterface
public interface LogDataConsumer {
    void consume(String info, Date date, String server, int port, int timeInterval, String logType, String vendor);
}
