/*
 * Combines three sections of one command output, split by the configured delimiter, into server
 * XML. Section 0 lists allowed licenses and becomes Features keyed by name and bundle. Section 2
 * is a usage log, written to the configured log file and run through UniSimLogReader. Section 1
 * lists current sessions per user and workstation, without times or features, so the log file is
 * then read from its end and each session is paired with its latest unmatched checkout. The
 * matched checkout supplies the session's start time and feature. Failures become a non-ok status
 * instead of an exception.
 */
package norveDex.unisim;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.CommandResultTransformer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.Registry;
import project.logreader.LogDataConsumer;
import project.logreader.LogProviderCommandTransformer;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class UniSimOutputParser implements CommandResultTransformer, LogProviderCommandTransformer {
    private static final Logger log = LoggerFactory.getLogger(UniSimOutputParser.class);

    // "1. user1 on ws1 (2 licenses)"
    static final Pattern USERS_USER = Pattern.compile("\\d+\\. (\\S+) on (\\S+)(?: \\((\\d+) licenses?\\))?");
    // "HxRTAsnsTool(260)", "HampsonRussThiele(999)", "Moonlight"
    private static final Pattern USERS_FEATURE = Pattern.compile("([\\S&&[^()]]+)(\\(\\d+\\))?");
    // e.g. "HxRTAsnsTool(80) Expires Oct 1, 2097"
    private static final Pattern LICENSE_EXPIRATION_PATTERN = Pattern.compile("Expires (\\w+\\.? \\d+, \\d+)");
    /**
     * Tried in order until one parses. "Oct 1, 2097" fails both dd patterns because dd needs two
     * digits, and matches "MMM d, yyyy". "September 5, 2030" matches only the last format.
     */
    private static final DateTimeFormatter[] EXPIRATION_FORMATS = new DateTimeFormatter[] {
            DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH)};

    /**
     * Optional port property key that fixes the timezone of the UniSim vendor
     * {@code Usage.log} (e.g. {@code log.timezone = Europe/London}). When absent, the Broker system
     * timezone is assumed.
     */
    static final String LOG_TIMEZONE_KEY = "log.timezone";

    /**
     * String.split treats this as a regular expression, so characters special to regex must be
     * escaped in the settings.
     */
    private final String outputDelimiter;
    private final Port port;
    /**
     * Shares the first log file configuration and the resolved zone; its file is written by
     * parseLog and read backwards by completeFeaturesAndStartTimeFromLog.
     */
    private final UniSimLogReader logReader;
    private final LogFile logFile;
    private final ZoneId logZone;

    public UniSimOutputParser(Port port) throws IOException {
        final LicenseManagerSettings licenseManagerSettings = Registry.loadSettings("UniSim");
        final CommandSettings command = licenseManagerSettings.getCommand(COMMAND_KEY.data_inquiry, port);
        this.outputDelimiter = command.getOutputDelimiter();
        this.port = port;
        final ArrayList<LogFile> logFiles = this.port.getLogFiles();
        // Only the first configured log file is used, and the constructor fails if there is none.
        if (logFiles.isEmpty()) {
            LoggerFactory.getLogger(this.getClass()).error("Log file configuration required for UniSim to store temporary usage log");
            throw new RuntimeException("Log file configuration is required for UniSim integration");
        }
        this.logFile = logFiles.get(0);
        this.logZone = resolveLogZone(port);
        // The same zone goes to the reader and to the start-time conversion, so both interpret log
        // times alike.
        this.logReader = new UniSimLogReader(port.getServerName(), port.getPortAsNumber(), this.logFile, this.logZone);
    }

    /**
     * Resolve the timezone of the UniSim vendor {@code Usage.log}. Reads the optional
     * {@link #LOG_TIMEZONE_KEY} property of the port; an invalid or absent
     * value falls back to the Broker system timezone.
     */
    private static ZoneId resolveLogZone(Port port) {
        try {
            // Any failure is caught below, including an unknown zone id from ZoneId.of. For
            // example, "Europe/London" is accepted, while an invalid id logs a warning and falls
            // back to the system zone.
            final Properties props = Registry.loadProperties(port.getLMType(), port.getPortAsNumber());
            final String configuredZone = props == null ? null : props.getProperty(LOG_TIMEZONE_KEY);
            if (StringUtils.isNotBlank(configuredZone)) {
                final ZoneId zone = ZoneId.of(configuredZone.trim());
                log.info("UniSim port {}: Usage.log timezone set to '{}' (property '{}')",
                        port.getPortAsNumber(), zone, LOG_TIMEZONE_KEY);
                return zone;
            }
        } catch (Exception e) {
            log.warn("UniSim: could not resolve timezone property '{}'; using the Broker system timezone.", LOG_TIMEZONE_KEY, e);
        }
        return ZoneId.systemDefault();
    }

    @Override
    public String transform(String in) throws IOException {
        final Server server = new Server();
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setRequestTimeUtc(System.currentTimeMillis());
        try {
            // Expected order: 0 allowed licenses, 1 user list, 2 usage log. With fewer than three
            // parts, the index error is caught below and reported in the status.
            final String[] parts = in.split(this.outputDelimiter);
            log.debug("Output parts: " + parts.length);
            final Map<String, Feature> features = parseFeatures(parts[0]);
            // Must run before parseUsers, whose start-time matching reads the file this call
            // writes.
            parseLog(parts[2]);
            parseUsers(parts[1], features);
            server.setStatus("ok");
            final ArrayList<Feature> serverFeatures = new ArrayList<>(features.values());
            server.setFeatures(serverFeatures);
        } catch (Exception e) {
            // On failure no features are attached, and the XML is still returned with the error
            // message as its status.
            server.setStatus("Broker failure: " + e.getMessage());
            log.error(e.getMessage(), e);
        }
        return server.toXML();
    }

    private void parseLog(String usageLog) {
        final File file = this.logReader.getFile();
        log.debug("Saving (PrintUsageLog) to " + file.getAbsolutePath());
        final boolean mkdirs = file.getParentFile().mkdirs();
        // FileWriter replaces the previous content, so the file holds only the latest log section.
        // A write error is only logged, and the reader still runs.
        try(final Writer output = new BufferedWriter(new FileWriter(file))) {
            IOUtils.write(usageLog, output);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        log.debug("Running log reader");
        // Runs after the try-with-resources has closed the writer, so the reader sees the complete
        // content.
        this.logReader.run();
    }

    private void parseUsers(String usersOutput, Map<String, Feature> features) throws IOException {
        log.debug("Parsing usage snapshot (PrintUsers)");
        final Map<String, List<User>> userMap = new HashMap<>();
        final StringTokenizer tokenizer = new StringTokenizer(usersOutput, "\n");
        while (tokenizer.hasMoreTokens()) {
            final String line = tokenizer.nextToken().trim();
            // Blank lines and header lines starting with "License server" are skipped; other lines
            // that do not match USERS_USER are ignored.
            if (StringUtils.isBlank(line) || line.startsWith("License server")) {
                continue;
            }
            Matcher matcher = USERS_USER.matcher(line);
            if (matcher.matches()) {
                String user = matcher.group(1);
                user = UniSimLogReader.removeDomain(user);
                final String workstation = matcher.group(2);
                // "1. user1 on ws1 (2 licenses)" gives key "user1@ws1" with two list entries, one
                // per license, each to be paired with one checkout. Without the parentheses the
                // count is 1.
                int licenses = 1;
                String licensesStr = matcher.group(3);
                if (licensesStr != null) licenses = Integer.parseInt(licensesStr);

                User u = new User();
                u.setName(user);
                u.setWorkstation(workstation);
                u.setNumberOfLics(1);
                u.setBorrowed(false);
                u.setLingerTime(3600);
                // The domain is stripped before building the key, just as UniSimLogLine does, so
                // session and log keys compare equal.
                String key = userKey(user, workstation);
                List<User> users = userMap.computeIfAbsent(key, k -> new ArrayList<>());
                for (int i = 0; i < licenses; i++) users.add(u);
            }
        }
        log.debug("Users found: " + userMap.size());
        completeFeaturesAndStartTimeFromLog(features, userMap);
    }

    /**
     * Pairs listed sessions with log checkouts, newest line first. A checkin seen first cancels
     * one older checkout of the same feature and key, because that session already ended. Example,
     * oldest to newest: +1 A at 09:00, -1 A at 10:00, +1 A at 11:00. One listed session gets
     * 11:00. With two listed sessions, the 09:00 checkout is cancelled by the checkin, and the
     * second session stays unmatched.
     */
    private void completeFeaturesAndStartTimeFromLog(Map<String, Feature> features, Map<String, List<User>> userMap) throws IOException {
        final Map<String, List<String>> closedSessions = new HashMap<>();
        try(ReversedLinesFileReader fileReader = new ReversedLinesFileReader(this.logReader.getFile(), Charset.forName(logFile.getCharset()))) {
            String textLine;
            // Stops at the start of the file or once every session is matched. Sessions left
            // unmatched are never added to any feature.
            while ((textLine = fileReader.readLine()) != null && !userMap.isEmpty()) {
                logReader.handleLogEntry(textLine, line -> {
                    final String key = userKey(line.userOrCommuted, line.workstation);
                    if (line.action.equals("-1") && line.failed == null) {
                        List<String> sessions = closedSessions.computeIfAbsent(key, k -> new ArrayList<>());
                        sessions.add(line.feature);
                    }
                    if (line.action.equals("+1") && line.failed == null) {
                        List<User> users = userMap.get(key);
                        // A checkout for a user not in the current session list is ignored with a
                        // warning.
                        if (users == null) {
                            log.warn("No matching session for " + key);
                            return;
                        }
                        if (closedSessions.containsKey(key)) {
                            List<String> usedFeatures = closedSessions.get(key);
                            if (usedFeatures.remove(line.feature)) {
                                log.debug("Skip checkout because it has a matching check in: " + line);
                                return;
                            }
                        }
                        // Entries under one key are interchangeable, so the last one is taken, and
                        // the key is dropped once its list is empty to allow the early loop exit.
                        User session = users.remove(users.size() - 1);
                        if (users.isEmpty()) {
                            userMap.remove(key);
                        }
                        // The checkout time is local to the Usage.log zone
                        long st = TimeZoneTools.localTimeToUTCms(line.date, this.logZone);
                        session.setStartTimeUtc(st);
                        // Looks up name plus bundle first, then the name alone, matching the two
                        // key forms that parseFeatures stores.
                        Feature feature = features.get(featureID(line.feature, line.bundle));
                        // Fallback to feature key without bundle
                        if (feature == null) feature = features.get(featureID(line.feature, null));
                        if (feature != null) { // TODO potentially not a UniSim Honeywell feature
                            feature.add(session);
                            // In-use grows by one for each matched session, so it counts only
                            // sessions found in both the session list and the log.
                            int i = feature.getInUse();
                            feature.setInUse(i + 1);
                        } else {
                            log.warn(String.format("Log entry feature name is not found in allowed licenses: %s (%s)", line.feature, line.bundle));
                        }
                    }
                });
            }
        }
    }

    private String userKey(String user, String workstation) {
        // "Alice" on "WS1" gives "alice@ws1", so matching ignores case.
        return user.toLowerCase() + '@' + workstation.toLowerCase();
    }

    /**
     * Only lines after a line starting with "Allowed" become features. Blank lines and lines
     * starting with "Disallowed" are skipped.
     */
    Map<String, Feature> parseFeatures(String allowedLicenses) {
        log.debug("Parsing features (PrintAllowedLicenses)");

        final HashMap<String, Feature> features = new HashMap<>();
        final StringTokenizer tokenizer = new StringTokenizer(allowedLicenses, "\n");

        boolean parseNames = false;
        while (tokenizer.hasMoreTokens()) {
            final String line = tokenizer.nextToken().trim();
            if (line.startsWith("Allowed")) {
                parseNames = true;
                continue;
            }
            if (StringUtils.isBlank(line) || line.startsWith("Disallowed")) {
                continue;
            }
            if (parseNames) {
                // For a line such as "Name (Bundle) Expires Oct 1, 2097", parts[0] is "Name". The
                // second token minus its first and last character gives bundle "Bundle", and the
                // key becomes "Name:Bundle".
                String[] parts = line.split(" ");
                final String featureName = parts[0];
                final Feature feature = new Feature();
                feature.setName(featureName);
                feature.setVendor(logReader.getVendor());
                feature.setLicenseType("Floating");
                feature.setTotal(-99);
                String bundle = null;
                if (parts.length > 1) {
                    bundle = parts[1].substring(1, parts[1].length() - 1);
                    feature.setAdditionalKey(bundle);
                    // Expiration is looked for only when the line has more than one token.
                    parseExpiration(line, feature);
                }
                features.put(featureID(featureName, bundle), feature);
            }
        }
        log.debug("Features discovered: " + features.size());
        return features;
    }

    private void parseExpiration(String line, Feature feature) {
        Matcher matcher;
        matcher = LICENSE_EXPIRATION_PATTERN.matcher(line);
        if (matcher.find()) {
            String expirationString = matcher.group(1);
            // The lookahead turns "Sept" into "Sep" only when a non-word character follows, so
            // "September" stays intact. For example, "Sept. 5, 2030" becomes "Sep. 5, 2030", then
            // "Sep 5, 2030" once ". " is removed, and the third format parses it.
            if (expirationString.contains("Sept")) {
                expirationString = expirationString.replaceAll("Sept(?=\\W)", "Sep");
            }
            expirationString = expirationString.replace(". ", " ");
            for (final DateTimeFormatter expirationFormat : EXPIRATION_FORMATS) {
                try {
                    final LocalDate expiration = LocalDate.parse(expirationString, expirationFormat);
                    feature.setExpDateUtc(expiration);
                    break; // format ok - break the loop
                } catch (DateTimeParseException e) {
                    log.debug(e.getMessage(), e);
                }
            }
            // A warning is logged when no format parsed the captured date.
            if (feature.getExpDateUtc() == null) {
                log.warn("Failed to parse expiration in line: " + line);
            }
        }
    }

    private String featureID(String featureName, String bundle) {
        // "Name" with bundle "Bundle" gives "Name:Bundle"; a null bundle gives just "Name".
        return bundle == null ? featureName : featureName + ':' + bundle;
    }

    @Override
    public void setCommandLogConsumer(LogDataConsumer logConsumer) {
        // Forwards the consumer to the reader, which emits the generic lines produced while
        // parseLog runs it.
        this.logReader.setLogDataConsumer(logConsumer);
    }
}
