/*
 * Reads license manager log lines of two kinds. "Locally Used license" lines open or close
 * sessions keyed by user, workstation and feature, and their timestamp is found in the text before
 * that marker and parsed with the port's configured format. XML result lines supply a display name
 * for each feature name, and createFeature later attaches it as the product name.
 */
package project.logreader.simatic;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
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

public class SimaticALMLogReader extends AbstractSessionTrackingLogReader {
    /**
     * Matches shapes like "2016/09/28 07:09:42" and "2018-01-11 14:48:24.607"; Simatic uses the
     * same pattern.
     */
    public final static Pattern TIME_LOOKUP_PATTERN = Pattern.compile("[\\d/\\-]+ [\\d:\\.]+");
    static final Logger logger = LoggerFactory.getLogger(SimaticALMLogReader.class);
    /**
     * Six groups: feature, digit serial, text before the parentheses, text inside them,
     * workstation and action.
     */
    static final Pattern payloadPattern = Pattern.compile("Locally Used license '(\\S+)'-'([\\d-]+)' granted by '(.*) \\((.*)\\)' on '(.*)' has been (added to|removed from) the map");
    /**
     * With DOTALL, this takes the first displayname and the first name after it, ending at the
     * closing tag or the end of input.
     */
    static final Pattern productNamePattern1 = Pattern.compile("<get_list_objects_result>.*?<displayname>(.*?)</displayname>.*?<name>(.*?)</name>.*?(</get_list_objects_result>|$)", Pattern.DOTALL);
    /**
     * DISPLAYNAME must come before SHORTNAME within one tag.
     */
    static final Pattern productNamePattern2 = Pattern.compile("<license\\s+DISPLAYNAME=\"(.*?)\"\\s+.*?SHORTNAME=\"(.*?)\"", Pattern.DOTALL);

    final DateTimeFormatter timeFormat;
    final Pattern timePattern;

    /**
     * Feature name to display name; a later line for the same name overwrites the earlier one.
     */
    final Map<String, String> featureProductNameMap = new HashMap<>();

    public SimaticALMLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        String datetimeFormat = logFileConfig.getParentPort().getJavaDatetimeFormat();
        // The format must fit the text TIME_LOOKUP_PATTERN finds; slash dates with the default
        // format throw later in sessionUpdate.
        datetimeFormat = StringUtils.isBlank(datetimeFormat) ? "yyyy-MM-dd HH:mm:ss"
                : datetimeFormat;
        timeFormat = DateTimeFormatter.ofPattern(datetimeFormat);
        timePattern = TIME_LOOKUP_PATTERN;

        try {
            // Only DateTimeParseException is caught; an IOException still propagates.
            initializeSessions();
        } catch (DateTimeParseException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private Pattern toRegEx(String datetimeFormat) {
        return Pattern.compile(datetimeFormat.replaceAll("\\w", "\\\\d"));
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        if (line.contains("Locally Used license")) {
            // Splitting at the marker keeps the header's date search apart from the payload, which
            // payloadPattern must match from its start.
            int i = line.indexOf("Locally Used license");
            String header = line.substring(0, i);
            String payload = line.substring(i);

            Matcher matcher = timePattern.matcher(header);
            if (matcher.find()) {
                String timeString = matcher.group();
                // Parsing happens inside sessionUpdate, so a format mismatch throws out of
                // parseLine.
                runIfMatches(payload, payloadPattern, log, l -> sessionUpdate(l, timeString));
            } else {
                logger.error(String.format("Date not found with %s in \n%s", timeFormat.toString(), line));
            }
        } else if (line.contains("<get_list_objects_result>")
                || line.contains("<get_protocol_entries_result>")) {
            Matcher matcher1 = productNamePattern1.matcher(line);
            Matcher matcher2 = productNamePattern2.matcher(line);
            // The first pattern wins when both could match.
            if (matcher1.find()) {
                String displayName = matcher1.group(1);
                String name = matcher1.group(2);
                log.accept(String.format("Product: %s, Name: %s", displayName, name));

                featureProductNameMap.put(name, displayName);
            } else if (matcher2.find()) {
                String displayName = matcher2.group(1);
                String name = matcher2.group(2);
                log.accept(String.format("Product: %s, Name: %s", displayName, name));

                featureProductNameMap.put(name, displayName);
            }  else {
                logger.error("Pattern not matched for <get_list_objects_result> or <get_protocol_entries_result>. " +
                        "Possible reasons: missing <licensekey> elements.");
            }
        }
    }


    @Override
    protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = super.createFeature(featureTotal);
        String featureName = featureTotal.getKey();
        // null when no XML line named this feature, so the product name becomes null.
        String productName = featureProductNameMap.get(featureName);
        feature.setProductName(productName);
        return feature;
    }

    private String sessionUpdate(List<String> line, String timeString) {
        LocalDateTime time = LocalDateTime.parse(timeString, timeFormat);
        String feature = line.get(0);

        // sample:
        // FR 2016/09/28 07:09:42 Locally Used license 'ALL-NETWORK SERVER'-'500' granted by '<host>/<user> (<id>)' on '<workstation>' has been added to the map
        // FR 2018-01-11 14:48:24.607 CWcLM::CommandNotification: Locally Used license 'RTMS-V7'-'999' granted by '<host>/<user> (<id>)' on '<workstation>' has been added to the map

        String serial = line.get(1);
        String fullName = line.get(2);
        String user = line.get(3);
        if (user.lastIndexOf('\\') >= 0) user = user.substring(user.lastIndexOf('\\') + 1);
        String workstation = line.get(4);
        String action = line.get(5);

        // E.g. "u1|ws1|RTMS-V7"; removal rebuilds the same id, and a repeated "added to" for the
        // same triple replaces the open session.
        String sessionId = String.join("|", user, workstation, feature);
        if (action.equals("added to")) {
            usage.putIfAbsent(feature, new HashMap<>());
            Map<String, Session> users = usage.get(feature);
            users.put(sessionId, new Session(sessionId, user, workstation, feature, time));
            String log = take(user, workstation, time, feature);
            return log;
        } else if (action.equals("removed from")) {
            return checkIn(time, user, sessionId, feature);
        } else {
            // The action group only allows the two values above, so a matched line does not reach
            // here.
            throw new RuntimeException(line.toString());
        }
    }
}
