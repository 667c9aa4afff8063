/*
 * Turns QPS lease-server log lines into session updates for one feature. The constructor scans
 * each subdirectory of the command path for TurboFloatServer-config.xml and maps the directory
 * name to the log file declared there. It adopts as its feature the directory whose log equals
 * this reader's file, and only then initializes sessions. parseLine matches each line against the
 * checkout, release, expiry and deactivation patterns, and the handlers update the inherited usage
 * and totals maps keyed by that feature.
 */
package norveDex.qps;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class QPSLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(QPSLogReader.class);

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd, HH:mm:ss");
    /**
     * Shared start of every event line, so the first captured value is always the event timestamp
     * in yyyy-MM-dd, HH:mm:ss form.
     */
    private static final String DATE_TIME_PREFIX = "(\\d{4}-\\d{2}-\\d{2}, \\d{2}:\\d{2}:\\d{2})\\s<notification>: ";

    /**
     * Captures, in order: timestamp, client name, IP, lease expiry, used leases and total leases;
     * checkOut reads them by these positions.
     */
    static final Pattern CHECK_OUT = Pattern.compile(
            DATE_TIME_PREFIX + "New lease assigned \\(([^,]+),.*IP=([^,]+),.*PID=\\d+\\). Expires: (\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}).*Used / Total leases: (\\d+) / (\\d+)"
    );

    static final Pattern CHECK_IN = Pattern.compile(
            DATE_TIME_PREFIX + "Lease was released by client \\(([^,]+),.*IP=([^,]+),.*PID=\\d+\\). Used / Total leases: (\\d+) / (\\d+)"
    );

    /**
     * Same capture layout as CHECK_IN; parseLine treats an expired lease like a release.
     */
    static final Pattern EXPIRE = Pattern.compile(
            DATE_TIME_PREFIX + "Lease has expired \\(([^,]+),.*IP=([^,]+),.*PID=\\d+\\). Used / Total leases: (\\d+) / (\\d+)"
    );

    static final Pattern DEACTIVATED = Pattern.compile(
            DATE_TIME_PREFIX + "Deactivated successfully\\."
    );

    private static final String UNKNOWN_HOST = "unknown";
    private String featureName;

    public QPSLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        try {
            String filePath = logFileConfig.getFilePath();
            String commandPath = logFileConfig.getParentPort().getCommandPath();
            if(StringUtils.isEmpty(commandPath)) {
                logger.error("Command path is not configured. Please make sure to configure commands path to QPS root folder.");
                return;
            }
            Map<String, Path> featureToLogFileMap = findFeatureNameFromLogFile(commandPath);
            // If several directories declare the same log, findFirst picks whichever entry HashMap
            // iteration yields first.
            String matchingFeature = featureToLogFileMap.entrySet().stream()
                    .filter(entry -> isMatchingLogFile(filePath, entry))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);

            if (matchingFeature != null) {
                this.featureName = matchingFeature;
                // Runs only with a known featureName, since the handlers key all session data by
                // it.
                initializeSessions();
            } else {
                logger.error("No matching configuration found for log file: " + filePath);
            }
        } catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }

    private boolean isMatchingLogFile(String filePath, Map.Entry<String, Path> entry) {
        Path configLogPath = entry.getValue();
        // The input path is normalized to an absolute path so it compares with the already
        // normalized config paths; a relative filePath resolves against the working directory, and
        // only exact path equality counts as a match.
        Path inputLogPath = Paths.get(filePath).toAbsolutePath().normalize();

        // Direct match
        if (configLogPath.equals(inputLogPath)) {
            return true;
        }
        return false;
    }

    private Map<String, Path> findFeatureNameFromLogFile(String commandPath) throws IOException {
        Map<String, Path> featureToLogFileMap = new HashMap<>();
        Path qpsPath = Paths.get(commandPath);

        // Only direct subdirectories are examined; an IOException from any config parse aborts the
        // whole scan and reaches the constructor's catch.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(qpsPath)) {
            for (Path path : stream) {
                if (Files.isDirectory(path)) {

                    Path configFile = path.resolve("TurboFloatServer-config.xml");
                    if (Files.exists(configFile)) {
                        ConfigFileParser parser = new ConfigFileParser();
                        String logFilePath = parser.parseConfigFile(configFile);
                        if (logFilePath != null) {
                            Path resolvedLogPath = resolveLogPath(configFile, logFilePath);
                            featureToLogFileMap.put(path.getFileName().toString(), resolvedLogPath);
                        }
                    } else {
                        logger.error("TurboFloatServer-config.xml file not found in directory: " + path + ". Please ensure the commands path is configured correctly.");
                    }
                }
            }
        }
        return featureToLogFileMap;
    }

    private Path resolveLogPath(Path configFile, String logFilePath) {
        Path path = Paths.get(logFilePath);
        if(!path.isAbsolute()) {
            // A relative log path is taken from the config file's directory; for example,
            // logs/a.log beside /qps/f1/TurboFloatServer-config.xml becomes /qps/f1/logs/a.log.
            path = configFile.getParent().resolve(path);
        }
        return path.toAbsolutePath().normalize();
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            logger.debug("Parsing line: {}", line);

            // All four patterns are tried on every line; any exception, such as a malformed
            // timestamp, is logged so reading continues with the next line.
            runIfMatches(line, CHECK_OUT, log, this::checkOut);
            runIfMatches(line, CHECK_IN, log, this::checkIn);
            runIfMatches(line, EXPIRE, log, this::checkIn);
            runIfMatches(line, DEACTIVATED, log, this::deactivate);
        } catch (Exception e) {
            logger.error("Error parsing line: {}", line, e);
        }
    }

    private String getSessionID(String feature, String user) {
        // One session per feature and client; for example, feature f1 and client alice give
        // f1|alice, so checkIn finds the session that checkOut opened.
        return String.join("|", feature, user);
    }

    private String checkOut(List<String> line) {

        LocalDateTime time = time(line.get(0));
        String user = line.get(1);
        String feature = featureName;
        String sessionId = getSessionID(feature, user);

        // update total in case it changed
        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        // putIfAbsent keeps the first start time when the same client checks out again.
        users.putIfAbsent(sessionId, new Session(sessionId, user, UNKNOWN_HOST, feature, time));
        totals.put(feature, Integer.valueOf(line.get(5)));

        // Check if the number of sessions matches the used leases field in the log line
        if (users.size() != Integer.valueOf(line.get(4))) {
            logger.warn("Mismatch in license usage count: Expected {} (from log), but found {} (tracked sessions) for feature '{}'", line.get(4), users.size(), feature);
        }
        return take(user, UNKNOWN_HOST, time, feature);
    }

    private String checkIn(List<String> line) {
        LocalDateTime time = time(line.get(0));
        // CHECK_IN and EXPIRE both capture the client name in the second position, so one handler
        // serves both.
        String user = line.get(1);
        String feature = featureName;
        String sessionId = getSessionID(feature, user);
        return checkIn(time, user, sessionId, feature);
    }

    private String deactivate(List<String> line) {
        // A deactivation line carries no client name, so every tracked session is closed at once.
        closeAllSessions();
        logger.info("Deactivated successfully for feature '{}'", featureName);
        return null;
    }

    private LocalDateTime time(String s) {
        // Throws DateTimeParseException for any other layout, which parseLine catches and logs.
        return LocalDateTime.parse(s, DATE_TIME_FORMAT);
    }
}
