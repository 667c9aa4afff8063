package norveDex.guardant;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Authenticates REST requests to the Guardant Control Center HTTP API.
 * Implementations attach the server-specific auth artifact (e.g. a session cookie)
 * to outgoing {@link HttpRequestBase}s.
 */
public interface IGuardantAuth {
    /**
     * Perform any authentication handshake needed before issuing requests.
     * Failures are surfaced as {@link IOException}.
     */
    void init(CloseableHttpClient httpClient) throws IOException;

    /**
     * Attaches credentials/session info to the outgoing {@code request}.
     */
    void apply(HttpRequestBase request) throws IOException;

    /**
     * Drops the current session state; returns whether a new login can be attempted.
     */
    boolean reset();
}
