/*
 * Tracks the floating license sessions of a CADENAS server by reading check-out and check-in
 * events from its SQLite usage table, and reports them as Server XML. executeImplementation drives
 * each poll. On its first call, initializeSessions replays every row from ID 0. Each call then
 * fetches rows above the last processed ID and folds LicenseGrant and LicenseFree events into the
 * usage map, keyed by pool and session. It then writes the highest ID to a marker file and builds
 * the server data. queryDatabase also fills featureByPool with the latest counters per pool, and
 * productByLid with the product last seen per license ID; createServerData and processCheckIn read
 * these. All state lives in instance fields and carries over from one poll to the next.
 */
package norveDex.cadenas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * CADENAS implementation of the AbstractDataInquiryImplementation.
 */
public class CadenasDataInquiry extends AbstractDataInquiryImplementation {
    
    private static final Logger logger = LoggerFactory.getLogger(CadenasDataInquiry.class);
    
    // Constants
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Relative to the process working directory; one marker file per monitored port is kept here.
     */
    private static final String LAST_ID_MARKER_DIRECTORY = "markerfiles";
    
    /**
     * Highest usage ID already applied. The constructor loads it from the marker file, using 0
     * when the file is missing or unreadable, and processUsageData compares every record ID
     * against it.
     */
    private int lastProcessedId;
    private final String dbPath;
    private final Port port;
    /**
     * True until the first successful executeImplementation call has replayed the whole table.
     */
    private boolean initializing;
    /**
     * Null when no log file path is configured, in which case every poll returns "[]".
     */
    private final CadenasDatabase database;
    
    // Data structures for tracking
    private final Map<String, Map<String, Session>> usage = new HashMap<>();
    /**
     * Grows on every poll and is passed whole to processUsageData. Only records whose ID exceeds
     * lastProcessedId take effect, and the last element supplies the next lastProcessedId.
     */
    private final List<CadenasLicenseUsage> usageDataList = new ArrayList<>(); // Store all processed records
    /**
     * Keyed by product|licenseId as built by getPoolKey. createServerData mutates each value in
     * place on every poll, until queryDatabase replaces it with a fresh Feature.
     */
    private final Map<String, Feature> featureByPool = new HashMap<>();
    // Last known product for each license (pool) ID. Check-in records may have an empty
    // LPROD field, so the product is resolved from this mapping.
    private final Map<String, String> productByLid = new HashMap<>();
    
    /**
     * The SQLite file path is taken from the first configured log file. An empty list or any
     * exception while reading it leaves dbPath null, and no database is created.
     */
    public CadenasDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        
        // Get database path from port configuration
        String dbFilePath = null;
        try {
            // Look in the configured log files for the SQLite database path
            List<LogFile> logFiles = port.getLogFiles();
            if (!logFiles.isEmpty()) {
                dbFilePath = logFiles.get(0).getFilePath();
            } else {
                logger.error("Log file configuration is required for CADENAS at port {}", port.getPortAsNumber());
            }
        } catch (Exception e) {
            logger.error("Error accessing log files for CADENAS at port {}", port.getPortAsNumber(), e);
        }
        
        this.dbPath = dbFilePath;
        
        // Store the Port object for use in createServerData() to access vendor and servername attributes
        this.port = port;
        // port must be assigned before loadLastProcessedId runs, because the marker file name is
        // built from its port number.
        this.initializing = true;
        
        // Load last processed ID from marker file
        loadLastProcessedId();
        
        // Connect to database
        this.database = (dbPath != null) ? new CadenasDatabase(dbPath) : null;
    }
    
    /**
     * Returns the server XML on success. It returns the literal "[]" when there is no database or
     * when any step throws; the exception is logged, not rethrown.
     */
    @Override
    public String executeImplementation() {
        try {
            if (database == null) {
                logger.error("Cannot execute CADENAS data inquiry: No valid database connection");
                return "[]";
            }
            
            // Initialize licenses in state and get all sessions
            if (initializing) {
                // Runs once to replay all rows, so sessions opened before monitoring started are
                // known. The flag is cleared only after success, so a failed replay is retried
                // next call. The regular query in this same call still runs with the restored
                // lastProcessedId.
                initializeSessions();
                initializing = false;
            }
            
            // Query database for new license usage records
            List<CadenasLicenseUsage> usageData = queryDatabase();
            
            // Always store all processed records
            usageDataList.addAll(usageData);
            
            // Process license usage data
            processUsageData(usageDataList);
            
            // Update last processed ID
            updateLastProcessedId(usageDataList);
            
            // Return data as string for unified processing
            Server server = createServerData();
            return server.toXML();
        } catch (Exception e) {
            logger.error("Error executing CADENAS data inquiry", e);
            return "[]";
        }
    }
    
    /**
     * Creates a Server object from the current session usage data.
     * Assembles features, users, and usage information into a server object for export.
     * 
     * @return Server object containing all feature and user data
     */
    private Server createServerData() {
        Server server = new Server();
        server.setStatus("ok");
        // Epoch milliseconds at the moment the report is built, not the time of any event.
        server.setRequestTimeUtc(System.currentTimeMillis());

        // Populate server metadata from Port object
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        
        List<Feature> features = new ArrayList<>();
        
        // A pool stays in usage once it has had a checkout. So a pool whose sessions were all
        // checked in is still reported, with inUse 0.
        for (Map.Entry<String, Map<String, Session>> entry : usage.entrySet()) {
            String poolKey = entry.getKey();
            Map<String, Session> sessions = entry.getValue();
            
            Feature feature = this.featureByPool.get(poolKey);
            // For example, a checkout with an empty product forms the key "|L1", which
            // queryDatabase never registers, so that pool is left out of the report.
            if (feature == null) {
                // Skip sessions whose pool has no registered feature metadata
                logger.warn("No feature metadata found for CADENAS pool {}; skipping {} session(s)",
                        poolKey, sessions.size());
                continue;
            }
            
            // Set required attributes
            feature.setLicenseType("Floating");
            feature.setVendor(port.getVendorNameOr("Cadenas"));

            // Set in use count to how many sessions there are
            if (feature.getInUse() != sessions.size()) {
                logger.warn("Expected usage is {} but usage got from license manager is {}", sessions.size(), feature.getInUse());
            }
            feature.setInUse(sessions.size());
            
            // Add user session information
            List<User> users = new ArrayList<>();
            // Each session counts as one license; start is the checkout time parsed from CTME.
            for (Session session : sessions.values()) {
                User user = new User();
                user.setName(session.user);
                user.setWorkstation(session.workstation);
                user.setStartTime(session.start);
                user.setNumberOfLics(1);
                user.setLingerTime(3600); // Set linger time to 1 hour in seconds
                
                users.add(user);
            }
            // The feature object is shared with featureByPool, so these values stay set until
            // queryDatabase replaces that entry.
            feature.setUsers(users);
            
            features.add(feature);
        }
        
        // Set features to server
        server.setFeatures(features);
        
        return server;
    }
    
    /**
     * Initializes license sessions by querying the database.
     * 
     * Sets lastProcessedId to 0 so queryDatabase() processes ALL available records,
     * not just new ones. This is essential on startup to discover any active licenses
     * that were checked out before this monitoring session started.
     * 
     * Note: This is different from normal operation where we only process records
     * with ID > lastProcessedId (the highest ID from the previous run).
     * 
     * @throws Exception if database query or data processing fails
     */
    private void initializeSessions() throws Exception {
        // Store the original lastProcessedId for normal operation
        int originalLastProcessedId = lastProcessedId;
        
        // Set lastProcessedId to 0 to get ALL records during initialization only
        int tempLastProcessedId = 0;
        // Restored in finally, so even a failed replay leaves the marker-loaded value for regular
        // polls. The marker file itself is written only from executeImplementation.
        lastProcessedId = tempLastProcessedId;
        
        try {
            // Get all records from beginning and store them
            List<CadenasLicenseUsage> usageData = queryDatabase();
            // With lastProcessedId at 0, every record with a positive ID is applied in ascending
            // ID order. A grant followed by a free for the same user and workstation therefore
            // leaves no session.
            processUsageData(usageData);
            // Records above the restored lastProcessedId are applied again later in the same call.
            // Repeating them in order ends in the same sessions, since a grant for an existing
            // session and a free for a missing one change nothing.
            usageDataList.addAll(usageData);
        } finally {
            // Restore the original lastProcessedId for normal operation
            lastProcessedId = originalLastProcessedId;
        }
    }
    
    /**
     * Process check-in and check-out usageData
     */
    private void processUsageData(List<CadenasLicenseUsage> usageData) {
        for (CadenasLicenseUsage usage : usageData) {
            // Records with any other EVNME, or with an ID at or below lastProcessedId, are
            // ignored. This ID filter is what allows the same accumulated list to be passed on
            // every poll.
            if ("LicenseFree".equals(usage.getEVNME()) && usage.getID() > getLastProcessedId()) {
                processCheckIn(usage);
            } else if ("LicenseGrant".equals(usage.getEVNME()) && usage.getID() > getLastProcessedId()) {
                processCheckOut(usage);
            }
        }
    }
    
    /**
     * Processes a license checkout event by adding a new session record.
     * 
     * @param usage CADENAS license usage object containing session details
     */
    private void processCheckOut(CadenasLicenseUsage usage) {
        String product = usage.getLPROD();
        String licenseId = usage.getLID();
        String userId = usage.getCUSR();
        String computerName = usage.getCNME();
        // Falls back to the current time when CTME is null or malformed; see parseDateTime.
        LocalDateTime time = parseDateTime(usage.getCTME());
        
        String poolKey = getPoolKey(product, licenseId);
        String sessionId = getSessionID(poolKey, userId, computerName);
        
        this.usage.putIfAbsent(poolKey, new HashMap<>());
        Map<String, Session> sessions = this.usage.get(poolKey);
        
        // A repeated grant for the same pool, user and workstation keeps the first session and its
        // original start time.
        if (!sessions.containsKey(sessionId)) {
            Session session = new Session(sessionId, userId, computerName, product, time);
            sessions.put(sessionId, session);
            logger.debug("Check-out: User {} on {} checked out feature {} (pool {}) at {}",
                userId, computerName, product, licenseId, time);
        }
    }
    
    /**
     * Processes a license check-in event.
     * Locates existing session by pool key and session ID, then removes it.
     * 
     * @param usage CADENAS license usage object containing session details
     */
    private void processCheckIn(CadenasLicenseUsage usage) {
        String licenseId = usage.getLID();

        // A check-in record without a product is resolved from the mapping that was
        // filled while querying the database.
        String product = usage.getLPROD();
        if (StringUtils.isBlank(product)) {
            product = productByLid.get(licenseId);
            // No query so far has returned a non-blank product for this license ID, so no pool key
            // can be built.
            if (product == null) {
                logger.warn("Check-in for CADENAS pool {} skipped, no product is known for it", licenseId);
                return;
            }
        }

        String userId = usage.getCUSR();
        String computerName = usage.getCNME();
        // Used only in the debug log below.
        LocalDateTime time = parseDateTime(usage.getCTME());
        
        String poolKey = getPoolKey(product, licenseId);
        String sessionId = getSessionID(poolKey, userId, computerName);
        
        // A check-in with no matching pool or session changes nothing.
        if (this.usage.containsKey(poolKey)) {
            Map<String, Session> sessions = this.usage.get(poolKey);
            
            if (sessions.containsKey(sessionId)) {
                sessions.remove(sessionId);
                logger.debug("Check-in: User {} on {} checked in feature {} (pool {}) at {}",
                    userId, computerName, product, licenseId, time);
            }
        }
    }
    
    /**
     * Generates a composite key for storing and retrieving .usage data based off their pool ID and product.
     */
    private String getPoolKey(String product, String licenseId) {
        // Example: product "P" and license ID "L1" give "P|L1"; a null argument is joined as the
        // text "null".
        return String.join("|", product, licenseId);
    }
    
    /**
     * Generates a composite key for identifying a specific user session within a feature pool.
     */
    private String getSessionID(String poolKey, String user, String workstation) {
        // Example: "P|L1" with user "u1" on "ws1" gives "P|L1|u1|ws1", so one user on two
        // workstations holds two sessions.
        return String.join("|", poolKey, user, workstation);
    }
    
    /**
     * Expects the form yyyy-MM-dd'T'HH:mm:ss with no zone or fractional seconds. Null, or any
     * other form, is logged and replaced by the current time.
     */
    private LocalDateTime parseDateTime(String dateTimeStr) {
        try {
            return LocalDateTime.parse(dateTimeStr, DATE_TIME_FORMAT);
        } catch (Exception e) {
            logger.error("Error parsing date time: {}", dateTimeStr, e);
            return LocalDateTime.now(); // Default to now if parsing fails
        }
    }
    
    /**
     * Queries the CADENAS database for new license usage records.
     * Adds retrieved database records into the .feature map.
     * 
     * @return List of new license usage records
     */
    private List<CadenasLicenseUsage> queryDatabase() {
        // Reads whatever lastProcessedId is current, which initializeSessions temporarily sets to
        // 0.
        int lastId = getLastProcessedId();

        List<CadenasLicenseUsage> results = this.database.queryUsage(lastId);
        for (CadenasLicenseUsage usage : results) {
            // Records with an empty product are not registered as a (nameless) feature here,
            // which would overwrite the usage/total counters of the real feature.
            if (StringUtils.isBlank(usage.getLPROD())) {
                continue;
            }

            // Register the product of the pool so records whose product field is empty
            // can be matched to the feature metadata later on.
            this.productByLid.put(usage.getLID(), usage.getLPROD());

            Feature feature = new Feature();
            feature.setName(usage.getLPROD());
            feature.setTotal(usage.getLCNT()); // Total licenses
            feature.setInUse(usage.getLUSD()); // Currently used
            feature.setAdditionalKey(usage.getLID()); // Pool ID
            // Rows arrive in ascending ID order, so a pool's latest row overwrites earlier ones.
            // Its LCNT and LUSD become the reported total and in-use values.
            featureByPool.put(getPoolKey(usage.getLPROD(), usage.getLID()), feature);
        }
        
        return results;
    }
    
    private File getLastIdMarkerPath() {
        String name = "cadenas_last_id" + "@" + this.port.getPortAsNumber() + ".txt";
        return new File(LAST_ID_MARKER_DIRECTORY, name);
    }

    private void loadLastProcessedId() {
        File lastIdFile = getLastIdMarkerPath();
        
        if (lastIdFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(lastIdFile))) {
                String lastIdStr = reader.readLine();
                
                // An empty file makes readLine return null, which gives 0. Text that is not a
                // plain integer, including surrounding spaces, throws NumberFormatException and
                // also resets to 0, so the next regular poll fetches every row.
                this.lastProcessedId = lastIdStr != null ? 
                    Integer.parseInt(lastIdStr) : 0;
                
            } catch (IOException | NumberFormatException e) {
                logger.error("Error reading last processed ID from file", e);
                this.lastProcessedId = 0; // Default to 0 on error
            }
        } else {
            this.lastProcessedId = 0; // Default to 0 if file doesn't exist
        }
    }
    
    private int getLastProcessedId() {
        return this.lastProcessedId;
    }
    
    /**
     * Does nothing on an empty list, so the marker keeps its value. Otherwise the last element's
     * ID becomes lastProcessedId in memory first, then is written to the file.
     */
    private void updateLastProcessedId(List<CadenasLicenseUsage> usageData) {
        if (!usageData.isEmpty()) {
            // Update to the last ID processed
            this.lastProcessedId = usageData.get(usageData.size() - 1).getID();
            
            // Save the updated last processed ID to file
            try {
                File lastIdFile = getLastIdMarkerPath();
                
                // Create directory if it doesn't exist
                File directory = lastIdFile.getParentFile();
                if (!directory.exists()) {
                    // If the directory cannot be created, the FileWriter below throws an
                    // IOException that is logged. The in-memory ID is already updated either way.
                    directory.mkdirs();
                }
                
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(lastIdFile))) {
                    // Replaces the whole file content with the decimal ID and no trailing newline.
                    writer.write(String.valueOf(this.lastProcessedId));
                    logger.info("Updated last processed ID to: {}", this.lastProcessedId);
                }
            } catch (IOException e) {
                logger.error("Error writing last processed ID to file", e);
            }
        }
    }
}
