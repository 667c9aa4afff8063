/*
 * Tracks license use from log lines that carry a timestamp, an activation id, one of CHECK-OUT,
 * CHECKIN, AUTO-RECLAIM or FREE, and user@workstation. Each event turns its activation id into a
 * serial using maps filled from the port's license files, and the serial names the feature.
 * Check-out opens a session keyed by serial, user and workstation, and the other three events
 * close it by that key. get() adds product names and reports activation ids that still have no
 * serial.
 */
package project.logreader.esprit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.Port;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;

public class EspritLogReader extends AbstractSessionTrackingLogReader {

    private final static Logger logger = LoggerFactory.getLogger(EspritLogReader.class);

    static final String PREFIX  = "(\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2})";
    static final String SUFFIX  = "\r?$";
    /**
     * After the timestamp, the groups are a token, the digits after the second hyphen of the
     * number run just before the event word (the activation id), and the user@workstation token.
     * The suffix lets lines that end in a carriage return still match.
     */
    static final String OUT     = "\\s+(\\S+)\\s+.*\\d+-\\d+-(\\d+)\\s+CHECK-OUT\\s+(\\S+)";
    static final String IN      = "\\s+(\\S+)\\s+.*\\d+-\\d+-(\\d+)\\s+CHECKIN\\s+(\\S+)";
    static final String FREE    = "\\s+(\\S+)\\s+.*\\d+-\\d+-(\\d+)\\s+FREE\\s+(\\S+)";
    static final String RECLAIM = "\\s+(\\S+)\\s+.*\\d+-\\d+-(\\d+)\\s+AUTO-RECLAIM\\s+(\\S+)";

    static final Pattern checkOutPattern  = Pattern.compile(PREFIX + OUT + SUFFIX);
    static final Pattern checkInPattern   = Pattern.compile(PREFIX + IN + SUFFIX);
    static final Pattern reclaimPattern   = Pattern.compile(PREFIX + RECLAIM + SUFFIX);
    static final Pattern freePattern      = Pattern.compile(PREFIX + FREE + SUFFIX);

    private static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    static final Pattern LICENSE_INFO_REGEX = Pattern.compile("General\\s+Name: (\\S+)" +
            "\\s+Product: (.+)" +
            "\\s+Serial Number: (\\S+)" +
            "\\s+Activation Id: (\\d+)", Pattern.MULTILINE);

    /**
     * The two lookup maps only grow, through reloadLicenseInfo. unmapped keeps each unresolved
     * activation id with the time of its latest event.
     */
    private final Map<String, String> activationToSerial = new HashMap<>();
    private final Map<String, String> serialToName  = new HashMap<>();
    private final Map<String,LocalDateTime>  unmapped  = new HashMap<>();

    public EspritLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        initializeSessions();
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        runIfMatches(line, checkOutPattern,  log, this::checkOut);
        runIfMatches(line, checkInPattern,   log, this::checkIn);
        runIfMatches(line, reclaimPattern,   log, this::checkIn);
        runIfMatches(line, freePattern,      log, this::checkIn);
    }

    private String checkOut(List<String> line) {
        // Indexes follow the groups: 0 timestamp, 2 activation id, 3 user@workstation. A malformed
        // timestamp throws DateTimeParseException, which nothing here catches.
        LocalDateTime time = time(line.get(0).trim());
        String activationId = line.get(2).trim();
        String feature = findSerial(activationId, time);
        String[] userAtWorkstation = line.get(3).trim().split("@");
        String user = userAtWorkstation[0];
        String workstation = userAtWorkstation[1];

        // Every event overwrites the feature's total with the fixed value -99.
        totals.put(feature, -99);

        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        // A repeat check-out by the same user on the same workstation replaces the earlier session
        // and its start time.
        String id = getSessionID(feature, user, workstation);
        users.put(id, new Session(id, user, workstation, feature, time));

        return take(user, workstation, time, feature);
    }

    // Maps an activation id to its serial, reloading the license files if unknown
    private String findSerial(String activationId, LocalDateTime entryTime) {
        // A known id returns at once. An unknown id rereads every license file of the parent port;
        // if it is still unknown, its time is recorded and the raw activation id is returned as
        // the feature name.
        String serial = getAlreadyMapped(activationId);
        if (serial!= null) {
            return serial;
        }
        Port port = logFileConfig.getParentPort();
        reloadLicenseInfo(port.getLicenseFiles());
        serial = getAlreadyMapped(activationId);
        if (serial!= null) {
            return serial;
        }
        unmapped.put(activationId,entryTime);
        return activationId;
    }

    private String getAlreadyMapped(String activationId) {
        String serial = activationToSerial.get(activationId);
        if (serial != null) {
            // Found ids are removed from unmapped here, so an id that resolves after an earlier
            // miss stops being reported.
            unmapped.remove(activationId);
            return serial;
        }
        return null;
    }

    private void reloadLicenseInfo(List<File> licenseFiles) {
        for (File licenseFile : licenseFiles) {
            try {
                // Each file is read whole with the platform default charset; a read failure is
                // logged and the loop goes on to the next file.
                String licenseInfo = FileUtils.readFileToString(licenseFile, Charset.defaultCharset());
                int pos = 0;
                Matcher matcher = LICENSE_INFO_REGEX.matcher(licenseInfo);
                while (matcher.find(pos)) {
                    String name         = matcher.group(1).trim();
                    String product      = matcher.group(2).trim();
                    String serial       = matcher.group(3).trim();
                    String activationid = matcher.group(4).trim();
                    // Example: "ESPRIT(4)" becomes "ESPRIT". The name is only logged; serialToName
                    // stores the product text.
                    if (name.contains("(")) {
                        name = name.substring(0,name.lastIndexOf('('));
                    }
                    logger.debug(String.format("License Info Name: %s Product: %s Serial: %s Activation Id: %s ", name, product, serial, activationid));
                    activationToSerial.put(activationid,serial);
                    serialToName.put(serial,product);
                    unmapped.remove(activationid);
                    pos = matcher.end();
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public Server get() {
        Server server = super.get();
        // Feature names are serials, or raw activation ids when unresolved, so only serials found
        // in license files get a product name.
        server.getFeatures().forEach(this::updateProductName);

        if (!unmapped.isEmpty()) {
            // If no mapping has loaded at all, every unmapped id is reported; otherwise only ids
            // whose latest event fell on today's date. Example: {"11": yesterday, "22": today}
            // with mappings present gives "Unmapped Activation ID 22".
            if (activationToSerial.isEmpty()) {
                server.setStatus("Unmapped Activation ID " + String.join(",", unmapped.keySet()));
            }
            else {
                // Only report activation ids seen unmapped today
                LocalDate today = LocalDate.now();
                List<String> recentlyUsed = unmapped.entrySet().stream()
                        .filter( e -> Objects.equals(e.getValue().toLocalDate(), today) )
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                if (!recentlyUsed.isEmpty()) {
                    server.setStatus("Unmapped Activation ID " + String.join(",", recentlyUsed));
                }
            }
        }

        return server;
    }

    private void updateProductName(Feature feature) {
        String serial = feature.getName();
        String name = serialToName.get(serial);
        if (name!=null) {
            feature.setProductName(name);
        }
    }

    private String getSessionID(String feature, String user, String workstation) {
        return String.join("|", feature, user, workstation);
    }

    /**
     * Check-in, auto-reclaim and free events all end here and close the session under the
     * serial|user|workstation key that checkOut used.
     */
    private String checkIn(List<String> line) {
        LocalDateTime time = time(line.get(0).trim());
        String activationId = line.get(2).trim();
        String feature = findSerial(activationId, time);
        String[] userAtWorkstation = line.get(3).trim().split("@");
        String user = userAtWorkstation[0];
        String workstation = userAtWorkstation[1];
        totals.put(feature, -99);

        return checkIn(time, user, getSessionID(feature, user, workstation), feature);
    }

    private LocalDateTime time(String s) {
        return LocalDateTime.parse(s,dateTimeFormat);
    }

}
