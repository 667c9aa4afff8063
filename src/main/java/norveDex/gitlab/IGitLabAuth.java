/*
 * Authentication strategy for GitLab requests: init fetches credentials, apply adds them to a
 * request, and reset reports whether a retry can help.
 */
package norveDex.gitlab;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public interface IGitLabAuth {
	void init(CloseableHttpClient httpClient) throws IOException;

	void apply(HttpRequestBase request) throws IOException;

	boolean reset();
}
