/*
 * Turns "FLS" checkout and check-in lines from a Sparx Pro license log into license events while
 * tracking open sessions per feature in the inherited usage map. Checkout stores a Session under
 * the feature and license key. Check-in lines carry no user, so the user is looked up from that
 * stored session before the inherited checkIn is called.
 */
package project.logreader.sparx;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class SparxProLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(SparxProLogReader.class);
    private static final DateTimeFormatter sparxDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The user= field is split at its backslash: the text before it is read as the workstation and
     * the text after it as the user.
     */
    static final Pattern checkOutPattern = Pattern.compile("(.+) \\[INFO]: FLS - CHECKOUT SUCCESS, group=(.+) key=(.+) product=(.+) user=(.+)\\\\(.+), (.+)");
    static final Pattern checkInPattern = Pattern.compile("(.+) \\[INFO]: FLS - CHECKIN SUCCESS, group=(.+) key=(.+) product=(.+)");

    private String defaultProduct;

    public SparxProLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        initializeSessions();
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        runIfMatches(line, checkOutPattern, log, this::checkOut);
        runIfMatches(line, checkInPattern, log, this::checkIn);
    }

    private String deny(List<String> line) {
        LocalDateTime time = time(line.get(0).trim());
        String user = line.get(1).trim();
        String licenseID = line.get(2).trim();
        String sessionID = line.get(3).trim();
        String feature = line.get(4).trim();
        String workstation = line.get(5).trim();
        String error = line.get(7).trim();

        return deny(user, workstation, time, feature, error);
    }

    private String checkOut(List<String> line) {
        LocalDateTime time = time(line.get(0).trim());
        // Index 1 is the group= value and index 2 the key= value, which keys the stored session.
        String flsSessionID = line.get(1).trim();
        String licenseID = line.get(2).trim();
        String feature = line.get(3).trim();
        String workstation = line.get(4).trim();
        String user = line.get(5).trim();
        // Creates the feature's session map on first use; a repeated license key replaces the
        // earlier session.
        usage.putIfAbsent(feature, new HashMap<>());
        Map<String, Session> users = usage.get(feature);
        users.put(licenseID, new Session(licenseID, user, workstation, feature, time));
        return take(user, workstation, time, feature);
    }

    private String checkIn(List<String> line) {
        LocalDateTime time = time(line.get(0).trim());
        String flsSessionID = line.get(1).trim();
        String licenseID = line.get(2).trim();
        String feature = line.get(3).trim();
        // A check-in for an unknown feature or license key only logs a warning and yields null
        // instead of the inherited checkIn result.
        Map<String, Session> featureSessions = usage.get(feature);
        if (featureSessions != null) {
            Session session = featureSessions.get(licenseID);
            if (session != null) {
                return checkIn(time, session.user, licenseID, feature);
            }
            logger.warn("No open sessions for license key " + licenseID);
        } else {
            logger.warn("No open sessions for feature " + feature);
        }
        return null;
    }

    private LocalDateTime time(String s) {
        // Throws DateTimeParseException for a timestamp not in yyyy-MM-dd HH:mm:ss form.
        return LocalDateTime.parse(s, sparxDateFormat);
    }

}
