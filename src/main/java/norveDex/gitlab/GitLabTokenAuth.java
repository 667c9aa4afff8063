/*
 * Authenticates with a fixed GitLab private token, sent as the PRIVATE-TOKEN header on every
 * request; no token exchange happens, so init does nothing.
 */
package norveDex.gitlab;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public class GitLabTokenAuth implements IGitLabAuth {

	private final String privateToken;

	public GitLabTokenAuth(String privateToken) {
		this.privateToken=privateToken;
	}

	@Override
	public void init(CloseableHttpClient httpClient) throws IOException {

	}

	@Override
	public void apply(HttpRequestBase request) throws IOException {
		request.setHeader("PRIVATE-TOKEN",privateToken);
	}

	@Override
	public boolean reset() {
		//A fixed token cannot be renewed, so retrying is pointless
		return false;
	}
}
