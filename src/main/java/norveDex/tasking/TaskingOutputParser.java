/*
 * Turns TASKING license tool text output into the generic Server XML. transform reads the output
 * line by line: a line matching the feature pattern starts a new Feature, and each following line
 * matching the user pattern is attached to the most recent Feature, so the order of lines matters.
 * Feature lines carry key:value properties inside parentheses that parseProperties extracts; users
 * get a start time and, when borrowed, a linger time up to the borrow end.
 */
package norveDex.tasking;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class TaskingOutputParser implements CommandResultTransformer {

    private static final DateTimeFormatter EXPIRE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Groups: license id, feature name, version, node name, then the rest inside the parentheses,
     * e.g. "0a1b-2c  ctc v6.2 (host seats:5 inuse:2)" gives "0a1b-2c", "ctc", "6.2", "host", "
     * seats:5 inuse:2".
     */
    private static final Pattern featureRegex = Pattern.compile("([0-9a-f\\-]+) {2}(\\S+) +v([\\d+.]+) \\((\\w+)(.*)\\)");
    /**
     * A key must follow a space and its value holds no lowercase letters and cannot end on a
     * space, so " seats:5 inuse:2" yields seats=5 and inuse=2.
     */
    private static final Pattern featurePropsRegex = Pattern.compile("(?<= )([a-z#]+):([^a-z]+)(?<! )");

    /**
     * Groups: user, workstation, version, start time, and an optional borrow end time after "
     * borrowed until ".
     */
    private static final Pattern userRegex = Pattern.compile("(.+)/(\\S+)\\s+\\(v([\\d+.]+)\\s+([\\d\\-: ]+)\\)(?: borrowed until )?([\\d\\-: ]+)?.*");


    private final Port port;
    private final String vendor;

    public TaskingOutputParser(Port port) {
        this.port = port;
        // Resolved once here and stamped on every feature.
        this.vendor = port.getVendorNameOr("TASKING");
    }


    @Override
    public String transform(String in) {
        // StringTokenizer skips empty lines, and trimming each token strips trailing carriage
        // returns.
        StringTokenizer st = new StringTokenizer(in, "\n");

        Feature currentFeature = null;

        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("ok");

        ArrayList<Feature> features = new ArrayList<>();
        server.setFeatures(features);

        while (st.hasMoreTokens()) {
            //Ignore blank lines
            String line = st.nextToken().trim();
            if (StringUtils.isBlank(line)) continue;

            Matcher matcher = featureRegex.matcher(line);

            if (matcher.matches()) {
                Feature f = parseFeature(matcher);
                currentFeature = f;

                features.add(f);
            } else {
                matcher = userRegex.matcher(line);
                // Lines matching neither pattern are silently ignored.
                if (matcher.matches()) {
                    User u = parseUser(matcher);
                    //Attach user to the current feature
                    if (currentFeature != null) {
                        currentFeature.add(u);
                    } else {
                        // A user line seen before any feature line is logged and dropped.
                        LoggerFactory.getLogger(this.getClass()).error("Failed to parse feature for the user " + line);
                    }
                }
            }
        }
        return server.toXML();
    }

    private User parseUser(Matcher matcher) {
        User user = new User();
        user.setName(matcher.group(1));
        user.setWorkstation(matcher.group(2));
        // Start time must be in yyyy-MM-dd HH:mm:ss, otherwise parsing throws and the whole
        // transform fails.
        LocalDateTime start = LocalDateTime.parse(matcher.group(4), DATE_TIME_FORMAT);
        user.setStartTimeUtc(TimeZoneTools.localTimeToUTCms(start));
        // Default linger of one hour, kept unless the license is borrowed.
        user.setLingerTime(3600);
        user.setNumberOfLics(1);

        String borrowedUntilString = matcher.group(5);
        if (borrowedUntilString != null) {
            user.setBorrowed(true);
            LocalDateTime borrowedUntil = LocalDateTime.parse(borrowedUntilString, DATE_TIME_FORMAT);
            // Linger becomes the seconds from start to borrow end, e.g. a borrow ending one day
            // after start gives 86400.
            long linger = ChronoUnit.SECONDS.between(start, borrowedUntil);
            user.setLingerTime((int) linger);
        }

        return user;
    }

    private Feature parseFeature(Matcher matcher) {
        String licenseID = matcher.group(1);
        String name = matcher.group(2);
        String version = matcher.group(3);
        String nodename = matcher.group(4);

        Map<String, String> props = parseProperties(matcher.group(5));
        // A missing seats property falls back to -99.
        int seats = Integer.parseInt(props.getOrDefault("seats", "-99"));
        // inuse must be present and numeric, otherwise Integer.parseInt throws.
        int inuse = Integer.parseInt(props.get("inuse"));
        String expire = parseExpiration(props.get("expires"));

        Feature feature = new Feature();
        feature.setName(name);
        feature.setVendor(vendor);
        feature.setInUse(inuse);
        feature.setTotal(seats);
        feature.setAdditionalKey(licenseID);
        feature.setExpDateUtc(expire);
        return feature;
    }

    private Map<String, String> parseProperties(String props) {
        HashMap<String, String> map = new HashMap<>();
        Matcher matcher = featurePropsRegex.matcher(props);
        while (matcher.find()) {
            map.put(matcher.group(1), matcher.group(2));
        }
        return map;
    }

    private String parseExpiration(String expireDate) {
        // Missing or unparseable expiry dates both return "permanent"; a valid date becomes UTC
        // milliseconds at local midnight.
        String exp = "permanent";
        if (expireDate != null) {
            try {
                LocalDate date = LocalDate.parse(expireDate, EXPIRE_DATE_FORMAT);
                long ms = TimeZoneTools.localTimeToUTCms(date.atStartOfDay());
                exp = String.valueOf(ms);
            } catch (DateTimeParseException e) {
                LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
            }
        }
        return exp;
    }


}
