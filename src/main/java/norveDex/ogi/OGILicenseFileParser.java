/*
 * Reads a JSON license file from disk into an OGILicenseInfo, taking the server host, port,
 * company and an expiry date from the top level, plus one entry per key of the features object.
 * parseLicenseFile checks the file, reads the tree with the ObjectMapper kept by this instance,
 * and hands the date to parseValidUntil. Every failure is logged and turned into
 * OGILicenseInfo.empty() instead of being thrown, so callers always get a non-null result.
 */
package norveDex.ogi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for OGI license files in JSON format.
 *
 * Expected JSON format:
 * {
 *   "company": "CompanyName",
 *   "host": "hostname.domain",
 *   "port": 27000,
 *   "valid_until": "12.31.2025",
 *   "features": {
 *     "FeatureName": {
 *       "count": 10,
 *       "version": "6.0"
 *     }
 *   }
 * }
 */
public class OGILicenseFileParser {

    private static final Logger logger = LoggerFactory.getLogger(OGILicenseFileParser.class);
    /**
     * Month comes first, then day, then a four-digit year, separated by dots; a day-first string
     * fails to parse whenever the day is above 12.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM.dd.yyyy");

    private final ObjectMapper objectMapper;

    public OGILicenseFileParser() {
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Parse OGI license file and return license information.
     *
     * @param licenseFilePath Path to the license JSON file
     * @return OGILicenseInfo object containing parsed license data
     */
    public OGILicenseInfo parseLicenseFile(String licenseFilePath) {
        File licenseFile = new File(licenseFilePath);

        // A missing or unreadable file yields the empty info without any parse attempt, so callers
        // see the same result as for a file with no features.
        if (!licenseFile.exists() || !licenseFile.canRead()) {
            logger.warn("License file not found or not readable: {}", licenseFilePath);
            return OGILicenseInfo.empty();
        }

        try {
            JsonNode rootNode = objectMapper.readTree(licenseFile);

            String host = rootNode.path("host").asText(null);
            // Absent fields fall back to null for text and to 0 for the port, instead of failing
            // the whole file.
            int port = rootNode.path("port").asInt(0);
            String company = rootNode.path("company").asText(null);
            LocalDate validUntil = parseValidUntil(rootNode);

            OGILicenseInfo licenseInfo = new OGILicenseInfo(host, port, company, validUntil);

            // Parse features
            if (rootNode.has("features")) {
                JsonNode featuresNode = rootNode.get("features");
                featuresNode.fields().forEachRemaining(entry -> {
                    String featureName = entry.getKey();
                    JsonNode featureNode = entry.getValue();
                    // A feature without a count gets 0, which the output parser treats as no
                    // override of the total it read.
                    long count = featureNode.path("count").asLong(0);
                    String version = featureNode.path("version").asText(null);

                    licenseInfo.addFeature(featureName, count, version);
                });
            }

            // The check counts features only, so a file that has a host and expiry but no features
            // still logs this warning.
            if (licenseInfo.isEmpty()) {
                logger.warn("No features found in license file: {}", licenseFilePath);
            } else {
                logger.info("Parsed {} features from license file: {}",
                           licenseInfo.size(), licenseFilePath);
            }

            return licenseInfo;

        } catch (Exception e) {
            logger.error("Error parsing license file: {}", licenseFilePath, e);
            return OGILicenseInfo.empty();
        }
    }

    /**
     * Parse valid_until field from JSON node.
     * Expected format: "MM.dd.yyyy" (e.g., "12.31.2025")
     */
    private LocalDate parseValidUntil(JsonNode rootNode) {
        if (rootNode.has("valid_until")) {
            String validUntilStr = rootNode.get("valid_until").asText();
            try {
                return LocalDate.parse(validUntilStr, DATE_FORMATTER);
            } catch (Exception e) {
                // A malformed date is logged and becomes null, so the rest of the file still
                // loads.
                logger.warn("Failed to parse valid_until: {}", validUntilStr, e);
                return null;
            }
        }
        return null;
    }
}
