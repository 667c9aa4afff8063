/*
 * OAuth username-password flow against the Salesforce token endpoint. init posts the connected
 * app's client id and secret with the user's name and password as a form, keeps the returned access
 * token and instance URL, and on later calls hands back the kept instance URL without a new
 * request. apply adds the access token as a Bearer header, and reset forgets the token.
 */
package norveDex.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tools.LogTools;

public class SalesforcePasswordAuth implements ISalesforceAuth {
    private final URI authEndpoint;
    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private String accessToken;
    private String instanceUrl;

    public SalesforcePasswordAuth(URI authEndpoint, String username, String password, String clientId, String clientSecret) {
        this.authEndpoint = authEndpoint;
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public String init(CloseableHttpClient client) throws IOException {
        if (accessToken != null) {
            return instanceUrl;
        }
        HttpPost post = new HttpPost(authEndpoint);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("client_id", clientId),
                new BasicNameValuePair("client_secret", clientSecret),
                new BasicNameValuePair("username", username),
                new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));
        // Wire logging is off for this exchange, whose body carries the password and secret, and
        // the finally block turns it back on even if execute throws.
        LogTools.disableHttpWireLog();
        try (CloseableHttpResponse response = client.execute(post)) {
            StatusLine statusLine = response.getStatusLine();
            HttpEntity entity = response.getEntity();
            if (statusLine.getStatusCode() >= 400) {
                throw new IOException("Password authentication failed: " + statusLine + "\n" + EntityUtils.toString(entity));
            }
            JsonNode jsonNode = new ObjectMapper().readTree(entity.getContent());
            // get returns null for an absent field, so a reply lacking either value throws here.
            String token = jsonNode.get("access_token").asText();
            instanceUrl = jsonNode.get("instance_url").asText();
            accessToken = token;
            return instanceUrl;
        } finally {
            LogTools.enableHttpWireLog();
        }
    }

    @Override
    public void apply(HttpRequestBase method) throws IOException {
        method.setHeader("Authorization", "Bearer " + accessToken);
    }

    @Override
    public boolean reset() {
        // Only a kept token can have gone stale; without one a fresh login has already failed and
        // retrying has no sense.
        boolean retry = accessToken != null;
        accessToken = null;
        instanceUrl = null;
        return retry;
    }
}
