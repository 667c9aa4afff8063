/*
 * Turns the joined Transoft HTML reports into the unified server XML. It first splits the license
 * report into per-license Features keyed by license number. It then walks the active-users report,
 * matches each product block to a Feature through the number in its title, and fills in that
 * Feature's users and seat count. Parsing relies on regular expressions and literal markup with
 * single-quoted attributes. A bad block is logged and skipped, and any other failure only changes
 * the server status, so transform always returns XML.
 */
package norveDex.transoft;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class TransoftHtmlParser implements CommandResultTransformer {
    private static final Logger logger = LoggerFactory.getLogger(TransoftHtmlParser.class);

    // Splits up the license report into seperate sections, one per license
    private static final String LICENSE_BLOCK_SPLIT     = "<tr><td class='row'>";
    // Splits up the active users report into seperate sections, one per license
    private static final String PRODUCT_BLOCK_SPLIT     = "<div style='margin-bottom: 30px;'>";

    // Extracts a label from an 'attribute' <td> cell and the value from the <td> cell after it
    private static final Pattern ATTRIBUTE_PATTERN       = Pattern.compile(
            "<td[^>]*class='attribute'[^>]*>\\s*([^<:]+):\\s*</td>\\s*<td[^>]*>\\s*([^<]*)\\s*</td>",
            Pattern.CASE_INSENSITIVE);
    // Extracts title text from a <div> of class "title"
    private static final Pattern TITLE_PATTERN           = Pattern.compile(
            "<div[^>]*class='title'[^>]*>(.*?)</div>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    // Title productName ending with "(licenseNumber)" — captures name and license number
    private static final Pattern TITLE_LICENSE_PATTERN   = Pattern.compile(
            "^(.*?)\\s+\\((\\d+)\\)\\s*$");
    // Matches a full <tr>...</tr> row in the users table
    private static final Pattern TABLE_ROW_PATTERN       = Pattern.compile(
            "<tr[^>]*>(.*?)</tr>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    // Detects a header row — rows containing any <th> are skipped during parsing
    private static final Pattern TABLE_HEADER_PATTERN    = Pattern.compile(
            "<th[^>]*>",
            Pattern.CASE_INSENSITIVE);
    // Extracts the stripped text content of a single <td> cell
    private static final Pattern TABLE_CELL_PATTERN      = Pattern.compile(
            "<td[^>]*>\\s*(.*?)\\s*</td>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    // Parses Transoft's expiry date format
    private static final DateTimeFormatter EXPIRY_FORMATTER = DateTimeFormatter.ofPattern("MMM d yyyy", Locale.ENGLISH);

    private final Port port;
    private final String vendor;

    public TransoftHtmlParser(Port port) {
        this.port   = port;
        // Uses the port's configured vendor name when one is set, otherwise "Transoft Solutions".
        this.vendor = port.getVendorNameOr("Transoft Solutions");
    }

    @Override
    public String transform(String in) throws IOException {
        // The status starts as "ok" and is replaced on any failure; the timestamp is the time of
        // parsing.
        Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(), "ok");

        if (StringUtils.isBlank(in)) {
            logger.warn("Empty input received for Transoft parser");
            server.setStatus("Empty input");
            return server.toXML();
        }

        // With limit 2, only the first marker splits the text, so later markers stay inside the
        // license part.
        String[] parts = in.split(Pattern.quote(TransoftDataInquiry.HTML_DELIMITER), 2);
        if (parts.length != 2) {
            logger.error("Expected delimiter '{}' not found in Transoft output", TransoftDataInquiry.HTML_DELIMITER);
            server.setStatus("Missing report delimiter");
            return server.toXML();
        }

        try {
            // The license report must be parsed first, because active-users blocks can only attach
            // to Features that already exist in this map.
            Map<String, Feature> featuresByLicenseNumber = parseLicenseReport(parts[1]);
            populateActiveUsers(parts[0], featuresByLicenseNumber);
            server.setFeatures(new ArrayList<>(featuresByLicenseNumber.values()));
        } catch (Exception e) {
            logger.error("Error encountered while parsing Transoft HTML reports", e);
            server.setStatus("Failed to parse Transoft license data: " + e.getMessage());
        }
        return server.toXML();
    }

    private Map<String, Feature> parseLicenseReport(String html) {
        Map<String, Feature> features = new LinkedHashMap<>();
        // Text before the first marker is dropped because the loop starts at 1; if the marker is
        // absent, the result is an empty map.
        String[] blocks = html.split(Pattern.quote(LICENSE_BLOCK_SPLIT));
        // blocks[0] is always preamble before the first license block
        for (int i = 1; i < blocks.length; i++) {
            try {
                Feature feature = parseLicenseBlock(blocks[i]);
                // A duplicate license number replaces the earlier Feature but keeps its original
                // position in the LinkedHashMap.
                features.put(feature.getAdditionalKey(), feature);
            } catch (Exception e) {
                logger.error("Error parsing license block {}", i, e);
            }
        }
        return features;
    }

    private Feature parseLicenseBlock(String block) {
        Map<String, String> attrs = extractAttributes(block);

        String licenseNumber = attrs.get("License Number");
        String productName = attrs.get("Product 1");
        // A block without both attributes throws, so parseLicenseReport skips it.
        if (StringUtils.isBlank(licenseNumber) || StringUtils.isBlank(productName)) {
            throw new IllegalStateException("License block missing License Number or Product name");
        }

        Feature feature = new Feature();
        feature.setName(productName);
        feature.setAdditionalKey(licenseNumber);
        feature.setVendor(vendor);
        feature.setLicenseType("Floating");
        // A missing or non-numeric seat count also rejects the whole block, because null trims to
        // "" and fails to parse.
        feature.setTotal(parseTotal(attrs.get("Max. Num Users")));
        // Stays 0 unless an active-users block names this license.
        feature.setInUse(0);

        String expiryStr = attrs.get("Rental Expiry");
        if (StringUtils.isNotBlank(expiryStr)) {
            feature.setExpDateUtc(parseExpiry(expiryStr));
        }
        return feature;
    }

    /**
     * Labels stop at the first colon, so "Max. Num Users:" becomes "Max. Num Users". Values cannot
     * contain tags, so a cell with markup inside does not match. A repeated label keeps the last
     * value.
     */
    private Map<String, String> extractAttributes(String block) {
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE_PATTERN.matcher(block);
        while (m.find()) {
            attrs.put(m.group(1).trim(), m.group(2).trim());
        }
        return attrs;
    }

    private void populateActiveUsers(String html, Map<String, Feature> featuresByLicenseNumber) {
        String[] blocks = html.split(Pattern.quote(PRODUCT_BLOCK_SPLIT));
        // blocks[0] is always preamble before the first product block
        for (int i = 1; i < blocks.length; i++) {
            try {
                populateUsersForBlock(blocks[i], featuresByLicenseNumber);
            } catch (Exception e) {
                logger.error("Error parsing active users block {}", i, e);
            }
        }
    }

    private void populateUsersForBlock(String block, Map<String, Feature> featuresByLicenseNumber) {
        Matcher titleMatcher = TITLE_PATTERN.matcher(block);
        if (!titleMatcher.find()) {
            throw new IllegalStateException("No title element found in active users block");
        }

        // Tags are stripped before matching, so "<b>Road Design (1024)</b>" yields name "Road
        // Design" and license number "1024".
        String titleText = stripHtmlTags(titleMatcher.group(1));
        Matcher licMatcher = TITLE_LICENSE_PATTERN.matcher(titleText);
        if (!licMatcher.matches()) {
            throw new IllegalStateException("Unexpected active users title format: '" + titleText + "'");
        }

        String licenseNumber = licMatcher.group(2);
        // The lookup is an exact string match, so "01024" in one report and "1024" in the other do
        // not pair up.
        Feature feature = featuresByLicenseNumber.get(licenseNumber);
        if (feature == null) {
            throw new IllegalStateException("Active users block references unknown license number '" + licenseNumber + "'");
        }

        List<User> users = parseUsers(block);
        // Each listed user counts as one seat. A second block for the same license overwrites the
        // first block's users instead of adding to them.
        feature.setInUse(users.size());
        feature.setUsers(users);
        logger.debug("License {} ({}): {}/{} seats in use",
                feature.getName(), licenseNumber, users.size(), feature.getTotal());
    }

    private List<User> parseUsers(String block) {
        List<User> users = new ArrayList<>();
        Matcher rowMatcher = TABLE_ROW_PATTERN.matcher(block);
        // Rows are matched non-greedily one at a time. Rows with a header cell, fewer than two
        // cells or a blank first cell are skipped, and cells beyond the second are ignored.
        while (rowMatcher.find()) {
            String row = rowMatcher.group(1);
            if (TABLE_HEADER_PATTERN.matcher(row).find()) continue; // skip header row
            List<String> cells = extractCells(row);
            if (cells.size() >= 2 && !StringUtils.isBlank(cells.get(0))) {
                User user = new User();
                user.setName(cells.get(0));
                user.setWorkstation(cells.get(1));
                user.setNumberOfLics(1);
                users.add(user);
            }
        }
        return users;
    }

    private List<String> extractCells(String row) {
        List<String> cells = new ArrayList<>();
        Matcher m = TABLE_CELL_PATTERN.matcher(row);
        while (m.find()) {
            cells.add(stripHtmlTags(m.group(1)));
        }
        return cells;
    }

    private int parseTotal(String value) {
        try {
            // " 5 " parses to 5, while null or "" throws and takes the license block with it.
            return Integer.parseInt(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid Max. Num Users value: '" + value + "'", e);
        }
    }

    private LocalDate parseExpiry(String value) {
        try {
            // The format expects an English abbreviated month, an unpadded day and a four-digit
            // year separated by single spaces. Any other format throws and skips the license
            // block.
            return LocalDate.parse(value, EXPIRY_FORMATTER);
        } catch (DateTimeParseException e) {
            throw new IllegalStateException("Cannot parse Transoft expiry date: '" + value + "'", e);
        }
    }

    private String stripHtmlTags(String html) {
        // Returns "" for null and removes everything from "<" to the next ">", then trims.
        return html == null ? "" : html.replaceAll("<[^>]*>", "").trim();
    }
}
