/*
 * Keeps track of open licence sessions per feature, using log lines parsed by a subclass, and
 * turns them into a Server snapshot. A subclass's parseLine fills usage when a session starts and
 * calls checkIn when it ends, and checkIn produces the "IN" line through release.
 * initializeSessions replays the file up to file_pointer with a discarding consumer, so sessions
 * opened before the current read position are rebuilt without output. The initializing flag stops
 * event-time and skew checks during that replay. get builds the Server from getUsage, which merges
 * the usage keys into totals and maps each entry to a Feature with its users.
 */
package project.logreader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.input.BoundedReader;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public abstract class AbstractSessionTrackingLogReader extends AbstractTransformerLogReader implements Supplier<Server> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSessionTrackingLogReader.class);
    /**
     * Maps a feature name to its open sessions keyed by session ID; checkIn removes entries and
     * closeAllSessions drains them all.
     */
    protected final Map<String, Map<String, Session>> usage = new HashMap<>();
    /**
     * Maps a feature to its configured total; a null value means no total is known, which
     * createFeature reports as -99.
     */
    protected Map<String, Integer> totals = new HashMap<>();
    /**
     * True only while initializeSessions runs; the isInitializing override exposes it so replayed
     * lines are kept out of event-time and timezone-skew tracking.
     */
    private boolean initializing;

    public AbstractSessionTrackingLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);
    }

    protected void initializeSessions() throws IOException {
        initializing = true;
        if (file.exists()) {
            if (file_pointer > 0) {
                final Charset charset = getSafeCharset();
                // The BoundedReader caps reading at (int) file_pointer characters, so only content
                // before the current read position is replayed.
                try (BufferedReader reader = new BufferedReader(new BoundedReader(new InputStreamReader(new FileInputStream(file), charset), (int) file_pointer))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The empty consumer drops every generated line, so parseLine runs here
                        // only to rebuild usage.
                        parseLine(line.trim(), s -> {
                        });
                    }
                }
            }
        }
        initializing = false;
    }

    @Override
    public boolean isInitializing() {
        return initializing;
    }

    /**
     * Check-in licence and return the log line about check-in
     *
     * @param time
     * @param user
     * @param sessionID
     * @param feature
     * @return
     */
    protected String checkIn(LocalDateTime time, String user, String sessionID, String feature) {
        // Returns "" when the feature has no session map or the session ID is unknown, so callers
        // can append the result without checking it; otherwise the IN line uses the stored
        // workstation and feature but the caller's user.
        Map<String, Session> sessions = usage.get(feature);
        Session removed = null;
        if (sessions != null) {
            removed = sessions.remove(sessionID);
            if (removed == null) {
                logger.warn(String.format("No session found for %s", sessionID));
            } else {
                releasedSession(sessionID, removed);
                // A user mismatch is only logged; the session is still released and the IN line
                // still names the caller's user.
                if (!user.equalsIgnoreCase(removed.user)) {
                    logger.error(String.format("Check in user %s didn't match the session %s for same license ID.", user, removed));
                }
            }
        } else {
            logger.warn(String.format("No sessions tracked for %s yet", feature));
        }
        if (removed == null) {
            return "";
        } else {
            return release(user, removed.workstation, time, removed.feature);
        }
    }

    protected void updateTotals(Properties configuredTotals, String TOTAL_PREFIX) {
        // Every property whose name starts with the prefix names a feature after the prefix, e.g.
        // prefix "total." with "total.CAD=5" gives feature "CAD" a total of 5.
        configuredTotals.stringPropertyNames().stream().filter(p -> p.startsWith(TOTAL_PREFIX)).forEach(p -> updateTotals(p.substring(TOTAL_PREFIX.length()), configuredTotals, TOTAL_PREFIX));
    }

    protected void updateTotals(String feature, Properties configuredTotals, String TOTAL_PREFIX) {
        Integer total = null;
        String configured = configuredTotals.getProperty(TOTAL_PREFIX + feature);
        if (StringUtils.isNotBlank(configured)) {
            // A non-numeric value throws NumberFormatException, which stops the whole stream in
            // the caller.
            total = Integer.valueOf(configured);
        }
        // putIfAbsent keeps an existing non-null total but replaces a null one, such as the null
        // entry getUsage adds, so the first configured value wins.
        totals.putIfAbsent(feature, total);
    }

    /**
     * Hook method: executed when a session is released.
     *
     * @param sessionID
     * @param removed
     */
    protected void releasedSession(String sessionID, Session removed) {

    }

    @Override
    public Server get() {
        Server server = new Server();
        server.setName(getServer());
        server.setPort(getPort());
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("ok");

        List<Feature> features = getUsage();

        server.setFeatures(features);
        return server;
    }

    public List<Feature> getUsage() {
        for (String featureName : usage.keySet()) {
            // Adds features seen only in sessions with a null total, so they are reported (as -99)
            // without overwriting configured totals.
            totals.putIfAbsent(featureName, null);
        }
        List<Feature> features = totals.entrySet().stream().map(this::sessionToFeature).collect(Collectors.toList());
        return features;
    }

    public Integer getTotal(String featureName) {
        return totals.get(featureName);
    }

    public String closeAllSessions() {
        StringBuilder log = new StringBuilder();
        LocalDateTime now = LocalDateTime.now();
        // The sessions are copied into a list first because checkIn removes them from the inner
        // maps, which would break a direct iteration over those maps.
        List<Session> allSessions = usage.values().stream().flatMap(featureSessions -> featureSessions.values().stream()).collect(Collectors.toList());
        allSessions.stream().map(session -> checkIn(now, session.user, session.sessionID, session.feature)).forEach(log::append);
        return log.toString();
    }

    protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = new Feature();
        String featureName = featureTotal.getKey();
        Integer total = featureTotal.getValue();
        feature.setName(featureName);
        feature.setTotal(total == null ? -99 : total);
        feature.setVendor(vendor);
        feature.setLicenseType("Floating");
        return feature;
    }

    protected Map<String, Session> getStringSessionMap(Feature feature) {
        Map<String, Session> sessions;
        sessions = usage.get(feature.getName());
        return sessions;
    }

    protected Feature sessionToFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = createFeature(featureTotal);
        Map<String, Session> sessions = getStringSessionMap(feature);
        // inUse is the session count; users are set only when at least one session exists.
        if (sessions == null || sessions.isEmpty()) {
            feature.setInUse(0);
        } else {
            feature.setInUse(sessions.size());
            List<User> users = sessions.entrySet().stream().map(this::sessionToUser).collect(Collectors.toList());
            feature.setUsers(users);
        }
        return feature;
    }

    protected User sessionToUser(Map.Entry<String, Session> entry) {
        Session session = entry.getValue();
        User user = new User();
        user.setName(session.user);
        user.setWorkstation(session.workstation);
        user.setNumberOfLics(1);
        // Each session counts as one licence with a fixed linger of 3600, and its local start time
        // is converted to UTC milliseconds.
        user.setLingerTime(3600);
        user.setStartTimeUtc(TimeZoneTools.localTimeToUTCms(session.start));
        return user;
    }
}
