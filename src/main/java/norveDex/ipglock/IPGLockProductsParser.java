/*
 * Builds unified server XML from an IPG license status listing, adding to each product the
 * expiration date read from the license file that the listing names. parse walks the lines in
 * order. A "License file" line loads that file into licenseInfo, keyed by name and serial. Product
 * lines create features and look up their expiration there. Session lines under a product attach
 * users, and client lines select a session whose following Request line sets its start time.
 * licenseInfo and licenseParseTime persist across transform calls, so the file is reread only once
 * the port's watch interval has passed.
 */
package norveDex.ipglock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.BiFunction;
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

public class IPGLockProductsParser implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(IPGLockProductsParser.class);
    private static final DateTimeFormatter REQUEST_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Captures the path before the last " (" group, e.g. "License file: /opt/lic.txt (ok)" gives
     * "/opt/lic.txt".
     */
    static Pattern productLicenseFileRegex = Pattern.compile(".*License file: (.+) \\(.*\\).*");

    /**
     * E.g. "* ProdA Version 10.1, SerialNo 1234, MaxUsers 5" gives name ProdA, version 10.1,
     * serial 1234 and total 5; the "Version" word is optional.
     */
    static Pattern productLicenseRegex = Pattern.compile("\\* (\\S+)\\s+" +
            "(?:Version )?([\\d\\\\.]+)[, ]+" +
            "SerialNo (\\d+)[, ]+" +
            "MaxUsers (\\d+)");

    /**
     * The session id, e.g. "c3: PID 4711", is the key that later client lines use to find the user
     * created here.
     */
    static Pattern productSessionRegex = Pattern.compile("(c\\d+: PID \\d+)\\s+" +
            "(\\S+)@(\\S+).*");

    static Pattern clientSessionRegex = Pattern.compile("(c\\d+: PID \\d+) @ (\\S+).*");
    static Pattern clientRequestRegex = Pattern.compile("Request (\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}).*");

    /**
     * Filled only while a license file is read and never cleared, so entries from earlier reads
     * stay visible.
     */
    private final Map<String, Feature> licenseInfo = new HashMap<>();
    private final Port port;
    private final String vendor;

    /**
     * Stays null until a license file has been read without an I/O error.
     */
    LocalDateTime licenseParseTime;

    public IPGLockProductsParser(Port port) {
        this.port = port;
        vendor = port.getVendorNameOr("IPG Automotive");
    }

    @Override
    public String transform(String in) {

        List<Feature> features = new ArrayList<>();
        Map<String, User> sessions = new HashMap<>();

        String status;
        try {
            // Features are added to the list as they are parsed, so if a later line throws, those
            // read so far are still reported, with the exception message as the status.
            parse(in, features, sessions);
            status = "ok";
        } catch (Exception e) {
            status = e.getMessage();
            logger.error(e.getMessage(), e);
        }


        Server res = new Server();
        res.setStatus(status);
        res.setRequestTimeUtc(System.currentTimeMillis());
        res.setPort(port.getPortAsNumber());
        res.setName(port.getServerName());
        res.setFeatures(features);

        return res.toXML();
    }

    void parse(String in, List<Feature> features, Map<String, User> sessions) {

        // Blank lines never reach the loop, because the tokenizer skips empty tokens.
        StringTokenizer tokenizer = new StringTokenizer(in, "\n");

        Feature currentLicense = null;
        String licensePath = null;
        User user = null;

        while (tokenizer.hasMoreTokens()) {

            String line = tokenizer.nextToken().trim();

            // While the cache is fresh, "License file" lines are not matched and licensePath stays
            // null; a product then missing from licenseInfo gets only a warning and no expiration.
            if (!licenseParsed()) {

                Matcher matcher = productLicenseFileRegex.matcher(line);
                if (matcher.matches()) {
                    licensePath = matcher.group(1);
                    parseLicense(licensePath);
                    continue;
                }
            }

            // Session lines are accepted only after some product line, and they attach to the most
            // recent product.
            if (currentLicense != null) {
                Matcher matcher = productSessionRegex.matcher(line);
                if (matcher.matches()) {
                    parseSession(sessions, currentLicense, matcher);
                    continue;
                }
            }

            Matcher matcher = productLicenseRegex.matcher(line);
            if (matcher.matches()) {
                currentLicense = parseLicense(features, licensePath, matcher);
                continue;
            }

            matcher = clientSessionRegex.matcher(line);
            if (matcher.matches()) {

                String sessionId = matcher.group(1);
                user = sessions.get(sessionId);

                continue;
            }

            // user stays selected until the next client line, so when several Request lines
            // follow, the last one sets the start time; an unknown session id selects null and its
            // Request lines are skipped.
            if (user != null) {
                matcher = clientRequestRegex.matcher(line);
                if (matcher.matches()) {
                    String start = matcher.group(1);
                    LocalDateTime sessionStartTime = LocalDateTime.parse(start, REQUEST_TIME_FORMAT);
                    user.setStartTimeUtc(TimeZoneTools.localTimeToUTCms(sessionStartTime));
                }
            }
        }
    }

    Feature parseLicense(List<Feature> features, String licensePath, Matcher matcher) {
        String name = matcher.group(1);
        String version = matcher.group(2);
        String serial = matcher.group(3);
        String total = matcher.group(4);

        Feature currentLicense = parseFeature(name, version, serial, total, licensePath);
        features.add(currentLicense);

        return currentLicense;
    }

    void parseSession(Map<String, User> sessions, Feature currentLicense, Matcher matcher) {
        String sessionId = matcher.group(1);
        String username = matcher.group(2);
        String workstation = matcher.group(3);
        User user = addSession(currentLicense, username, workstation);
        sessions.put(sessionId, user);
    }

    private Feature parseFeature(String name, String version, String serial, String total, String licensePath) {

        Feature feature = new Feature();
        feature.setName(name);
        feature.setVersion(version);
        feature.setTotal(Integer.parseInt(total));
        feature.setVendor(vendor);
        feature.setAdditionalKey(serial);

        String key = licenseKey(name, serial);

        // On a cache miss with a known path, the file is reread once and the lookup retried; the
        // reread also restarts the freshness interval.
        boolean updated = updateExpiration(feature, key);

        if (!updated) {
            if (licensePath != null) {
                // Expiration date not known for this license.
                // Re-reading license file.
                logger.info("License info missing for serial " + serial + " rereading license from " + licensePath);
                parseLicense(licensePath);
                if (!updateExpiration(feature, key)) {
                    logger.error("Failed to find expiration for " + key);
                }
            } else {
                logger.warn("License path unknown. Expiration is not set " + key);
            }
        }

        return feature;
    }

    private boolean updateExpiration(Feature feature, String key) {
        Feature info = licenseInfo.get(key);
        if (info != null) {
            feature.setExpDateUtc(info.getExpDateUtc());
            return true;
        }
        return false;
    }

    private User addSession(Feature currentLicense, String user, String workstation) {

        User u = new User();
        // Each session line counts as one license in use, with a fixed linger of 3600.
        u.setNumberOfLics(1);
        u.setLingerTime(3600);
        u.setBorrowed(false);
        u.setName(user);
        u.setWorkstation(workstation);

        currentLicense.add(u);

        currentLicense.setInUse(currentLicense.getInUse() + 1);

        return u;
    }


    private void parseLicense(String path) {

        // An I/O failure is logged and swallowed without setting licenseParseTime, so the next
        // parse tries the file again.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            Feature feature = null;

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Every line is offered to all five handlers. A "Product" line starts a new
                // feature, so a keyed line before any Product line would reach a handler with a
                // null feature.
                feature = when("Product", line, feature, this::createNewAndSetName);
                feature = when("SerialNo", line, feature, this::setSerialPutToInfo);
                feature = when("Version", line, feature, this::setVersion);
                feature = when("MaxUsers", line, feature, this::setTotal);
                feature = when("Expiration", line, feature, this::setExpiration);
            }

            licenseParseTime = LocalDateTime.now();

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private Feature setExpiration(Feature f, String expiration) {
        f.setExpDateUtc(parseDate(expiration));
        return f;
    }

    private Feature setTotal(Feature f, String total) {
        f.setTotal(Integer.parseInt(total));
        return f;
    }

    private Feature setVersion(Feature f, String version) {
        f.setVersion(version);
        return f;
    }

    private Feature setSerialPutToInfo(Feature f, String s) {
        f.setAdditionalKey(s);
        // The map holds the same object that later Version, MaxUsers and Expiration lines change,
        // so an expiration that follows the SerialNo line still reaches licenseInfo.
        licenseInfo.put(licenseKey(f), f);
        return f;
    }

    private Feature createNewAndSetName(Feature feature, String name) {
        Feature f = new Feature();
        f.setName(name);
        return f;
    }

    private String licenseKey(Feature f) {
        return licenseKey(f.getName(), f.getAdditionalKey());
    }

    private String licenseKey(String name, String serial) {
        return name + ":" + serial;
    }

    private String parseDate(String s) {
        LocalDate expirationDay = LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
        // LocalTime.MAX moves the expiration to the last nanosecond of that day, and the result is
        // stored as a string of milliseconds.
        LocalDateTime expirationTime = LocalDateTime.of(expirationDay, LocalTime.MAX);

        return String.valueOf(TimeZoneTools.localTimeToUTCms(expirationTime));
    }


    private Feature when(String key, String line, Feature feature, BiFunction<Feature, String, Feature> valueConsumer) {
        if (line.startsWith(key)) {
            // The key is stripped and the rest trimmed, e.g. "MaxUsers 5" gives "5"; matching uses
            // startsWith, so any longer word with the same prefix also matches.
            String value = line.substring(key.length()).trim();
            return valueConsumer.apply(feature, value);
        }
        return feature;
    }


    private boolean licenseParsed() {
        // SECONDS.between truncates, so with an interval of 300 a read 299.9 s ago is still fresh
        // and one 300 s ago is not.
        return licenseParseTime != null &&
                ChronoUnit.SECONDS.between(licenseParseTime, LocalDateTime.now()) < port.getWatchLicInterval();
    }
}
