/*
 * Builds a server status XML for Materialise Magics from two command-line queries.
 * executeImplementation runs the list sub-command and turns each table row into a Feature. For
 * each feature with a nonzero in-use count, it runs the users sub-command with @UniqueID@ replaced
 * by that feature's key. The distinct users found are attached to the feature, and its in-use
 * count is replaced by their number when the two differ. The features are then wrapped in a Server
 * marked "ok" and serialized.
 */
package norveDex.materialiseMagics;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norveDex.AbstractDataInquiryImplementation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * Implementation of {@link AbstractDataInquiryImplementation} for Materialise Magics.
 * Parses features and users information from command outputs.
 */
public class MaterialiseMagicsDataInquiry extends AbstractDataInquiryImplementation {
    private static final Logger log = LoggerFactory.getLogger(MaterialiseMagicsDataInquiry.class);
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH-mm-ss");

    /**
     * Pattern to parse feature details from the list command output.
     */
    private static final Pattern FEATURE_PATTERN = Pattern.compile(
            "\\s*(\\d+)\\s*\\|\\s*([\\d.]+)\\s*" + // ID and Version
                    "\\|\\s*([\\d-\\s:]+)\\s*" + // Date Start
                    "\\|\\s*([\\d-\\s:]+)\\s*" + // Date End
                    "\\|\\s*([^|]+)" +           // Expire Type
                    "\\|\\s*(\\d+)/(\\d+)\\s*" + // in use/Total
                    "\\|\\s*([\\w-]+)\\s*" +      // Licensing
                    "\\|\\s*([\\w-]+(?:-[\\w-]+)*)\\s*"); // Unique ID (allows hyphens)

    /**
     * Pattern to parse user details from the users command output.
     */
    private static final Pattern USER_PATTERN = Pattern.compile(
            "\\s*([^|]+?)\\s*" + // PC Name
                    "\\|\\s*([^|]+?)\\s*"       // User Name
    );
    /**
     * Supplies the command path, server name, port number and vendor name used below.
     */
    private final Port port;

    @Override
    public String executeImplementation() throws CommandExecutionException {
        log.debug("Executing MaterialiseMagicsDataInquiry");
        // Index 0 is the feature list command and index 1 the users command template containing
        // @UniqueID@; both must be present.
        String[] subCommands = getSubCommands();
        String listCommand = subCommands[0];
        String listUsersCommandTemplate = subCommands[1];

        // Execute the list command
        String featuresOutput = runSingleCommand(port.getCommandPath(), Charset.defaultCharset(), listCommand);
        if (log.isDebugEnabled()) {
            log.debug("Features command output:\n{}", featuresOutput);
        }

        // Parse features
        List<Feature> features = parseFeatures(featuresOutput);
        log.debug("Parsed {} features", features.size());

        // Process each feature
        for (Feature feature : features) {
            // These features skip the users query, so their user list stays at the Feature default
            // and inUse stays 0.
            if (feature.getInUse() == 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping feature: {} with additionalKey: {} due to zero active usage",
                            feature.getName(), feature.getAdditionalKey());
                }
                continue;
            }

            // Substitute @UniqueID@ with the feature's additionalKey
            String listUsersCommand = listUsersCommandTemplate.replace("@UniqueID@", feature.getAdditionalKey());
            // One users command runs per in-use feature, and its output is decoded with the
            // platform default charset like the list output.
            String usersOutput = runSingleCommand(port.getCommandPath(), Charset.defaultCharset(), listUsersCommand);
            if (log.isDebugEnabled()) {
                log.debug("Users command output for feature '{}' (ID: {}):\n{}",
                        feature.getName(), feature.getAdditionalKey(), usersOutput);
            }

            List<User> users = parseUsers(usersOutput);
            feature.setUsers(users);

            // Adjust inUse to match the actual number of users
            syncInUseWithActualUsers(feature, users);
        }

        // The request time is milliseconds since the epoch, taken from the system clock.
        Server server = new Server();
        server.setStatus("ok");
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setFeatures(features);
        log.debug("MaterialiseMagicsDataInquiry completed");
        return server.toXML();
    }

    /**
     * Synchronizes the inUse count with the actual number of users for the feature.
     */
    private void syncInUseWithActualUsers(Feature feature, List<User> users) {
        int actualUserCount = users.size();
        int featureInUseCount = feature.getInUse();
        // Example: a row reporting 3/10 whose users output lists two distinct PC/user pairs logs a
        // warning and gets inUse 2; the total stays 10.
        if (actualUserCount != featureInUseCount) {
                log.warn("InUse mismatch for feature '{}' (ID: {}): current={}, actual={}. " +
                                "Feature details - Total: {}, Version: {}, Expiry: {}. " +
                                "Users: {}. Adjusting inUse to match actual user count.",
                        feature.getName(),
                        feature.getAdditionalKey(),
                        featureInUseCount,
                        actualUserCount,
                        feature.getTotal(),
                        feature.getVersion(),
                        feature.getExpDateUtc(),
                        users);
            feature.setInUse(actualUserCount);
        }
    }

    public MaterialiseMagicsDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        this.port = port;
    }

    private List<Feature> parseFeatures(String output) {
        List<Feature> features = new ArrayList<>();
        // Splitting on '\n' leaves any '\r' at line ends, which the pattern's trailing \s*
        // absorbs; lines that are not complete feature rows are skipped silently.
        String[] lines = output.split("\n");
        for (String line : lines) {
            Matcher matcher = FEATURE_PATTERN.matcher(line);
            // The row must end right after the unique ID. Groups 3, 5 and 8 (start date, expire
            // type, licensing) are matched but never read.
            boolean matches = matcher.matches();
            if (matches) {
                Feature feature = new Feature();
                // The numeric ID becomes the feature name, and group 9, the unique ID, becomes the
                // additionalKey used to query its users.
                feature.setName(matcher.group(1));
                feature.setVersion(matcher.group(2));
                feature.setLicenseType("Floating");
                feature.setVendor(port.getVendorNameOr("Materialise Magics"));
                // The end-date group also captures trailing spaces, hence the trim; time() keeps
                // only the day.
                feature.setExpDateUtc(time(matcher.group(4).trim()));
                // Example: "3/10" gives inUse 3 and total 10.
                int used = Integer.parseInt(matcher.group(6));
                int total = Integer.parseInt(matcher.group(7));
                feature.setInUse(used);
                feature.setTotal(total);
                feature.setAdditionalKey(matcher.group(9));
                features.add(feature);
            }
        }
        return features;
    }

    private List<User> parseUsers(String output) {
        // Keyed by workstation|user to drop duplicate rows; the returned list follows HashMap
        // order, not the order in the output.
        Map<String, User> userMap = new HashMap<>();
        String[] lines = output.split("\n");
        // If no header line is found, parsing starts at the first line.
        int startIndex = 0;

        // Find the header line
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("PC Name |") && lines[i].contains("User Name")) {
                startIndex = i + 1; // Start after header
                break;
            }
        }

        // Parse user lines
        for (int i = startIndex; i < lines.length; i++) {
            // A row must be exactly two '|'-separated cells, PC name then user name, with no
            // trailing '|'; the lazy groups plus \s* drop surrounding spaces and a trailing '\r'.
            Matcher matcher = USER_PATTERN.matcher(lines[i]);
            boolean matches = matcher.matches();
            if (matches) {
                String workstation = matcher.group(1).trim();
                String userName = matcher.group(2).trim();

                // Create a key for the map
                String key = workstation + "|" + userName;

                // Get or create the user
                User user = userMap.get(key);
                // Repeated PC/user pairs collapse into one User, and each User counts as one
                // license.
                if (user == null) {
                    user = new User();
                    user.setWorkstation(workstation);
                    user.setName(userName);
                    user.setNumberOfLics(1); // Fixed value
                    userMap.put(key, user);
                    log.debug("Added user: {} on workstation: {}", userName, workstation);
                }
            } else if (log.isDebugEnabled()) {
                log.debug("No match for user line: {}", lines[i]);
            }
        }

        // Return the list of unique users
        return new ArrayList<>(userMap.values());
    }

    /**
     * Parses the dd-MM-yyyy HH-mm-ss form, with hyphens in the time too, and returns midnight of
     * that day; a mismatch throws DateTimeParseException, which is not caught here.
     */
    private LocalDateTime time(String s) {
        LocalDateTime parsedDateTime = LocalDateTime.parse(s, DATE_TIME_FORMAT);
        return parsedDateTime.toLocalDate().atStartOfDay();
    }

}
