/*
 * Filters a line-based denial report and drops each record whose time stamp is older than a set
 * number of seconds. Lines are buffered per record. A "Sequence" line closes the previous record,
 * writes it to the wrapped stream only if it was recent enough, and then opens the next record. The
 * end of the output closes the last record the same way.
 */
package norveDex.lum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import norveDex.AbstractLinesBasedFilterOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link AbstractLinesBasedFilterOutputStream} to filter-out denials that happened
 * certain amount of time in the past.
 */
public class LumFilteredDenialStream extends AbstractLinesBasedFilterOutputStream {
    private static final Logger logger = LoggerFactory.getLogger(LumFilteredDenialStream.class);
    /**
     * Timestamps are tried with the English formatter first; preferEnFormat flips whenever the
     * preferred formatter fails, so later lines start with the one that last worked.
     */
    final DateTimeFormatter enFormat = DateTimeFormatter.ofPattern("MMM dd yyyy h:mm:ss a", Locale.forLanguageTag("EN"));
    final DateTimeFormatter localFormat = DateTimeFormatter.ofPattern("MMM dd yyyy h:mm:ss a", Locale.getDefault());
    boolean preferEnFormat = true;
    final List<String> lineBuffer = new ArrayList<>();
    private boolean expiredSection;
    private int expirationInterval;

    public LumFilteredDenialStream(OutputStream out, int seconds) {
        super(out);
        expirationInterval = seconds;
    }

    @Override
    public void processLine(String line) throws IOException {
        // The Sequence line is buffered after the flush, so it opens the new record. Lines before
        // the first Sequence line are buffered while expiredSection is false, so they are written
        // out at that point.
        if (line.startsWith("Sequence     :")) {
            processBufferedLines();
        } else if (line.startsWith("Time Stamp   :")) {
            // The stamp lies between the first colon plus the following space and "Event Subtype",
            // which must appear on the same line.
            int start = line.indexOf(':') + 2;
            int end = line.indexOf("Event Subtype");

            String timestampString = line.substring(start, end).trim();

            LocalDateTime timestamp = parseTimestamp(timestampString);

            LocalDateTime now = LocalDateTime.now();
            // Example: with 900 seconds, a stamp of 10:00:00 seen at 10:20:00 is expired because
            // 10:15:00 is before now; seen at 10:10:00 it is kept.
            expiredSection = timestamp.plusSeconds(expirationInterval).isBefore(now);
        }
        lineBuffer.add(line);
    }

    @Override
    protected void endOfOutput() throws IOException {
        processBufferedLines();
    }

    private LocalDateTime parseTimestamp(String timestampString) {
        final DateTimeFormatter primary = preferEnFormat ? enFormat : localFormat;
        final DateTimeFormatter secondary = preferEnFormat ? localFormat : enFormat;
        try {
            return LocalDateTime.parse(timestampString, primary);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // swap
            preferEnFormat = !preferEnFormat;
            return LocalDateTime.parse(timestampString, secondary);
        }
    }

    private void processBufferedLines() throws IOException {
        if (!expiredSection) {
            for (String line : lineBuffer) {
                // getBytes uses the platform default charset, and every line is written with a
                // '\n' terminator.
                byte[] bytes = line.getBytes();
                out.write(bytes, 0, bytes.length);
                out.write('\n');
            }
            out.flush();
        }
        lineBuffer.clear();
        // Resetting the flag means a record without a Time Stamp line is always kept.
        expiredSection = false;
    }

    /**
     * Demo that copies a sample file through a five-minute filter to standard output;
     * try-with-resources closes both streams.
     */
    public static void main(String[] args) {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream("LUM_Denials_example.txt"));
             LumFilteredDenialStream out = new LumFilteredDenialStream(new BufferedOutputStream(System.out), 5 * 60)) {
            IOUtils.copy(in, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
