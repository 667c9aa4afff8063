/*
 * Turns the XML report of an AbsInt license server into the unified server XML. transform
 * unmarshals the text into ALM and fills the License fields from its raw text. It then builds one
 * Feature per program token from the token usage, and groups users from the connected clients
 * under the same program.token key. createServer attaches each user list to the feature with the
 * matching key, while the port supplies the server name, the port number and the vendor name.
 */
package norveDex.absInt;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class AbsIntXmlParser implements CommandResultTransformer {
    private static final Logger logger = LoggerFactory.getLogger(AbsIntXmlParser.class);
    /**
     * Day and month may have one or two digits, separated by dots, followed by a four-digit year.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("d.M.yyyy");

    private final Port port;

    public AbsIntXmlParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) throws IOException {
        logger.info("Starting XML transformation process.");
        ALM alm = parseXml(in);
        License license = alm.getLicense();
        Map<String, Feature> featureMap = new HashMap<>();
        Map<String, List<User>> userMap = new HashMap<>();

        if (license != null) {
            logger.info("License element found, parsing license content.");
            // Must run before processTokenUsage, because the expiration read in
            // createFeatureFromToken is only set by this parse.
            license.parseLicenseContent();
        } else {
            logger.warn("License element is null.");
        }

        // Only logs; it adds nothing to either map.
        processLicense(alm.getLicense());
        processTokenUsage(alm.getTokenUsage(), license, featureMap);
        processConnectedClients(alm.getConnectedClients(), userMap);

        // The list holds the same Feature objects as the map, so users assigned later in
        // createServer still appear through it. Its order follows the HashMap, not the input.
        List<Feature> features = new ArrayList<>(featureMap.values());
        Server server = createServer(features, featureMap, userMap);

        logger.info("XML transformation completed successfully.");
        return server.toXML();
    }

    private ALM parseXml(String in) throws IOException {
        logger.debug("Parsing XML input.");
        try {
            // A new JAXB context is built on every call.
            JAXBContext context = JAXBContext.newInstance(ALM.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Parse through a reader that does not resolve external entities
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is needed for the namespaced annotations on ALM to match the
            // incoming elements.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // With the external DTD load also turned off, a DOCTYPE that points outside the given
            // text is skipped rather than fetched.
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            Source source = new SAXSource(xmlReader, new InputSource(new StringReader(in)));
            ALM alm = (ALM) unmarshaller.unmarshal(source);
            logger.debug("XML parsing successful.");
            return alm;
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            logger.error("Error occurred while parsing XML: {}", e.getMessage(), e);
            // Every parsing failure reaches the caller as an IOException with the original
            // exception as its cause, as the transform signature requires.
            throw new IOException(e);
        }
    }

    private void processLicense(License license) {
        if (license != null) {
            logger.info("Processing license information.");
        } else {
            logger.warn("License object is null during processing.");
        }
    }

    /**
     * If two tokens produce the same key, the later one replaces the earlier in the map.
     */
    private void processTokenUsage(TokenUsage tokenUsage, License license, Map<String, Feature> featureMap) {
        logger.info("Processing token usage information.");
        List<TokenUsage.Program> programs = tokenUsage.getPrograms();
        for (TokenUsage.Program program : programs) {
            for (TokenUsage.Program.Token token : program.getTokens()) {
                String featureName = buildFeatureName(program.getName(), token.getName());
                logger.debug("Processing token: {}", featureName);
                Feature feature = createFeatureFromToken(featureName, token, license);
                featureMap.put(featureName, feature);
            }
        }
        logger.info("Finished processing token usage.");
    }

    private void processConnectedClients(ConnectedClients connectedClients, Map<String, List<User>> userMap) {
        logger.info("Processing connected clients.");
        for (ConnectedClients.Client client : connectedClients.getClients()) {
            for (ConnectedClients.Client.Connection connection : client.getConnections()) {
                logger.debug("Processing connection for client: {}", connection.getUserRealName());
                processConnectionTokens(connection, userMap);
            }
        }
        logger.info("Finished processing connected clients.");
    }

    private void processConnectionTokens(ConnectedClients.Client.Connection connection, Map<String, List<User>> userMap) {
        List<ConnectedClients.Client.Connection.Token> connectionTokens = connection.getTokens().getTokenList();
        if (connectionTokens != null) {
            for (ConnectedClients.Client.Connection.Token token : connectionTokens) {
                String featureName = buildFeatureName(connection.getProgram(), token.getName());
                logger.debug("Processing token: {} for user: {}", featureName, connection.getUserRealName());
                User user = createUserFromConnection(connection, token);
                // Users are grouped per key in arrival order and duplicates are kept, so a person
                // with several connections on the same token appears several times.
                userMap.computeIfAbsent(featureName, k -> new ArrayList<>()).add(user);
            }
        } else {
            logger.warn("No tokens found for connection: {}", connection.getUserRealName());
        }
    }

    /**
     * For program "a3" and token "ppc" the key is "a3.ppc"; usage and connections use this same
     * rule, which is what lets their entries line up.
     */
    private String buildFeatureName(String programName, String token) {
        String tokenKey = programName + "." + token;
        logger.debug("Generated token key: {}", tokenKey);
        return tokenKey;
    }

    private Feature createFeatureFromToken(String featureName, TokenUsage.Program.Token token, License license) {
        logger.debug("Creating feature for token key: {}", featureName);
        Feature feature = new Feature();
        feature.setName(featureName);
        feature.setInUse(token.getUsed());
        // An expiration of "0" is reported as permanent. Any other value must fit the d.M.yyyy
        // pattern, otherwise LocalDate.parse throws DateTimeParseException, which is not caught
        // here and ends the whole transform.
        if ("0".equals(license.getExpiration())) {
            feature.setExpDateUtc("permanent");
        } else {
            feature.setExpDateUtc(date(license.getExpiration()));
        }
        feature.setTotal(token.getTotal());
        feature.setLicenseType("Floating"); // License type is always reported as floating
        // The port chooses the vendor name, with "AbsInt" passed as the alternative.
        feature.setVendor(port.getVendorNameOr("AbsInt"));
        return feature;
    }

    private User createUserFromConnection(ConnectedClients.Client.Connection connection, ConnectedClients.Client.Connection.Token token) {
        logger.debug("Creating user for connection: {}", connection.getUserRealName());
        User user = new User();
        user.setName(connection.getUserRealName());
        user.setWorkstation(connection.getHost());
        // The license count is the token's used figure from this connection, not from the usage
        // section.
        user.setNumberOfLics(token.getUsed());
        return user;
    }

    private Server createServer(List<Feature> features, Map<String, Feature> featureMap, Map<String, List<User>> userMap) {
        logger.info("Creating server object.");
        // Iterate through the featureMap and assign users based on matching feature names
        featureMap.forEach((key, feature) -> {
            // Users whose key has no token-usage entry are never attached, so they do not appear
            // in the output.
            if (userMap.containsKey(key)) {
                feature.setUsers(userMap.get(key));  // Assign the list of users to the feature
                logger.debug("Assigned users to feature: {}", key);
            }
        });

        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        // The request time is the current epoch milliseconds, and the status is always "ok" once
        // parsing has succeeded.
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("ok");
        server.setFeatures(features);

        logger.info("Server object created successfully.");
        return server;
    }

    private LocalDate date(String s) {
        return LocalDate.parse(s, DATE_TIME_FORMAT);
    }
}
