/*
 * Collects Altium license usage over the web interface and reports it as server XML. The
 * constructor derives every endpoint from the command-line URL and the api_version setting.
 * executeImplementation then logs in, reads a CSRF token from the license manager page, fetches
 * the license list and then the leases per license, maps both to features with users, and logs
 * out. All requests go through one HTTP client whose default cookie store holds the session
 * cookies set during login, so login must come first.
 */
package norveDex.altium;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import norveDex.AbstractDataInquiryImplementation;
import norveDex.altium.json.entity.AltiumLicenseLeaseResponse;
import norveDex.altium.json.entity.AltiumLicensesResponse;
import norveDex.altium.json.entity.License;
import norveDex.altium.json.entity.ListofLeases;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class AltiumDataInquiry extends AbstractDataInquiryImplementation {

    private static final Logger log = LoggerFactory.getLogger(AltiumDataInquiry.class);
    /**
     * Text just before the value of the hidden verification-token input on the login and license
     * manager pages; the token is what follows it up to the next double quote.
     */
    private static final String requestVerificationTokenString = "__RequestVerificationToken\" type=\"hidden\" value=\"";
    /**
     * Header name that carries the token on license and lease requests.
     */
    private static final String CSRF_HEADER = "__requestverificationtoken";
    /**
     * Parses license expiry values: day without a leading zero, English month abbreviation,
     * four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.ENGLISH);
    /**
     * Parses lease start times: two-digit day, English month abbreviation, year, then 24-hour
     * time.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
    final URI loginUrl;
    final URI licenseManagerUrl;
    final URI licensesUrl;
    final URI licensesLeaseUrl;
    final URI licensesLeaseLogUrl;
    final Properties properties;
    final URI logoutUrl;
    final JsonFactory jsonFactory;
    final Port port;
    final AltiumApiVersion apiVersion;
    private final CloseableHttpClient httpClient;
    /**
     * Shared session state: the client is built around this store, so cookies set by the login
     * page and the login POST are kept here and reused by later requests.
     */
    private CookieStore cookieStore = new BasicCookieStore();

    public AltiumDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        // Standard cookie handling with the store above as the default, so every request through
        // this client shares one session unless that request overrides its cookie spec.
        this.httpClient = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setCookieSpec(CookieSpecs.STANDARD).build())
                .setDefaultCookieStore(cookieStore).build();
        // Settings are looked up by port number; a missing api_version falls back to the 365
        // paths.
        properties = Registry.loadProperties("altium", port.getPortAsNumber());
        apiVersion = AltiumApiVersion.fromProperty(properties.getProperty("api_version", "365"));

        // All endpoints are resolved against the command URL; a malformed URL or path makes
        // construction fail with an unchecked exception.
        try {
            URL command = new URL(getCommandLine());
            loginUrl = getPathUri(command, apiVersion.getLoginPath());
            licenseManagerUrl = getPathUri(command, "/licensemanagerui");
            // The license and lease endpoints carry a query parameter with an empty value, so the
            // lease URL ends in licenseId= and getLeaseResponse can append a license id to its
            // string form.
            licensesUrl = getQueryUri(command.toString(), "/licensemanagerui/api/GetLicenses", "expandedLicenseId", "");
            licensesLeaseUrl = getQueryUri(command.toString(), "/licensemanagerui/api/GetLicenseLeases", "licenseId", "");
            licensesLeaseLogUrl = getPathUri(command, "/licensemanagerui/LicensesUsageDashboard/GetLeasesLog");
            logoutUrl = getPathUri(command, apiVersion.getLogoutPath());
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        jsonFactory = new JsonFactory();
        this.port = port;
    }

    /**
     * An absolute path replaces the command URL's path while keeping its scheme, host and port.
     */
    URI getPathUri(URL command, String path) throws MalformedURLException, URISyntaxException {
        return new URL(command, path).toURI();
    }

    /**
     * Sets the path on the given URL and adds one parameter; an empty value still writes the name
     * and the equals sign.
     */
    URI getQueryUri(String baseUrl, String path, String parameter, String value) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(baseUrl);
        uriBuilder.setPath(path);
        uriBuilder.addParameter(parameter, value);
        return uriBuilder.build();
    }

    /**
     * Finds the marker, then returns the characters up to the next double quote, which is the
     * value attribute of the hidden input.
     */
    private String extractRequestVerificationToken(String html) {
        int tokenStartLocation = html.indexOf(requestVerificationTokenString) + requestVerificationTokenString.length();
        int tokenEndLocation = html.indexOf('"', tokenStartLocation);
        return html.substring(tokenStartLocation, tokenEndLocation);
    }

    /**
     * Loads the license manager page with the session cookies and takes the verification token
     * embedded there; executeImplementation calls this after login.
     */
    public String getLicenseManagerCsrfToken() throws Exception {
        String body = sendGetRequest(licenseManagerUrl);
        return extractRequestVerificationToken(body);
    }

    /**
     * Fetches the login form first so that its verification token can be posted back with the
     * credentials.
     */
    public CookieStore login(String username, String password) throws Exception {
        String loginScreenBody = sendGetRequest(loginUrl);
        String requestVerificationToken = extractRequestVerificationToken(loginScreenBody);

        // URIBuilder here only assembles the name=value pairs joined by &; its query string
        // becomes the form-encoded POST body, and no URL is requested with it.
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.addParameter("UserName", username);
        uriBuilder.addParameter("Password", password);
        uriBuilder.addParameter("RememberMe", "false");
        uriBuilder.addParameter("UseWindowsSessionCred", "false");
        uriBuilder.addParameter("UseExtraOptions", "true");
        uriBuilder.addParameter("ExtraOptions", "1");
        uriBuilder.addParameter("X-Requested-With", "XMLHttpRequest");
        uriBuilder.addParameter("__RequestVerificationToken", requestVerificationToken);
        URI uri = uriBuilder.build();
        String bodyParams = uri.getQuery();

        // A non-200 answer throws; on success the session cookies land in the shared store, which
        // is returned and is the same object the client already uses.
        sendPostRequest(loginUrl, bodyParams);
        return cookieStore;
    }

    private String sendPostRequest(URI uri, String bodyParams) throws Exception {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        StringEntity entity = new StringEntity(bodyParams, StandardCharsets.UTF_8);
        httpPost.setEntity(entity);

        return executeHttpRequest(httpPost);
    }

    private String sendGetRequest(URI uri) throws Exception {
        HttpGet httpGet = new HttpGet(uri);
        return executeHttpRequest(httpGet);
    }

    /**
     * Only builds a POST with the form content type; the caller adds headers and sends it through
     * executeHttpRequest.
     */
    public HttpPost sendPostRequest(URI uri) {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return httpPost;
    }

    /**
     * Returns the body as a string only for status 200; any other status, and any I/O failure, is
     * logged and rethrown as is. The response is closed on every path.
     */
    public String executeHttpRequest(HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Failed to execute request. HTTP Status Code: " + statusCode);
            }
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            log.error("Error in sendRequest: " + e.getMessage(), e);
            throw e;
        }
    }

    public String executeLicenseEndpoint(String csrfToken) throws Exception {
        HttpPost httpPost = sendPostRequest(licensesUrl);
        if (StringUtils.isNotBlank(csrfToken)) {
            httpPost.setHeader(CSRF_HEADER, csrfToken);
        }
        // For v365 the request uses the ignoreCookies spec, so the client neither attaches stored
        // cookies nor keeps cookies from the reply, and only the CSRF header goes with it. Legacy
        // servers get an explicit Cookie header built from the store.
        if (apiVersion == AltiumApiVersion.v365) {
            httpPost.setConfig(RequestConfig.custom().setCookieSpec("ignoreCookies").build());
        } else {
            List<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies();
            if (!cookies.isEmpty()) {
                // Joins the stored cookies as name=value pairs separated by "; ", e.g. cookies a=1
                // and b=2 give "a=1; b=2".
                StringBuilder cookieHeader = new StringBuilder();
                for (org.apache.http.cookie.Cookie cookie : cookies) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(cookie.getName()).append("=").append(cookie.getValue());
                }
                httpPost.setHeader("Cookie", cookieHeader.toString());
            }
        }
        return executeHttpRequest(httpPost);
    }

    /**
     * Issues one GET per license and joins the raw JSON bodies into one document, e.g. two
     * lease-array bodies A and B give {"Leases":[A,B]}, which ListofLeases reads as a list of
     * lists. With no licenses the result is {"Leases":[]}.
     */
    public String getLeaseResponse(AltiumLicensesResponse licenseObject, String csrfToken)
            throws URISyntaxException, IOException {
        List<String> leaseResponsesList = new ArrayList<>(licenseObject.getLicenses().size());
        for (License license : licenseObject.getLicenses()) {
            // The lease URL already ends with licenseId=, so concatenating the id completes the
            // query.
            HttpGet httpGet = new HttpGet(licensesLeaseUrl + license.getId());
            if (StringUtils.isNotBlank(csrfToken)) {
                httpGet.setHeader(CSRF_HEADER, csrfToken);
            }
            // The stored cookies are sent as an explicit Cookie header, in the same format as the
            // legacy license request.
            List<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies();
            if (!cookies.isEmpty()) {
                StringBuilder cookieHeader = new StringBuilder();
                for (org.apache.http.cookie.Cookie cookie : cookies) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(cookie.getName()).append("=").append(cookie.getValue());
                }
                httpGet.setHeader("Cookie", cookieHeader.toString());
            }
            String licenseLeasesResponse;
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // A non-200 status for any one license aborts the whole lease collection.
                if (statusCode != 200) {
                    throw new IOException("Failed to execute request. HTTP Status Code: " + statusCode);
                }
                licenseLeasesResponse = EntityUtils.toString(entity);
            }
            leaseResponsesList.add(licenseLeasesResponse);
        }
        return "{\"Leases\":[" + String.join(",", leaseResponsesList) + "]}";
    }

    /**
     * Builds one floating Altium feature per license and attaches lease holders as users, matching
     * leases to licenses by parent license id.
     */
    public List<Feature> processLicenses(AltiumLicensesResponse licenseObject, ListofLeases leases) throws IOException {
        List<License> licenses = licenseObject.getLicenses();
        List<Feature> features = new ArrayList<>();
        for (License license : licenses) {
            Feature feature = new Feature();
            feature.setName(license.getProductName());
            feature.setVendor("Altium");

            // The user count has the form used/total, e.g. "3/10" gives in-use 3 and total 10; a
            // value without a slash fails here.
            String[] userCounts = license.getUserCount().split("/");
            feature.setTotal(Integer.parseInt(userCounts[1].trim()));
            feature.setInUse(Integer.parseInt(userCounts[0].trim()));
            feature.setAdditionalKey(license.getActivationCode());

            String expiryDateUtc = license.getExpirityDate();
            // The literal Never marks a permanent license; any other value must match
            // DATE_FORMATTER or parsing throws.
            if ("Never".equals(expiryDateUtc)) {
                feature.setExpDateUtc("permanent");
            } else {
                LocalDate expiryDate = LocalDate.parse(expiryDateUtc, DATE_FORMATTER);
                feature.setExpDateUtc(expiryDate);
            }

            feature.setLicenseType("Floating");

            // Each inner list is the reply for one license. Empty lists are skipped, and otherwise
            // only the first entry is checked; if its parent id equals this license's id, it
            // yields one user holding one license.
            List<List<AltiumLicenseLeaseResponse>> listOfLeases = leases.getLeases();
            for (List<AltiumLicenseLeaseResponse> leaseResponses : listOfLeases) {
                if (!leaseResponses.isEmpty()) {
                    AltiumLicenseLeaseResponse leaseResponse = leaseResponses.get(0);
                    if (leaseResponse.getParentLicenseId().equals(license.getId())) {
                        User user = new User();
                        String contactName = leaseResponse.getContactName();
                        String workstation = "";
                        // Contact names may come as "workstation:user"
                        if (contactName.contains(":")) {
                            // E.g. "ws1:alice" gives workstation ws1 and user alice; with no colon
                            // the workstation stays empty, and with more than one colon only the
                            // first two parts are used.
                            String[] names = contactName.split(":");
                            workstation = names[0];
                            contactName = names[1];
                        }
                        user.setName(contactName);
                        user.setWorkstation(workstation);
                        user.setNumberOfLics(1);
                        String startDateUtc = leaseResponse.getStartDate();
                        // Surrounding whitespace is trimmed before parsing with
                        // DATE_TIME_FORMATTER.
                        String trimmedInput = startDateUtc.trim();
                        LocalDateTime startTime = LocalDateTime.parse(trimmedInput, DATE_TIME_FORMATTER);
                        user.setStartTime(startTime);
                        feature.add(user);
                    }
                }
            }
            features.add(feature);
        }
        return features;
    }

    /**
     * Runs the whole inquiry and always returns server XML; failures become the server status text
     * instead of propagating.
     */
    @Override
    public String executeImplementation() throws CommandExecutionException {
        Server server = new Server();
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        boolean retry = false;
        do {
            try {
                // Order matters: login fills the cookie store that the license manager page and
                // the license and lease requests rely on, and the CSRF token read next is sent
                // with both data requests.
                cookieStore = login(properties.getProperty("Username"), properties.getProperty("Password"));
                String csrfToken = getLicenseManagerCsrfToken();
                String licensesResponse = executeLicenseEndpoint(csrfToken);
                try {
                    // Unknown JSON properties are ignored, so only fields declared on the entity
                    // classes are bound.
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    AltiumLicensesResponse licenseObject = objectMapper.readValue(licensesResponse, AltiumLicensesResponse.class);
                    String licensesLeaseResponse = getLeaseResponse(licenseObject, csrfToken);
                    ListofLeases leases = objectMapper.readValue(licensesLeaseResponse, ListofLeases.class);
                    List<Feature> features = processLicenses(licenseObject, leases);
                    server.setFeatures(features);
                    server.setStatus("ok");
                } catch (Exception e) {
                    LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
                    server.setStatus(e.getMessage());
                } finally {
                    HttpPost httpPost = sendPostRequest(logoutUrl);
                    List<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies();
                    if (!cookies.isEmpty()) {
                        StringBuilder cookieHeader = new StringBuilder();
                        for (org.apache.http.cookie.Cookie cookie : cookies) {
                            if (cookieHeader.length() > 0) {
                                cookieHeader.append("; ");
                            }
                            cookieHeader.append(cookie.getName()).append("=").append(cookie.getValue());
                        }
                        httpPost.setHeader("Cookie", cookieHeader.toString());
                    }
                    executeHttpRequest(httpPost);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                server.setStatus(e.getMessage());
            }
        } while (retry);
        return server.toXML();
    }
}
