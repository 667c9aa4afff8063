/*
 * Turns a license server's HTML status page into the unified server XML by scanning two tables
 * with regular expressions. transform reads the expiration date first and builds one feature per
 * row of the available table, keyed by trimmed name. It then attaches each row of the reserved
 * table as a one-seat user to the feature with the same name, and finally lets that session count
 * replace the table's in-use figure. Every feature shares the one expiration date, and a runtime
 * failure leaves the server with a status message instead of features.
 */
package norveDex.cadmatic;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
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

public class CadmaticHtmlParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(CadmaticHtmlParser.class);

    private static final String DEFAULT_VENDOR = "CADMATIC";
    private static final String LICENSE_TYPE = "Floating";

    /**
     * Group 1 takes a day and a month of one or two digits; only the first match in the page is
     * used.
     */
    private static final Pattern EXPIRATION_PATTERN = Pattern.compile(
            "License expiration date\\s*:\\s*(\\d{1,2}\\.\\d{1,2}\\.\\d{4})");

    //  group:    1 feature name      2 free            3 total   4 version
    private static final Pattern AVAILABLE_ROW = Pattern.compile(
            "<td class=\"td3[cd]\">([^<]*)</td>"
                    + "\\s*<td class=\"td3[cd]\">(\\d+)</td>"
                    + "\\s*<td class=\"td3[cd]\">(\\d+)</td>"
                    + "\\s*<td class=\"td3[cd]\">([^<]*)</td>"
            , Pattern.DOTALL);

    //  group:    1 workstation     2 feature name   3 user       4 login time
    private static final Pattern RESERVED_ROW = Pattern.compile(
            "<td class=\"td3b\">([^<]*)</td>"
                    + "\\s*<td class=\"td3b\">([^<]*)</td>"
                    + "\\s*<td class=\"td3b\">[^<]*</td>"
                    + "\\s*<td class=\"td3b\">([^<]*)</td>"
                    + "\\s*<td class=\"td3b\">([^<]*)</td>"
            , Pattern.DOTALL);

    // trailing instance marker such as " (+1)" after the user name
    private static final Pattern INSTANCE_MARKER = Pattern.compile("\\s*\\(\\+\\d+\\)$");
    /**
     * Collapses runs of whitespace, line breaks included, in a login cell, because LOGIN_FORMAT
     * expects exactly one space between fields, for example where two spaces come before a
     * one-digit day.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private static final DateTimeFormatter EXPIRATION_FORMAT =
            DateTimeFormatter.ofPattern("d.M.yyyy", Locale.ENGLISH);
    /**
     * The English locale lets weekday and month abbreviations parse whatever the JVM default
     * locale is, and "d" accepts a day of one or two digits.
     */
    private static final DateTimeFormatter LOGIN_FORMAT =
            DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);

    private final Port port;
    private final String vendor;


    public CadmaticHtmlParser(Port port) {
        this.port = port;
        this.vendor = port.getVendorNameOr(DEFAULT_VENDOR);
    }

    @Override
    public String transform(String html) throws IOException {
        Server server = Server.fromPort(port);

        // A blank page yields a server that has only the status text set and no feature list.
        if (StringUtils.isBlank(html)) {
            logger.warn("Empty HTML response received for " + DEFAULT_VENDOR);
            server.setStatus("Empty HTML response from " + DEFAULT_VENDOR);
            return server.toXML();
        }

        // The order is required: the expiration must exist before features are built, and features
        // must be in the map before reserved rows can be looked up and counted.
        try {
            Optional<LocalDate> expiration = parseExpiration(html);
            Map<String, Feature> features = parseAvailableLicenses(html, expiration);
            attachReservedSessions(html, features);
            features.values().forEach(CadmaticHtmlParser::alignInUseWithSessions);
            // Set last, so a failure in any earlier step leaves no partial feature list on the
            // server.
            server.setFeatures(new ArrayList<>(features.values()));
        } catch (RuntimeException e) {
            // A count too large for an int throws NumberFormatException in toFeature and also ends
            // up here.
            logger.error("Failed to parse " + DEFAULT_VENDOR + " license data", e);
            server.setStatus("Failed to parse " + DEFAULT_VENDOR + " license data: " + e.getMessage());
        }

        return server.toXML();
    }

    /**
     * Builds the feature list from the available licenses table, one feature per row. The in-use
     * counts are aligned with the reserved sessions in a second step.
     */
    private Map<String, Feature> parseAvailableLicenses(String html, Optional<LocalDate> expiration) {
        // LinkedHashMap keeps the table order in the output; a repeated feature name replaces the
        // earlier row's feature but keeps its position.
        Map<String, Feature> features = new LinkedHashMap<>();

        // A row is four consecutive cells of class td3c or td3d holding name, free count, total
        // count and version; a row whose counts are not plain digits is not matched at all.
        Matcher matcher = AVAILABLE_ROW.matcher(html);
        while (matcher.find()) {
            Feature feature = toFeature(matcher, expiration);
            features.put(feature.getName(), feature);
        }

        // An empty map is still returned, so the server gets an empty feature list rather than an
        // error.
        if (features.isEmpty()) {
            logger.warn("No available licenses parsed from " + DEFAULT_VENDOR + " response");
        }
        return features;
    }

    private Feature toFeature(Matcher row, Optional<LocalDate> expiration) {
        int free = Integer.parseInt(row.group(2));
        int total = Integer.parseInt(row.group(3));

        Feature feature = new Feature();
        feature.setName(row.group(1).trim());
        feature.setVendor(vendor);
        feature.setLicenseType(LICENSE_TYPE);
        feature.setVersion(parseVersion(row.group(4)));
        feature.setTotal(total);
        // Example: total 5 and free 2 give 3 in use; free 7 of total 5 is clamped to 0 rather than
        // going negative.
        feature.setInUse(Math.max(0, total - free));
        expiration.ifPresent(feature::setExpDateUtc);
        return feature;
    }

    /**
     * Attaches every session from the reserved table to the feature it references. Sessions of
     * unknown features are skipped.
     */
    private void attachReservedSessions(String html, Map<String, Feature> features) {
        // A reserved row is five td3b cells in a row; the third cell must be present but is not
        // captured.
        Matcher matcher = RESERVED_ROW.matcher(html);
        while (matcher.find()) {
            // Trimmed so the lookup matches the trimmed names that toFeature stores as keys.
            String featureName = matcher.group(2).trim();
            Feature feature = features.get(featureName);
            if (feature == null) {
                logger.warn("Reserved session references unknown feature '{}'", featureName);
                continue;
            }
            // one session always consumes a single license
            feature.add(toUser(matcher));
        }
    }

    private User toUser(Matcher row) {
        User user = new User();
        user.setName(stripInstanceMarker(row.group(3)));
        user.setWorkstation(row.group(1).trim());
        user.setNumberOfLics(1);
        // If the login time cannot be parsed, the start time stays unset but the user is still
        // attached.
        applyLoginTime(user, row.group(4));
        return user;
    }

    private String stripInstanceMarker(String userCell) {
        // Trimming first lets the end-anchored marker match despite trailing spaces, and trimming
        // again removes the space before it, so "user (+2)" becomes "user"; only one trailing
        // marker is removed.
        return INSTANCE_MARKER.matcher(userCell.trim()).replaceFirst("").trim();
    }

    /**
     * Replaces the {@code inUse} counter of the available table with the number of reserved sessions
     * for the same feature, when there are sessions and the two numbers differ.
     */
    private static void alignInUseWithSessions(Feature feature) {
        // The users list is null when no session was attached, which counts as zero sessions.
        int seatsFromReservedTable = feature.getUsers() == null ? 0 : feature.countInUseBySessions();
        // A feature without sessions keeps the count derived from the available table.
        if (seatsFromReservedTable == 0) {
            return;
        }
        int seatsFromAvailableTable = feature.getInUse();
        // Example: the table gives 3 in use while two sessions are listed, so inUse becomes 2.
        if (seatsFromReservedTable != seatsFromAvailableTable) {
            logger.debug("Feature '{}' reports {} license(s) in use but lists {} session(s), using the sessions",
                    feature.getName(), seatsFromAvailableTable, seatsFromReservedTable);
            feature.setInUse(seatsFromReservedTable);
        }
    }

    private void applyLoginTime(User user, String rawLoginTime) {
        String loginTime = WHITESPACE.matcher(rawLoginTime).replaceAll(" ").trim();
        try {
            user.setStartTime(LocalDateTime.parse(loginTime, LOGIN_FORMAT));
        } catch (DateTimeParseException e) {
            logger.warn("Skipping unparseable login time '{}' for user '{}'", loginTime, user.getName());
        }
    }

    /**
     * The expiration date is read once from the HTML and applied to all features.
     */
    private Optional<LocalDate> parseExpiration(String html) {
        Matcher matcher = EXPIRATION_PATTERN.matcher(html);
        if (!matcher.find()) {
            logger.warn("License expiration date not found in " + DEFAULT_VENDOR + " response");
            return Optional.empty();
        }
        try {
            // On a parse failure every feature is built without an expiration date.
            return Optional.of(LocalDate.parse(matcher.group(1), EXPIRATION_FORMAT));
        } catch (DateTimeParseException e) {
            logger.warn("Skipping unparseable expiration date '{}'", matcher.group(1));
            return Optional.empty();
        }
    }

    private String parseVersion(String versionCell) {
        // Everything before the first parenthesis is kept: "5.1 (x64)" gives "5.1", a cell without
        // a parenthesis is returned whole and trimmed, and a cell starting with "(" gives an empty
        // string.
        int parenthesis = versionCell.indexOf('(');
        String version = parenthesis >= 0 ? versionCell.substring(0, parenthesis) : versionCell;
        return version.trim();
    }
}
