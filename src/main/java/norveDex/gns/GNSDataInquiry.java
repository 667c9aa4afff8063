/*
 * Collects GNS license usage by reading feature names from "program:" lines of the port's license
 * files, running the configured command once per feature, and turning each run's text into a
 * Feature with its users. executeImplementation drives the flow. loadLicenses and parseLicenseFile
 * produce the set of names, executeForAllFeatures puts each name into the command template and
 * runs it, and parseFeatureOutput matches the output line by line against four regular
 * expressions. A feature whose command fails still appears, built by createFeatureFromLicense with
 * zero use. The result is a Server serialized to XML whose status is "ok" whenever the run
 * completes.
 */
package norveDex.gns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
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
 * GNSDataInquiry implementation for GNS licenses. This class executes
 * licstat.exe commands for the features listed in the configured license files.
 * It extracts features from license files, executes licstat.exe for each feature,
 * and parses the output to build feature and user information.
 *
 * @see AbstractDataInquiryImplementation
 * @see Feature
 * @see User
 */
public class GNSDataInquiry extends AbstractDataInquiryImplementation {

    private static final Logger logger = LoggerFactory.getLogger(GNSDataInquiry.class);

    // Date format for expiration dates: "Sat Mar 01 00:00:00 2025"
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

    // License date format: "31.12.2025"
    private static final DateTimeFormatter LICENSE_DATE_FORMAT = DateTimeFormatter.ofPattern("d.M.yyyy");

    /**
     * Matched with find(), so the phrase may sit anywhere in a trimmed line. Group 1 holds only
     * digits, so Integer.parseInt fails only for a number beyond the int range; that exception
     * sends the whole feature to the fallback entry in executeForAllFeatures.
     */
    private static final Pattern TOTAL_LICENSES_PATTERN
            = Pattern.compile("Total # of licenses available: (\\d+)");
    /**
     * Group 1 takes the whole rest of the line, so everything after the phrase must be a date in
     * DATE_TIME_FORMAT.
     */
    private static final Pattern EXPIRY_PATTERN
            = Pattern.compile("License will expire (.+)");
    /**
     * Group 1 is greedy and runs to the last "@" that still lets the rest match. For USER
     * alice@ws01 (PID 42, PROG "tool.exe") is using license for 120 s, the groups are alice, ws01,
     * 42, tool.exe and 120.
     */
    private static final Pattern USER_PATTERN
            = Pattern.compile("USER (.+)@(.+) \\(PID (\\d+), PROG \"(.+)\"\\) is using license for (\\d+) s");
    /**
     * Its count is only compared against the number of USER lines and is never stored on the
     * feature.
     */
    private static final Pattern LICENSES_IN_USE_PATTERN
            = Pattern.compile("Total # of licenses in use: (\\d+)");


    /**
     * The port supplies the license files, server name, port number, command path and vendor used
     * throughout this class.
     */
    private final Port port;

    public GNSDataInquiry(final Command original, final CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        this.port = port;
    }

    /**
     * Main execution method that coordinates the license data collection process.
     * This implementation uses a single command template for all features listed in license files.
     *
     * @return XML representation of all license server data
     * @throws CommandExecutionException if command execution or parsing fails
     */
    @Override
    public String executeImplementation() throws CommandExecutionException {
        logger.debug("Executing GNSDataInquiry");

        // Get all license files from the port configuration
        final List<File> licenseFiles = port.getLicenseFiles();

        // Load feature names from the license files
        final Set<String> featureNames = loadLicenses(licenseFiles);

        // loadLicenses runs before this try, so its CommandExecutionException for an empty file
        // list reaches the caller unwrapped. Any failure inside the try is wrapped into a new
        // CommandExecutionException.
        try {
            // Get the single command template (licstat command)
            String[] subCommands = getSubCommands();
            // Only the first configured sub-command is used; an empty array throws
            // ArrayIndexOutOfBoundsException, which the catch below wraps.
            String licstatCommandTemplate = subCommands[0]; // Take the first command

            // Execute licstat.exe for each feature
            final Server server = executeForAllFeatures(licstatCommandTemplate, featureNames);

            logger.info("GNS data inquiry completed");
            return server.toXML();

        } catch (Exception e) {
            logger.error("Error occurred while executing GNS commands: {}", e.getMessage(), e);
            throw new CommandExecutionException(e, "Failed to execute GNS license status commands");
        }
    }

    /**
     * Loads license configurations from the provided license files.
     * Parses license files to extract feature names from "program:" lines.
     *
     * @param licenseFiles list of license files to parse
     * @return set of feature names found in the first readable license file
     * @throws CommandExecutionException if license configuration cannot be loaded
     */
    Set<String> loadLicenses(final List<File> licenseFiles) throws CommandExecutionException {
        logger.debug("Loading GNS licenses");
        // An empty list is treated as a configuration error. Otherwise files are read in list
        // order, and a later file is tried only when an earlier one throws IOException.
        if (!licenseFiles.isEmpty()) {
            for (File licenseFile : licenseFiles) {
                try {
                    // A readable file returns at once even if it yields no names, so an empty
                    // first file ends the search with an empty set.
                    return parseLicenseFile(licenseFile);
                } catch (IOException e) {
                    // Log and continue to the next file on IOException
                    logger.error("Failed to parse license file: {}", licenseFile.getPath(), e);
                }
            }
            // If no file can be parsed, return an empty set
            return Collections.emptySet();
        } else {
            logger.error("GNS license files not configured");
            throw new CommandExecutionException("GNS license file not configured", "No GNS license file configured on the port");
        }
    }

    /**
     * Parses a single GNS license file to extract feature names from "program:" lines.
     *
     * @param licenseFile the license file to parse
     * @return set of feature names found in the file
     * @throws IOException if the file cannot be read
     */
    Set<String> parseLicenseFile(final File licenseFile) throws IOException {
        // A set, so a feature named on several "program:" lines is queried only once. HashSet
        // keeps no order, so features are queried and reported in no fixed order.
        Set<String> features = new HashSet<>();

        // FileReader decodes with the platform default charset; try-with-resources closes the
        // reader even when readLine throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(licenseFile))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Trimming lets indented "program:" lines count; the prefix check is
                // case-sensitive.
                line = line.trim();

                // Look for lines containing "program:"
                if (line.startsWith("program:")) {
                    // 8 is the length of "program:", so "program:  featA " becomes "featA" after
                    // the second trim.
                    String programName = line.substring(8).trim(); // Remove "program:" prefix

                    // A bare "program:" line gives a blank name and is skipped.
                    if (!StringUtils.isBlank(programName)) {
                        features.add(programName);
                        logger.debug("Loaded license feature name: {}", programName);
                    }
                }

            }
        }

        return features;
    }

    /**
     * Executes licstat.exe for all features found in license files.
     *
     * @param commandTemplate the licstat command template from configuration (with @feature@ placeholder)
     * @param featureNames the set of unique feature names to query
     * @return a server with all gathered feature and user information
     * @throws CommandExecutionException if command execution fails
     */
    private Server executeForAllFeatures(final String commandTemplate, final Set<String> featureNames) throws CommandExecutionException {
        logger.debug("Executing licstat.exe for all features from license files.");

        // The server header is filled before any command runs. Its request time therefore marks
        // the start of the queries, and its status stays "ok" even when every feature fails.
        final Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("ok");

        final List<Feature> features = new ArrayList<>();

        // Process each feature individually
        for (String featureName : featureNames) {
            // Each feature has its own try, so one failing command or unparsable output does not
            // stop the remaining features.
            try {
                // Every occurrence of @feature@ is replaced with the raw name, with no quoting
                // added.
                String command = commandTemplate.replace("@feature@", featureName);
                logger.debug("Executing command: {}", command);
                String output = runSingleCommand(port.getCommandPath(), Charset.defaultCharset(), command);

                // Parse the output for this feature
                Feature feature = parseFeatureOutput(output, featureName);
                features.add(feature);

                logger.debug("Successfully processed feature: {}", featureName);

            } catch (Exception e) {
                logger.error("Failed to execute command for feature: {}", featureName, e);
                // Create a basic feature entry even if command failed
                Feature errorFeature = createFeatureFromLicense(featureName);
                errorFeature.setInUse(0);
                features.add(errorFeature);
            }
        }

        server.setFeatures(features);

        logger.info("Processed {} features", features.size());

        return server;
    }

    /**
     * Parses the output from licstat.exe for a specific feature.
     *
     * @param output the command output
     * @param featureName the feature name this output is for
     * @return parsed Feature object
     */
    private Feature parseFeatureOutput(final String output, final String featureName) {
        logger.debug("Parsing output for feature: {}", featureName);
        logger.debug(output);

        // Starts from the same defaults as the failure path, so any value not found in the output
        // stays 0 or unset.
        Feature feature = createFeatureFromLicense(featureName);
        List<User> users = new ArrayList<>();
        // -1 can mean only "no in-use line seen", because the pattern captures digits only.
        int reportedInUse = -1; // Track what the command reports as licenses in use

        // Splitting on "\n" leaves "\r" on CRLF output, which the trim removes. StringTokenizer
        // also skips empty lines.
        StringTokenizer tokenizer = new StringTokenizer(output, "\n");
        boolean noTotals = true;
        boolean noExpiration = true;
        boolean noInUse = true;

        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();

            // The patterns are tried in a fixed order and each match ends the line with continue,
            // so a line matching several is handled only by the first.
            Matcher totalMatcher = TOTAL_LICENSES_PATTERN.matcher(line);
            if (totalMatcher.find()) {
                int total = Integer.parseInt(totalMatcher.group(1));
                feature.setTotal(total);
                logger.debug("Updated total licenses from command output: {}", total);

                noTotals = false;
                continue;
            }

            Matcher expiryMatcher = EXPIRY_PATTERN.matcher(line);
            if (expiryMatcher.find()) {
                // An expiry is taken only while none is set, so the first parseable expiry line
                // wins. An unparsable one leaves room for a later line.
                if (feature.getExpDateUtc() == null) {
                    String expiryString = expiryMatcher.group(1);
                    try {
                        // DATE_TIME_FORMAT uses an English locale, so names such as "Sat" and
                        // "Mar" are read whatever the JVM default locale is.
                        java.time.LocalDateTime expiryDate = java.time.LocalDateTime.parse(expiryString, DATE_TIME_FORMAT);
                        // Convert to UTC milliseconds using system default timezone
                        final long expiryUtc = expiryDate
                                .atZone(java.time.ZoneId.systemDefault())
                                .toInstant()
                                .toEpochMilli();
                        feature.setExpDateUtc(String.valueOf(expiryUtc));

                        noExpiration = false;

                        logger.debug("Set expiry date from command output: {}", expiryString);
                    } catch (java.time.format.DateTimeParseException e) {
                        // A failed parse keeps noExpiration true, so expiration is also reported
                        // as missing below.
                        logger.warn("Failed to parse expiry date from command: {}", expiryString);
                    }
                }
                continue;
            }

            Matcher userMatcher = USER_PATTERN.matcher(line);
            if (userMatcher.find()) {
                String username = userMatcher.group(1);
                String workstation = userMatcher.group(2);
                String processId = userMatcher.group(3);
                String program = userMatcher.group(4);
                String seconds = userMatcher.group(5);

                // Every USER line counts as one license, so repeated lines for the same user give
                // separate User entries.
                User user = new User();
                user.setName(username);
                user.setWorkstation(workstation);
                user.setNumberOfLics(1);
                users.add(user);

                logger.debug("Added user: {} on workstation: {} using program: {}", username, workstation, program);
                continue;
            }

            Matcher inUseMatcher = LICENSES_IN_USE_PATTERN.matcher(line);
            if (inUseMatcher.find()) {
                reportedInUse = Integer.parseInt(inUseMatcher.group(1));
                logger.debug("Found reported licenses in use: {} for feature: {}", reportedInUse, feature.getName());

                noInUse = false;
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("No handling for line: " + line);
            }
        }

        // Missing lines only cause error logs with the full output, and the feature is still
        // returned with whatever was parsed. Output with totals and expiry but no in-use line logs
        // "Missing data : in-use".
        if (noTotals || noExpiration || noInUse) {
            List<String> missing = new ArrayList<>();
            if (noTotals) {
                missing.add("totals");
            }
            if (noExpiration) {
                missing.add("expiration");
            }
            if (noInUse) {
                missing.add("in-use");
            }

            logger.error("Missing data : " + StringUtils.join(missing, ','));
            logger.error("Failed GNS output:\n" + output);
        }

        feature.setUsers(users);

        // Validate and set in-use count based on actual user list
        int actualInUse = users.size();
        // The number of USER lines, not the reported number, becomes the in-use value. For
        // example, a reported 3 with two USER lines gives inUse 2 and a warning.
        feature.setInUse(actualInUse);

        // Check for inconsistency between reported and actual usage
        if (reportedInUse != -1 && reportedInUse != actualInUse) {
            logger.warn("Reported in-use count ({}) does not match actual user count ({}) for feature: {}",
                    reportedInUse, actualInUse, featureName);
        }

        return feature;
    }

    /**
     * Creates initial feature object with basic information from license data.
     *
     * @param featureName the feature name
     * @return Feature object with basic information
     */
    private Feature createFeatureFromLicense(final String featureName) {
        Feature feature = new Feature();
        feature.setName(featureName);

        // Set basic vendor info from port configuration
        feature.setVendor(port.getVendorNameOr("GNS"));

        // Set defaults - these may be updated during parsing
        feature.setLicenseType("Floating");
        // The vendor comes from port.getVendorNameOr with GNS as the fallback. No expiry is set
        // here, which lets parseFeatureOutput take the first expiry line.
        feature.setInUse(0);
        feature.setTotal(0);

        logger.debug("Created initial feature object for: {}", featureName);

        return feature;
    }
}
