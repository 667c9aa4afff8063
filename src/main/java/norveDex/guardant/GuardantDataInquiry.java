/*
 * Produces the Guardant server XML by logging in, fetching the feature catalogue and the live
 * sessions over HTTP, and passing both bodies to GuardantSnapshotParser. The constructor derives
 * all three endpoints from the command line and builds one HTTP client and one GuardantAuth that
 * last as long as this object, so a session carries over between runs. executeImplementation calls
 * auth.init, then doHttpGet for features and then sessions. validateResponse turns error statuses
 * into exceptions, which end up as the server status instead of propagating.
 */
package norveDex.guardant;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import norveDex.AbstractDataInquiryImplementation;
import norveDex.gitlab.IOFunction;
import norveDex.gitlab.StatusCodeUnathorizedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;
import project.unifiedXml.Server;

/**
 * Data inquiry implementation for Guardant Control Center.
 *
 * <p>Calls two REST endpoints against the Guardant Control Center HTTP API:
 * <ul>
 *   <li>{@code GET /v1.0/lm/features} → enumeration of installed licensed products (with
 *       {@code maxConcurrentResource} = total seats)</li>
 *   <li>{@code GET /v1.0/lm/sessions} → live sessions (each session names the user, host, and
 *       feature)</li>
 * </ul>
 *
 * <p>The two responses are combined into a list of unified {@code Feature} objects, with each
 * session added as a {@code User} under the corresponding feature.
 *
 * <p>{@link GuardantAuth} logs in via {@code POST /v1.0/lm/login} with the {@code password}
 * property from guardant@[port].properties, or a default password when none is configured.
 */
public class GuardantDataInquiry extends AbstractDataInquiryImplementation {

    private static final Logger logger = LoggerFactory.getLogger(GuardantDataInquiry.class);
    private static final String LOGIN_PATH = "/v1.0/lm/login";
    private static final String FEATURES_PATH = "/v1.0/lm/features";
    private static final String SESSIONS_PATH = "/v1.0/lm/sessions";

    private final Port port;
    private final URI featuresEndpoint;
    private final URI sessionsEndpoint;
    private final CloseableHttpClient httpClient;
    private final IGuardantAuth auth;
    private final GuardantSnapshotParser parser;

    public GuardantDataInquiry(final Command original, final CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        this.port = port;
        this.parser = new GuardantSnapshotParser();

        HttpClientBuilder httpClientBuilder = createHttpClientBuilder();
        this.httpClient = httpClientBuilder.build();

        // Trailing slashes are stripped so appending the absolute paths never gives a doubled "/".
        // The trimmed command line must form valid URIs, or URI.create throws from the
        // constructor.
        String base = StringUtils.stripEnd(getCommandLine().trim(), "/");
        this.featuresEndpoint = URI.create(base + FEATURES_PATH);
        this.sessionsEndpoint = URI.create(base + SESSIONS_PATH);
        // A missing password property is acceptable, because GuardantAuth then uses its default.
        Properties properties = Registry.loadProperties(port.getLMType(), port.getPortAsNumber());
        this.auth = new GuardantAuth(URI.create(base + LOGIN_PATH), properties);
    }

    /**
     * Fetches the features and sessions snapshots from the Control Center and parses them
     * into a unified {@link Server} XML. HTTP errors are caught and surfaced via the
     * {@code <status>} element rather than propagated as exceptions.
     */
    @Override
    public String executeImplementation() {
        // The server header is built first, so every failure still returns valid XML with the
        // error text as status.
        Server server = Server.fromPort(port);
        try {
            // Does nothing after a successful login, so only the first run, or a run after reset,
            // sends a login request.
            auth.init(httpClient);
            // If the features request fails, the sessions request is never sent.
            String features = doHttpGet(featuresEndpoint, EntityUtils::toString);
            String sessions = doHttpGet(sessionsEndpoint, EntityUtils::toString);
            server.setFeatures(parser.parse(features, sessions, port));
        } catch (StatusCodeUnathorizedException ue) {
            auth.reset();
            logger.error(ue.getMessage(), ue);
            server.setStatus(ue.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            server.setStatus(e.getMessage());
        }
        return server.toXML();
    }

    /**
     * Issues an authenticated GET request and returns the response entity converted to {@code T}
     * via the supplied {@code handler}. The handler is invoked while the response is still open,
     * so it must consume the entity stream (typically via {@link EntityUtils}).
     */
    private <T> T doHttpGet(URI endpoint, IOFunction<HttpEntity, T> handler) throws IOException {
        HttpGet get = new HttpGet(endpoint);
        get.setHeader("Accept", "application/json");
        // Adds the session cookie when one is stored; otherwise the request goes out without a
        // Cookie header.
        auth.apply(get);
        // The response closes when this block ends, which is why the handler must read the entity
        // inside it.
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            HttpEntity entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            validateResponse(statusLine, entity);

            return handler.apply(entity);
        }
    }

    /**
     * Translates an HTTP status line into either success (no-op, falls through to caller) or
     * an exception. {@code 401} maps to {@link StatusCodeUnathorizedException} so the caller
     * can invoke {@link IGuardantAuth#reset()}. The response entity body (if any) is
     * appended to the exception message for diagnostic context.
     */
    void validateResponse(StatusLine statusLine, HttpEntity entity) throws IOException {
        // Only statuses of 400 and above fail, and the body is read into the message before
        // throwing. Any non-401 error becomes a RuntimeException that executeImplementation
        // reports as the server status.
        int statusCode = statusLine.getStatusCode();
        if (statusCode >= 400) {
            String message = entity != null
                    ? statusLine + "\n" + EntityUtils.toString(entity)
                    : statusLine.toString();
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                throw new StatusCodeUnathorizedException(message);
            }
            throw new RuntimeException(message);
        }
    }
}
