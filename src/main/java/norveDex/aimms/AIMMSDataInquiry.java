/*
 * Queries an AIMMS license server inside the process through a monitor class loaded from an
 * external JAR, and reports its licenses as unified server XML. executeImplementation gets that
 * class from the shared AIMMSJarLoader, connects using the port's host and number, sends a
 * heartbeat, fetches server statistics, and disconnects in every case afterwards. The statistics
 * are read only through reflection on private field names, so no AIMMS type is needed at compile
 * time. Each license becomes a Feature and each client a User.
 */
package norveDex.aimms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class AIMMSDataInquiry extends AbstractDataInquiryImplementation
{
    private static final Logger logger = LoggerFactory.getLogger(AIMMSDataInquiry.class);
    private static final DateTimeFormatter START_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter EXPIRY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final Port port;

    public AIMMSDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        this.port = port;
    }

    @Override
    public String executeImplementation() throws CommandExecutionException {
        logger.info("Starting AIMMS data inquiry");
        // The configured command line is used as the path of the AIMMS JAR, not as a program to
        // run.
        String jarPath = getCommandLine();
        logger.debug("Resolved AIMMS JAR path [{}]", jarPath);

        // Saved so the outer finally block can put it back whatever the outcome.
        ClassLoader originalTCCL = Thread.currentThread().getContextClassLoader();
        try {
            AIMMSJarLoader loader = AIMMSJarLoader.getInstance();
            Class<?> monitorClass = loader.getMonitorClass(jarPath);
            // Set after the class is loaded, so that code inside the JAR which looks up classes
            // through the thread context loader finds them in the same loader.
            Thread.currentThread().setContextClassLoader(loader.getClassLoader());
            logger.debug("Instantiating AIMMS LicenseServerMonitor");
            // The monitor class must have an accessible no-argument constructor.
            Object monitorInstance = monitorClass.getDeclaredConstructor().newInstance();

            String host = port.getServerName();
            int portNumber = port.getPortAsNumber();
            logger.debug("Connecting to AIMMS License Server at {}:{}", host, portNumber);

            Method connectMethod = monitorClass.getMethod(
                    "Connect", String.class, int.class, int.class);

            Boolean connected = (Boolean) connectMethod.invoke(
                    monitorInstance, host, portNumber, 5000);

            // Both a false and a null result count as a failed connection.
            if (connected == null || !connected) {
                logger.error("Failed to connect to AIMMS License Server at {}:{}", host, portNumber);
                throw new CommandExecutionException("AIMMS connection failed", "Unable to connect to AIMMS License Server");
            }
            logger.debug("Successfully connected to AIMMS License Server");

            try {
                // Reached only after a successful Connect. From here on the inner finally calls
                // Disconnect for every outcome, including a null monitor or a failing statistics
                // call.
                Method getMonitorMethod = monitorClass.getMethod("get_Monitor");
                Object iMonitor = getMonitorMethod.invoke(monitorInstance);
                if (iMonitor == null) {
                    throw new CommandExecutionException("AIMMS monitoring initialization failed", "API returned null monitor");
                }

                logger.debug("Sending heartbeat to AIMMS server");
                // Methods are looked up on the runtime class of the monitor object, since its type
                // is unknown at compile time.
                Method heartbeat = iMonitor.getClass().getMethod("heartbeat");
                heartbeat.invoke(iMonitor);

                logger.debug("Fetching server statistics from AIMMS");
                Method getStats = iMonitor.getClass().getMethod(
                        "GetServerStatistics", boolean.class, boolean.class, boolean.class, boolean.class);
                Object statsObj = getStats.invoke(iMonitor, true, true, true, true);
                if (statsObj == null) {
                    throw new NullPointerException("ServerStatistics object is null");
                }
                logger.debug("Server statistics retrieved successfully");

                Server server = convertToServerReflection(statsObj);
                logger.info("AIMMS data inquiry completed successfully");
                return server.toXML();
            } finally {
                try {
                    logger.debug("Disconnecting from AIMMS License Server");
                    Method disconnect = monitorClass.getMethod("Disconnect");
                    disconnect.invoke(monitorInstance);
                } catch (Exception disconnectEx) {
                    logger.warn("Error disconnecting from AIMMS License Server", disconnectEx);
                }
            }

        } catch (InvocationTargetException tex) {
            Throwable cause = tex.getCause();
            logger.error("AIMMS execution error", cause);
            throw new CommandExecutionException(cause, "AIMMS Execution Error: " + (cause != null ? cause.getMessage() : "Unknown"));
        } catch (Exception e) {
            logger.error("Broker AIMMS Execution Error", e);
            throw new CommandExecutionException(e, "Failed to query AIMMS License Server");
        } finally {
            // Restore original loader always
            Thread.currentThread().setContextClassLoader(originalTCCL);
            logger.debug("Thread context classloader restored");
        }
    }

    /**
     * Maps AIMMS server statistics to Server/Feature/User via reflection.
     * Does NOT reference compile-time types from AIMMS JAR.
     */
    private Server convertToServerReflection(Object stats) throws Exception {
        logger.debug("Converting AIMMS statistics to Server object");
        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());

        // These are private fields of the statistics object, read by name, so the names must match
        // the classes in the loaded JAR.
        List<?> licenses = (List<?>) getFieldValue(stats, "licenses");
        List<?> clients = (List<?>) getFieldValue(stats, "clients");

        List<Feature> features = new ArrayList<>();
        // An empty or missing license list still yields a server with status "ok" and no features.
        if (licenses == null || licenses.isEmpty()) {
            logger.warn("No licenses found in AIMMS statistics");
        } else {
            logger.debug("Processing {} licenses", licenses.size());
            for (Object lic : licenses) {
                features.add(convertLicenseToFeatureReflection(lic, clients));
            }
        }

        server.setFeatures(features);
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("ok");

        logger.info("Processed {} features from AIMMS server", features.size());
        return server;
    }

    private Feature convertLicenseToFeatureReflection(Object lic, List<?> clients) throws Exception {
        Feature feature = new Feature();

        feature.setName((String) getFieldValue(lic, "name"));

        feature.setLicenseType("Floating");
        feature.setVendor(port.getVendorNameOr("AIMMS"));

        // The casts need the fields to hold int or Integer values; primitive fields are returned
        // boxed.
        feature.setTotal((Integer) getFieldValue(lic, "numConnectionsMax"));
        feature.setInUse((Integer) getFieldValue(lic, "numConnectionsGranted"));

        // parse exp date
        String exp = (String) getFieldValue(lic, "expirationDate");
        if (StringUtils.isNotBlank(exp)) {
            try {
                LocalDate expiryDate = LocalDate.parse(exp, EXPIRY_DATE);
                // The expiry is set to 23:59:59 on the given day; text that is not in yyyy-MM-dd
                // form is logged and leaves no expiry date.
                feature.setExpDateUtc(expiryDate.atTime(23, 59, 59));
            } catch (DateTimeParseException dtpe) {
                logger.warn("Invalid expirationDate [{}] for feature [{}]", exp, feature.getName());
            }
        }

        // add users
        List<User> users = new ArrayList<>();
        // Every client is attached to every license, since clients are not matched to licenses
        // here: three licenses and two clients give each feature the same two users.
        if (clients != null) {
            for (Object client : clients) {
                users.add(convertClientToUserReflection(client));
            }
        }
        feature.setUsers(users);

        return feature;
    }

    private User convertClientToUserReflection(Object client) throws Exception {
        User user = new User();
        user.setName((String) getFieldValue(client, "username"));
        user.setWorkstation((String) getFieldValue(client, "hostName"));
        // Each client counts as exactly one license in use.
        user.setNumberOfLics(1);

        String logOn = (String) getFieldValue(client, "loggedOnSince");
        if (StringUtils.isNotBlank(logOn)) {
            try {
                // The timestamp must match yyyy-MM-dd HH:mm:ss; any other form is logged and
                // leaves the start time unset.
                LocalDateTime startTime = LocalDateTime.parse(logOn, START_DATE_TIME);
                user.setStartTime(startTime);
            } catch (DateTimeParseException e) {
                logger.warn("Invalid loggedOnSince [{}] for user [{}@{}]", logOn, user.getName(), user.getWorkstation());
            }
        }

        logger.debug("Added user {}@{}", user.getName(), user.getWorkstation());
        return user;
    }

    /**
     * Reads a field of any visibility by forcing access. The null check produces a message that
     * names the field being read.
     */
    private Object getFieldValue(Object obj, String field) throws Exception {
        if (obj == null)
            throw new NullPointerException("Cannot read field '" + field + "' from null object");
        return FieldUtils.readField(obj, field, true);
    }
}
