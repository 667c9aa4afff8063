/*
 * Turns a license report listing numbered licenses into the unified server XML. Each "License #"
 * line starts a new Feature. The field lines that follow fill it in through handleField, which
 * passes the text after the label to a handler. The "Current clients" handler reads the next N
 * lines from the same tokenizer as sessions. The features are then wrapped in a Server.
 */
package norveDex.revision;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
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

public class REVisionOutputParser implements CommandResultTransformer {
    private static final Logger logger = LoggerFactory.getLogger(REVisionOutputParser.class);
    /**
     * Groups: workstation, user name, and the start time after the numbered colon; the first token
     * after ": " is skipped.
     */
    private static final Pattern sessionPattern = Pattern.compile("\\s*: \\S+ (\\S+) (\\S+)\\s+\\d+: (.*)");
    /**
     * Uses the default locale, so day and month names must match it.
     */
    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
    private final Port port;

    public REVisionOutputParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(in, "\n");

        List<Feature> features = new ArrayList<>();
        Feature feature = null;
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            if (line.startsWith("License #")) {
                feature = new Feature();
                feature.setVendor(port.getVendorNameOr("RE:Vision Effects"));
                features.add(feature);
            }
            // Every handler is tried on each line; at most one label matches. A line matches only
            // after a "License #" line has created the feature.
            handleField("Type:", line, feature, this::handleType);
            handleField("Product(s):", line, feature, this::handleProductName);
            handleField("Version:", line, feature, this::handleVersion);
            handleField("Expiry date:", line, feature, this::handleExpiration);
            handleField("Product type:", line, feature, this::handleProductType);
            // The clients handler advances the shared tokenizer, so its session lines are not
            // rescanned as fields.
            handleField("Current clients:", line, feature, (f,s)->handleClients(f,s,tokenizer));
        }

        Server server = new Server();
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setPort(port.getPortAsNumber());
        server.setName(port.getServerName());
        server.setFeatures(features);

        return server.toXML();
    }

    public void handleField(String field, String line, Feature f, BiConsumer<Feature, String> consumer) {
        if (line.startsWith(field)) {
            // The +1 skips the character after the label, normally a space, before trimming.
            String value = line.substring(Math.min(field.length() + 1, line.length()));
            consumer.accept(f, value.trim());
        }
    }

    public void handleType(Feature feature, String value) {
        if (value.startsWith("NETWORK:")) {
            feature.setLicenseType("Floating");
            // "NETWORK: 5 seats" gives a total of 5, the token between the first and second
            // spaces. Another type is only logged and leaves the type and total unset.
            int start = value.indexOf(' ') + 1;
            int end = value.indexOf(' ', start);
            int totals = Integer.parseInt(value.substring(start, end));
            feature.setTotal(totals);
        } else {
            logger.error("Unknown license type. Please contact SoldeRia development to integrate " + value);
        }
    }

    public void handleProductName(Feature feature, String value) {
        if (value.indexOf(' ') >= 0 || value.indexOf(',') >= 0)
            logger.error("Multiple product names. Please contact SoldeRia development to integrate " + value);
        // Names with spaces or commas are logged but still stored unchanged.
        feature.setName(value.trim());
    }

    public void handleProductType(Feature feature, String value) {
        // Appends to the name set by "Product(s):", so that line must come first within a license.
        feature.setName(feature.getName() + "(" + value + ")");
    }

    public void handleVersion(Feature feature, String value) {
        // "v3.0" or "V3.0" is stored as "3.0".
        if (value.toUpperCase().startsWith("V"))
            value = value.substring(1);
        feature.setVersion(value);
    }

    public void handleExpiration(Feature feature, String value) {
        if (!value.equals("CURRENT: Expires: never")) {
            logger.error("License has expiration. Please contact SoldeRia development to handle: " + value);
        }
        // The expiry is recorded as permanent in every case; any other value is only logged.
        feature.setExpDateUtc("permanent");
    }

    public void handleClients(Feature feature, String value, StringTokenizer lines) {
        int clients = Integer.parseInt(value);
        // Reads exactly the stated count of lines; a line that does not match the pattern is
        // logged and skipped, but it still counts.
        for (int i = 0; i < clients; i++) {
            String session = lines.nextToken().trim();
            parseSession(feature, session);
        }
        feature.normalize();
    }

    void parseSession(Feature feature, String session) {
        Matcher matcher = sessionPattern.matcher(session);
        if (matcher.matches()) {
            String workstation = matcher.group(1);
            String username = matcher.group(2);
            String time = matcher.group(3);
            User user = new User();
            user.setWorkstation(workstation);
            user.setNumberOfLics(1);
            user.setName(username);
            try {
                LocalDateTime dateTime = LocalDateTime.parse(time, format);
                user.setStartTimeUtc(TimeZoneTools.localTimeToUTCms(dateTime));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            feature.add(user);
        } else {
            logger.error("Failed to parse user session: " + session);
        }
    }
}
