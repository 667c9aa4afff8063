/*
 * Logs in once to the Guardant Control Center with a JSON password request, keeps the session
 * cookie from the response, and adds it as a Cookie header to later requests. init must run before
 * apply, since apply does nothing until a cookie is stored. The authenticated flag makes repeated
 * init calls return at once. reset clears both the cookie and the flag, so the next init sends a
 * fresh login.
 */
package norveDex.guardant;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.LogTools;

/**
 * Session-cookie authenticator for the Guardant Control Center REST API.
 * {@link #init} logs in with {@code loginPass} and stores the {@code gcccookie} session cookie;
 * {@link #apply} attaches that cookie to requests; {@link #reset()} drops the session so the
 * next {@link #init} re-authenticates.
 */
public class GuardantAuth implements IGuardantAuth {

    private static final Logger logger = LoggerFactory.getLogger(GuardantAuth.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Cookie name searched for in Set-Cookie headers and written back by apply.
     */
    private static final String GCCCOOKIE = "gcccookie";
    /** Default password ({@code admin}); used when none is configured. */
    private static final String DEFAULT_PASSWORD = "admin";

    private final URI loginEndpoint;
    /** Login password — configured, or the default. Never blank, never null. */
    private final String loginPass;

    /**
     * Both fields are set only by init and cleared only by reset. authenticated can be true with a
     * null cookie when the login response carried no cookie.
     */
    private String sessionCookie;
    private boolean authenticated;

    public GuardantAuth(URI loginEndpoint, Properties properties) {
        this.loginEndpoint = loginEndpoint;
        // Null properties and a blank or whitespace-only password both fall back to the default,
        // which is why loginPass is never blank.
        String configured = properties == null ? null : properties.getProperty("password");
        if (StringUtils.isBlank(configured)) {
            logger.info("No Guardant password configured; using the default password. "
                    + "Set 'password' in guardant@<port>.properties to override.");
            this.loginPass = DEFAULT_PASSWORD;
        } else {
            this.loginPass = configured;
        }
    }

    /**
     * {@inheritDoc}
     * Stores the {@code gcccookie} session cookie from the login response. Does nothing if
     * already authenticated; call {@link #reset} first to log in again.
     */
    @Override
    public void init(CloseableHttpClient httpClient) throws IOException {
        if (authenticated) {
            return;
        }
        HttpPost post = new HttpPost(loginEndpoint);
        String body = MAPPER.createObjectNode()
                .put("loginPass", loginPass)
                .put("loginRememberMe", true)
                .toString();
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));

        // The login body carries the password, so HTTP wire logging is off for this exchange. It
        // is switched back on in finally, even when execute or the status check throws.
        LogTools.disableHttpWireLog();
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            // A failed login throws before authenticated is set, so the next init tries again.
            if (status >= 400) {
                String message = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                throw new IOException(String.format(
                        "Guardant login failed. Endpoint=%s, Status=%d, Response=%s",
                        loginEndpoint, status, message));
            }
            sessionCookie = extractSessionCookie(response);
            if (StringUtils.isBlank(sessionCookie)) {
                logger.warn("Guardant login returned no '{}' cookie; subsequent requests may be unauthorized", GCCCOOKIE);
            }
            authenticated = true;
        } finally {
            LogTools.enableHttpWireLog();
        }
    }

    /**
     * {@inheritDoc}
     * Attaches the session cookie as a {@code Cookie} request header.
     */
    @Override
    public void apply(HttpRequestBase request) {
        if (StringUtils.isNotBlank(sessionCookie)) {
            request.setHeader("Cookie", GCCCOOKIE + "=" + sessionCookie);
        }
    }

    /**
     * {@inheritDoc}
     * Drops the session; the next {@link #init} logs in again.
     */
    @Override
    public boolean reset() {
        authenticated = false;
        sessionCookie = null;
        // Always true here, because the constructor never leaves loginPass blank.
        return StringUtils.isNotBlank(loginPass);
    }

    /**
     * Scans all Set-Cookie headers and returns the first ";"-separated part that starts with the
     * cookie name, minus the name and "=". For example, "gcccookie=abc; Path=/" gives "abc".
     * Returns null when no header holds the cookie.
     */
    private static String extractSessionCookie(CloseableHttpResponse response) {
        for (Header header : response.getHeaders("Set-Cookie")) {
            for (String part : header.getValue().split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(GCCCOOKIE)) {
                    // "gcccookie=<token>" -> <token>
                    return trimmed.substring(GCCCOOKIE.length() + 1);
                }
            }
        }
        return null;
    }
}
