/*
 * Turns the license server's live-usage HTML into server XML. The input is cut at each h3 tag into
 * one block per feature; each header is matched for name, expiry, in-use and total, and each body
 * is split at br tags into user lines that are stripped of markup and matched for user,
 * workstation, start time and session ID. Duplicate session IDs are dropped per feature, and
 * in-use is reset to the number of users kept. A block that fails is logged and skipped, so the
 * other features still appear.
 */
package norveDex.dugInsight;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * Parser for DUG Insight HTML live usage data.
 * <p>
 * This parser handles a structured HTML response where features are separated by {@code <h3>} tags.
 * It extracts licensing information including:
 * <ul>
 * <li>Feature name, expiration date, capacity (used/total).</li>
 * <li>Active users, their workstations, start time, and session IDs.</li>
 * </ul>
 * </p>
 *
 * @see project.configXml.CommandResultTransformer
 */
public class DugInsightHtmlParser implements CommandResultTransformer {
    private final static Logger logger = LoggerFactory.getLogger(DugInsightHtmlParser.class);

    // --- Regex Patterns for Sanitized Text ---

    /** Pattern to match feature headers, e.g., "FEATURE1: expires Fri May 30 10:11:07 EST 2014: 2 of 10 seats". */
    private static final Pattern FEATURE_PATTERN = Pattern
            .compile("^(.*?):\\s*expires\\s*(.*?):\\s*(\\d+)\\s*of\\s*(\\d+)\\s*seat");

    /** Pattern to match user lines, e.g., "user1@ws01: since Fri May 30 10:11:07 EST 2014 (session ID 1002)". */
    private static final Pattern USER_PATTERN = Pattern
            .compile("^(.*?)@([^:]+):\\s*since\\s*(.*?)\\s*\\(session ID\\s*(\\d+)\\)");

    /**
     * Matched by containment, so its presence anywhere in a body marks the whole feature as
     * unused, even if user lines are also present.
     */
    private static final String NO_USERS_MESSAGE = "None currently in use.";

    /** Formatter for dates like "Fri May 30 10:11:07 EST 2014". */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

    private final Port port;
    private final String vendor;

    /**
     * Constructs the parser with port configuration.
     *
     * @param port The configuration for the port (used for server name and vendor defaults).
     */
    public DugInsightHtmlParser(Port port) {
        this.port = port;
        // The vendor is resolved once here, and the fallback applies when the port names none.
        this.vendor = port.getVendorNameOr("DUG Insight");
    }

    /**
     * Transforms the raw HTML input into an XML representation of the server state.
     *
     * @param in The raw HTML string from the DUG Insight web server.
     * @return The XML string representing features and users.
     * @throws IOException If an I/O error occurs (declared by the interface).
     */
    @Override
    public String transform(String in) throws IOException {
        // The timestamp is taken when parsing starts, and the status stays ok unless an early
        // return replaces it.
        final Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(), "ok");
        List<Feature> features = new ArrayList<>();

        // Blank input gives a server with no features and an explanatory status instead of an
        // exception.
        if (StringUtils.isBlank(in)) {
            logger.warn("Empty HTML input received for DUG Insight");
            server.setStatus("Empty HTML input received");
            return server.toXML();
        }

        try {
            // The split is literal and case-sensitive; element 0 is whatever precedes the first
            // header, so input without any h3 tag yields zero features and status ok.
            String[] blocks = in.split("<h3>");
            Arrays.stream(blocks)
                    .skip(1) // Skip preamble
                    .forEach(block -> {
                        // Catching per block means one malformed feature, for example a seat count
                        // too large for an int, is logged and omitted without losing the rest.
                        try {
                            parseBlock(features, block);
                        } catch (Exception e) {
                            logger.error("Error parsing block: {}", block, e);
                        }
                    });
        } catch (Exception e) {
            // Only failures outside the per-block handler reach here, and the features list is
            // then not attached.
            logger.error("Error encountered while parsing DUG Insight live usage HTML", e);
            server.setStatus("Failed to parse DUG Insight license data: " + e.getMessage());
            return server.toXML();
        }

        server.setFeatures(features);
        return server.toXML();
    }

    /**
     * Parses a single HTML block corresponding to one feature.
     *
     * @param features The list to add the parsed feature to.
     * @param block The raw HTML block containing the feature header and user list.
     */
    private void parseBlock(List<Feature> features, String block) {
        // The text before the closing tag is the header and the next piece the user body; a block
        // with no closing tag has one piece and is dropped silently, and pieces after index 1 are
        // ignored.
        String[] parts = block.split("</h3>");
        if (parts.length < 2) return;

        // Users are parsed before the feature is added, and a header that fails to match leaves
        // the block out entirely.
        buildFeature(safeGet(parts, 0).trim())
                .ifPresent(feature -> {
                    parseUsers(feature, safeGet(parts, 1).trim());
                    features.add(feature);
                });
    }

    /**
     * Builds a partial Feature object from the header text.
     *
     * @param headerContent The text inside the {@code <h3>} tag.
     * @return An Optional containing the Feature if parsed successfully.
     */
    private Optional<Feature> buildFeature(String headerContent) {
        // Example: for 'F1: expires <date>: 2 of 10 seats' group 1 is F1, group 2 the date, group
        // 3 is 2 and group 4 is 10; the lazy date group runs past the colons inside the time
        // because they are not followed by a number and 'of'.
        Matcher matcher = FEATURE_PATTERN.matcher(headerContent);
        if (matcher.find()) {
            Feature feature = new Feature();
            feature.setVendor(vendor);
            feature.setLicenseType("Floating");
            feature.setName(matcher.group(1).trim());
            feature.setExpDateUtc(resolveExpDateUtc(matcher.group(2).trim()));
            // The header's in-use value is provisional: parseUsers replaces it with the count of
            // users it keeps.
            feature.setInUse(Integer.parseInt(matcher.group(3)));
            feature.setTotal(Integer.parseInt(matcher.group(4)));
            return Optional.of(feature);
        }
        logger.warn("Could not parse feature header: {}", headerContent);
        return Optional.empty();
    }

    /**
     * Parses the user list part of the block and adds them to the Feature.
     * <p>Includes logic to handle duplicates and reconcile usage counts with the header.</p>
     *
     * @param feature The feature to update with users.
     * @param usersContent The HTML string containing user lines separated by {@code <br>}.
     */
    private void parseUsers(Feature feature, String usersContent) {
        if (usersContent.contains(NO_USERS_MESSAGE)) {
            setEmptyUsage(feature);
            return;
        }

        // Accepts <br>, <br/> and <br /> in lower case only; trackedSessions lives for one
        // feature, so the same session ID under two features is counted in both.
        String[] lines = usersContent.split("<br\\s*/?>");
        Set<String> trackedSessions = new HashSet<>();
        List<User> userList = Arrays.stream(lines)
                .map(this::sanitizeUserLine)
                .filter(StringUtils::isNotBlank)
                .flatMap(line -> processUserLine(line, trackedSessions))
                .collect(Collectors.toList());

        feature.setUsers(userList);

        // Data Reconciliation: Ensure "In Use" matches the actual count of parsed users.
        // We prioritize the parsed user list if there is a discrepancy.
        if (feature.getInUse() != userList.size()) {
            feature.setInUse(userList.size());
        }
    }

    /**
     * Sets the feature to a state of zero usage.
     * <p>
     * Used when the HTML body indicates that no users are currently active (e.g., "None currently in use.").
     * </p>
     *
     * @param feature The feature to update.
     */
    private void setEmptyUsage(Feature feature) {
        // The body's message wins over the header, which is only logged.
        if (feature.getInUse() != 0) {
            logger.warn("Data mismatch for feature '{}': Header says {} in use, but body says '{}'. Forcing to 0.",
                    feature.getName(), feature.getInUse(), NO_USERS_MESSAGE);
        }
        feature.setInUse(0);
        feature.setUsers(new ArrayList<>());
    }

    /**
     * Parses a single user line and creates a User object.
     * <p>
     * This method also checks for duplicate session IDs to prevent double-counting users.
     * If a duplicate is found, it is ignored (and logged).
     * </p>
     *
     * @param line The sanitized line of text (e.g. "user1@ws01: since ...").
     * @param trackedSessions A set used to track processed session IDs to ensure uniqueness.
     * @return A Stream containing the User if valid and non-duplicate; empty otherwise.
     */
    private Stream<User> processUserLine(String line, Set<String> trackedSessions) {
        try {
            Matcher matcher = USER_PATTERN.matcher(line);
            // Group 1 runs to the first '@', group 2 to the next colon, and group 3 is the lazy
            // text before '(session ID n)'; 'user1@ws01: since <date> (session ID 1002)' gives
            // user1, ws01 and 1002.
            if (matcher.find()) {
                String sessionId = matcher.group(4);
                // The ID is checked before anything is built, so the first line with a given ID
                // wins and later ones are discarded.
                if (trackedSessions.contains(sessionId)) {
                    logger.warn("Duplicate session ID {} detected. Ignoring.", sessionId);
                    return Stream.empty();
                }
                trackedSessions.add(sessionId);

                User newUser = new User();
                newUser.setName(matcher.group(1).trim());
                newUser.setWorkstation(matcher.group(2).trim());
                newUser.setNumberOfLics(1);

                long startTimeMillis = resolveDateToUtcMillis(matcher.group(3).trim());
                // A failed parse returns 0 and the start time is then left unset; a time at or
                // before the epoch is handled the same way.
                if (startTimeMillis > 0) {
                    newUser.setStartTimeUtc(startTimeMillis);
                }

                return Stream.of(newUser);
            } else {
                logger.debug("Ignored or failed to parse user line: {}", line);
            }
        } catch (Exception e) {
            logger.error("Error parsing user line: {}", line, e);
        }
        return Stream.empty();
    }

    /**
     * Converts a date string (from HTML) into UTC milliseconds.
     * <p>Expected format: "EEE MMM dd HH:mm:ss z yyyy" (e.g. "Fri May 30 10:11:07 EST 2014").</p>
     *
     * @param dateStr The date string to parse.
     * @return The timestamp in UTC milliseconds, or 0 if parsing fails.
     */
    private long resolveDateToUtcMillis(String dateStr) {
        if (StringUtils.isBlank(dateStr)) return 0L;
        try {
            // The z pattern expects a zone name such as EST; an unrecognised name throws a parse
            // exception and ends as 0.
            ZonedDateTime zdt = ZonedDateTime.parse(dateStr, DATE_TIME_FORMATTER);
            return zdt.toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            logger.warn("Failed to parse date to UTC milliseconds: '{}'. Reason: {}", dateStr, e.getMessage());
            return 0L;
        }
    }

    /**
     * Converts the header date string into a UTC timestamp string for the Feature's expiration.
     *
     * @param dateStr The date string from the header.
     * @return The UTC milliseconds as a string, or "permanent" if blank/invalid.
     */
    private String resolveExpDateUtc(String dateStr) {
        // Blank or unparseable expiry text becomes the literal 'permanent', so the feature is kept
        // rather than rejected.
        if (StringUtils.isBlank(dateStr)) return "permanent";
        try {
            ZonedDateTime zdt = ZonedDateTime.parse(dateStr, DATE_TIME_FORMATTER);
            return String.valueOf(zdt.toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            logger.warn("Failed to parse expiration date: '{}'. Reason: {}", dateStr, e.getMessage());
            return "permanent";
        }
    }

    /**
     * Sanitizes a user line by removing HTML tags and normalizing whitespace.
     *
     * @param rawHtml The raw line containing HTML tags (e.g. "<b>user</b>  @ host").
     * @return The cleaned string (e.g. "user @ host").
     */
    private String sanitizeUserLine(String rawHtml) {
        if (StringUtils.isBlank(rawHtml)) return "";
        // Tags are removed by a simple regex, and HTML entities are left as they are.
        String withoutTags = rawHtml.replaceAll("<[^>]*>", "");
        // Runs of spaces, tabs or newlines collapse to one space, so a line wrapped inside
        // 'session ID' still matches the user pattern.
        String normalizedSpaces = withoutTags.replaceAll("\\s+", " ");
        return normalizedSpaces.trim();
    }

    /**
     * Safe array accessor to avoid ArrayIndexOutOfBoundsException.
     *
     * @param array The array to access.
     * @param index The index to retrieve.
     * @return The string at the index, or empty string if out of bounds.
     */
    private String safeGet(String[] array, int index) {
        // parseBlock has already checked for two pieces, so both of its calls stay in range.
        return (array != null && index >= 0 && index < array.length) ? array[index] : "";
    }
}
