/*
 * Defines the authentication steps the Salesforce inquiry drives: init runs on every attempt to
 * get the instance URL, apply runs on each request, and reset runs after a failure. For an
 * unauthorized response, the value reset returns decides whether the attempt is repeated.
 */
package norveDex.salesforce;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public interface ISalesforceAuth {

    /**
     * Will apply authentication headers (e.g. OAuth Bearer access token).
     *
     * @param method Method to apply authentication headers to.
     * @throws IOException In case of IO errors.
     */
    void apply(HttpRequestBase method) throws IOException;

    /**
     * Trigger for cases to reinitialize any auth mechanism.
     * @return True if reset has means to recover, False otherwise.
     */
    boolean reset();

    /**
     * Initialize the Authentication.
     * @param client HTTP client to be used for connection
     * @return Returns the instance URL in case of OAuth.
     * @throws IOException In case of IO errors.
     */
    String init(CloseableHttpClient client) throws IOException;

}
