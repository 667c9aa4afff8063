/*
 * Obtains and holds GitLab OAuth tokens. init posts a password grant to the token endpoint, or a
 * refresh grant once a refresh token is held, and stores the returned access and refresh tokens.
 * apply adds the access token as a Bearer header, and reset forgets both tokens.
 */
package norveDex.gitlab;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

import tools.LogTools;

public class GitLabPasswordAuth implements IGitLabAuth {
	private final String login;
	private final String password;
	private final URI authEndpoint;
	private String refreshToken;
	private String accessToken;

	public GitLabPasswordAuth(URI authEndpoint,String login, String password) {
		this.login = login;
		this.password = password;
		this.authEndpoint=authEndpoint;
	}

	@Override
	public void init(CloseableHttpClient httpClient) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode authRequest = objectMapper.createObjectNode();
		authRequest.put("username",login);
		authRequest.put("password",password);
		// The login and password are sent with both grant types.
		if (refreshToken==null) {
			authRequest.put("grant_type","password");
		} else {
			authRequest.put("grant_type", "refresh_token");
			authRequest.put("refresh_token",refreshToken);
		}

		HttpPost httpPost = new HttpPost(authEndpoint);
		httpPost.setEntity(new StringEntity(authRequest.toPrettyString(), StandardCharsets.UTF_8));
		httpPost.setHeader("Content-Type", "application/json");
		// Wire logging is off for this exchange, whose body carries the password, and the finally
		// block turns it back on even if execute throws.
		LogTools.disableHttpWireLog();
		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			// A failed grant is only logged, and the tokens keep their earlier values.
			if (statusLine.getStatusCode()>=400) {
				String responseBody = EntityUtils.toString(entity);
				LoggerFactory.getLogger(getClass()).error("Password authentication failed: "+statusLine+"\n"+responseBody);
			} else {
				InputStream content = entity.getContent();
				JsonNode jsonNode = objectMapper.readTree(content);
				// get returns null for an absent field, so a response lacking either token throws
				// here.
				accessToken = jsonNode.get("access_token").asText();
				refreshToken = jsonNode.get("refresh_token").asText();
			}
		} finally {
			LogTools.enableHttpWireLog();
		}
	}
	
	@Override
	public void apply(HttpRequestBase request) throws IOException {
		request.setHeader("Authorization", "Bearer " + accessToken);
	}

	@Override
	public boolean reset() {
		//Forget the access and refresh tokens
		boolean retry=accessToken!=null||refreshToken!=null;
		accessToken=null;
		refreshToken=null;
		return retry; //If we don't have any credentials, retrying has no sense
	}


}
