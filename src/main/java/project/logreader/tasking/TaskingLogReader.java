/*
 * Turns TASKING license server log lines into denial events by pairing each denial with the
 * Connect line just before it. A Connect line only stores its user, workstation, license key and
 * feature in lastUser. The next denial handler reads that state, checks that it refers to the same
 * key or the same user and workstation, and reports a deny with the feature cut to ten characters.
 * Lines must therefore arrive in log order, and one reader instance carries state across calls.
 */
package project.logreader.tasking;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

public class TaskingLogReader extends AbstractTransformerLogReader {
    private static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Logger logger = LoggerFactory.getLogger(TaskingLogReader.class);

    /**
     * Captures the timestamp and skips an optional bracketed hex token before the message.
     */
    static final String PREFIX = "(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}) (?:\\[[a-fA-F0-9]+\\] )?";
    /**
     * Allows a trailing carriage return so lines ending in CRLF still match.
     */
    static final String SUFFIX = "\r?$";
    /**
     * Groups after the timestamp are the address, user/workstation, license key, and the feature
     * after the dash.
     */
    static final String CONNECT = "Connect from (\\S+) \\((\\S+)\\) key (\\S+) - (\\S+)";
    static final String VALID = "Valid floating license (\\S+) - (\\S+) ID:(\\S+)";
    static final String NOVALID = "No valid license for floating license key (\\S+), (.+).";
    static final String DETACH = "License (\\S+) detached from ID:(\\S+)";
    static final String DENYRULE = "License (\\S+) for (\\S+) \\((\\S+)\\) denied due to '([^']+)' rule";
    static final String DENIED = "License for (\\S+) \\((\\S+)\\) denied due to access list";
    static final String NOFREESEAT = "No free seat for floating license key (\\S+)";

    static final Pattern connectPattern = Pattern.compile(PREFIX + CONNECT + SUFFIX);
    static final Pattern validLicensePattern = Pattern.compile(PREFIX + VALID + SUFFIX);
    static final Pattern noValidLicensePattern = Pattern.compile(PREFIX + NOVALID + SUFFIX);
    static final Pattern detachedPattern = Pattern.compile(PREFIX + DETACH + SUFFIX);
    static final Pattern deniedPattern = Pattern.compile(PREFIX + DENIED + SUFFIX);
    static final Pattern denyRulePattern = Pattern.compile(PREFIX + DENYRULE + SUFFIX);
    static final Pattern noFreeSeatPattern = Pattern.compile(PREFIX + NOFREESEAT + SUFFIX);

    public TaskingLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);

        // Uses "TASKING" when vendor is still null after the superclass constructor.
        if(vendor == null)
            vendor = "TASKING";
    }

    /**
     * Pending Connect data; null before the first Connect line and after a key-matched handler has
     * consumed it.
     */
    private LastUser lastUser;

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // The message texts differ, so each line reaches at most one handler; order matters only
        // across lines, since a Connect line must precede the denial it explains.
        runIfMatches(line, connectPattern, log, this::captureUser);
        runIfMatches(line, noValidLicensePattern, log, this::denial);
        runIfMatches(line, deniedPattern, log, this::aclDenial);
        runIfMatches(line, denyRulePattern, log, this::denyRuleDenial);
        runIfMatches(line, noFreeSeatPattern, log, this::denied);
    }

    private String doIfLicenseIDMatching(String licenseID, Function<LastUser, String> function) {
        // lastUser is cleared before the comparison, so a Connect line is used at most once
        // whether or not the key matches.
        LastUser user = lastUser;
        lastUser = null;
        if (licenseID.equals(user.licenseID)) {
            return function.apply(user);
        } else {
            logger.warn("License ID didn't match the value from previous Connect line - " + user);
            return null;
        }
    }

    private String checkOut(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String licenseID = line.get(1);
        String feature = line.get(2);
        String sessionID = line.get(3);
        return doIfLicenseIDMatching(licenseID, u -> take(u.user, u.workstation, time, shorten(u.feature)));
    }

    private String checkIn(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String licenseID = line.get(1);
        String sessionID = line.get(2);
        return doIfLicenseIDMatching(licenseID, u -> release(u.user, u.workstation, time, shorten(u.feature)));
    }

    private String denial(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String licenseID = line.get(1);
        String reason = line.get(2);

        // Returns an empty string, not null, when no Connect line is pending.
        if (lastUser == null) {
            // there was no preceding Connect from line
            return "";
        }

        // The reason "license count exceeded" is reported with the four-argument deny; any other
        // reason text is passed to the five-argument deny.
        return doIfLicenseIDMatching(licenseID, u -> "license count exceeded".equals(reason) ?
                        deny(u.user, u.workstation, time, shorten(u.feature)) : deny(u.user, u.workstation, time, shorten(u.feature), reason));
    }

    private String aclDenial(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String ip = line.get(1);
        String userAtWorkstation = line.get(2);
        // Splits at the first slash, e.g. "user1/host1" gives user "user1" and workstation
        // "host1"; a value without a slash makes substring throw.
        int delimiter = userAtWorkstation.indexOf('/');
        String user = userAtWorkstation.substring(0, delimiter);
        String workstation = userAtWorkstation.substring(delimiter + 1);

        if (lastUser == null) {
            // there was no preceding Connect from line
            return "";
        }

        // Unlike the key-matched handlers, this check leaves lastUser in place, so the same
        // Connect data can still serve a later line.
        if (lastUser.user.equals(user) && lastUser.workstation.equals(workstation)) {
            return deny(user, workstation, time, shorten(lastUser.feature), "(denied due to access list (-53,0))");
        }
        logger.warn("User/Workstation of denial didn't match last connect line " + userAtWorkstation);
        return null;
    }

    private String denyRuleDenial(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String licenseID = line.get(1);
        String ip = line.get(2);
        String userAtWorkstation = line.get(3);
        int delimiter = userAtWorkstation.indexOf('/');
        String user = userAtWorkstation.substring(0, delimiter);
        String workstation = userAtWorkstation.substring(delimiter + 1);

        if (lastUser == null) {
            // there was no preceding Connect from line
            return "";
        }

        // Matched by user and workstation from the line against the pending Connect data; a
        // mismatch logs a warning and yields null.
        if (lastUser.user.equals(user) && lastUser.workstation.equals(workstation)) {
            return deny(user, workstation, time, shorten(lastUser.feature), "(denied due to 'deny' rule)");
        }
        logger.warn("User/Workstation of denial didn't match last connect line " + userAtWorkstation);
        return null;
    }

    private String denied(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String licenseID = line.get(1);
        // The key is checked against the pending Connect data through doIfLicenseIDMatching, which
        // also clears it.
        String reason = "No free seat";

        if (lastUser == null) {
            // there was no preceding Connect from line
            return "";
        }

        return doIfLicenseIDMatching(licenseID, u -> deny(u.user, u.workstation, time, shorten(u.feature), reason));
    }

    private String shorten(String feature) {
        // Keeps the first ten characters, e.g. "abcdefghijkl" becomes "abcdefghij"; a feature
        // shorter than ten characters is kept whole.
        return feature.substring(0, Math.min(10, feature.length()));
    }

    private String captureUser(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0), dateTimeFormat);
        String ip = line.get(1);
        String userAtWorkstation = line.get(2);
        int delimiter = userAtWorkstation.indexOf('/');
        String user = userAtWorkstation.substring(0, delimiter);
        String workstation = userAtWorkstation.substring(delimiter + 1);
        // Index 3 is the key later compared by doIfLicenseIDMatching, and index 4 the feature that
        // is shortened when a denial is reported.
        String licenseID = line.get(3);
        String feature = line.get(4);
        // Overwrites any pending Connect data that no later line consumed.
        lastUser = new LastUser(user, workstation, licenseID, feature);
        return null;
    }
}
