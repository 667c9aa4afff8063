/*
 * Turns the text output of a license status command into server XML. Each line starting with
 * "License " becomes a Feature, and each following line starting with "->" becomes a User attached
 * to the most recent Feature. transform reads the lines once and passes each to parseFeature or
 * parseUser, then wraps the collected features in a Server stamped with the port's number and
 * name. Both parsers use one date format and convert local times to UTC milliseconds through
 * TimeZoneTools. A line with neither prefix is ignored, but a prefixed line that fails its pattern
 * aborts the whole transform with a RuntimeException.
 */
package norveDex.tweak;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class TweakOutputParser implements CommandResultTransformer {
    private static final Logger logger = LoggerFactory.getLogger(TweakOutputParser.class);
    // 2 in use, 2 available, 4 total,
    private static final Pattern licensePattern = Pattern.compile("License \\d+: (\\S+).*?(\\d+) in use, (\\d+) available, (\\d+) total, maint expires (.*)");
    //-> user@workstation checked out at Thu Dec 19 16:24:46 2019
    private static final Pattern usagePattern = Pattern.compile("-> (.*) checked out at (.*)");
    /**
     * Reads timestamps such as "Thu Dec 19 16:24:46 2019". Day and month names are parsed in
     * English, and the day may be padded to two characters with a space or given with two digits.
     */
    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.ENGLISH);

    /**
     * Supplies the server name, port number and configured vendor name for the produced XML.
     */
    private final Port port;

    public TweakOutputParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) throws IOException {
        // Splits on newlines only; each token is trimmed, which removes a trailing carriage return
        // and the indentation before "->". StringTokenizer never yields empty tokens, so blank
        // lines vanish.
        StringTokenizer tokenizer = new StringTokenizer(in, "\n");

        List<Feature> features = new ArrayList<>();
        // Holds the feature parsed last, so a user line is attached to the closest License line
        // above it; user lines must therefore follow their License line.
        Feature feature = null;
        while (tokenizer.hasMoreTokens()) {
            final String line = tokenizer.nextToken().trim();
            if (line.startsWith("License ")) {
                feature = parseFeature(line);
                features.add(feature);
                continue;
            }
            if (line.startsWith("->")) {
                final User user = parseUser(line);
                feature.add(user);
            }
        }

        final Server server = new Server();
        server.setStatus("ok");
        // The request time is the moment of parsing, in epoch milliseconds.
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setFeatures(features);

        return server.toXML();
    }

    private User parseUser(String line) {
        final Matcher matcher = usagePattern.matcher(line);
        // matches() needs the whole trimmed line to fit; "-> user@workstation checked out at Thu
        // Dec 19 16:24:46 2019" gives group 1 "user@workstation" and group 2 the timestamp.
        if (matcher.matches()) {
            final String userAtWorkstation = matcher.group(1);
            final String start = matcher.group(2);

            final User user = new User();
            // The name is the text before the first '@' and the workstation the text between the
            // first and second '@'.
            final String[] uw = userAtWorkstation.split("@");
            user.setName(uw[0]);
            user.setWorkstation(uw[1]);
            // Every usage line counts as exactly one license.
            user.setNumberOfLics(1);
            final LocalDateTime time = LocalDateTime.parse(start, format);
            user.setStartTimeUtc(TimeZoneTools.localTimeToUTCms(time));
            return user;
        }
        throw new RuntimeException("Failed to parse line " + line);
    }

    private Feature parseFeature(String line) {
        final Matcher matcher = licensePattern.matcher(line);
        // For "... 2 in use, 2 available, 4 total, maint expires <date>", in-use is 2 and total is
        // 4; the available group is captured but not stored.
        if (matcher.matches()) {
            final String name = matcher.group(1);
            final String inuse = matcher.group(2);
            final String available = matcher.group(3);
            final String total = matcher.group(4);
            final String exp = matcher.group(5);

            final Feature feature = new Feature();
            feature.setName(name);
            feature.setInUse(Integer.parseInt(inuse));
            feature.setTotal(Integer.parseInt(total));
            feature.setLicenseType("Floating");
            // The vendor comes from the port configuration, falling back to a fixed default name.
            feature.setVendor(port.getVendorNameOr("ShotGrid"));
            final LocalDateTime time = LocalDateTime.parse(exp, format);
            // The expiry is stored as the decimal string of UTC milliseconds.
            feature.setExpDateUtc(String.valueOf(TimeZoneTools.localTimeToUTCms(time)));
            return feature;
        }


        throw new RuntimeException("Failed to parse line: " + line);
    }
}
