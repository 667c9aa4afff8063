/*
 * Turns comma-separated log lines into take, release and deny entries on the transformer base
 * class and passes each result to the line consumer. The date format comes from the parent port
 * when one is set there, and otherwise from a built-in default. Fields are read by position, so
 * the column order is fixed.
 */
package norveDex.zoo;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.Port;
import project.logreader.AbstractTransformerLogReader;

/**
 * Reads Zoo log lines of the form date,event,computer,user,product,...
 * <pre>
 * 2/1/2021 11:23:29 AM,License returned,COMPUTER1,user1,Product A,0
 * 2/1/2021 11:23:28 AM,License checked in,COMPUTER1,user1,Product A,0
 * 2/1/2021 11:23:25 AM,NOT AVAILABLE,COMPUTER2,user2,Product B,0
 * </pre>
 * The date format can be configured on the port.
 */
public class ZooLogReader extends AbstractTransformerLogReader {

    private static final Logger logger = LoggerFactory.getLogger(ZooLogReader.class);

    /**
     * Default: unpadded month and day, a four-digit year, a 12-hour clock with seconds and an
     * AM/PM marker.
     */
    private static final DateTimeFormatter defaultDateTimeFormat = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
    private final DateTimeFormatter dateTimeFormat;

    public ZooLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        Port parentPort = logFileConfig.getParentPort();
        String format = parentPort.getJavaDatetimeFormat();
        if (StringUtils.isBlank(format)) {
            dateTimeFormat = defaultDateTimeFormat;
        } else {
            // An invalid pattern on the port throws IllegalArgumentException from the constructor.
            dateTimeFormat = DateTimeFormatter.ofPattern(format);
        }

    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Blank lines and the header row, which starts with "Date", are skipped.
        if (StringUtils.isNotBlank(line) && !line.startsWith("Date")) {
            // A line with fewer than five fields throws ArrayIndexOutOfBoundsException, and
            // nothing in this method catches it.
            String[] elements = line.split(",");
            // A date that does not fit the chosen format throws DateTimeParseException, which
            // propagates out of parseLine.
            LocalDateTime date = LocalDateTime.parse(elements[0], dateTimeFormat);
            String event = elements[1];
            String computer = elements[2];
            String user = elements[3];
            String product = elements[4];
            switch (event) {
                // Loaned-out and checked-out events both become take; returned and checked-in
                // events both become release.
                case "License loaned out":
                    log.accept(take(user, computer, date, product));
                    break;
                case "License returned":
                    log.accept(release(user, computer, date, product));
                    break;
                case "License checked out":
                    log.accept(take(user, computer, date, product));
                    break;
                case "License checked in":
                    log.accept(release(user, computer, date, product));
                    break;
                case "NOT AVAILABLE":
                    log.accept(deny(user, computer, date, product));
                    break;
                default:
                    // Unknown events are only logged, and nothing is passed to the consumer.
                    logger.error("Unknown Zoo log Event: "+event+" in line:\n"+line);
            }
        }
    }
}
