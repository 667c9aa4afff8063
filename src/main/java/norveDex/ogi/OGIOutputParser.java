/*
 * Turns the text printed by an OGI license status command into a Server XML document for one
 * configured port. transform stamps the server, loads the port's JSON license file into the
 * licenseInfo field, and runs a line-by-line state machine over the output to build Feature
 * objects with their users. It then fills gaps from the license file before serializing.
 * licenseInfo is replaced on each transform call and must be loaded before
 * enrichFeaturesWithLicenseInfo reads it. Any exception during loading, parsing or enrichment
 * leaves the server without features and with an error status instead of propagating.
 */
package norveDex.ogi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * Parser for OGI license status output.
 *
 * The output is parsed as:
 * - Feature blocks with version, count and number of licenses in use
 * - Individual user token information with machine details
 *
 * Feature data may be enriched from the configured JSON license file.
 */
public class OGIOutputParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(OGIOutputParser.class);

    // OGI-specific constants
    private static final int UNLIMITED_TOTAL = -99;
    /**
     * Compared against the decimal text of a count, so 999, 9990 and 999999 all map to
     * UNLIMITED_TOTAL, while 99 or 1999 stay as they are.
     */
    private static final String UNLIMITED_COUNT_PREFIX = "999";

    // Regex patterns for parsing OGI output
    private static final Pattern FEATURE_PATTERN = Pattern.compile("^FEATURE\\s+(\\S+)");
    private static final Pattern VERSION_PATTERN = Pattern.compile("^\\s*version\\s*=\\s*(\\S+)");
    private static final Pattern COUNT_PATTERN = Pattern.compile("^\\s*count\\s*=\\s*(\\d+)");
    /**
     * Captures the user before the '@', the host text up to the closing parenthesis, and the ref
     * number; lines without the '#ref = N' tail are not recognised as tokens.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("^\\s*token\\s*=\\s*\\S+\\s*\\(([^@]+)@([^)]+)\\)\\s*#ref\\s*=\\s*(\\d+)");
    private static final Pattern OUT_PATTERN = Pattern.compile("^\\s*#\\s*out\\s*=\\s*(\\d+)");

    // Pattern for detecting concatenated hostnames (e.g., "hostname.bizworkstation")
    private static final Pattern CONCATENATED_HOST_PATTERN = Pattern.compile("^([a-zA-Z0-9.-]+\\.biz)([a-zA-Z][a-zA-Z0-9.-]*)$");
    private static final Pattern CONCATENATED_HOST_PATTERN_BR = Pattern.compile("^([a-zA-Z0-9.-]+\\.com\\.br)([a-zA-Z][a-zA-Z0-9.-]*)$");

    private final Port port;
    private final String vendor;
    private final OGILicenseFileParser licenseFileParser;
    /**
     * Shared between transform and enrichFeaturesWithLicenseInfo; it stays null until transform
     * first runs.
     */
    private OGILicenseInfo licenseInfo;

    public OGIOutputParser(Port port) {
        this.port = port;
        this.vendor = port.getVendorNameOr("OGI");
        this.licenseFileParser = new OGILicenseFileParser();
    }

    /**
     * Loads license file information if configured.
     *
     * @return OGILicenseInfo object (empty if no license file configured or error occurred)
     */
    private OGILicenseInfo loadLicenseFile() {
        String licenseFilePath = port.getLicenseFilePath();
        // A port without a configured path still transforms, only without enrichment.
        if (licenseFilePath == null) {
            logger.warn("License file path is not configured for port: {} on server: {}",
                       port.getPortNumber(), port.getServerName());
            return OGILicenseInfo.empty();
        }

        File licenseFile = new File(licenseFilePath);
        if (!licenseFile.exists()) {
            logger.warn("License file not found: {} for port: {} on server: {}",
                       licenseFilePath, port.getPortNumber(), port.getServerName());
            return OGILicenseInfo.empty();
        }

        try {
            logger.info("Loading OGI license file from: {}", licenseFilePath);
            return licenseFileParser.parseLicenseFile(licenseFilePath);
        } catch (Exception e) {
            logger.error("Failed to parse OGI license file: {}", licenseFilePath, e);
            return OGILicenseInfo.empty();
        }
    }

    /**
     * Transform OGI license status output to Server XML object.
     *
     * @param in The output from the OGI license status command
     * @return Server's XML representation
     * @throws IOException if there's an issue reading the input
     */
    @Override
    public String transform(String in) throws IOException {
        // One timestamp serves as the request time and is passed to parseOutput, so all data from
        // one call share it.
        long outputTimestamp = System.currentTimeMillis();
        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        server.setRequestTimeUtc(outputTimestamp);

        try {
            // Load license file if configured
            licenseInfo = loadLicenseFile();

            // Parse the status output
            Map<String, Feature> features = parseOutput(in, outputTimestamp);

            // Enrich features with license file data if available
            enrichFeaturesWithLicenseInfo(features);

            // Feature order follows the HashMap, not the order in the output.
            server.setFeatures(new ArrayList<>(features.values()));
            server.setStatus("ok");
        } catch (Exception e) {
            logger.error("Error transforming OGI output for port {} on server {}",
                        port.getPortNumber(), port.getServerName(), e);
            // On failure the XML still carries the name, port and time, but no features.
            server.setStatus("Error: " + e.getMessage());
        }

        return server.toXML();
    }

    /**
     * Parses the output from the OGI license status command.
     *
     * @param in The raw output from the status command
     * @param outputTimestamp Timestamp for this output
     * @return Map of feature names to Feature objects
     * @throws IOException if there's an issue reading the input
     */
    private Map<String, Feature> parseOutput(String in, long outputTimestamp) throws IOException {
        Map<String, Feature> features = new HashMap<>();

        try {
            try (BufferedReader reader = new BufferedReader(new StringReader(in))) {
                String line;
                // Tracks the block being filled; lines before the first FEATURE header are ignored
                // because the patterns below only run once this is set.
                Feature currentFeature = null;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    // Uses matches, so only a line made entirely of digits, a dot and digits is
                    // skipped; 'version = 6.5' still reaches the version pattern.
                    if (line.isEmpty() || line.matches("\\d+\\.\\d+")) {
                        // Skip empty lines and version number lines (e.g., "6.5")
                        continue;
                    }

                    // Check for FEATURE header
                    Matcher featureMatcher = FEATURE_PATTERN.matcher(line);
                    if (featureMatcher.find()) {
                        String featureName = featureMatcher.group(1);
                        currentFeature = new Feature();
                        currentFeature.setName(featureName);
                        currentFeature.setVendor(vendor);
                        currentFeature.setLicenseType("Floating");
                        currentFeature.setTotal(0); // Will be updated from count field
                        // A repeated feature name replaces the earlier block in the map, so only
                        // the last block's data and users remain.
                        features.put(featureName, currentFeature);
                        continue;
                    }

                    // Only process other patterns if we're inside a feature block
                    if (currentFeature != null) {
                        // Parse version
                        Matcher versionMatcher = VERSION_PATTERN.matcher(line);
                        // Patterns are tried in a fixed order and the first match ends work on the
                        // line, so one line is never read as two kinds of data.
                        if (versionMatcher.find()) {
                            currentFeature.setVersion(versionMatcher.group(1));
                            continue;
                        }

                        // Parse count and handle potential unlimited licenses
                        Matcher countMatcher = COUNT_PATTERN.matcher(line);
                        if (countMatcher.find()) {
                            long count = Long.parseLong(countMatcher.group(1));
                            // For example, count = 10 gives a total of 10, while count = 9999
                            // gives -99 for unlimited.
                            currentFeature.setTotal(normalizeTotal(count));
                            continue;
                        }

                        // Parse number of licenses in use
                        Matcher outMatcher = OUT_PATTERN.matcher(line);
                        if (outMatcher.find()) {
                            // A value too large for an int throws here, which aborts the whole
                            // parse, and transform then reports an error status.
                            currentFeature.setInUse(Integer.parseInt(outMatcher.group(1)));
                            continue;
                        }

                        // Parse user token information: token = TOKEN (user@host) #ref = N
                        Matcher tokenMatcher = TOKEN_PATTERN.matcher(line);
                        if (tokenMatcher.find()) {
                            String user = tokenMatcher.group(1);
                            String hostInfo = tokenMatcher.group(2);
                            String workstation = extractWorkstation(hostInfo);

                            // Create user for this token, one license each
                            User userObj = new User();
                            userObj.setName(user);
                            userObj.setWorkstation(workstation);
                            // Each token line counts as one license, even when several lines name
                            // the same user and workstation.
                            userObj.setNumberOfLics(1);
                            userObj.setBorrowed(false);
                            userObj.setLingerTime(3600);

                            currentFeature.add(userObj);
                        }
                    }
                }
            }

            return features;
        } catch (Exception e) {
            logger.error("Error parsing OGI output", e);
            // Logged here and rethrown so that transform can set the error status.
            throw e;
        }
    }

    /**
     * Enriches features with data from the license file.
     */
    private void enrichFeaturesWithLicenseInfo(Map<String, Feature> features) {
        // When the file has no features nothing is changed, including expiry dates, even if the
        // file had a valid_until.
        if (licenseInfo.isEmpty()) {
            return;
        }

        features.forEach((featureName, feature) -> {
            OGILicenseInfo.OgiFeature licenseFeature = licenseInfo.getFeature(featureName);
            if (licenseFeature != null) {
                // Use version from license file if not set from the status output
                if (feature.getVersion() == null && licenseFeature.getVersion() != null) {
                    feature.setVersion(licenseFeature.getVersion());
                }

                // A positive count from the license file overrides the parsed total
                if (licenseFeature.getCount() > 0) {
                    // Unlike the version, a positive file count always wins: an output count of 5
                    // with a file count of 10 yields a total of 10, while a file count of 0 keeps
                    // the output's total.
                    feature.setTotal(normalizeTotal(licenseFeature.getCount()));
                }

                // Add expiration date if available from license file
                if (licenseInfo.getValidUntil() != null) {
                    // The expiry is file-wide, so every feature found in the file receives the
                    // same date.
                    feature.setExpDateUtc(licenseInfo.getValidUntil());
                }
            }
        });
    }

    /**
     * Converts raw license count to canonical total using OGI-specific rules.
     * Counts starting with 999 are treated as unlimited.
     *
     * @param rawCount The raw count from the license output
     * @return The canonical total value
     */
    static int normalizeTotal(long rawCount) {
        // Works on the decimal text: 9990 becomes -99 and 250 stays 250.
        return Long.toString(rawCount).startsWith(UNLIMITED_COUNT_PREFIX) ? UNLIMITED_TOTAL : (int) rawCount;
    }

    /**
     * Extracts the workstation from the host information in the token line.
     * Format: "hostname.bizworkstation::rs" or "192.168.1.77::rs" or "machine:0::remote"
     *
     * @param hostInfo The host information from the token line
     * @return The extracted workstation identifier
     */
    private String extractWorkstation(String hostInfo) {
        // Remove "::rs" suffix if present
        String hostPart = removeHashSuffix(hostInfo);

        // Remove display number (e.g., ":0", ":1") if present
        hostPart = removeDisplayNumber(hostPart);

        // Extract the actual host from concatenated hostnames
        return extractDisplayHost(hostPart);
    }

    /**
     * Removes :: suffix from host info (e.g., "::rs" or "::remote").
     */
    private String removeHashSuffix(String hostInfo) {
        int hashIndex = hostInfo.indexOf("::");
        // The test is greater than zero, so host text that starts with '::' is kept whole;
        // 'machine:0::remote' becomes 'machine:0'.
        return hashIndex > 0? hostInfo.substring(0, hashIndex) : hostInfo;
    }

    /**
     * Removes display number suffix (e.g., ":0", ":1", ":2") from host part.
     */
    private String removeDisplayNumber(String hostPart) {
        int lastColonIndex = hostPart.lastIndexOf(':');
        if (lastColonIndex > 0) {
            // Return everything before the last colon
            return hostPart.substring(0, lastColonIndex);
        }
        return hostPart;
    }

    /**
     * Extracts the host from concatenated hostnames, falling back to the full host part.
     */
    private String extractDisplayHost(String hostPart) {
        // Check for .com.br concatenated patterns first (more specific)
        Matcher brMatcher = CONCATENATED_HOST_PATTERN_BR.matcher(hostPart);
        if (brMatcher.find()) {
            String host = brMatcher.group(2);
            return host != null && !host.isEmpty() ? host : hostPart;
        }

        // Check for .biz concatenated patterns
        Matcher bizMatcher = CONCATENATED_HOST_PATTERN.matcher(hostPart);
        if (bizMatcher.find()) {
            String host = bizMatcher.group(2);
            return host != null && !host.isEmpty() ? host : hostPart;
        }

        return hostPart;
    }
}
