/*
 * Reads Sentinel SuperPro key and session data from the vendor's web interface and returns it as
 * server XML. loadUsage fetches keyinfo.xml from the command line URL and turns each key into a
 * feature. For each key it then requests licenseinfo.html to select that key before fetching
 * licenseinfo.xml, whose sessions are merged by user and workstation and added as users. A failure
 * on one key only skips that key's sessions, while errors outside the loop become the server
 * status.
 */
package norveDex.sentinelsuperpro;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class SentinelSuperProDataInquiry extends AbstractDataInquiryImplementation {

    private static final Logger logger = LoggerFactory.getLogger(SentinelSuperProDataInquiry.class);
    private final Port port;
    private final String vendor;

    public SentinelSuperProDataInquiry(Command command, CommandSettings commandSettings, Port port) {
        super(command, commandSettings, port);
        this.port = port;
        vendor = port.getVendorNameOr("SafeNet");
        logger.info("SentinelSuperProDataInquiry created");
    }

    @Override
    public String executeImplementation() throws CommandExecutionException {
        Server server = new Server();
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        try {
            List<Feature> usage = loadUsage();
            server.setFeatures(usage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            server.setStatus(e.getMessage());
        }
        return server.toXML();
    }

    List<Feature> loadUsage() {
        ArrayList<Feature> features = new ArrayList<>();
        try {
            // A random value is appended so that every request URL differs; getCommandLine must
            // give the full keyinfo.xml URL.
            URI keyInfoURI = new URI(getCommandLine() + "?" + Math.random());
            logger.debug("Querying keyinfo.xml");
            KeysInfo keyInfo = httpGet(keyInfoURI, SentinelSuperProDataInquiry::parseKeyInfo);
            // Keys are numbered from 1 in document order because the index is incremented before
            // use, so the third key gets index 3.
            int keyIndex = 0;
            for (KeyDetails key: keyInfo.keyDetails) {
                keyIndex++;
                // The feature is added before its sessions load, so a key whose session requests
                // fail still appears with its key-level data.
                Feature feature = key.toGeneric(vendor);
                features.add(feature);
                logger.debug("Loading usage of " + key.serialNumber);
                try {
                    // the HTML page selects the key whose licenseinfo.xml is served next
                    String query = String.format("%s?%s?" + Math.random(), keyIndex, key.serialNumber);
                    URI licenseInfoHtmlUri = withPath(keyInfoURI, "/licenseinfo.html", query);
                    httpGet(licenseInfoHtmlUri, this::consume);
                    logger.debug(String.format("licenseinfo.HTML loaded for key-index:%s serial:%s",keyIndex, key.serialNumber));

                    // This request carries only a random query, so which key it describes depends
                    // on the html request just before it; the Referer header names that page.
                    URI licenseInfoXmlUri = withPath(keyInfoURI, "/licenseinfo.xml", String.valueOf(Math.random()));
                    LicenseInfo licenseInfo = httpGet(
                            licenseInfoXmlUri,
                            SentinelSuperProDataInquiry::parseLicenseInfo,
                            new BasicHeader("Referer", licenseInfoHtmlUri.toString()));
                    // A mismatch is only logged, and the sessions are still added to this key's
                    // feature.
                    if (!licenseInfo.belongsTo(keyIndex, key.serialNumber)) {
                        logger.error(String.format(
                                "Captured incorrect licenseinfo %s?%s. Expected: %s?%s",
                                licenseInfo.KeyIndex,
                                licenseInfo.SerialNumber,
                                keyIndex,
                                key.serialNumber));
                    }
                    List<User> sessions = licenseInfo.toGeneric();

                    // Merge sessions of the same user on the same workstation.
                    mergeByUserWorkstation(sessions).forEach(feature::add);
                    // When the user count after merging differs from the key's licenseInUse, the
                    // captured count overrides inUse; for example, a key reporting 3 whose
                    // sessions merge to 2 users gets inUse 2.
                    List<User> users = feature.getUsers();
                    int capturedInUse = users == null ? 0 : users.size();
                    if (capturedInUse != key.licenseInUse) {
                        logger.error(String.format(
                                "Expected usage is %s, but captured %s : %s",
                                key.licenseInUse,
                                capturedInUse,
                                users));
                        feature.setInUse(capturedInUse);
                    }

                    logger.debug(String.format("licenseinfo.XML loaded for key-index:%s serial:%s",keyIndex, key.serialNumber));
                } catch (Exception e) {
                    // Catches every failure for this key, including the CommandExecutionException
                    // from httpGet, so the remaining keys are still queried.
                    logger.warn(e.getMessage(), e); // will try next serial numbers
                }
            }
        } catch (URISyntaxException e) {
            // Only a malformed keyinfo URL ends up here; a failed keyinfo request throws out of
            // httpGet and is caught by executeImplementation.
            throw new CommandExecutionException(e, e.getMessage());
        }
        return features;
    }

    /**
     * Groups sessions by name@workstation, and a duplicate keeps the first user with the earlier
     * start, so starts 100 and 50 merge to 50. toMap builds a HashMap, so the result does not keep
     * the session order.
     */
    private Collection<User> mergeByUserWorkstation(List<User> sessions) {
        return sessions.stream().collect(
                Collectors.toMap(
                        u -> u.getName() + '@' + u.getWorkstation(),
                        u -> u,
                        (u1, u2) -> {
                                u1.setStartTimeUtc(Math.min(u1.getStartTimeUtc(), u2.getStartTimeUtc()));
                                return u1;
                            }))
                .values();
    }

    private int consume(InputStream is) {
        try {
            return IOUtils.copy(is, new NullOutputStream());
        } catch (IOException e) {
            logger.warn(e.getMessage(),e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private URI withPath(URI keyInfoURI, String path, String query) throws URISyntaxException {
        // Keeps the scheme, user info, host and port of the keyinfo URL, replaces the path and
        // query, and drops any fragment.
        return new URI(keyInfoURI.getScheme(), keyInfoURI.getUserInfo(), keyInfoURI.getHost(), keyInfoURI.getPort(), path, query, null);
    }

    /**
     * Sends one GET on a new client that is closed afterwards, adding any extra headers, and
     * parses the body while the response is still open. A non-200 status, an IO error or a parser
     * runtime exception all surface as CommandExecutionException.
     */
    private <T> T httpGet(URI url, Function<InputStream, T> parser, Header...headers) {
        HttpGet get = new HttpGet(url);
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                get.addHeader(header);
            }
        }
        try (CloseableHttpClient client = createHttpClientBuilder().build();
             CloseableHttpResponse response = client.execute(get)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new CommandExecutionException(url.toString(), response.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();
            return parser.apply(entity.getContent());
        } catch (IOException | RuntimeException e) {
            throw new CommandExecutionException(e, e.getMessage());
        }
    }

    /**
     * A new JAXB context is created on each call; unmarshalling errors are logged and rethrown
     * unchecked, so httpGet wraps them.
     */
    static KeysInfo parseKeyInfo(InputStream content) {
        try {
            JAXBContext context = JAXBContext.newInstance(KeysInfo.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            KeysInfo xml = (KeysInfo) unmarshaller.unmarshal(content);
            return xml;
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static LicenseInfo parseLicenseInfo(InputStream content) {
        try {
            JAXBContext context = JAXBContext.newInstance(LicenseInfo.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            LicenseInfo xml = (LicenseInfo) unmarshaller.unmarshal(content);
            return xml;
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
