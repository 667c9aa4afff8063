/*
 * Collects Salesforce named-user licence usage and returns it as server XML. The constructor
 * builds one HTTP client and a password-based auth from the port's stored properties.
 * executeImplementation initialises auth to learn the instance URL, queries active User records,
 * and passes the JSON body through doHttpGet and processUsers to getFeature. getFeature turns
 * every user into an allocation and each recent login into a user. Failures end up as the server
 * status rather than as thrown exceptions.
 */
package norveDex.salesforce;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import norveDex.AbstractDataInquiryImplementation;
import norveDex.gitlab.IOFunction;
import norveDex.gitlab.StatusCodeUnathorizedException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.unifiedXml.Allocation;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class SalesforceDataInquiry extends AbstractDataInquiryImplementation {

    final URI authEndpoint;
    /**
     * This field is not final because it is built from the instance URL that auth.init returns,
     * and it is rebuilt on every attempt.
     */
    URI usersEndpoint;
    final JsonFactory jsonFactory;
    final Port port;
    private final ISalesforceAuth auth;
    private final CloseableHttpClient httpClient;

    /**
     * Parses timestamps with a millisecond fraction and a zone offset; the offset is read, but it
     * is dropped because the results are LocalDateTime values.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");



    public SalesforceDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        HttpClientBuilder httpClientBuilder = createHttpClientBuilder();
        httpClient = httpClientBuilder.build();
        try {
            URL loginUrl = new URL(getCommandLine());
            // Checked URL errors are rethrown unchecked, so a bad endpoint fails the construction
            // outright.
            this.authEndpoint = getPathUri(loginUrl, "/services/oauth2/token");
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // The four credentials come from the properties stored for this licence manager type and
        // port number.
        Properties properties = Registry.loadProperties(port.getLMType(), port.getPortAsNumber());
            auth = new SalesforcePasswordAuth(authEndpoint,
                    properties.getProperty("username"),
                    properties.getProperty("password"),
                    properties.getProperty("clientId"),
                    properties.getProperty("clientSecret"));
        jsonFactory = new JsonFactory();
        this.port = port;
    }

    URI getPathUri(URL baseUrl, String path) throws MalformedURLException, URISyntaxException {
        // Standard relative resolution applies, so a path starting with a slash replaces whatever
        // path baseUrl had.
        return new URL(baseUrl, path).toURI();
    }

    private URI buildQueryEndpoint(String instanceUrl, String objectType, String query) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(instanceUrl);
        uriBuilder.setPath("/services/data/v60.0/query");
        // The WHERE text is inserted verbatim, so the caller must pass valid SOQL; URIBuilder
        // encodes the whole statement as the q parameter.
        uriBuilder.addParameter("q", String.format("SELECT FIELDS(STANDARD) FROM %s WHERE %s", objectType, query));
        return uriBuilder.build();
    }

    @Override
    public String executeImplementation() throws CommandExecutionException {
        String today = LocalDate.now().toString();
        Server server = new Server();
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        // A 401 repeats the whole attempt only while auth.reset says it can recover; any other
        // failure resets auth once and ends the loop.
        boolean retry;
        do {
            retry = false;
            try {
                String instance_url = auth.init(httpClient);
                usersEndpoint = buildQueryEndpoint(instance_url, "User", "isActive=true");
                Feature feature = createFeature();
                doHttpGet(usersEndpoint, entity -> processUsers(today, feature, entity));
                feature.normalize();
                server.setFeatures(Collections.singletonList(feature));
                // Status becomes ok only after every step succeeds; on failure the status holds
                // the exception message and no features are set.
                server.setStatus("ok");
            } catch (StatusCodeUnathorizedException ue) {
                retry = auth.reset();
                LoggerFactory.getLogger(this.getClass()).error(ue.getMessage(), ue);
                server.setStatus(ue.getMessage());
            } catch (Exception e) {
                auth.reset();
                LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
                server.setStatus(e.getMessage());
            }
        } while (retry);

        return server.toXML();
    }

    private <T> T doHttpGet(URI endpoint, IOFunction<HttpEntity, T> handler) throws IOException {
        HttpGet get = new HttpGet(endpoint);
        auth.apply(get);
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            HttpEntity entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            // Validation runs before the handler, so an error body is never parsed as user
            // records; the response closes only after the handler has read the entity.
            validateResponse(statusLine, entity);
            return handler.apply(entity);
        }
    }

    /**
     * Returns whole calendar days between the timestamp's date and today as an absolute value, so
     * a future date also counts; a login yesterday yields 1. Null or empty yields 1000, which is
     * always outside the two-day window used in getFeature.
     */
    public static int getNumberOfDaysSinceLastUsage(String dateTimeString) {
        if (dateTimeString == null || dateTimeString.isEmpty()) {
            return 1000; // No usage recorded
        }

        LocalDateTime dateTime = LocalDateTime.parse(dateTimeString, DATE_TIME_FORMATTER);
        LocalDate date = dateTime.toLocalDate();
        LocalDate now = LocalDate.now();

        long difference = ChronoUnit.DAYS.between(date, now);
        return Math.abs((int) difference);
    }


    /**
     * Deserialises the query JSON into UserRecord and adds one single-licence allocation per user,
     * named by Username and started at CreatedDate. A user whose last login is at most two days
     * old is also added as an in-use user with an unknown workstation; with a login three days
     * back the user is only allocated. Returns the same feature it was given.
     */
    public Feature getFeature(
            final String today,
            Feature feature,
            final String userData
    ) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        // ignore JSON fields that SalesforceUser does not declare
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        UserRecord userRecord = objectMapper.readValue(userData, UserRecord.class);

        List<SalesforceUser> users = userRecord.getRecords();

        for (SalesforceUser item : users) {
            Allocation allocation = new Allocation();
            allocation.setNumberOfLics(1);
            allocation.setName(item.Username);
            String createdDateString = item.CreatedDate;
            // CreatedDate must be present and match the formatter; otherwise parsing throws and
            // the whole attempt fails.
            LocalDateTime createdDateTime = LocalDateTime.parse(createdDateString, DATE_TIME_FORMATTER);
            // The parsed wall-clock time is taken as UTC to get epoch milliseconds.
            long startTimeUtc = createdDateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
            allocation.setStartTimeUtc(startTimeUtc);

            if (item.LastLoginDate != null && getNumberOfDaysSinceLastUsage(item.LastLoginDate) <= 2) {
                User u = new User();
                u.setName(allocation.getName());
                u.setWorkstation("unknown");
                String lastLoginDateString = item.LastLoginDate;
                LocalDateTime lastLoginDateTime = LocalDateTime.parse(lastLoginDateString, DATE_TIME_FORMATTER);
                u.setStartTime(lastLoginDateTime);
                u.setNumberOfLics(1);
                u.setBorrowed(false);
                feature.add(u);
            }
            feature.add(allocation);
        }
        return feature;
    }

    private Feature processUsers(final String today, Feature feature, final HttpEntity entity) throws IOException {
        String userData = EntityUtils.toString(entity);
        return getFeature(today, feature, userData);
    }

    private Feature createFeature() throws IOException {
        Feature feature = new Feature();
        feature.setName("Salesforce");
        feature.setVendor("Salesforce");
        feature.setLicenseType("NamedUser");
        return feature;
    }


    /**
     * A status of 400 or more throws, with the status line plus the body text when there is one. A
     * 401 throws the unauthorized exception that executeImplementation retries on; every other
     * status throws a plain runtime exception.
     */
    void validateResponse(StatusLine statusLine, HttpEntity entity) throws IOException {
        int statusCode = statusLine.getStatusCode();
        if (statusCode >= 400) {
            String message;
            if (entity != null) {
                message = statusLine + "\n" + EntityUtils.toString(entity);
            } else {
                message = statusLine.toString();
            }
            if (statusCode == 401) {
                throw new StatusCodeUnathorizedException(message);
            } else {
                throw new RuntimeException(message);
            }
        }
    }
}
