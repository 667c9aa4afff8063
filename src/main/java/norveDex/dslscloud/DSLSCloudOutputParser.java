/*
 * Converts the license manager's text listing into server XML. Lines starting with '|' open a new
 * feature row; later lines that fully match usagePattern become users of the most recent row, and
 * lines before the first row are ignored. Every usage line also bumps a counter in one map keyed
 * by SessionKey, shared by all rows. After parsing, postProcess reconciles each feature's session
 * total with its reported in-use count, using that map as a last resort, and the features are
 * attached to a Server built from the port.
 */
package norveDex.dslscloud;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class DSLSCloudOutputParser implements CommandResultTransformer {
    private static final Logger log = LoggerFactory.getLogger(DSLSCloudOutputParser.class);
    final static DateTimeFormatter timeFormat =
            DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Group 1 is the user, 2 the workstation, 3 the grant time in timeFormat, and the optional
     * group 4 a license count, so a line ending in 'using 3 licenses' yields three licenses.
     */
    final static Pattern usagePattern =
            Pattern.compile("(\\S+) on (\\S+).*, granted on ([\\d\\-\\w]+ [\\d:]+)(?: using (\\d+) licenses.*)?");
    private final Port port;

    public DSLSCloudOutputParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(in, "\n");

        List<Feature> features = new ArrayList<>();
        Map<SessionKey, AtomicInteger> duplicateSessionCounter = new HashMap<>();
        Set<SessionKey> sessionsOfFeature = new HashSet<>();
        Feature feature = null;

        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            if (line.startsWith("|")) {
                String[] parts = line.split("\\|");
                // Splitting on '|' leaves an empty element 0 because the line starts with the
                // delimiter, so the name lands at index 1; rows with fewer than 10 parts are
                // skipped without ending the current feature.
                if (parts.length < 10) {
                    continue;
                }
                feature = newFeature(parts);
                features.add(feature);

                sessionsOfFeature = new HashSet<>();
            } else if (feature != null) {
                Matcher matcher = usagePattern.matcher(line);
                if (matcher.matches()) {
                    User u = newUser(matcher);

                    SessionKey key = new SessionKey(u, feature);
                    // Keys include the feature name, so the same session listed under two rows
                    // with the same feature name shares one counter.
                    if (!sessionsOfFeature.contains(key)) {
                        AtomicInteger counter =
                                duplicateSessionCounter.computeIfAbsent(key,
                                        k -> new AtomicInteger(0));
                        counter.incrementAndGet();
                    }

                    feature.add(u);
                }
            }
        }

        // Post-processing runs in list order, and removeDuplicateUsageByFeatureName decrements the
        // shared counters, so an earlier feature can change what a later one with the same name
        // keeps.
        features.forEach(f -> postProcess(f, duplicateSessionCounter));

        Server server = Server.fromPort(port);
        server.setFeatures(features);
        return server.toXML();
    }

    private void postProcess(Feature feature, Map<SessionKey, AtomicInteger> duplicateSessionCounter) {
        if (feature.getUsers() == null) {
            return;
        }
        if (feature.getUsers().isEmpty()) {
            return;
        }
        // The untouched user list is saved so it can be restored if no step brings the session
        // total down to the reported in-use count.
        ArrayList<User> backup = new ArrayList<>(feature.getUsers());

        // Each step runs only while the session total still exceeds the reported in-use value,
        // ending with the duplicate-counter filter; if an excess remains after all of them, the
        // original users come back.
        if (feature.countInUseBySessions() > feature.getInUse()) {
            feature.mergeUniqueSessions();
            if (feature.countInUseBySessions() > feature.getInUse()) {
                feature.mergeByStartTime();
                if (feature.countInUseBySessions() > feature.getInUse()) {
                    feature.mergeByUserWorkstation();
                    if (feature.countInUseBySessions() > feature.getInUse()) {
                        removeDuplicateUsageByFeatureName(feature, duplicateSessionCounter);
                        if (feature.countInUseBySessions() > feature.getInUse()) {
                            feature.setUsers(backup);
                        }
                    }
                }
            }
        }

        // post checks on sanity
        int sum = feature.countInUseBySessions();
        // Example: total 5, reported in-use 2, sessions still summing to 4 after the backup is
        // restored; total stays 5 and in-use is overwritten with 4 after a warning. The computed
        // sum always wins over both reported values.
        if (sum > feature.getTotal()) {
            log.warn(String.format("Calculated in-use (%s) is greater than total (%s) for %s",
                    sum, feature.getTotal(), feature.getName()));
            feature.setTotal(sum);
        }
        if (sum != feature.getInUse()) {
            log.warn(String.format("Calculated in-use (%s) doesn't reported value (%s) for %s",
                    sum, feature.getInUse(), feature.getName()));
            feature.setInUse(sum);
        }

    }


    /**
     * Tries to remove duplicated sessions. A session is identified by feature name,
     * user name, workstation and start time. While the counter of such a session is
     * greater than one, the user is dropped and the counter decremented; otherwise
     * the user is kept.
     *
     * @param feature feature bean to filter
     * @param duplicateSessionCounter number of occurrences per session
     */
    private void removeDuplicateUsageByFeatureName(Feature feature, Map<SessionKey, AtomicInteger> duplicateSessionCounter) {
        List<User> filtered = new ArrayList<>();
        for(User user : feature.getUsers()) {
            SessionKey key = new SessionKey(user, feature);
            AtomicInteger counter = duplicateSessionCounter.get(key);
            // Example: a key seen three times has a counter of 3; the first two matching users are
            // dropped (3 to 2 to 1) and the third is kept. A user whose key is not in the map is
            // always kept.
            if(counter == null || counter.get() <= 1) {
                // ok to add this user
                filtered.add(user);
            } else {
                log.trace("Session duplicate removed" + user);
                // refuse to add this user again
                counter.decrementAndGet();
            }
        }
        feature.setUsers(filtered);
    }

    private User newUser(final Matcher matcher) {
        String name = matcher.group(1);
        String workstation = matcher.group(2);
        // timeFormat uses English month abbreviations, so parsing does not depend on the default
        // locale; an unparseable time throws out of transform.
        LocalDateTime startTime = LocalDateTime.parse(matcher.group(3), timeFormat);

        User user = new User();
        user.setName(name);
        user.setWorkstation(workstation);
        user.setStartTime(startTime);
        // One license is the default when the line has no license-count part.
        user.setNumberOfLics(1);

        String licNrGroup = matcher.group(4);
        if (licNrGroup != null) {
            int licNumber = Integer.parseInt(licNrGroup);
            user.setNumberOfLics(licNumber);
        }
        return user;
    }

    private Feature newFeature(String[] parts) {
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        // A date in column 3 means an extra max-release column is present, which shifts every
        // later column right by one; for example the license count is read from index 6 instead of
        // 5.
        boolean hasMaxRelease = isDate(parts[3]);

        int versionIndex = 2;
        int maxReleaseIndex = hasMaxRelease ? 3 : -1;
        int modelIndex = hasMaxRelease ? 4 : 3;
        int typeIndex = hasMaxRelease ? 5 : 4;
        int numberIndex = hasMaxRelease ? 6 : 5;
        int inUseIndex = hasMaxRelease ? 7 : 6;
        int expiresIndex = hasMaxRelease ? 8 : 7;
        int serverNameIndex = hasMaxRelease ? 9 : 8;
        int customerIDIndex = hasMaxRelease ? 10 : 9;

        String name = parts[1];
        String version = parts[versionIndex];
        String model = parts[modelIndex];
        String type = parts[typeIndex];
        int number = Integer.parseInt(parts[numberIndex]);
        int inUse = Integer.parseInt(parts[inUseIndex]);
        LocalDateTime expires = LocalDateTime.parse(parts[expiresIndex], timeFormat);
        String serverName = parts[serverNameIndex];
        String customerID = parts[customerIDIndex];

        Feature feature = new Feature();
        feature.setExpDateUtc(expires);
        feature.setName(name);
        feature.setVersion(version);
        feature.setTotal(number);
        feature.setInUse(inUse);
        // Every feature is marked Floating, and the vendor falls back to an empty string when the
        // port has none.
        feature.setLicenseType("Floating");
        feature.setVendor(port.getVendorNameOr(""));

        return feature;
    }

    private boolean isDate(String value) {
        try {
            LocalDateTime.parse(value, timeFormat);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
