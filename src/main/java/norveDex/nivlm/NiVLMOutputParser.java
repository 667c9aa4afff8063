/*
 * Merges disconnected-usage rows from a NiVLM CSV export into lmutil lmstat text, so those leases
 * appear as ordinary client lines. appendDisconnectedUsage parses the CSV into header-keyed maps
 * and groups them by PackageName. For each group it rewrites the first matching Users-of block:
 * both header counts rise by the row count, and one synthetic client line per row is inserted at
 * the block's end. Features that merged then get their #licenses value raised in the summary
 * table. Each step works on the text returned by the previous one, so offsets are always found
 * afresh; the only instance state is the Port, used for host and port number.
 */
package norveDex.nivlm;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import norveDex.flexlm.FlexlmReservations;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;

public class NiVLMOutputParser {
    private static final Logger logger = LoggerFactory.getLogger(NiVLMOutputParser.class);

    /**
     * CSV timestamps must match this exact layout; anything else parses to null and is treated as
     * missing.
     */
    private static final DateTimeFormatter CSV_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Renders a start time in client-line style, such as "Tue 3/5 09:07"; Locale.ENGLISH keeps day
     * names in English whatever the JVM default is.
     */
    private static final DateTimeFormatter FLEX_START = DateTimeFormatter.ofPattern("EEE M/d HH:mm", Locale.ENGLISH);
    /**
     * A block ends at the next line whose first character is not whitespace; indented body lines
     * and empty lines stay inside the block.
     */
    private static final Pattern LMUTIL_BLOCK_BOUNDARY = Pattern.compile("(?m)^\\S");

    //matches "Total of N license(s) issued; ..." — anchored on "issued"
    private static final Pattern ISSUED_COUNT = Pattern.compile("Total of (\\d+) licenses? issued");
    //matches "...; Total of N license(s) in use"  — anchored on "in use"
    private static final Pattern IN_USE_COUNT = Pattern.compile("Total of (\\d+) licenses? in use");
    //feature summary table header row, e.g. "Feature   Version     #licenses    Vendor Expires"
    // anchored on all four column names so we confidently locate the table
    private static final Pattern TABLE_HEADER = Pattern.compile(
            "(?m)^Feature\\s+Version\\s+#licenses\\s+(?:Vendor\\s+Expires?|Expires?\\s+Vendor)\\s*$");
    //separator / underline row — ≥3 whitespace-separated underscore groups
    private static final Pattern TABLE_SEPARATOR = Pattern.compile("^_+(?:\\s+_+){2,}\\s*$");
    //one table data row; captures feature name, version, #licenses and everything after (expires, vendor, extra notes)
    private static final Pattern TABLE_ROW = Pattern.compile(
            "^(\\S+)(\\s+)(\\S+)(\\s+)(\\d+)(\\s+)(\\S+)(\\s+)(.+?)\\s*$");

    /**
     * Supplies the server name and port number written into every inserted client line.
     */
    private final Port port;

    public NiVLMOutputParser(final Port port) {
        this.port = port;
    }

    /**
     * <p>
     * Classic {@code lmutil lmstat -a} output contains a:
     * <ol>
     *     <li><b>Feature summary table</b> at the top, formatted like
     *            <pre>
     *             Feature    Version     #licenses    Vendor Expires
     *             _______    _______     _________    ______ _______
     *             fs             2019.0         1     NiFls 31-dec-2050
     *             gv           2017.111         1     NiFls permanent
     *            </pre>
     *     </li>
     *     <li><b>Per-feature {@code Users of <feature>:} blocks</b>. The running
     *     {@code Total of N licenses issued / in use} count sits inside the header line.</li>
     * </ol>
     * This method merges {@code nivlmOutput} rows into place by:
     *  <ul>
     *   <li>Rewriting each matching block's {@code Total of N licenses issued / in use} counts</li>
     *   <li>Inserting one client line per disconnected-usage row at the end of the block body,
     *       before any trailing blank lines.</li>
     *   <li>Incrementing the {@code #licenses} field on the matching feature row of
     *        overall <b>Feature summary table</b> at the top of the output to
     *        reflect the total number of disconnected leases merged for that feature.</li>
     *  </ul>
     * Any feature in {@code nivlmOutput} that does not have a matching {@code Users of <feature>:}
     * block in {@code upstream} is simply <b>skipped</b>.
     * </p>
     */
    public String appendDisconnectedUsage(final String upstream, final String nivlmOutput) {
        logger.debug("appendDisconnectedUsage: upstream={} chars, nivlmOutput={} chars",
                StringUtils.length(upstream), StringUtils.length(nivlmOutput));
        // Null lmutil output becomes an empty string, and the text always passes through
        // FlexlmReservations.stripReservationLines, so even the early returns below hand back the
        // stripped text rather than the raw input.
        String head = FlexlmReservations.stripReservationLines(StringUtils.defaultString(upstream));
        if(StringUtils.isBlank(nivlmOutput)) {
            logger.debug("appendDisconnectedUsage: nivlmOutput is blank, returning lmutil output only ({} chars)",
                    head.length());
            return head;
        }

        // Each row is a map keyed by the CSV header names; a CSV with a header but no data rows
        // yields no rows and ends at the empty-group return below.
        List<Map<String, String>> rows = parseCsv(nivlmOutput);
        logger.debug("appendDisconnectedUsage: parsed {} NiVLM CSV row(s)", rows.size());

        Map<String, List<Map<String, String>>> grouped = groupByPackageName(rows);
        logger.debug("appendDisconnectedUsage: grouped into {} feature(s): {}", grouped.size(), grouped.keySet());
        // Reached when every row had a blank PackageName or the CSV could not be parsed.
        if (grouped.isEmpty()) {
            return head;
        }

        // Host and port are resolved once and shared by every inserted client line of every
        // feature.
        String host = resolveHost();
        String portNum = port.getPortNumber();
        logger.debug("appendDisconnectedUsage: using host={} port={}", host, portNum);

        //Phase 1: merge each feature's rows into its "Users of X:" block in a single pass.
        // Track which features actually merged so Phase 2 only touches the table for real merges
        String text = head;
        // Records the rows merged per feature: three CSV rows for "fs" store fs -> 3, which later
        // becomes the +3 applied to that table row.
        Map<String, Integer> appliedByFeature = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, String>>> e : grouped.entrySet()) {
            // Each call searches the current text, which already carries earlier merges, so
            // insertion offsets for one feature never go stale for the next.
            String merged = mergeIntoExistingBlock(text, e.getKey(), e.getValue(), host, portNum);
            if (merged != null) {
                text = merged;
                appliedByFeature.put(e.getKey(), e.getValue().size());
            } else {
                logger.debug("NiVLM feature '{}' has no matching 'Users of' block in lmutil output; "
                        + "skipping {} usage row(s)", e.getKey(), e.getValue().size());
            }
        }
        logger.debug("appendDisconnectedUsage: merged rows into {} of {} feature block(s)",
                appliedByFeature.size(), grouped.size());

        //Phase 2: bump the respective rows in the top summary table for the features we actually modified.
        if (!appliedByFeature.isEmpty()) {
            text = updateFeatureTable(text, appliedByFeature);
        }

        logger.debug("appendDisconnectedUsage: final output {} chars", text.length());
        return text;
    }

    /**
     * Locates the {@code Users of <featureName>:} block in {@code lmutil}, rewrites its count header,
     * and inserts client lines for each row of {@code rows} at the end of the block body, before any
     * trailing blank lines. Returns the modified text, or {@code null}
     * when no block with that feature name can be located.
     */
    private static String mergeIntoExistingBlock(final String lmutil,
                                                 final String feature,
                                                 final List<Map<String, String>> rows,
                                                 final String host,
                                                 final String portNum) {
        // Pattern.quote makes a feature name containing regex metacharacters match literally; only
        // the first header for that name is found and changed.
        Pattern header = Pattern.compile("(?m)^Users of " + Pattern.quote(feature) + ":.*$");
        Matcher m = header.matcher(lmutil);
        if (!m.find()) {
            logger.debug("mergeIntoExistingBlock: no 'Users of {}:' header found", feature);
            return null;
        }

        int headerStart = m.start();
        int headerEnd = m.end();
        // Both header counts rise by the number of CSV rows, one per inserted client line.
        int added = rows.size();
        logger.debug("mergeIntoExistingBlock: feature='{}' header at [{},{}], inserting {} client line(s)",
                feature, headerStart, headerEnd, added);

        //rebuild the header with incremented issued / in-use counts
        String newHeader = bumpHeaderCounts(lmutil.substring(headerStart, headerEnd), added);

        //find the end of the contiguous block body and back up over trailing blank lines
        int blockEnd = findBlockEnd(lmutil, headerEnd);
        // For a body "  row\n\nUsers of y", blockEnd is at the 'U' and the insertion point backs
        // up to just after "row\n", so the blank separator line stays after the new lines.
        int insertPos = trimTrailingBlankLines(lmutil, headerEnd, blockEnd);

        //the handles are numbered 1..n per feature and do not reflect the real lease positions
        StringBuilder clientLines = new StringBuilder();
        int handle = 1;
        for (Map<String, String> row : rows) {
            appendClientLine(clientLines, row, host, portNum, handle++);
        }

        // The extra 64 is only spare capacity for the optional newline; the output itself does not
        // depend on it.
        StringBuilder out = new StringBuilder(lmutil.length() + clientLines.length() + 64);
        out.append(lmutil, 0, headerStart);
        out.append(newHeader);
        out.append(lmutil, headerEnd, insertPos);
        //ensure the client lines start on a new line
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            // Happens when the header is the last line and has no trailing newline: insertPos then
            // equals headerEnd, and the first client line would otherwise run into the header
            // text.
            out.append('\n');
        }
        out.append(clientLines);
        // The rest of the text, including the blank lines backed over above and every later block,
        // is copied unchanged.
        out.append(lmutil, insertPos, lmutil.length());
        return out.toString();
    }

    /**
     * Increments both the {@code Total of N licenses issued} and {@code Total of N licenses in use}
     * counts in a feature header line by {@code delta}, preserving the surrounding text.
     */
    private static String bumpHeaderCounts(final String headerLine, final int delta) {
        // With delta 2, "Total of 1 license issued; Total of 0 licenses in use" becomes "Total of
        // 3 licenses issued; Total of 2 licenses in use"; if one phrase is absent, it is left
        // alone and the other is still bumped.
        String result = bumpCount(headerLine, ISSUED_COUNT, delta, "issued");
        result        = bumpCount(result,     IN_USE_COUNT, delta, "in use");
        return result;
    }

    private static String bumpCount(final String text, final Pattern pattern, final int delta,
                                    final String suffix) {
        Matcher m = pattern.matcher(text);
        if (!m.find()) {
            logger.debug("bumpCount: pattern for '{}' did not match header, skipping", suffix);
            return text;
        }
        int oldVal = Integer.parseInt(m.group(1));
        int newVal = oldVal + delta;
        // The singular is used only when the new total is exactly 1, so the rewritten phrase reads
        // correctly whatever the old wording was.
        String unit = newVal == 1 ? "license" : "licenses";
        logger.debug("bumpCount: '{}' {} -> {} (+{})", suffix, oldVal, newVal, delta);
        // quoteReplacement keeps the built string literal inside replaceFirst; only the first
        // match in the line is replaced.
        return m.replaceFirst(Matcher.quoteReplacement("Total of " + newVal + " " + unit + " " + suffix));
    }

    /**
     * Increments the {@code #licenses} field on the matching feature row(s) of the
     * classic Feature table at the top of {@code lmutil} for the given {@code deltaByFeature} map
     * ({@code Feature -> total rows merged into that feature's {@code Users of} block}).
     * The #licenses column is re-padded so that the following columns keep their position
     * where possible.
     *
     * <p>Uses explicit group capture (not match offsets) to reconstruct rows so it naturally
     * handles any width change in #licenses — e.g. single-digit {@code 1} → two-digit
     * {@code 10}.
     */
    private static String updateFeatureTable(final String lmutil,
                                             final Map<String, Integer> deltaByFeature) {
        Matcher headerM = TABLE_HEADER.matcher(lmutil);
        // Without the header line the table cannot be located, so the text is returned untouched
        // and counts change only in the Users-of blocks.
        if (!headerM.find()) {
            logger.debug("updateFeatureTable: no feature table header found, skipping (pending features: {})",
                    deltaByFeature.keySet());
            return lmutil;
        }

        //split into the text up to the end of the table header ("head") and everything after it ("tail")
        logger.debug("updateFeatureTable: feature table starts at {}, pending features: {}",
                headerM.end(), deltaByFeature.keySet());
        int tableStart = headerM.end();
        String head = lmutil.substring(0, tableStart);
        String tail = lmutil.substring(tableStart);

        String[] lines = tail.split("\n", -1);  //-1 preserves trailing empties → round-trips exactly via String.join("\n")
        //create a copy of the deltas so we can track which ones have been matched and exit early once all are done.
        Map<String, Integer> pending = new LinkedHashMap<>(deltaByFeature);
        // Lines before the underscore separator row are never edited; rows are only considered
        // after it.
        boolean afterSeparator = false;
        int rowsUpdated = 0;

        for (int i = 0; i < lines.length; i++) {
            if (!afterSeparator) {
                if (TABLE_SEPARATOR.matcher(lines[i]).matches()) {
                    afterSeparator = true;
                    logger.debug("updateFeatureTable: separator row found at line {}", i);
                }
                continue;
            }
            // The loop stops once every feature has matched; until then it keeps scanning every
            // later line of the text and skips lines without the TABLE_ROW shape.
            if (pending.isEmpty()) break; //all matched - no need to scan further

            Matcher rowM = TABLE_ROW.matcher(lines[i]);
            if (!rowM.matches()) continue;

            String featureName = rowM.group(1);
            // Removing on the first match means each feature updates at most one row: the first
            // row after the separator whose first field equals its name exactly, case included.
            Integer delta = pending.remove(featureName); //remove when matched
            if (delta == null || delta <= 0) continue;

            //rebuild the #licenses column (group 5) and its trailing whitespace (group 6)
            //preserving the total field width to keep the columns aligned.
            String licenses = rowM.group(5);
            String ws3 = rowM.group(6);
            //fixed width = width of the two captures that we use to pad the new value and keep the overall table shape.
            int fieldWidth = licenses.length() + ws3.length();
            int oldVal = Integer.parseInt(licenses);
            int newVal = oldVal + delta;
            String newLicenses = String.valueOf(newVal); // full number — no clamp, no throw
            int padLen = Math.max(1, fieldWidth - newLicenses.length()); //at least 1 space separates fields
            char[] pad = new char[padLen];
            Arrays.fill(pad, ' ');

            // Groups 1–4 and 7–9 are reused verbatim, so only the #licenses value and its padding
            // change.
            lines[i] = rowM.group(1) + rowM.group(2) + rowM.group(3) + rowM.group(4)
                    + newLicenses + new String(pad) + rowM.group(7) + rowM.group(8) + rowM.group(9);
            logger.debug("updateFeatureTable: row for '{}' #licenses {} -> {} (+{})",
                    featureName, oldVal, newVal, delta);
            rowsUpdated++;
        }
        if (!pending.isEmpty()) {
            logger.debug("updateFeatureTable: no matching table row for features: {}", pending.keySet());
        }
        logger.debug("updateFeatureTable: updated {} row(s)", rowsUpdated);
        // head ends exactly at the table header, and joining with "\n" restores the split lines,
        // so text outside the edited rows is unchanged.
        return head + String.join("\n", lines);
    }

    /** Returns the offset of the next block-boundary line after {@code from}, or end of text. */
    private static int findBlockEnd(final String text, final int from) {
        Matcher m = LMUTIL_BLOCK_BOUNDARY.matcher(text);
        // The search starts at headerEnd, just before the header's own line terminator, so the
        // header itself is skipped; if no later line starts with non-whitespace, the block runs to
        // the end of the text.
        return m.find(from) ? m.start() : text.length();
    }

    /**
     * Moves {@code blockEnd} backward across any trailing blank lines (whitespace-only lines)
     * within the current block, so callers can insert new lines against the final non-blank
     * row of the block.
     */
    private static int trimTrailingBlankLines(final String text, final int blockHeaderEnd, final int blockEnd) {
        int pos = blockEnd;
        // The loop never backs up past headerEnd, so the header line is never treated as trailing
        // blank space, even when the body is empty.
        while (pos > blockHeaderEnd) {
            // pos - 2 skips the newline that ends the line just before pos, so lastIndexOf finds
            // the newline before that line and lineStart becomes that line's first character.
            int lineStart = text.lastIndexOf('\n', pos - 2) + 1;
            String line = text.substring(lineStart, pos);
            if (!StringUtils.isBlank(line.replace("\n", "").replace("\r", ""))) {
                break;
            }
            pos = lineStart;
        }
        return pos;
    }

    private static void appendClientLine(final StringBuilder out,
                                         final Map<String, String> row,
                                         final String host,
                                         final String portNum,
                                         final int handle) {
        // A blank or missing ClientName becomes "unknown", and the same name fills all three
        // leading fields of the line.
        String client = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(row.get("ClientName")), "unknown");
        String start = formatStart(row.get("CreationDateTimeUTC"));
        Long linger = computeLingerSeconds(row.get("CreationDateTimeUTC"), row.get("ExpirationDateTimeUTC"));
        // Produces lines shaped like "    pc1 pc1 pc1 (srv/1234 1), start Tue 3/5 09:07 (linger:
        // 7200)".
        out.append("    ").append(client).append(' ').append(client).append(' ').append(client)
           .append(" (").append(host).append('/').append(portNum).append(' ').append(handle).append(')');
        out.append(", start ").append(start);
        if (linger != null) {
            out.append(" (linger: ").append(linger).append(')');
        }
        out.append('\n');
    }

    private static Map<String, List<Map<String, String>>> groupByPackageName(final List<Map<String, String>> rows) {
        // Rows with a blank PackageName are dropped; names are trimmed, so " fs " and "fs" share a
        // group, and the result must equal the lmutil feature name exactly.
        return rows.stream()
                .filter(r -> StringUtils.isNotBlank(r.get("PackageName")))
                .collect(Collectors.groupingBy(
                        r -> StringUtils.trimToEmpty(r.get("PackageName")),
                        LinkedHashMap::new, //LinkedHashMap preserves CSV encounter order
                        Collectors.toList()));
    }

    private String resolveHost() {
        // Falls back to "localhost" only when the server name is null or empty; a whitespace-only
        // name is kept as is.
        return StringUtils.defaultIfEmpty(port.getServerName(), "localhost");
    }

    private static Long computeLingerSeconds(final String csvCreation, final String csvExpiration) {
        LocalDateTime creation = parseCsvDate(csvCreation);
        LocalDateTime expiration = parseCsvDate(csvExpiration);
        // A missing, "Permanent" or unparseable time at either end means the client line gets no
        // linger suffix.
        if (creation == null || expiration == null) {
            return null;
        }
        // Whole seconds from creation to expiration: two hours apart gives 7200, and an expiration
        // before the creation time gives a negative value.
        return Duration.between(creation, expiration).getSeconds();
    }

    private static String formatStart(final String csvDate) {
        LocalDateTime ts = parseCsvDate(csvDate);
        // A fixed fallback text is used when the creation time is missing, "Permanent" or
        // unparseable.
        return ts == null ? "Mon 01/01 00:00" : ts.format(FLEX_START);
    }

    private static LocalDateTime parseCsvDate(final String s) {
        String trimmed = StringUtils.trimToNull(s);
        // "Permanent" is matched case-insensitively and, like blank input, yields no timestamp.
        if (trimmed == null || "Permanent".equalsIgnoreCase(trimmed)) {
            return null;
        }
        try {
            return LocalDateTime.parse(trimmed, CSV_DATE);
        } catch (DateTimeParseException e) {
            logger.debug("Unparseable timestamp '{}': {}", trimmed, e.getMessage());
            return null;
        }
    }

    static List<Map<String, String>> parseCsv(final String content) {
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        // The first record supplies the keys that toMap uses, such as PackageName, ClientName,
        // CreationDateTimeUTC and ExpirationDateTimeUTC; spaces around values are dropped.
        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setHeader() //derive from first record
                .setSkipHeaderRecord(true) //do not emit the header row
                .setIgnoreEmptyLines(true)
                .setIgnoreSurroundingSpaces(true)
                .build();
        try (CSVParser parser = CSVParser.parse(content, format)) {
            return parser.getRecords().stream()
                    .map(CSVRecord::toMap)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // A parse failure yields no rows, so appendDisconnectedUsage returns the lmutil text
            // alone.
            logger.warn("Failed to parse NiVLM CSV: {}", e.getMessage());
            return Collections.emptyList();
        }
    }
}
