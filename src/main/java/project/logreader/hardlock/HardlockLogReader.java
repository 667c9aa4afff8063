/*
 * Turns a license manager's tab-separated log into session tracking for the base reader. Each line
 * is matched against keyword patterns, and the captured fields go to handlers. Those handlers
 * open, close or deny sessions in the shared usage map, or record product totals and expirations.
 * Product names are shortened to aliases, and every total, session and expiration is keyed by that
 * alias. Timestamps are shifted from the configured log zone to the system zone. Aliases are
 * mapped back to full product names only when results are logged or returned.
 */
package project.logreader.hardlock;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.Registry;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;

import tools.TimeZoneTools;

public class HardlockLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(HardlockLogReader.class);
    /**
     * Both datetime formatters come from one builder in the static block, and the order matters
     * there. PRINT is built first, so it prints whole seconds only. PARSE is built after the
     * optional ":SSS" suffix is appended, so it accepts lines with or without milliseconds.
     */
    private static final DateTimeFormatter PARSE_DATETIME_FORMAT;
    private static final DateTimeFormatter PRINT_DATETIME_FORMAT;
    private static final DateTimeFormatter EXPIRE_DATE_FORMAT;
    static final String LOG_TIMEZONE_KEY = "log.timezone";
    static final Pattern readingProduct;
    static final Pattern login;
    static final Pattern logout;
    static final Pattern timeout;
    static final Pattern revoked;
    static final Pattern denied;
    static final Pattern startup;
    /**
     * Keyed by alias. A missing entry means the product is perpetual or was never read.
     */
    final Map<String, LocalDate> expirations = new HashMap<>();
    final Map<String, LocalDate> versions = new HashMap<>();
    /**
     * Maps each alias to the full product name it was derived from in a Reading Product line.
     */
    final Map<String, String> aliases = new HashMap<>();
    /**
     * Log timestamps carry no offset, so they are read as times in this zone.
     */
    private final ZoneId logZone;

    static {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().append(DateTimeFormatter.ofPattern("dd/MM/yy" +
                " HH:mm:ss"));
        PRINT_DATETIME_FORMAT = builder.toFormatter();
        PARSE_DATETIME_FORMAT = builder.appendOptional(DateTimeFormatter.ofPattern(":SSS")).toFormatter();
        EXPIRE_DATE_FORMAT = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
        // Groups in order are date, time, product, total, expiration and bitness. The handlers
        // receive these groups as a list starting at index 0.
        readingProduct = Pattern.compile("Reading Product\t([\\d/]+)\t([\\d:]+)\t([^\t]+)\t(\\d+)\t(\\S+)\t(\\S+).*");
        // The seventh group is the in-use count reported by the license manager. It sits after a
        // number field and an empty field.
        login = Pattern.compile("Login\t([\\d/]+)\t([\\d:]+)\t([^\t]+)\t(\\S+)\t(\\S+)\t(\\S+)\t\\d+\t\t(\\d+).*");
        // The duration group may be empty here, unlike in timeout and revoked. An empty duration
        // sends logout down its most-recent-session branch.
        logout = Pattern.compile("Logout\t([\\d/]+)\t([\\d:]+)\t([^\t]+)\t(\\S+)\t(\\S+)\t(\\S+)\t\\d+\t?([\\d:]*).*");
        timeout = Pattern.compile("Timeout\t([\\d/]+)\t([\\d:]+)\t([^\t]+)\t(\\S+)\t(\\S+)\t(\\S+)\t\\d+\t([\\d:]+).*");
        revoked = Pattern.compile("Revoked\t([\\d/]+)\t([\\d:]+)\t([^\t]+)\t(\\S+)\t(\\S+)\t(\\S+)\t\\d+\t([\\d:]+).*");
        denied = Pattern.compile("Denied\t([\\d/]+)\t([\\d:]+)\t([^\t]+)\t(\\S+)\t(\\S+)\t(\\S+)\t\\d+");
        startup = Pattern.compile("Startup.*");
    }

    public HardlockLogReader(String server, int port, LogFile logFileConfig) throws IOException {
        super(server, port, logFileConfig);
        logZone = resolveLogZone(logFileConfig.getParentPort());
        // logZone is assigned before initializeSessions is called, so any parsing reached from
        // that call converts timestamps with the configured zone.
        initializeSessions();
    }

    /**
     * Resolves the time zone the Hardlock log timestamps are written in, from the
     * {@code log.timezone} property of the port's license manager settings. The log timestamps
     * have no offset, so they are interpreted against this zone. An absent or invalid property
     * falls back to the system default zone.
     */
    private static ZoneId resolveLogZone(Port port) {
        try {
            Properties props = Registry.loadProperties(port.getLMType(), port.getPortAsNumber());
            String configuredZone = props == null ? null : props.getProperty(LOG_TIMEZONE_KEY);
            if (StringUtils.isNotBlank(configuredZone)) {
                // ZoneId.of throws for an unknown id. The catch below then turns that, or any
                // failure to load the properties, into the system default zone.
                ZoneId zone = ZoneId.of(configuredZone.trim());
                logger.info("Hardlock port {}: log timezone set to '{}' (property '{}')", port.getPortAsNumber(), zone, LOG_TIMEZONE_KEY);
                return zone;
            }
        } catch (Exception e) {
            logger.warn("Hardlock: could not resolve timezone property '{}'; using the Broker system timezone.", LOG_TIMEZONE_KEY, e);
        }
        return ZoneId.systemDefault();
    }

    @Override
    public void parseLine(String line, Consumer<String> log) {
        // Every pattern is tried on every line, and each one begins with its own keyword. Revoked
        // and Timeout lines close sessions exactly as Logout lines do.
        runIfMatches(line, startup, log, this::closeAllSessions);
        runIfMatches(line, login, log, this::login);
        runIfMatches(line, logout, log, this::logout);
        runIfMatches(line, denied, log, this::denied);
        runIfMatches(line, readingProduct, log, this::products);
        runIfMatches(line, revoked, log, this::logout);
        runIfMatches(line, timeout, log, this::logout);
    }

    private String closeAllSessions(List<String> line) {
        StringBuilder log = new StringBuilder();
        for (Map<String, Session> featureSessions : usage.values()) {
            for (Session session : featureSessions.values()) {
                String logLine = release(session.user, session.workstation, session.start, session.feature);
                log.append(logLine);
            }
        }
        usage.clear();
        return log.toString();
    }

    private String products(List<String> line) {
        datetime(line);
        String feature = dropVersion(line.get(2));
        // The alias replaces dashes with spaces and is cut to 15 characters. For example,
        // "Abc-Def-Ghi-Jkl-Mno-v2" loses its version to become "Abc-Def-Ghi-Jkl-Mno", then becomes
        // the alias "Abc Def Ghi Jkl". With a 64-bit bitness the alias is "Abc Def Ghi Jkl64".
        String alias = feature.replace('-', ' ').substring(0, Math.min(feature.length(), 15));
        Integer total = Integer.valueOf(line.get(3));
        String expiration = line.get(4);
        String bitness = line.get(5);
        if (bitness != null && bitness.contains("64"))
            alias += "64";
        aliases.put(alias, feature);
        totals.put(alias, total);
        // A later perpetual listing removes any older expiration, so a re-read product does not
        // keep a stale date.
        if (!"<perpetual>".equals(expiration)) {
            LocalDate expire = LocalDate.parse(expiration, EXPIRE_DATE_FORMAT);
            expirations.put(alias, expire);
        } else {
            expirations.remove(alias);
        }
        return null;
    }

    @Override
    public Server get() {
        // The base class builds the result with alias names, and they are replaced with full
        // product names only here.
        Server server = super.get();
        List<Feature> features = server.getFeatures();
        if (features != null)
            features.forEach(this::replaceAliasWithName);
        return server;
    }

    private String login(List<String> line) {
        LocalDateTime time = datetime(line);
        String feature = dropVersion(line.get(2));
        String user = line.get(3);
        String account = line.get(4);
        String workstation = line.get(5);
        int inUse = Integer.parseInt(line.get(6));
        // Records whether the log itself named the 64-bit product, before the name may be
        // redirected below.
        boolean true64bit = feature.endsWith("64");
        // Tracked sessions are counted before this login is added. So if 3 are tracked and the log
        // reports in-use 3, this login would make 4, which is more than the license manager
        // reports.
        if (totalUsageOf(feature) >= inUse && inUse > 1) {
            logger.warn("Tracked usage goes above the in-use reported by LM: " + String.join("\t", line));
        }
        if (!feature.endsWith("64")) {
            // A login on the plain product is moved to its "64" pool when that product has no
            // total, when it is expired, or when in-use exceeds its total. For example, a total of
            // 5 with in-use 6 turns "X" into "X64".
            Integer total = totals.get(feature);
            if (total == null || inUse > total || expired(feature))
                feature += "64";
            if (!totals.containsKey(feature)) {
                logger.error(String.format("No totals found for feature %s port %s", feature, port));
            }
        }
        StringBuilder log = new StringBuilder();
        Map<String, Session> users = usage.computeIfAbsent(feature, f -> new HashMap<>());
        // An in-use count of 1 means this is the only checkout the license manager knows of, so
        // every tracked session for the product is stale and is released first.
        if (inUse == 1 && users.size() > 0) {
            logger.info("in-use = 1. Releasing all sessions of " + feature);
            for (Session session : users.values()) {
                logger.debug("Release " + session);
                log.append(release(session.user, session.workstation, session.start, session.feature));
            }
            users.clear();
            if (!feature.endsWith("64")) {
                Map<String, Session> sixty4bitSessions = usage.get(feature + "64");
                if (sixty4bitSessions != null) {
                    // Redirected plain sessions in the 64 pool are also stale. Their ids are
                    // collected first and removed after the loop, so the map is not changed while
                    // its values are being iterated.
                    List<String> sessionIdToRemove = new ArrayList<>();
                    for (Session session : sixty4bitSessions.values()) {
                        if (session instanceof HardlockSession && !((HardlockSession) session).true64bit) {
                            logger.debug("Release " + session);
                            log.append(release(session.user, session.workstation, session.start, session.feature));
                            sessionIdToRemove.add(session.sessionID);
                        }
                    }
                    for (String sessionId : sessionIdToRemove) {
                        sixty4bitSessions.remove(sessionId);
                    }
                }
            }
        }
        int duplicateSessionNum = 0;
        String sessionID;
        // Two logins with the same second, product, user and workstation get the suffixes "#0",
        // "#1" and so on, taking the first free one.
        do {
            sessionID = getSessionID(time, feature, user, workstation, "#" + duplicateSessionNum++);
        } while (users.containsKey(sessionID));
        HardlockSession session = new HardlockSession(sessionID, user, workstation, feature, time);
        session.true64bit = true64bit;
        users.put(sessionID, session);
        log.append(take(user, workstation, time, feature));
        return log.toString();
    }

    private boolean expired(String feature) {
        LocalDate localDate = expirations.get(feature);
        // A product with no recorded date never counts as expired. One that expires today is still
        // valid until tomorrow.
        return localDate != null && localDate.isBefore(LocalDate.now());
    }

    private int totalUsageOf(String feature) {
        int total = 0;
        if (usage.containsKey(feature)) {
            total += usage.get(feature).size();
        }
        // The 64 pool is added to the total only for plain products, since plain logins may have
        // been redirected into it.
        if (!feature.endsWith("64")) {
            if (usage.containsKey(feature + "64")) {
                total += usage.get(feature + "64").size();
            }
        }
        return total;
    }

    private String getSessionID(LocalDateTime time, String feature, String user, String workstation, String dup) {
        // The time is printed without milliseconds. Because datetime also drops nanos, a start
        // computed at logout can rebuild the exact id that was stored at login.
        return String.join("|", PRINT_DATETIME_FORMAT.format(time), feature, user, workstation, dup);
    }

    private String logout(List<String> line) {
        LocalDateTime logoutTime = datetime(line);
        String feature = dropVersion(line.get(2));
        String user = line.get(3);
        String account = line.get(4);
        String workstation = line.get(5);
        String durationString = line.get(6);
        String log = logout(logoutTime, feature, user, workstation, durationString, false);
        // A plain-product logout first tries its own pool. If that closes nothing, it retries the
        // "64" pool with skipReal64bit set, which in the empty-duration branch keeps it from
        // closing sessions that were logged as 64-bit.
        if (StringUtils.isBlank(log) && !feature.endsWith("64")) {
            logger.debug("No 32-bit matching sessions, trying to close 64-bit");
            log = logout(logoutTime, feature + "64", user, workstation, durationString, true);
        }
        if (StringUtils.isBlank(log)) {
            logger.warn("Failed to close a session matching by session duration for " + line);
        }
        return log;
    }

    private String logout(LocalDateTime logoutTime, String feature, String user, String workstation, String durationString,
                          boolean skipReal64bit) {
        String log = null;
        if (StringUtils.isNotBlank(durationString)) {
            // Expects exactly three colon-separated numbers, hours:minutes:seconds.
            String[] parts = durationString.split(":");
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            int seconds = Integer.parseInt(parts[2]);
            Function<Integer, String> checkInRef = adj -> tryToCheckIn(logoutTime, feature, user, workstation, hours, minutes, seconds, adj);
            // The start is rebuilt as logout time minus duration. It is tried as is, then one
            // second later, then one second earlier, to absorb rounding. A duration of "1:02:03"
            // at 10:00:00 tries start times of 08:57:57, 08:57:58 and 08:57:56.
            log = repeatWhileNull(checkInRef, 0, 1, -1);
        } else {
            logger.debug("Duration is empty, closing the most recent session");
            Map<String, Session> sessions = usage.get(feature);
            if (sessions == null)
                return null;
            List<Session> candidates = new ArrayList<>();
            for (Map.Entry<String, Session> entry : sessions.entrySet()) {
                String sessionId = entry.getKey();
                HardlockSession session = (HardlockSession) entry.getValue();
                // User and workstation are matched case-insensitively. Every session in usage is
                // assumed to be a HardlockSession.
                if (session.user.equalsIgnoreCase(user) && session.workstation.equalsIgnoreCase(workstation)) {
                    if (!session.true64bit || !skipReal64bit) {
                        candidates.add(session);
                    }
                }
            }
            if (candidates.size() > 1) {
                logger.debug("Multiple sessions are candidates to close, using the most recent");
                candidates.sort(Comparator.comparing(Session::getStart).reversed());
            }
            if (candidates.size() > 0) {
                Session session2close = candidates.get(0);
                log = checkIn(logoutTime, user, session2close.sessionID, feature);
            }
        }
        return log;
    }

    /**
     * Applies each adjustment in order and stops at the first non-blank result. If all of them
     * fail, it returns the last result, which may be null or blank.
     */
    private String repeatWhileNull(Function<Integer, String> checkInRef, int... adjustment) {
        int i = 0;
        String log;
        do {
            log = checkInRef.apply(adjustment[i++]);
        } while (StringUtils.isBlank(log) && i < adjustment.length);
        return log;
    }

    private String tryToCheckIn(LocalDateTime logoutTime, String feature, String user, String workstation, int hours,
                                int minutes, int seconds, int adjustSeconds) {
        seconds += adjustSeconds;
        Duration sessionDuration = Duration.ofHours(hours).plusMinutes(minutes).plusSeconds(seconds);
        LocalDateTime sessionStart = logoutTime.minus(sessionDuration);
        // Only the "#0" id is tried. releasedSession moves duplicates down after each release, so
        // the next duplicate becomes reachable under "#0".
        String sessionID = getSessionID(sessionStart, feature, user, workstation, "#0");
        String logMessage = checkIn(logoutTime, user, sessionID, feature);
        return logMessage;
    }

    @Override
    protected void releasedSession(String sessionID, Session removed) {
        // Strips the "|#n" suffix so that the ids of the other duplicates can be rebuilt.
        int pos = sessionID.lastIndexOf("|#");
        String sessionIDPrefix = sessionID.substring(0, pos);
        int duplicateIndex = 1;
        String previousID = sessionID;
        Map<String, Session> sessions = usage.get(removed.feature);
        if (sessions == null)
            return;
        Session duplicate;
        // Moves each later duplicate down one slot until a gap is found. For example, releasing
        // "#0" while "#1" and "#2" exist moves "#1" to "#0" and "#2" to "#1".
        do {
            String duplicateID = sessionIDPrefix + "|#" + duplicateIndex;
            duplicate = sessions.remove(duplicateID);
            if (duplicate != null) {
                HardlockSession newSession = new HardlockSession(previousID, duplicate.user, duplicate.workstation,
                        duplicate.feature, duplicate.start);
                newSession.true64bit = ((HardlockSession) duplicate).true64bit;
                sessions.put(previousID, newSession);
                previousID = duplicateID;
                ++duplicateIndex;
            }
        } while (duplicate != null);
    }

    private void replaceAliasWithName(Feature f) {
        String alias = f.getName();
        String name = aliases.getOrDefault(alias, alias);
        f.setName(name);
    }

    private String denied(List<String> line) {
        LocalDateTime time = datetime(line);
        String feature = dropVersion(line.get(2));
        String user = line.get(3);
        String account = line.get(4);
        String workstation = line.get(5);
        // A denial is reported only for products whose total is known. Otherwise the line yields
        // an empty string.
        if (totals.containsKey(feature))
            return deny(user, workstation, time, feature);
        return "";
    }

    private String dropVersion(String featureName) {
        int position = featureName.lastIndexOf("-v");
        // A position of 0 is ignored, so a name that starts with "-v" is kept whole. For example,
        // "CAD-v10" becomes "CAD".
        if (position > 0) {
            featureName = featureName.substring(0, position);
        }
        return featureName;
    }

    private LocalDateTime datetime(List<String> line) {
        LocalDateTime time = LocalDateTime.parse(line.get(0) + " " + line.get(1), PARSE_DATETIME_FORMAT);
        // Milliseconds are dropped so that timestamps stay at whole seconds, which session ids
        // depend on.
        time = time.withNano(0);
        return toBrokerZone(time);
    }

    /**
     * Converts a timestamp read from the Hardlock log, which carries no offset, from the
     * configured log time zone to the equivalent local time in the system default zone.
     */
    private LocalDateTime toBrokerZone(LocalDateTime logTime) {
        // For example, with a log zone of UTC and a system zone at UTC+2, a log time of 10:00
        // becomes 12:00.
        return logTime.atZone(logZone).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    @Override
    public List<Feature> getUsage() {
        List<Feature> usage = super.getUsage();
        for (Feature feature : usage) {
            // Expirations are keyed by alias, so this lookup works on the names returned by the
            // base class. The date's midnight in the log zone is passed to TimeZoneTools and
            // stored as a string.
            LocalDate expiration = expirations.get(feature.getName());
            if (expiration != null) {
                LocalDateTime time = expiration.atStartOfDay();
                long ms = TimeZoneTools.localTimeToUTCms(time, logZone);
                feature.setExpDateUtc(String.valueOf(ms));
            }
        }
        return usage;
    }

    @Override
    protected String log(String user, String workstation, LocalDateTime dateTime, String action, String feature,
                         String error) {
        // Written log entries show the full product name rather than the alias, and they carry the
        // vendor.
        feature = aliases.getOrDefault(feature, feature);
        return log(user, workstation, dateTime, action, feature, vendor, error);
    }

    public static void main(String[] args) throws Exception {
        StringBuilder genericLog = new StringBuilder();
        String path = "C:\\logs\\Hardlock\\server01_PxLmServ.log";
        LogFile log = new LogFile(path, new Port(new LicenseServer("localhost"), "Hardlock", null, null, null, "2323"));
        // This anonymous subclass sends every parsed line's output into genericLog instead of the
        // caller's consumer. The server XML that results is then printed.
        HardlockLogReader logReader = new HardlockLogReader("localhost", 2323, log) {
            @Override
            public void parseLine(String line, Consumer<String> log) {
                super.parseLine(line, genericLog::append);
            }
        };
        Server server = logReader.get();
        System.out.println(server.toXML());
    }
}
