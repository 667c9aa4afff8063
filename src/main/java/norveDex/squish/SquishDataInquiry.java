/*
 * Collects Squish license usage over HTTP and renders it as the generic Server XML.
 * executeImplementation builds the Server shell and calls loadUsage, which first reads the
 * statistics endpoint into one Feature per license kind, then reads the clients endpoint and
 * attaches one User per client to the Feature whose name equals that client's license type. Both
 * requests go through httpGet, which takes a stream parser so each endpoint gets its own JSON
 * mapping. Any failure in loadUsage surfaces as a CommandExecutionException, which
 * executeImplementation turns into the server status text instead of a feature list.
 */
package norveDex.squish;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class SquishDataInquiry extends AbstractDataInquiryImplementation {
    private static final Logger logger = LoggerFactory.getLogger(SquishDataInquiry.class);

    /**
     * Both paths are appended to the base URL returned by getCommandLine().
     */
    private static final String CLIENT_ENDPOINT = "/v1/clients";
    private static final String STATS_ENDPOINT = "/v1/statistics";
    /**
     * Shared by both parsers; ObjectMapper is safe to share across threads once configured, and
     * unknown JSON fields are ignored for every bound type.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Vendor name used when the port defines none.
     */
    private static final String QT = "Qt";

    private Port port = null;

    public SquishDataInquiry(Command command, CommandSettings commandSettings, Port port) {
        super(command, commandSettings, port);
        this.port = port;
        logger.info("SquishDataInquiry created");
    }

    @Override
    public String executeImplementation() {
        // Status starts as "ok" and is only replaced when loading fails, in which case no features
        // are set.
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
            String status = e.getMessage();
            // A message containing "failed to respond" gets a hint about the REST ListenPort
            // setting appended; a null message is stored as is.
            if (status != null && status.toLowerCase().contains("failed to respond")) {
                status += ". Please configure ListenPort field under REST section in the license settings file.";
            }
            server.setStatus(status);
        }
        return server.toXML();

    }

    public List<Feature> loadUsage() {
        List<Feature> features = new ArrayList<>();
        try {
            // The random query suffix makes each request URL distinct, e.g.
            // ".../v1/statistics?0.4213".
            URI apiUri = getRandomURI(getCommandLine() + STATS_ENDPOINT);
            logger.debug("Querying Squish license API: {}", apiUri);
            SquishApiResponse response = httpGet(apiUri, SquishDataInquiry::parseStatsResponse);
            // An empty or keyless reply yields an empty list without calling the clients endpoint.
            if (response == null || response.getActiveLicenses() == null) {
                logger.warn("Squish API returned empty activeLicenses");
                return features;
            }
            SquishActiveLicenses active = response.getActiveLicenses();

            if (active.getExecution() != null) {
                // Feature names "execution" and "tester" must match the licenseType strings of
                // clients for users to be attached below.
                Feature executionFeature = active.getExecution().toGeneric("execution");
                features.add(executionFeature);
                logger.debug("Loaded Squish execution usage: {}/{}",
                        executionFeature.getInUse(), executionFeature.getTotal());
            }

            if (active.getTester() != null) {
                Feature testerFeature = active.getTester().toGeneric("tester");
                features.add(testerFeature);
                logger.debug("Loaded Squish tester usage: {}/{}",
                        testerFeature.getInUse(), testerFeature.getTotal());
            }

            URI clientsUri = getRandomURI(getCommandLine() + CLIENT_ENDPOINT);
            List<SquishClients> clients = httpGet(clientsUri, SquishDataInquiry::parseClientsResponse);
            Map<String, List<User>> users = new HashMap<>();


            // Each client counts as one license held by a fixed user name; its address becomes the
            // workstation.
            clients.forEach(client -> {
                        User user = new User();
                        user.setName("GeneralUser");
                        user.setNumberOfLics(1);
                        user.setWorkstation(client.getClientAddress());
                        // Groups users by license type; types that match no feature name are
                        // dropped when features are filled in.
                        users.computeIfAbsent(client.getLicenseType(), k -> new ArrayList<>()).add(user);
                    }
            );

            features.forEach(feature -> {
                List<User> featureUsers = users.getOrDefault(feature.getName(), Collections.emptyList());
                feature.setUsers(featureUsers);
                // In use is the larger of the reported current count and the client count, e.g.
                // current 2 with 3 clients gives 3.
                feature.setInUse(Math.max(feature.getInUse(), featureUsers.size()));
                feature.setVendor(port.getVendorNameOr(QT));
            });
            return features;
        } catch (Exception e) {
            // Wraps every failure, including ones already wrapped by httpGet, so callers see a
            // single exception type.
            throw new CommandExecutionException(e, e.getMessage());
        }
    }

    /**
     * Appends "?" and a random double to the given URL; a malformed base URL becomes a
     * CommandExecutionException.
     */
    public URI getRandomURI(String url) {
        try {
            return new URI(url + "?" + Math.random());
        } catch (URISyntaxException e) {
            throw new CommandExecutionException(e, e.getMessage());
        }
    }

    /**
     * Runs one GET with an optional set of extra headers and hands the body stream to the parser,
     * returning whatever the parser builds.
     */
    private <T> T httpGet(URI url, Function<InputStream, T> parser, Header... headers) {

        HttpGet get = new HttpGet(url);
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                get.addHeader(header);
            }
        }
        // A new client is built per call, and both it and the response are closed when the block
        // ends.
        try (CloseableHttpClient client = createHttpClientBuilder().build();
             CloseableHttpResponse response = client.execute(get)) {

            // Any status other than 200, including other 2xx codes, is treated as a failure
            // carrying the reason phrase.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new CommandExecutionException(url.toString(), response.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();
            // Parsing happens inside the try so the stream is fully read before the response is
            // closed.
            return parser.apply(entity.getContent());
        } catch (IOException | RuntimeException e) {
            throw new CommandExecutionException(e, e.getMessage());
        }
    }

    /**
     * Maps the statistics body to SquishApiResponse; a read or mapping error is logged and
     * rethrown unchecked so it fits the Function signature.
     */
    static SquishApiResponse parseStatsResponse(InputStream content) {
        try {
            return MAPPER.readValue(content, SquishApiResponse.class);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The TypeReference keeps the element type so the JSON array becomes a list of SquishClients
     * rather than untyped maps.
     */
    static List<SquishClients> parseClientsResponse(InputStream content) {
        try {
            return MAPPER.readValue(
                    content,
                    new TypeReference<List<SquishClients>>() {}
            );
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
