/*
 * Turns one comma-separated log line into a generic check-out or check-in record and hands it to
 * the supplied consumer; lines with any other action produce nothing.
 */
package norveDex.dslscloud;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

public class DSLSCloudLogReader extends AbstractTransformerLogReader {
    /**
     * Seconds may be followed by an optional colon and milliseconds, so both forms parse.
     */
    final static DateTimeFormatter timeFormat =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss[:SSS]");


    public DSLSCloudLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        String[] parts = line.split(",");

        LocalDateTime time = LocalDateTime.parse(parts[0], timeFormat);
        String unknown = parts[1];
        String logger = parts[2];

        String info = parts[3];
        // The fourth comma field holds '!'-separated values: index 0 is the action, 2 the feature,
        // 9 the workstation and 11 the user; a Grant goes through take and a Detachment through
        // release.
        String[] fields = info.trim().split("!");
        String action = fields[0];

        boolean checkIn = "Detachment".equals(action);
        boolean checkOut = "Grant".equals(action);

        if (checkIn || checkOut) {

            String feature = fields[2];
            String workstation = fields[9];
            // Only the text before the first space in the workstation field is kept.
            int space = workstation.indexOf(' ');
            if (space >= 0) {
                workstation = workstation.substring(0, space);
            }
            String ip = fields[10];
            String user = fields[11];

            String generic;
            if (checkOut) {
                generic = take(user, workstation, time, feature);
            } else {
                generic = release(user, workstation, time, feature);
            }

            log.accept(generic);
        }
    }


}
