/*
 * Reads license server log lines, takes the timestamp and message from lines that carry the
 * licensing marker, and hands the message to the first of four patterns that fits. Login messages
 * open a session per user, logout messages close it, and stats and assignment messages record
 * per-feature totals. Feature keys are kept lowercase. lowerToOriginalFeature remembers the casing
 * seen in stats lines, with the named/concurrent prefix stripped, so that restore and getUsage can
 * report the names as logged. getUsage also derives the license type from that prefix.
 */
package project.logreader.siemenspolarion;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;

public class SiemensPolarionLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(SiemensPolarionLogReader.class);
    /**
     * The comma before the milliseconds is part of the format, e.g. "2018-11-16 15:28:11,327".
     */
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
    // 2018-11-16 15:28:11,327 308957197 [I] com.sun.grid.licensing.polarion.system.PolarionLicensing - User '<user>' logged in with <application>
    // 2019-01-11 00:00:00,236 332289206 [I] com.sun.grid.licensing.polarion.system.PolarionLicensing  - STATS:ConcurrentConfiguration User,current:0,peak:0,limit:10
    // 2019-01-11 23:51:00,185 332298391 [I] com.sun.grid.licensing.polarion.system.PolarionLicensing - 0 floating User assignments (out of 10) loaded: []
    // TODO: distinguish all log level types?
    private static final Pattern polarionMessageRegex = Pattern.compile("([\\d\\-]+ [\\d:,]+).*PolarionLicensing {1,2}- (.*)");
    private static final Pattern assignmentsRegex = Pattern.compile("(\\d+) (\\S+) ?User assignments \\(out of (\\d+)\\) loaded:.*");
    private static final Pattern loggedInRegex = Pattern.compile("User '(.*)' logged in with (.*)");
    private static final Pattern loggedOutRegex = Pattern.compile("User '(.*)' logged out.");
    /**
     * Group 1 leaves out a space before "User", so "STATS:named8WLC User,current:3,peak:3,limit:10"
     * yields "named8WLC" and limit 10.
     */
    private static final Pattern statsRegex = Pattern.compile("STATS:(.+?) ?User,current:(\\d+),peak:(\\d+),limit:(\\d+)");

    /**
     * Maps the lowercase, prefix-stripped feature name to its logged casing; only stats fills it.
     */
    private final Map<String, String> lowerToOriginalFeature = new HashMap<>();

    public SiemensPolarionLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
        // A vendor left non-blank by the super constructor is kept; otherwise a fixed default is
        // set.
        if(StringUtils.isBlank(vendor)) {
            this.vendor = "Siemens";
        }
        try {
            // An IOException is only logged, so the reader is still built.
            initializeSessions();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }
    @Override
    public List<Feature> getUsage() {
        // Each Feature from the base class is changed in place before being returned.
        List<Feature> usage = super.getUsage();
        usage.forEach(this::updateFeatureTypeFromName);
        return usage;
    }
    private void updateFeatureTypeFromName(Feature feature) {
        String name = feature.getName();
        // The type is read from the prefix before cutType strips it; names with neither prefix
        // keep their existing type.
        if(name.startsWith("named")) {
            feature.setLicenseType("NamedUser");
        } else if(name.startsWith("concurrent")) {
            feature.setLicenseType("Floating");
        }
        name = cutType(name);
        // Without a stats entry, the stripped lowercase name is used as is.
        String original = lowerToOriginalFeature.get(name);
        feature.setName(original == null ? name : original);
    }
    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Only logs; the line is still parsed.
        if(StringUtils.isEmpty(vendor)) {
            logger.error("No vendor name configured for Polarion log file (port {})", port);
        }
        if(line.contains("PolarionLicensing")) {
            try {
                // 2018-11-16 15:28:11,327 308957197 [I] com.sun.grid.licensing.polarion.system.PolarionLicensing - User '<user>' logged in with <application>
                Matcher matcher = polarionMessageRegex.matcher(line);
                if(!matcher.matches()) {
                    logger.error("Unexpected PolarionLicensing log line:\n" + line);
                    return ;
                }

                String timeString = matcher.group(1).trim();
                String message = matcher.group(2).trim();
                // A parse failure here is caught below and logged, so one bad line does not stop
                // reading.
                LocalDateTime time = LocalDateTime.parse(timeString, timeFormat);
                // Patterns are tried in this order, and the first runIfMatches call that returns
                // true ends the line; messages that fit none are ignored silently.
                if(runIfMatches(message, loggedInRegex, log, l -> loggedIn(l, time))) {
                    return ;
                }
                if(runIfMatches(message, loggedOutRegex, log, l -> loggedOut(l, time))) {
                    return ;
                }
                // TODO: probably use max value and increase peak?
                if(runIfMatches(message, statsRegex, log, l -> stats(l, time))) {
                    return;
                }
                if(runIfMatches(message, assignmentsRegex, log, l -> assignments(l, time))) {
                    return;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    private String assignments(List<String> fields, LocalDateTime time) {
        // assumed: currently assigned total licenses, really?

        String feature = fields.get(1); // lower case
        // Group 3 is the "out of N" count.
        int total = Integer.parseInt(fields.get(2)); // limit
        // A zero limit leaves any earlier total unchanged.
        if(total > 0) {
            totals.put(feature.toLowerCase(), total);
        }
        return null;
    }
    private String stats(List<String> fields, LocalDateTime time) {
        // current, peak, and limit have unclear meaning
        // used totally unclear
        // we use limit for total
        // classic syntax:
        // SL: STATS:named8WLC User,current:3,peak:3,limit:10
        // SL: STATS:named8SN User,current:2,peak:2,limit:10
        // SL: STATS:named8adeg User,current:0,peak:0,limit:10
        // SL: STATS:named8ego User,current:2,peak:2,limit:10
        // SL: STATS:named8blasting User,current:0,peak:0,limit:10
        // SL: STATS:named8EP User,current:2,peak:2,limit:10
        // SL: STATS:named8LS User,current:0,peak:0,limit:10
        // SL: STATS:named8PP User,current:1,peak:1,limit:10
        // SL: STATS:named8cce User,current:5,peak:5,limit:10
        // SL: STATS:named8AN User,current:1,peak:1,limit:10
        // SL: STATS:named8sk User,current:4,peak:4,limit:10
        String feature = fields.get(0);
        String lowerCaseFeature = feature.toLowerCase();
        // E.g. "named8WLC" maps key "8wlc" to "8WLC".
        lowerToOriginalFeature.put(cutType(lowerCaseFeature), cutType(feature));
        int current = Integer.parseInt(fields.get(1)); // current number of session of specific feature?
        int peak = Integer.parseInt(fields.get(2)); // unclear ?
        int limit = Integer.parseInt(fields.get(3));
        // The total is stored under the full lowercase key, prefix included.
        totals.put(lowerCaseFeature, limit);
        return null;
    }

    /**
     * 5 and 10 are the lengths of "named" and "concurrent", so "named8WLC" becomes "8WLC"; the
     * match is case-sensitive.
     */
    private String cutType(String name) {
        if(name.startsWith("named")) {
            return name.substring(5);
        } else if(name.startsWith("concurrent")) {
            return name.substring(10);
        }
        return name;
    }

    private String loggedOut(List<String> fields, LocalDateTime time) {
        String user = fields.get(0);
        // Sessions are keyed by user name, as loggedIn stores them. The first feature whose map
        // holds the user is closed; with a user open in several features, HashMap order decides
        // which one.
        for(Map.Entry<String, Map<String, Session>> entry: usage.entrySet()) {
            String feature = entry.getKey();
            Map<String, Session> featureUsage = entry.getValue();
            if(featureUsage.containsKey(user)) {
                String log = checkIn(time, user, user, feature);
                // Every occurrence of the key text in the log line is replaced by the restored
                // name.
                return log.replace(feature, restore(feature));
            }
        }
        logger.warn("No open session found for " + user);
        return null;
    }
    private String loggedIn(List<String> fields, LocalDateTime time) {
        String user = fields.get(0);
        // Spaces are removed and the name is lowercased, e.g. "Named Foo" becomes "namedfoo".
        String feature = fields.get(1).replace(" ", "").toLowerCase();
        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        // The message has no workstation, and a second login by the same user for the same feature
        // replaces the first session.
        users.put(user, new Session(user, user, "unknown", feature, time));
        // The session is stored under the lowercase key, but logged under the restored name.
        return take(user, "unknown", time, restore(feature));
    }

    private String restore(String feature) {
        feature = feature.toLowerCase();
        feature = cutType(feature);
        return lowerToOriginalFeature.getOrDefault(feature, feature);
    }
}
