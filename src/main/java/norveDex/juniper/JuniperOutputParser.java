/*
 * Turns line-oriented Juniper license output into the unified server XML. Each trimmed line is
 * tried first as a license line and then as a connection line. License lines become features, and
 * connection lines are merged per name@workstation and credited to a single consumable feature.
 * That feature's name comes from registry properties loaded for the port at construction. Users
 * are attached only when the consumable license line came earlier in the output, because the
 * reference is set during the same scan. No exception is caught here, so a bad number or date
 * aborts transform.
 */
package norveDex.juniper;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.lmsettings.Registry;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class JuniperOutputParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(JuniperOutputParser.class);

    /**
     * Groups are the name, three numeric columns and an expiry token. Only the third numeric
     * column is used, as the total.
     */
    private static final Pattern licenseRegex = Pattern.compile("(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(.+)");
    /**
     * Group 1 is the workstation and group 4 the user name. The other groups are matched but not
     * read.
     */
    private static final Pattern userRegex = Pattern.compile("(\\S+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)");

    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz");

    private final Port port;
    /**
     * Read from the "consumable.license" property. If the property is absent this is null, no
     * license name equals it, and every connection line logs an error instead of counting.
     */
    private final String consumableLicenseName;
    private final String vendor;

    public JuniperOutputParser(Port port) {
        this.port = port;
        // Uses the vendor configured on the port, defaulting to Juniper.
        this.vendor = port.getVendorNameOr("Juniper");
        final Properties props = Registry.loadProperties("juniper", port.getPortAsNumber());
        this.consumableLicenseName = props.getProperty("consumable.license");
        logger.info("Consumable license: " + consumableLicenseName);
    }

    @Override
    public String transform(String in) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(in, "\n");
        List<Feature> features = new ArrayList<>();
        Feature consumableLicense = null;
        // Keyed by name@workstation, so repeated connections from one user on one host merge into
        // one User.
        Map<String, User> users = new HashMap<>();
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();

            Matcher matcher = licenseRegex.matcher(line);
            // License lines are tested first and end with continue, because a five-token license
            // line would also fit userRegex.
            if (matcher.matches()) {
                logger.debug("License found :" + line);
                Feature feature = new Feature();
                String name = matcher.group(1);

                if (name.equals(consumableLicenseName)) {
                    consumableLicense = feature;
                }

                feature.setName(name);
                feature.setTotal(Integer.parseInt(matcher.group(3)));
                feature.setVendor(vendor);
                feature.setLicenseType("Floating");

                // last group 5 is the expiration date
                String expires = matcher.group(5);
                if (!expires.equals("permanent")) {
                    ZonedDateTime expiration = ZonedDateTime.parse(expires, format);
                    // The parsed date-time, with its own zone, is converted to UTC milliseconds
                    // and stored as a string.
                    long e = expiration.toInstant().toEpochMilli();
                    feature.setExpDateUtc(String.valueOf(e));
                }

                features.add(feature);
                continue;
            }

            Matcher m = userRegex.matcher(line);
            if (m.matches()) {
                logger.debug("Connection found :" + line);

                String workstation = m.group(1);
                String name = m.group(4);
                if (name.equals("not available")) {
                    logger.debug("No username available. Skip line");
                    continue;
                }

                String userID = name + "@" + workstation;

                // For example, three lines for bob on ws1 give one User with numberOfLics 3. That
                // user is added to the feature only on the first line.
                if (users.containsKey(userID)) {
                    User user = users.get(userID);
                    user.setNumberOfLics(user.getNumberOfLics() + 1);
                } else {
                    User user = new User();
                    user.setName(name);
                    user.setWorkstation(workstation);
                    user.setNumberOfLics(1);
                    user.setLingerTime(3600);

                    users.put(userID, user);
                    if (consumableLicense != null) {
                        consumableLicense.add(user);
                    } else {
                        logger.error("No feature to associate users too. Configured name is " + consumableLicenseName);
                    }
                }

                // inUse grows once per connection line, not per distinct user, so the three bob
                // lines add 3.
                if (consumableLicense != null) {
                    consumableLicense.setInUse(consumableLicense.getInUse() + 1);
                } else {
                    logger.error("No feature to associate users too. Configured name is " + consumableLicenseName);
                }
            }
        }

        Server server = new Server();
        // The status is always "ok" here, because parse failures leave transform as exceptions
        // instead.
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setFeatures(features);
        // Called after the feature list is set, so it works on the final totals and in-use counts.
        server.applyOveruseToTotals();

        return server.toXML();
    }
}
