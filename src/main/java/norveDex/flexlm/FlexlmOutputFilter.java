/*
 * Rewrites lmstat output, streamed line by line, so that reserved licenses disappear from it. A
 * reservation line adds its count to the open feature section and is dropped. Other lines are
 * tested against the feature, version, usage and note patterns and passed to a handler. Anything
 * else is buffered in the newest section, or written straight out when no section is open. A
 * following feature header, a NOTE line or the end of the output flushes the sections through completeSections, which
 * lowers the header's in-use total by the reserved count and writes only the version sections that
 * had usage lines.
 */
package norveDex.flexlm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norveDex.AbstractLinesBasedFilterOutputStream;

/**
 * Filters out lines in the output stream containing text representing
 * lmstat reservation.
 *
 */
public class FlexlmOutputFilter extends AbstractLinesBasedFilterOutputStream {

    private static final Pattern FEATURE_PATTERN = Pattern.compile("^Users of .*Total of (\\d+) licenses? in use.*\r?$");
    private static final Pattern FEATURE_VERSION_PATTERN = Pattern.compile("^.*, vendor: .*\r?$");
    private static final Pattern USAGE_PATTERN = Pattern.compile("^.*, start .*\r?$");
    private static final Pattern NOTE_PATTERN = Pattern.compile("^NOTE: lmstat.*\r?$");
    
    /**
     * Sections for the feature being read. The head is the "Users of" header section and later
     * entries are version sections opened by vendor lines; completeSections empties the deque.
     */
    private Deque<Section> sections = new ArrayDeque<>();

    public FlexlmOutputFilter(OutputStream out) {
        super(out);
    }

    @Override
    public void processLine(String line) throws IOException {
        // A count of zero or more means the line is a reservation line, and -1 means it is any
        // other line.
        int resCount = FlexlmReservations.matchReservationCount(line);
        if (resCount >= 0) {
            // Reservation line — accumulate counter on current feature section; never emit
            sections.getFirst().counter += resCount;
            return;
        }
        // Every pattern is tried, because the compound |= does not short-circuit, so a line
        // matching several patterns is passed to each matching handler in this order.
        boolean matches = runIfMatches(line, FEATURE_PATTERN, this::feature);
        matches |= runIfMatches(line, FEATURE_VERSION_PATTERN, this::featureVersion);
        matches |= runIfMatches(line, USAGE_PATTERN, this::usage);
        matches |= runIfMatches(line, NOTE_PATTERN, this::note);
        if (!matches) {
            if (sections.isEmpty()) {
                outWrite(line);
            } else {
                sections.getLast().add(line);
            }
        }
    }

    @Override
    protected void endOfOutput() throws IOException {
        if (!sections.isEmpty()) {
            completeSections();
        }
    }

    private void note(String line) throws IOException {
        if (!sections.isEmpty()) {
            completeSections();
        }
        outWrite(line);
    }

    private void outWrite(String line) throws IOException {
        // getBytes uses the platform default charset, and a trailing carriage return that the
        // patterns let through is written back ahead of the newline.
        out.write(line.getBytes());
        out.write('\n');
    }

    private void featureVersion(String line) {
        newSection(line);
    }

    private void usage(String line) {
        Section section = sections.getLast();
        // A version section's counter counts its usage lines, and completeSections writes the
        // section only when this counter is above zero.
        section.counter++;
        section.add(line);
    }

    private void feature(String line) throws IOException {
        if (!sections.isEmpty()) {
            completeSections();
        }
        newSection(line);
    }

    private void newSection(String line) {
        Section s = new Section();
        s.add(line);
        sections.add(s);
    }

    private void completeSections() throws IOException {
        // pop takes the head of the deque, which is the feature header section, because newSection
        // appends at the tail and the deque is cleared after every flush.
        Section feature = sections.pop();
        int reservationsRemoved = feature.counter;

        String featureLine = feature.lines.get(0);
        Matcher matcher = FEATURE_PATTERN.matcher(featureLine);

        // Rewrite "Total of N license(s) in use" in the feature header line.
        // N is reduced by the reserved licenses counted for this feature.
        if (matcher.matches()) {
            int usage = Integer.parseInt(matcher.group(1));
            // Example: a header saying "Total of 6 licenses in use", followed by reservation lines
            // for 2 and 3 licenses, gives a counter of 5. The usage becomes 6 - 5 = 1, so the
            // singular "Total of 1 license in use" is written.
            int usageWithoutReservations = usage - reservationsRemoved;
            String replacement = usageWithoutReservations == 1
                ? "Total of 1 license in use"
                : "Total of " + usageWithoutReservations + " licenses in use";
            String newFeatureLine = featureLine.replaceAll("Total of \\d+ licenses? in use", replacement);
            feature.lines.set(0, newFeatureLine);
        }

        // Write the feature header line unconditionally so downstream parsers can find it.
        for (String line : feature.lines) {
            outWrite(line);
        }
        // The feature section has already been popped, so this loop sees only version sections, in
        // the order they were opened.
        for (Section section: sections) {
            // Only version sections with actual usage lines are emitted.
            if (section.counter > 0) {
                for (String line : section.lines) {
                    outWrite(line);
                }
            }
        }
        sections.clear();
        out.flush();
    }

    protected boolean runIfMatches(String line, Pattern pattern, LineConsumer consumer) throws IOException {
        Matcher matcher = pattern.matcher(line);
        boolean matches = matcher.matches();
        if (matches) {
            consumer.accept(line);
        }
        return matches;
    }

    interface LineConsumer {
        void accept(String line) throws IOException;
    }

    static class Section {
        List<String> lines = new ArrayList<>();
        int counter = 0;

        public void add(String line) {
            lines.add(line);
        }
    }
}
