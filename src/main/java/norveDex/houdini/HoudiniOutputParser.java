/*
 * Turns the text output of a Houdini license query into server XML. transform walks the output
 * line by line. A feature line selects or creates a Feature keyed by its quoted name string and
 * adds its count to that feature's total. Each usage line after it becomes a User on that current
 * feature, until a "licenses free" line closes the list. Start times are parsed with the port's
 * configured pattern, then rebuilt in the current year. The collected features are normalized and
 * wrapped in a Server whose XML is returned.
 */
package norveDex.houdini;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.configXml.Vendor;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class HoudiniOutputParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(HoudiniOutputParser.class);

    /**
     * The groups are count, quoted feature string and expiry date. For example, 'Lic 3fa:  5
     * "WEB_SUPPORT 18.0" x 31-dec-2030' yields 5, WEB_SUPPORT 18.0 and 31-dec-2030.
     */
    static final Pattern featureRegex = Pattern.compile(".*Lic [a-f\\d]+:\\s+(\\d+)\\s+\"(.+)\" \\w+\\s+(\\d{1,2}-\\w{3}-\\d{4}).*");
    /**
     * Case-insensitive parsing lets "31-DEC-2030" and "31-dec-2030" both parse, and the English
     * locale fixes which month abbreviations are accepted.
     */
    static final DateTimeFormatter expirationFormat = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("d-MMM-yyyy").toFormatter(Locale.ENGLISH);
    /**
     * The user is taken lazily up to the first '@' and the host up to the next whitespace; the
     * rest of the line is the start text. For example, "1 by user1@ws1 2024/03/05 10:15:00" yields
     * user1, ws1 and "2024/03/05 10:15:00".
     */
    static final Pattern usageRegex = Pattern.compile(".*\\d+\\s+by\\s+(.+?)@(.+?)\\s+(.+)$");


    private DateTimeFormatter startFormat;
    private final Port port;

    private final String vendor;

    public HoudiniOutputParser(Port port) {
        String datetimeFormat = port.getJavaDatetimeFormat();
        if (StringUtils.isBlank(datetimeFormat)) {
            logger.debug("Date format not configured. Applying default");
            datetimeFormat = "yyyy/MM/dd HH:mm:ss";
        }
        // An invalid configured pattern falls back to the default rather than failing
        // construction.
        try {
            startFormat = DateTimeFormatter.ofPattern(datetimeFormat);
        } catch (IllegalArgumentException e) {
            logger.error("Invalid datetime format pattern: '{}'. Error: {}. Using default format.", datetimeFormat, e.getMessage());
            startFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        }
        this.port = port;

        // get vendor from port vendors

        ArrayList<Vendor> vendors = port.getVendors();
       // The first configured vendor names every feature; with no vendors configured, a fixed
       // default is used.
       if( vendors.isEmpty() ) {
           vendor = "SideFX";
       } else{
           vendor = vendors.get(0).getVendor();
       }
    }

    @Override
    public String transform(String in) {

        StringTokenizer t = new StringTokenizer(in, "\n");

        // Usage lines are attached only while this is non-null. A usage line seen before any
        // feature line, or after a "licenses free" line, is logged as an error and dropped.
        Feature currentFeature = null;
        Map<String, Feature> featuresByName = new HashMap<>();

        for (; t.hasMoreTokens(); ) {

            String line = t.nextToken().trim();

            Matcher m = featureRegex.matcher(line);
            if (m.matches()) {
                currentFeature = extractFeature(m, featuresByName);
            } else {
                m = usageRegex.matcher(line);
                if (m.matches()) {
                    User user = extractUser(m);

                    // The user is null when the start text did not parse with startFormat.
                    if (user == null || currentFeature == null) {
                        LoggerFactory.getLogger(getClass()).error("Failed to parse feature for usage : " + line);
                    } else {
                        // Search for existing user with the same name, workstation, and startTimeUtc
                        boolean userExists = false;
                        if (currentFeature.getUsers() != null) {
                            // Start times keep only hour and minute. Two sessions by the same user
                            // on the same workstation that start in the same minute therefore
                            // compare equal, and only the first is kept.
                            userExists = currentFeature.getUsers().stream().anyMatch(existingUser ->
                                    existingUser.getName().equals(user.getName()) &&
                                            existingUser.getWorkstation().equals(user.getWorkstation()) &&
                                            existingUser.getStartTimeUtc().equals(user.getStartTimeUtc()));
                        }
                        // Only add the user if no matching user exists
                        if (!userExists) {
                            currentFeature.add(user);
                        }
                    }
                } else if (line.contains("licenses free")) {
                    // License usage is followed by line of this form
                    // Number of licenses free: 02050
                    // which marks the end of the user list
                    currentFeature = null;
                }
            }
        }

        // Features come out in HashMap order, so their order in the XML is not fixed.
        List<Feature> features = featuresByName.values().stream().peek(Feature::normalize).collect(Collectors.toList());
        Server server = new Server();
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setFeatures(features);
        return server.toXML();
    }

    private User extractUser(Matcher m) {

        String username = m.group(1);
        String workstation = m.group(2);
        String start = m.group(3);
        TemporalAccessor ta;

        try {
            ta = startFormat.parse(start);
        } catch (RuntimeException e) {
            logger.error("Failed to parse date string '{}' using format '{}'. User: {}, Workstation: {}. Error: {}",
                    start, startFormat.toString(), username, workstation, e.getMessage());
            return null;
        }

        // The parsed year and seconds are discarded and the current year is used instead. The
        // configured pattern must supply month, day, hour and minute, because these lookups run
        // outside the parse try block.
        LocalDateTime startTime = MonthDay.from(ta).atYear(Year.now().getValue()).atTime(
                ta.get(ChronoField.HOUR_OF_DAY),
                ta.get(ChronoField.MINUTE_OF_HOUR));

        // fix for jan 1 - if start time is after now, then it actually refers to
        // some previous year
        if (startTime.isAfter(LocalDateTime.now())) {
            // For example, if it is now 1 January at 08:00 and the line says 31 December 23:50,
            // the built time falls in December of the current year, ahead of now. One year is
            // subtracted to place it last year.
            startTime = startTime.minus(1, ChronoUnit.YEARS);
        }

        User user = new User();
        user.setBorrowed(false);
        // Every usage line counts as one non-borrowed license with a fixed linger of 3600.
        user.setLingerTime(3600);
        user.setName(username);
        user.setWorkstation(workstation);
        user.setNumberOfLics(1);
        long startMs = TimeZoneTools.localTimeToUTCms(startTime);
        user.setStartTimeUtc(startMs);

        return user;
    }

    private Feature extractFeature(Matcher m, Map<String, Feature> features) {

        int total = Integer.parseInt(m.group(1));
        String featureString = m.group(2);
        String expirationString = m.group(3);

        // Repeated feature lines with the same quoted string add to one Feature; only the first
        // line's expiry is used. For example, lines with counts 5 and 3 give a total of 8.
        Feature f = features.computeIfAbsent(featureString, fs -> createFeature(fs, expirationString));
        f.setTotal(f.getTotal() + total);
        return f;
    }

    private Feature createFeature(String featureString, String expirationString) {

        // WEB_SUPPORT 18.0
        String[] featureElements = featureString.split("(?<= )(?=\\d)");

        String featureName = featureElements[0].trim();

        LocalDate expiresOn = LocalDate.parse(expirationString, expirationFormat);
        // Expiry is taken as the last second of that local day, then converted to UTC
        // milliseconds.
        LocalDateTime expiresAt = expiresOn.atTime(23, 59, 59);
        long expirationMs = TimeZoneTools.localTimeToUTCms(expiresAt);

        Feature feature = new Feature();
        // The total starts at zero because extractFeature adds each line's count after creation.
        feature.setTotal(0);
        feature.setVendor(vendor);
        feature.setExpDateUtc(String.valueOf(expirationMs));
        feature.setName(featureName);

        if (featureElements.length > 1) {
            String version = featureElements[1].trim();
            feature.setVersion(version);
        }
        feature.setLicenseType("Floating");
        return feature;
    }
}
