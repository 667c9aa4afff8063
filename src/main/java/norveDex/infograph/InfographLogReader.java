/*
 * Rebuilds Infograph license sessions from log lines. The constructor parses the port's license
 * files into featureIdMap, then calls initializeSessions. In parseLine, a "service started" line
 * closes every session. A "Success … SELECT" line checks out a session keyed by user and PID and
 * records which feature it took. An "Info" check-in line looks that key up to learn which feature
 * to check in. createFeature then overlays the license-file name, product name and nonzero total
 * onto each reported feature.
 */
package norveDex.infograph;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;

public class InfographLogReader extends AbstractSessionTrackingLogReader {

    private static final Logger logger = LoggerFactory.getLogger(InfographLogReader.class);

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss");

    /** <pre>
     * Info        dd.MM.yy HH:mm:ss CHECKIN    000  1 000000000000 0000000000               (Lic_User Lic_PID) ftp0_1 (xxx100, PID=yyy)
     * </pre>
     */
    static final Pattern CHECK_IN_PATTERN = Pattern.compile(
            "Info\\s+(\\d{2}\\.\\d{2}\\.\\d{2})\\s+"       // Date (dd.MM.yy)
                    + "(\\d{2}:\\d{2}:\\d{2})\\s+"      // Time (HH:mm:ss)
                    + ".*?\\s+"
                    + ".*?\\s+"
                    + ".*?\\s+"
                    + ".*?"                             // remaining fields
                    + "\\((\\S+),\\s*PID=(\\S+)\\)"     // Lic_User and Lic_PID, e.g. (xxx100, PID=yyy)
    );
    /** <pre>
     * Success   dd.MM.yy HH:mm:ss 000000000 000.000.0.0        JLS100          : SELECT ftp0_1
     * </pre>
     */
    static final Pattern CHECK_OUT_PATTERN = Pattern.compile(
            "Success\\s+"                           // LogLevel
                    + "(\\d{2}\\.\\d{2}\\.\\d{2})\\s+"        // Date (dd.MM.yy)
                    + "(\\d{2}:\\d{2}:\\d{2})\\s+"            // Time (HH:mm:ss)
                    + "(\\S+)\\s+"                            // User
                    + "(\\S+)\\s+"                            // Host
                    + "(\\S+)\\s+"                            // PID part of the session id
                    + "(?::\\s+)?"                            // Separator, where the line has one
                    + "SELECT\\s+"                            // Command
                    + "(\\S+)"                                // Product
    );


    /**
     * its a mapping between the sessionId and the feature checked out.
     * <pre>
     * Key: sessionId:    user + PID
     * Value: Feature:    ftp0_1
     * </pre>
     */
    final Map<String, String> sessionFeatureMap = new HashMap<>();

    /**
     * Keys are element names from the license files with a leading underscore removed; values
     * carry name, product name and license count.
     */
    final Map<String, Feature> featureIdMap = new HashMap<>();

    public InfographLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);

        // retrieving license files
        List<File> licenseFiles = logFileConfig.getParentPort().getLicenseFiles();
        // Licenses are loaded first, so featureIdMap is filled before initializeSessions runs.
        loadLicenses(licenseFiles, featureIdMap);

        try {
            initializeSessions();
        } catch (IOException e) {
            // An IOException is only logged, and the reader is still constructed.
            logger.error("An error occurred", e);
        }
    }

    /**
     * method to pass each license file to the license file parser.
     */
    void loadLicenses(List<File> licenseFiles, Map<String, Feature> featureIdMap) {
        for (File licenseFile : licenseFiles) {
            // Each file has its own try, so a file that cannot be read is logged and the remaining
            // files still load.
            try (InputStream in = new BufferedInputStream(new FileInputStream(licenseFile))) {
                readLog(in, featureIdMap);
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            }
        }
    }

    /**
     * A method that creates a <code>LicenseFileParser</code> instance and fills the feature map from the license file.
     * @param in             the license file
     * @param featureIdMap   A mapping for each license feature and its details.
     */
    public void readLog(InputStream in, Map<String, Feature> featureIdMap) {
        LicenseFileParser parser = new LicenseFileParser();
        parser.parseLicenseFile(in, featureIdMap);
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            logger.debug("Parsing line: {}", line);

            // The check is case-insensitive. A restart line closes all open sessions, and neither
            // pattern is tried on it.
            if (line.toLowerCase().contains("service started")) {
                closeAllSessions();
                return;
            }

            // Both patterns are tried on every line. checkOut reads indices 0–5 and checkIn reads
            // 0–3, in the order of each pattern's groups.
            runIfMatches(line, CHECK_OUT_PATTERN, log, this::checkOut);
            runIfMatches(line, CHECK_IN_PATTERN, log, this::checkIn);

        } catch (Exception e) {
            logger.error("Error parsing line: {}", line, e);
        }
    }

    private String getSessionID(String user, String PID) {
        // For example, user "u1" and PID "42" give "u1|42". The check-in's parenthesised user and
        // PID must equal the checkout's user and PID fields for the pair to meet.
        return String.join("|", user, PID);
    }

    private String checkOut(List<String> list) {
        try {
            LocalDateTime time = time(list.get(0) + " " + list.get(1));
            String user = list.get(2);
            String host = list.get(3);
            String feature = list.get(5);

            String sessionId = getSessionID(user, list.get(4));
            // A reused session id overwrites the feature recorded by an earlier checkout.
            sessionFeatureMap.put(sessionId, feature);

            usage.putIfAbsent(feature, new HashMap<>());
            Map<String, Session> users = usage.get(feature);
            // putIfAbsent keeps the first Session, so a repeated checkout with the same id does
            // not reset its start time.
            users.putIfAbsent(sessionId, new Session(sessionId, user, host, feature, time));

            return take(user, host, time, feature);
        } catch (Exception e) {
            logger.error("Error during session checkout", e);
            // Any failure here, such as an unparsable date, is logged and yields null.
            return null;
        }
    }

    private String checkIn(List<String> list) {
        try {
            LocalDateTime time = time(list.get(0) + " " + list.get(1));
            String user = list.get(2);
            String sessionId = getSessionID(user, list.get(3));

            String feature = sessionFeatureMap.get(sessionId);
            // A check-in with no recorded checkout is logged and skipped.
            if (feature == null) {
                logger.error("No session found for session ID: {}", sessionId);
                return null;
            }

            // The entry is removed before delegating, so a second check-in for the same id is
            // reported as having no session.
            sessionFeatureMap.remove(sessionId);
            return checkIn(time, user, sessionId, feature);
        } catch (Exception e) {
            logger.error("Error during session check-in", e);
            return null;
        }
    }


    @Override
    protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = super.createFeature(featureTotal);

        String featureName = featureTotal.getKey();

        Feature f = featureIdMap.get(featureName);
        if (f != null) {
            feature.setName(f.getName());
            feature.setProductName(f.getProductName());
            // A license-file total of 0, which includes a count that failed to parse, leaves the
            // total set by the superclass.
            if (f.getTotal() != 0) {
                feature.setTotal(f.getTotal());
            }
        }
        return feature;
    }

    private LocalDateTime time(String s) {
        // The "yy" year field parses into the 2000–2099 range, so "05.03.24" means 2024.
        return LocalDateTime.parse(s, DATE_TIME_FORMAT);
    }
}
