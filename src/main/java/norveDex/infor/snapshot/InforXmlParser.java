/*
 * Turns license XML files and a usage snapshot into unified Server XML. The constructor reads
 * every license file of the port once and fills featureIdMap with one Feature per product id that
 * has an active license, carrying license type, expiry and seat total. Each transform call cuts
 * the XML out of the raw command output and unmarshals it as Usage. It then overwrites totals and
 * in-use counts and attaches users on the matching Features, and finally wraps all mapped Features
 * in a Server and serializes it. The map is built only in the constructor, so its Features persist
 * across transform calls.
 */
package norveDex.infor.snapshot;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import norveDex.infor.license.IInforLicenseSet;
import norveDex.infor.license.IProduct;
import norveDex.infor.license.InforLicense;
import norveDex.infor.license.License;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

/**
 * The {@code InforXmlParser} class is responsible for transforming and handling
 * XML data related to Infor license and usage information.
 * It implements the {@link CommandResultTransformer} interface, providing a
 * {@code transform()} method to convert XML data into a string representation of a {@link Server} object.
 *
 * <p>This parser is capable of:
 * <ul>
 *   <li>Parsing and loading license data from XML files.</li>
 *   <li>Processing user and feature data related to Infor licenses.</li>
 *   <li>Converting parsed data into {@link Server}, {@link Feature}, and {@link User} objects.</li>
 * </ul>
 * </p>
 *
 * @see CommandResultTransformer
 * @see Server
 * @see Feature
 * @see User
 */
@SuppressWarnings({"java:S106", "java:S1192", "java:S115"})
public class InforXmlParser implements CommandResultTransformer {

    // Passed to port.getVendorNameOr as the fallback vendor name.
    private static final String INFOR = "Infor";
    // Expected shape of license endDate values: year, month and day, zero padded. Any other shape
    // falls back to permanent.
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final Logger logger = LoggerFactory.getLogger(InforXmlParser.class);

    private final Port port;
    // Maps product id to Feature. It is filled by the constructor and mutated by every transform
    // call. Later license sets and files overwrite earlier entries with the same id.
    final Map<String, Feature> featureIdMap = new HashMap<>();

    /**
     * Constructs a new {@code InforXmlParser} with the specified port configuration.
     *
     * <p>During construction, the parser loads and initializes license files associated
     * with the port, mapping license information to corresponding features.</p>
     *
     * @param port The configuration port containing details such as server name, port number, and license files.
     * @see Port
     */
    public InforXmlParser(Port port) {
        // The port must be stored before loadLicenses runs, because createFeature reads the vendor
        // name from it.
        this.port = port;

        final List<File> licenseFiles = port.getLicenseFiles();

        // Loading runs eagerly, so a constructed parser already holds every license feature; an
        // unreadable file only adds no entries.
        loadLicenses(licenseFiles, this.featureIdMap);
    }

    /**
     * Loads license data from the specified list of XML files and populates the feature map.
     *
     * @param licenseFiles  List of files containing license data in XML format.
     * @param featureIdMap  Map to store license data, with feature IDs as keys and corresponding
     *                      {@link Feature} objects as values.
     * @see Feature
     */
    void loadLicenses(List<File> licenseFiles, Map<String, Feature> featureIdMap) {
        // Files are handled in list order, and a later file with the same product id replaces the
        // earlier Feature.
        for (final File licenseFile : licenseFiles) {
            // try-with-resources closes each reader even when parsing fails; FileReader decodes
            // with the platform default charset.
            try (final Reader reader = new FileReader(licenseFile)) {
                final License license = parseXml(reader, License.class);
                processLicense(license, featureIdMap);
            } catch (IOException | JAXBException e) {
                // A bad file is logged and skipped rather than aborting construction, so the
                // remaining files still load.
                logger.error("Error loading license file: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Parses the XML data from the provided {@link Reader} and converts it into an object of the specified type.
     *
     * @param reader  The reader providing the XML data to be parsed.
     * @param clazz   The target class type into which the XML data should be unmarshalled.
     * @param <T>     The generic type of the object to be returned.
     * @return        The unmarshalled object of type {@code T}.
     * @throws JAXBException If an error occurs during the unmarshalling process.
     * @see JAXBContext
     * @see Unmarshaller
     */
    private <T> T parseXml(final Reader reader, final Class<T> clazz) throws JAXBException {
        // A new JAXB context is built on every call, and the class argument decides which root
        // type is bound.
        final Unmarshaller unmarshaller = createUnmarshaller(clazz);
        // DTDs and external entities are disabled to prevent XXE
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        // These properties must be set before createXMLStreamReader, since they govern readers
        // created afterwards.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            final XMLStreamReader xmlReader = factory.createXMLStreamReader(reader);
            // Unmarshalling from the stream reader, not the raw Reader, makes the factory settings
            // above apply to the parse.
            return clazz.cast(unmarshaller.unmarshal(xmlReader));
        } catch (XMLStreamException e) {
            // Stream errors are wrapped in JAXBException so callers handle a single exception
            // type.
            throw new JAXBException(e);
        }
    }

    /**
     * Creates an {@link Unmarshaller} for the specified class type.
     *
     * @param clazz   The target class type for which the unmarshaller will be created.
     * @param <T>     The generic type of the class for which the unmarshaller is created.
     * @return        An instance of {@link Unmarshaller} initialized for the given class type.
     * @throws JAXBException If an error occurs while creating the unmarshaller.
     * @see JAXBContext
     * @see Unmarshaller
     */
    private <T> Unmarshaller createUnmarshaller(final Class<T> clazz) throws JAXBException {
        // The context knows only the given class and the types reachable from it; for License that
        // includes all three license sets.
        final JAXBContext context = JAXBContext.newInstance(clazz);
        return context.createUnmarshaller();
    }

    /**
     * Processes the given {@link License} object and updates the feature map with the relevant license information.
     *
     * @param license       The {@link License} object containing various types of license data, such as concurrent, user, and server licenses.
     * @param featureIdMap  The map to store license data, where feature IDs are keys and corresponding {@link Feature} objects are values.
     * @see License
     * @see Feature
     */
    private void processLicense(final License license, Map<String, Feature> featureIdMap) {
        // The order matters. A product id present in several sets ends up with the Feature of the
        // last set that has an active license for it, here server over user over concurrent.
        processLicense(license.getConcurrentLicense(), "Floating", featureIdMap);
        processLicense(license.getUserLicense(), "NamedUser", featureIdMap);
        processLicense(license.getServerLicense(), "Floating", featureIdMap);
    }
    /**
     * Processes a specific type of license set and updates the feature map with relevant details.
     *
     * @param licenseSet   The license set containing the products and licenses to process.
     * @param licenseType  The type of license (e.g., "Floating", "NamedUser") to assign to features.
     * @param featureIdMap The map where feature IDs as keys and corresponding {@link Feature} objects as values are stored.
     * @see IInforLicenseSet
     * @see Feature
     * @see IProduct
     * @see InforLicense
     */
    private void processLicense(final IInforLicenseSet licenseSet, final String licenseType, Map<String, Feature> featureIdMap) {
        // A section missing from the file unmarshals as null and contributes nothing.
        if (licenseSet == null) return;

        for (final IProduct product : licenseSet.getProducts()) {
            // A fresh Feature is built per product, even when an earlier set or file already
            // mapped this id.
            final Feature feature = createFeature(product.getName(), product.getId());

            for (final InforLicense license : product.getLicenses()) {
                // Only entries whose editState is exactly active count, so a product without one
                // never enters the map.
                if (license.isActive()) {
                    final String expirationUTC = toGenericUTC(license.getEndDate());

                    // Each active license overwrites the previous values, so the product keeps the
                    // last one's expiry and total rather than a sum. For example, active licenses
                    // of 5 and then 3 seats leave a total of 3.
                    updateFeature(feature, licenseType, expirationUTC, license.getTotals());

                    // The id key used here is the one that processUsageProduct looks up;
                    // re-putting the same Feature for each active license changes nothing.
                    featureIdMap.put(product.getId(), feature);
                }
            }
        }
    }

    /**
     * Converts the given license end date string into a UTC timestamp in milliseconds.
     *
     * @param endDate The expiration date of the license in string format (e.g., "yyyy-MM-dd").
     *                If the date is empty or invalid, the method returns a default value "permanent".
     * @return The UTC timestamp in milliseconds as a string, or "permanent" if the date is empty or invalid.
     */
    private String toGenericUTC(String endDate) {
        // StringUtils.isEmpty is true for both null and empty, so either means no expiry.
        if (StringUtils.isEmpty(endDate)) return "permanent";

        try {
            final LocalDate expDateUtc = LocalDate.parse(endDate, DATE_FORMAT);

            // Expiry is set to the last second of the end date, so the license still counts for
            // the whole final day.
            final LocalDateTime expDateTimeUtc = expDateUtc.atTime(23, 59, 59);

            // The end-of-day date-time goes to TimeZoneTools.localTimeToUTCms, and the returned
            // number is rendered as decimal text.
            return String.valueOf(TimeZoneTools.localTimeToUTCms(expDateTimeUtc));
        } catch (DateTimeParseException e) {
            LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);

            // An unparseable date is logged and treated as permanent instead of failing the whole
            // license.
            return "permanent";
        }
    }

    /**
     * Creates a new {@link Feature} object with the provided name and additional key,
     * and associates it with the vendor defined in the port configuration.
     *
     * @param name     The name of the feature.
     * @param id       An additional key or identifier for the feature.
     * @return A new {@link Feature} instance with the specified name, additional key, and vendor.
     * @see Feature
     */
    private Feature createFeature(final String name, final String id) {
        final Feature feature = new Feature();

        feature.setName(name);

        feature.setAdditionalKey(id);

        feature.setVendor(port.getVendorNameOr(INFOR));

        return feature;
    }

    /**
     * Updates the given {@link Feature} object with the specified license type, expiration date,
     * and total usage count.
     *
     * @param feature     The {@link Feature} object to be updated.
     * @param licenseType The type of license (e.g., "Floating", "NamedUser") associated with the feature.
     * @param expDateUtc  The UTC expiration date of the license in milliseconds as a string.
     * @param total       The total number of units or users allocated by the feature.
     * @see Feature
     */
    private void updateFeature(final Feature feature, final String licenseType, final String expDateUtc, final int total) {
        // The setters overwrite the fields and never accumulate, which is why repeated calls keep
        // only the last license's values.
        feature.setLicenseType(licenseType);
        feature.setExpDateUtc(expDateUtc);
        feature.setTotal(total);
    }

    /**
     * Transforms the given XML string into a {@link Server} object representation.
     *
     * <p>This method parses the input XML data, processes license usage information,
     * and converts it into a {@link Server} object with associated {@link Feature} objects.</p>
     *
     * @param in The input XML string containing usage data.
     * @return A string representation of the {@link Server} object in XML format.
     * @throws IOException If an error occurs during parsing, processing, or transformation of the XML data.
     * @see Server
     * @see Feature
     * @see User
     */
    @Override
    public String transform(String in) throws IOException {
        logger.info("Starting XML transformation process.");

        try {
            // The input may carry command output around the XML, so everything before the XML
            // declaration is dropped.
            final int startIndex = in.indexOf("<?xml");

            if (startIndex == -1) {
                throw new IOException("Invalid input: XML declaration not found");
            }

            final String endTag = "</details>";

            // lastIndexOf keeps any earlier closing tags inside the slice; text after the final
            // closing tag is dropped.
            final int endIndex = in.lastIndexOf(endTag);

            if (endIndex == -1) {
                throw new IOException("Invalid XML format: Missing closing </details> tag");
            }

            // For example, in the input log <?xml ...?><details>..</details> done, the slice runs
            // from <?xml through </details>, removing "log " and " done".
            final String xml = in.substring(startIndex, endIndex + endTag.length());
            // This rejects a slice that has a closing details tag but no opening details element.
            if (!xml.contains("<details")) {
                throw new IOException("Invalid XML format: Missing <details> tag");
            }

            // Parse the XML
            final Usage usage = parseXml(new StringReader(xml), Usage.class);

            // The map is local to this call and keyed by usage product id. It is shared across the
            // three sets, so users of one id in several sets gather into one list.
            Map<String, List<User>> featureUserMap = new HashMap<>();
            // This order differs from license loading. For an id present in several usage sets,
            // the last set with users sets total and in-use.
            processUsageLicense(usage.getConcurrentLicense(), featureUserMap);
            processUsageLicense(usage.getServerLicense(), featureUserMap);
            processUsageLicense(usage.getUserLicense(), featureUserMap);


            // Every mapped Feature is reported, including those absent from this snapshot,
            // which keep whatever values they already hold.
            final List<Feature> features = new ArrayList<>(featureIdMap.values());
            final Server server = createServer(features);

            logger.info("Server object created successfully.");

            // The Server is built fresh on each call, but it holds the same Feature objects that
            // featureIdMap keeps.
            return server.toXML();
        } catch (JAXBException e) {
            logger.error("Error occurred while parsing XML: {}", e.getMessage(), e);
            // JAXB failures are rethrown as IOException to fit the interface contract. The
            // IOException branch below only logs and rethrows the validation errors raised above.
            throw new IOException(e);
        } catch (IOException e) {
            logger.error("Error occurred while transforming data: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Processes the license data from the given usage object and updates the feature-user map.
     *
     * @param license The {@link Usage.LicenseType} object containing license information.
     * @param featureUserMap A map where the key is the feature ID, and the value is a list of {@link User} objects.
     * @see Usage.LicenseType
     * @see Usage.Product
     */
    private void processUsageLicense(Usage.LicenseType license, Map<String, List<User>> featureUserMap) {
        if (license != null) {
            for (Usage.Product product : license.getProducts()) {
                processUsageProduct(product, featureUserMap);
            }
        }
    }

    /**
     * Processes the usage data for a specific product and updates the feature-user map.
     *
     * @param product The {@link Usage.Product} object containing the product's ID, total, consumed, and users.
     * @param featureUserMap A map where the key is the feature ID, and the value is a list of {@link User} objects.
     * If the product has no users, only the feature's in-use count and users are cleared.
     * @see Usage.Product
     * @see Usage.User
     */
    private void processUsageProduct(Usage.Product product, Map<String, List<User>> featureUserMap) {
        // String.valueOf turns the usage id, whatever its type, into text so it can match the
        // string keys of featureIdMap.
        final String productId = String.valueOf(product.getId());
        final List<Usage.User> users = product.getUsers();

        // Products without users only clear in-use count and users, unless another set already
        // added users for this id; their total is not updated.
        if (users == null || users.isEmpty()) {
            final Feature idle = featureIdMap.get(productId);
            if (idle != null && !featureUserMap.containsKey(productId)) {
                idle.setInUse(product.getConsumed());
                idle.setUsers(new ArrayList<>());
            }
            return;
        }

        // The lookup relies on the license side having stored this id; a product without an active
        // license has no Feature.
        Feature feature = featureIdMap.get(productId);

        if (feature != null) {
            // The usage total replaces the total read from the license file.
            feature.setTotal(product.getTotal() );
            feature.setInUse(product.getConsumed());
            // When another set already added users for this id, computeIfAbsent keeps the existing
            // list, and get then returns it.
            featureUserMap.computeIfAbsent(productId, k -> new ArrayList<>());

            List<User> userList = featureUserMap.get(productId);
            for (Usage.User user : users) {
                userList.add(createUser(user));
            }
            // The Feature holds the same list object as the map, so users added later for this id
            // also appear on it.
            feature.setUsers(userList);
        } else {
            // Usage for a product without an active license entry is logged and dropped.
            logger.warn("Feature not found for product ID: {}", productId);
        }
    }

    /**
     * Creates a {@link User} object from the given {@link Usage.User} data.
     *
     * @param user The {@link Usage.User} object containing user data such as username.
     * @return A {@link User} object with the provided name, a default workstation value, and the number of licenses set to 1.
     * @see Usage.User
     * @see User
     */
    private User createUser(final Usage.User user) {
        final User userObj = new User();
        userObj.setName(user.getUser());
        // Usage users carry no host, so a fixed workstation placeholder is set.
        userObj.setWorkstation("unknown");
        // Each usage user entry counts as exactly one license, so three entries mean three
        // licenses.
        userObj.setNumberOfLics(1);
        return userObj;
    }

    /**
     * Converts a Unix epoch timestamp (in seconds) to a {@link LocalDateTime} object.
     *
     * @param epochSeconds The Unix epoch timestamp in seconds.
     * @return A {@link LocalDateTime} object corresponding to the given timestamp.
     *         The timezone is set to the system's default zone.
     * @see ZoneId#systemDefault()
     * @see LocalDateTime#ofInstant(Instant, ZoneId)
     * @see Instant#ofEpochSecond(long)
     */
    private LocalDateTime asLocal(final long epochSeconds) {
        // The argument is read as whole seconds since the epoch, not milliseconds.
        final Instant instant = Instant.ofEpochSecond(epochSeconds);
        final ZoneId zoneId = ZoneId.systemDefault();
        // The result is rendered in the JVM default zone, so the same argument gives different
        // wall-clock values on hosts in different zones.
        return LocalDateTime.ofInstant(instant, zoneId);
    }

    /**
     * Creates a {@link Server} object with the provided list of features and sets the relevant server properties.
     *
     * @param features A list of {@link Feature} objects to associate with the server.
     * @return A fully configured {@link Server} object containing server details such as name, port, request time, status, and features.
     * @see Feature
     * @see Server
     */
    private Server createServer(List<Feature> features) {
        final Server server = new Server();
        // Name and port come from the same Port configuration that supplied the license files.
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        // The request time is the moment of transformation, in epoch milliseconds.
        server.setRequestTimeUtc(System.currentTimeMillis());
        // The status is always ok; parse failures surface as exceptions from transform instead.
        server.setStatus("ok");
        server.setFeatures(features);
        return server;
    }
}
