/*
 * Turns lines of a Sparx license server log into license events and tracks open sessions per
 * feature in the inherited usage and totals maps. The constructor first reads an optional option
 * file to learn a fallback product name, then calls initializeSessions. parseLine tests each line
 * against four patterns whose marker text differs, so at most one handler runs per line. Checkout
 * stores a Session keyed by license ID, check-in is handed to the inherited checkIn, and audit
 * lines refresh feature totals and compare them with the tracked sessions.
 */
package project.logreader.sparx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class SparxLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(SparxLogReader.class);
    private static final DateTimeFormatter sparxDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * In checkout and denial lines the field after the fifth comma is split at its backslash, and
     * the text before the backslash is read as the workstation; the feature field may be empty.
     */
    static final Pattern checkOutPattern = Pattern.compile("(.+) \\[INFO]: CHECKOUT SUCCESS, (.+), (.+), (.+), (.*), (.+)\\\\(.+), (.+)");
    static final Pattern checkInPattern = Pattern.compile("(.+) \\[INFO]: CHECKIN SUCCESS, (.+), (.+), (.+), (.*)");
    static final Pattern denialPattern = Pattern.compile("(.+) \\[INFO]: CHECKOUT FAIL, (.+), (.+), (.+), (.*), (.+)\\\\(.+), Error: (.+)");
    static final Pattern auditPattern = Pattern.compile("(.+) \\[REPORT]: \\[AUDIT] ([^|]+)\\| Available:([^|]+)\\| Expired:([^|]+)\\| Checked Out:([^|]+)\\| Checkouts:([^|]+)\\| Reasserts:([^|]+)\\| Failures:([^|]+)\\|.*");
    static final Pattern configProductPattern = Pattern.compile("\\s*Product=(.*)");

    /**
     * Feature name used when a log line leaves it blank; stays null if the option file is absent,
     * unreadable or has no Product= line.
     */
    private String defaultProduct;

    public SparxLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        Port parentPort = logFileConfig.getParentPort();
        Vendor v = parentPort.getVendorByName(vendor);
        OptionFile optionFile = v.getOptionFile();
        if (optionFile != null && optionFile.getPath() != null) {
            extractAlternativeProductName(optionFile.getPath(),parentPort.getCharset());
        }
        initializeSessions();
    }

    private void extractAlternativeProductName(String path, Charset charset) {
        try (Stream<String> lines = Files.lines(Paths.get(path), charset)) {
            // Every matching line overwrites defaultProduct, so the last Product= entry in the
            // file wins.
            lines.forEach(this::extractProduct);
        } catch (IOException | UncheckedIOException e) {
            // A read failure is only logged, and construction continues without a fallback
            // product.
            logger.error(e.getMessage(), e);
        }
    }

    private void extractProduct(String line) {
        Matcher matcher = configProductPattern.matcher(line);
        if (matcher.matches()) {
            defaultProduct = matcher.group(1).trim();
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        runIfMatches(line, auditPattern, log, this::updateAudit);
        runIfMatches(line, checkOutPattern, log, this::checkOut);
        runIfMatches(line, checkInPattern, log, this::checkIn);
        runIfMatches(line, denialPattern, log, this::deny);

    }

    private String deny(List<String> line) {
        // Index 0 holds the timestamp before the level tag, and index 7 holds the text after
        // "Error: ".
        LocalDateTime time = time(line.get(0).trim());
        String user = line.get(1).trim();
        String licenseID = line.get(2).trim();
        String sessionID = line.get(3).trim();
        String feature = feature(line.get(4).trim());
        String workstation = line.get(5).trim();
        String error = line.get(7).trim();

        return deny(user, workstation, time, feature, error);
    }

    private String checkOut(List<String> line) {
        LocalDateTime time = time(line.get(0).trim());
        String user = line.get(1).trim();
        String sessionID = line.get(2).trim();
        String licenseID = line.get(3).trim();
        String feature = feature(line.get(4).trim());
        String workstation = line.get(5).trim();
        // Creates the feature's session map on first checkout; a second checkout with the same
        // license ID replaces the earlier session instead of adding one.
        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        users.put(licenseID, new Session(licenseID, user, workstation, feature, time));
        return take(user, workstation, time, feature);
    }

    private String checkIn(List<String> line) {
        LocalDateTime time = time(line.get(0).trim());
        String user = line.get(1).trim();
        String sessionID = line.get(2).trim();
        String licenseID = line.get(3).trim();
        String feature = feature(line.get(4).trim());
        return checkIn(time, user, licenseID, feature);
    }

    private String feature(String value) {
        // A blank or whitespace-only feature falls back to defaultProduct, which may be null.
        return StringUtils.isBlank(value) ? defaultProduct : value;
    }

    private LocalDateTime time(String s) {
        // Throws DateTimeParseException when the text does not fit yyyy-MM-dd HH:mm:ss.
        return LocalDateTime.parse(s, sparxDateFormat);
    }

    private String updateAudit(List<String> line) {
        // The parsed time is not kept, but a malformed timestamp still throws before any totals
        // change.
        time(line.get(0).trim());
        String feature = feature(line.get(1).trim());
        int available = Integer.parseInt(line.get(2).trim());
        int expired = Integer.parseInt(line.get(3).trim());
        int checkedOut = Integer.parseInt(line.get(4).trim());

        int checkOuts = Integer.parseInt(line.get(5).trim());
        int reAssertes = Integer.parseInt(line.get(6).trim());
        int failures = Integer.parseInt(line.get(7).trim());
        // Total seats are available plus expired plus checked out, e.g. 5 + 1 + 4 stores 10 for
        // the feature.
        totals.put(feature, available + expired + checkedOut);
        // do sync check
        Map<String, Session> sessions = usage.get(feature);
        // A feature with no sessions counts as zero; with 4 checked out in the audit and 3 tracked
        // sessions a warning is logged, and nothing is corrected.
        int featureUsage = sessions == null ? 0 : sessions.size();
        if (featureUsage != checkedOut) {
            logger.warn(String.format("Sessions are not yet in sync. Expected: %s, Tracking: %s",checkedOut, featureUsage));
        }
        return null;
    }
}
