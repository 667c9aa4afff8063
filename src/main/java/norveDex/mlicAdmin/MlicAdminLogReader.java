/*
 * Reads an MLicAdmin server log to track which users hold which licenses, and names each license
 * from XML license files and from license lines in the log. The constructor fills featureIdMap
 * from the license files before calling initializeSessions, so log lines replayed there can
 * already resolve license ids. parseLine tests every line against all four patterns. Check-outs
 * store the session's user and license id, record a Session in the inherited usage map and call
 * take. Check-ins find and remove those entries, then call the inherited checkIn. createFeature
 * and getStringSessionMap later report per-license data keyed by the license id.
 */
package norveDex.mlicAdmin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.User;

/**
 * Class to read a log file for MLicAdmin server
 *
 */
public class MlicAdminLogReader extends AbstractSessionTrackingLogReader {
    private static final Logger logger = LoggerFactory.getLogger(MlicAdminLogReader.class);
    private final static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    
    static final Pattern CHECK_OUT_PATTERN = Pattern.compile("II (\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}) \\[([^\\]]+)\\] >> Session (\\d+) added: \\{([\\w-]+)\\} ([\\w-]+) \\[([^@]+@[-\\w]+)\\]");
    static final Pattern CHECK_IN_PATTERN1 = Pattern.compile("II (\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}) \\[([^\\]]+)\\] >> Session (\\d+) released by server");
    static final Pattern CHECK_IN_PATTERN2 = Pattern.compile("WW (\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}) \\[([^\\]]+)\\] >> Session (\\d+) removed by server because license was not found @\\{([^:]+)::([^:]+):([\\w.\\\\]+):(\\d+)\\}");
    static final Pattern GET_LICENSE_DATA_PATTERN = Pattern.compile("II (\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}) \\[([^\\]]+)\\] >> Added license id:\\{([\\w-]+)\\} type:([\\w]+) prodId:\\{([\\w-]+)\\} prodName:([\\w\\s]+) prodVer:([\\d\\.]+)");
    
    /**
     * Keyed by license id, which createFeature and getStringSessionMap both use as the feature's
     * additional key.
     */
    final Map<String, Feature> featureIdMap = new HashMap<>();
    /**
     * Session number to license id, filled at check-out and removed at check-in, because check-in
     * lines carry only the session number.
     */
    final Map<String, String> sessionFeatureMap = new HashMap<>();
    final Map<String, User> sessionUserMap = new HashMap<>();
    
    public MlicAdminLogReader(String server, int port, LogFile logFileConfig) {
        super(server, port, logFileConfig);

        List<File> licenseFiles = logFileConfig.getParentPort().getLicenseFiles();
        loadLicenses(licenseFiles, featureIdMap);
        // An IOException here is only logged, so the reader is still built with whatever sessions
        // were read before the failure.
        try {
            initializeSessions();
        }
        catch (IOException e) {
            logger.error("An error occurred", e);
        }
    }
        
    void loadLicenses(List<File> licenseFiles, Map<String, Feature> featureIdMap) {
        for (File licenseFile : licenseFiles) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(licenseFile))) {
                parseLicenseFile(in, featureIdMap);
            }
            catch (IOException e) {
                // An unreadable file is logged and skipped, and the remaining files are still
                // loaded.
                LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            }
        }
    }
    
    void parseLicenseFile(InputStream in, Map<String, Feature> featureIdMap) {
        try {
            JAXBContext context = JAXBContext.newInstance(License.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            License license = (License) unmarshaller.unmarshal(in);
            Feature f = license.toGeneric();
            // putIfAbsent means the first file seen for a license id wins; later files and log
            // license lines never replace it.
            featureIdMap.putIfAbsent(license.getLicId(), f);
        }
        catch (JAXBException e) {
            // This RuntimeException is not an IOException, so the catch in loadLicenses does not
            // handle it and it ends the loop and the constructor.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    @Override
    public void parseLine(String line, Consumer<String> log) {
        try {
            logger.debug("Parsing line: {}", line);
            // No early return follows a match: each line is tried against every pattern.
            runIfMatches(line, CHECK_OUT_PATTERN, log, this::checkOut);
            runIfMatches(line, CHECK_IN_PATTERN1, log, this::checkIn);
            runIfMatches(line, CHECK_IN_PATTERN2, log, this::checkIn);
            runIfMatches(line, GET_LICENSE_DATA_PATTERN, log, this::licenseData);
        }
        catch (Exception e) {
            logger.error("Error parsing line: {}", line, e);
        }
    }

    private String licenseData(List<String> list) {
        try {
            // Indices follow the capture groups of GET_LICENSE_DATA_PATTERN. Index 2 is the
            // license id, 5 the product name and 6 the product version; type and product id are
            // not used.
            String licenseId = list.get(2);
            String featureName = list.get(5);
            String featureVersion = list.get(6);
            logger.info("Adding license data: ID={}, Name={}, Version={}", licenseId, featureName, featureVersion);
            Feature f = new Feature();
            f.setName(featureName);
            f.setVersion(featureVersion);
            f.setAdditionalKey(licenseId); 
            // A license already loaded from a file keeps its file data.
            featureIdMap.putIfAbsent(licenseId, f);
            totals.putIfAbsent(licenseId, -99);
            return null;
        }
        catch (Exception e) {
            logger.error("Error processing license data", e);
            return null;
        }
    }

    private String checkOut(List<String> list) {
        try {
            // Index 0 is the timestamp, 2 the session number, 3 the braced license id and 5 the
            // user@host text, for example "user1@host-a" splits into user "user1" and host
            // "host-a".
            LocalDateTime time = time(list.get(0));
            String sessionId = list.get(2);
            String licenseId = list.get(3);
            String[] userAndHost = list.get(5).split("@");
            if (userAndHost.length != 2) {
                logger.error("Invalid user and host format: {}", list.get(5));
                return null;
            }
            String user = userAndHost[0];
            String host = userAndHost[1];
            logger.info("Checking out session: ID={}, User={}, Host={}", sessionId, user, host);
            User u = new User();
            u.setName(user);
            u.setWorkstation(host);
            // Throws, and the catch below returns null before anything is stored, when featureIdMap
            // has no entry for the license id.
            String feature = featureIdMap.get(licenseId).getAdditionalKey();
            // putIfAbsent keeps the first user and license for a repeated session number, while
            // the put on the usage map below replaces that session's entry.
            sessionUserMap.putIfAbsent(sessionId, u);
            sessionFeatureMap.putIfAbsent(sessionId, licenseId);
            usage.putIfAbsent(licenseId, new HashMap<>());
            Map<String, Session> users = usage.get(licenseId);
            users.put(sessionId, new Session(sessionId, user, host, feature, time));
            return take(user, host, time, licenseId);
        }
        catch (Exception e) {
            logger.error("Error during session checkout", e);
            return null;
        }
    }

    private String checkIn(List<String> list) {
        try {
            LocalDateTime time = time(list.get(0));
            String sessionId = list.get(2);
            // Both check-in patterns put the session number at index 2. The license id comes from
            // the stored check-out, so a release whose check-out was never seen is logged and
            // ignored.
            String licenseId = sessionFeatureMap.get(sessionId);
            if (licenseId == null) {
                logger.error("License ID not found for session: {}", sessionId);
                return null;
            }
            String user = sessionUserMap.get(sessionId).getName();
            logger.info("Checking in session: ID={}, User={}", sessionId, user);
            sessionUserMap.remove(sessionId);
            sessionFeatureMap.remove(sessionId);
            return checkIn(time, user, sessionId, licenseId);
        }
        catch (Exception e) {
            logger.error("Error during session check-in", e);
            return null;
        }
    }
    
    @Override
    protected project.unifiedXml.Feature createFeature(Map.Entry<String, Integer> featureTotal) {
        Feature feature = super.createFeature(featureTotal);
        String featureId = featureTotal.getKey();
        Feature f = featureIdMap.get(featureId);
        feature.setName(f.getName());
        feature.setAdditionalKey(featureId);
        feature.setVersion(f.getVersion());
        // A zero total, a missing expiry or a missing vendor keeps the value from
        // super.createFeature. Features added only from log lines carry none of these.
        if (f.getTotal() != 0) {
            feature.setTotal(f.getTotal());
        }
        if (f.getExpDateUtc() != null) {
            feature.setExpDateUtc(f.getExpDateUtc());
        }
        if (f.getVendor() != null) {
            feature.setVendor(f.getVendor());
        }
        return feature;
    }


    @Override
    protected Map<String, Session> getStringSessionMap(Feature feature) {
        // Looks up by additional key, which createFeature sets to the license id used as the usage
        // key in checkOut.
        return usage.get(feature.getAdditionalKey());
    }

    private LocalDateTime time(String s) {
        return LocalDateTime.parse(s, DATE_TIME_FORMAT);
    }
}
