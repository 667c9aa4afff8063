/*
 * HTTP transport to one receiver. Each message is turned into its REST request against the
 * receiver's URL and sent with Apache httpclient (proxy and SSL settings from the JVM's system
 * properties); a JSON reply becomes a ServerResponseMessage, an empty one gives null. A cloud
 * receiver (SaaS settings with a client id) is reached with a Bearer token that an OAuth2
 * client-credentials request to the receiver's identity endpoint (<receiver URL>/connect/token)
 * returns; the token is the state carried over to the next transport for the same receiver.
 * Credentials the identity service or the receiver refuse raise StopTransmittingException.
 */
package project.transport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.BrokerMessage;
import project.configXml.Receiver;
import project.configXml.SaasSettings;

import tools.LogTools;

public class OpenLmTransport {

    private static final Logger logger = LoggerFactory.getLogger(OpenLmTransport.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A token this close to its expiry is not used any more; a new one is requested.
     */
    private static final long TOKEN_EXPIRY_MARGIN_MS = TimeUnit.SECONDS.toMillis(60);

    private final Receiver receiver;
    private final URL url;
    private final CloseableHttpClient client;
    private AccessToken token;

    /**
     * The access token of a cloud receiver and the time it expires.
     */
    static class AccessToken implements ITransportCarryoverState {
        final String value;
        final long expiresAt;

        AccessToken(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean isValid() {
            return System.currentTimeMillis() < expiresAt - TOKEN_EXPIRY_MARGIN_MS;
        }
    }

    private OpenLmTransport(Receiver receiver, URL url) {
        this.receiver = receiver;
        this.url = url;
        // The receiver's sending timeout, in seconds, bounds connecting and waiting for data.
        int timeoutMs = (int) TimeUnit.SECONDS.toMillis(receiver.getSendingTimeOut());
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
        this.client = HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static OpenLmTransport createTransport(Receiver receiver) throws IOException {
        return new OpenLmTransport(receiver, new URL(receiver.getReceiverUrl()));
    }

    public ServerResponseMessage send(BrokerMessage message) throws OpenLmTransportException {
        logger.debug(String.format("Sending [%s] to receiver [%s]", message.getMessageType(), url));
        return execute(message);
    }

    /**
     * Uploads the file of a FilePart message (the message's request is the multipart upload).
     */
    public ServerResponseMessage sendMultipart(BrokerMessage message, File file, String commandId)
            throws OpenLmTransportException {
        logger.info(String.format("Uploading file [%s] of command [%s] to receiver [%s]",
                file == null ? null : file.getAbsolutePath(), commandId, url));
        return execute(message);
    }

    /**
     * True when the receiver's broker API answers with success to this broker, with its token when
     * it is a cloud receiver. Failures to connect or to authenticate are thrown.
     */
    public boolean isServerAccessible() throws OpenLmTransportException {
        HttpGet probe = new HttpGet(apiBase(1) + "/keepAlive");
        authorize(probe);
        try (CloseableHttpResponse response = client.execute(probe)) {
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            logger.info(String.format("Receiver [%s] answered the connection check with %s", url, response.getStatusLine()));
            return status >= 200 && status < 300;
        } catch (IOException e) {
            throw new OpenLmTransportException(e.getMessage(), e);
        }
    }

    public void shutdown() {
        try {
            client.close();
        } catch (IOException e) {
            logger.warn(String.format("Failed to close the connection to receiver [%s]", url), e);
        }
    }

    public ITransportCarryoverState getState() {
        return token;
    }

    public void setState(ITransportCarryoverState state) {
        if (state instanceof AccessToken) {
            token = (AccessToken) state;
        }
    }

    private ServerResponseMessage execute(IOLMMessage message) throws OpenLmTransportException {
        boolean freshToken = false;
        while (true) {
            HttpUriRequest request = message.asRestRequest(url.toExternalForm());
            if (isCloud() && (token == null || !token.isValid())) {
                freshToken = true;
            }
            authorize(request);
            try (CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                String reason = response.getStatusLine().getReasonPhrase();
                String body = response.getEntity() == null ? null
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                logger.debug(String.format("Receiver [%s] answered %s %s: %s", url, status, reason, body));
                if (isCloud() && (status == 401 || status == 403)) {
                    if (!freshToken) {
                        // the token may have been revoked: ask for a new one once
                        token = null;
                        continue;
                    }
                    throw new StopTransmittingException(status, reason,
                            String.format("Receiver [%s] refused the broker's credentials: %s %s", url, status, reason));
                }
                if (status < 200 || status >= 300) {
                    throw new OpenLmTransportException(status, reason,
                            String.format("Receiver [%s] answered %s %s %s", url, status, reason, StringUtils.defaultString(body)));
                }
                if (StringUtils.isBlank(body)) {
                    return null;
                }
                try {
                    return ServerResponseMessage.fromJSON(body);
                } catch (IOException e) {
                    // the receiver took the message; a reply that is not ours is only logged
                    logger.warn(String.format("Unreadable reply from receiver [%s]: %s", url, body), e);
                    return null;
                }
            } catch (IOException e) {
                throw new OpenLmTransportException(e.getMessage(), e);
            }
        }
    }

    private boolean isCloud() {
        SaasSettings saas = receiver.getSaas();
        return saas != null && StringUtils.isNotBlank(saas.getLogin());
    }

    private void authorize(HttpUriRequest request) throws OpenLmTransportException {
        if (!isCloud()) {
            return;
        }
        if (token == null || !token.isValid()) {
            requestToken();
        }
        request.setHeader("Authorization", "Bearer " + token.value);
    }

    /**
     * Client-credentials grant. An OAuth error that refuses the client (invalid_client,
     * unauthorized_client) is thrown as StopTransmittingException whose message is that error code.
     */
    private void requestToken() throws OpenLmTransportException {
        SaasSettings saas = receiver.getSaas();
        String identityEndpoint = identityEndpoint();
        HttpPost post = new HttpPost(identityEndpoint);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("grant_type", "client_credentials"),
                new BasicNameValuePair("client_id", saas.getLogin()),
                new BasicNameValuePair("client_secret", saas.getDecryptedPassword())), StandardCharsets.UTF_8));
        // the request body holds the client secret
        LogTools.disableHttpWireLog();
        try (CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            JsonNode json = readJson(body);
            JsonNode accessToken = json == null ? null : json.get("access_token");
            if (status >= 200 && status < 300 && accessToken != null) {
                JsonNode expiresIn = json.get("expires_in");
                long lifetimeMs = TimeUnit.SECONDS.toMillis(expiresIn != null ? expiresIn.asLong() : 3600);
                token = new AccessToken(accessToken.asText(), System.currentTimeMillis() + lifetimeMs);
                logger.debug(String.format("Access token for client [%s] received from [%s]", saas.getLogin(), identityEndpoint));
                return;
            }
            String error = (json != null && json.hasNonNull("error")) ? json.get("error").asText() : null;
            if ("invalid_client".equals(error) || "unauthorized_client".equals(error)) {
                throw new StopTransmittingException(status, reason, error);
            }
            throw new OpenLmTransportException(status, reason, String.format("Failed connection with Identity [%s]: %s %s %s",
                    identityEndpoint, status, reason, error == null ? body : error));
        } catch (IOException e) {
            throw new OpenLmTransportException(String.format("Failed connection with Identity [%s]: %s", identityEndpoint, e.getMessage()), e);
        } finally {
            LogTools.enableHttpWireLog();
        }
    }

    private static JsonNode readJson(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            return MAPPER.readTree(body);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The receiver's URL without a trailing slash, e.g. https://host:443/tenant.
     */
    private String baseUrl() {
        return url.getProtocol() + "://" + url.getAuthority() + StringUtils.removeEnd(url.getPath(), "/");
    }

    private String identityEndpoint() {
        return baseUrl() + "/connect/token";
    }

    private String apiBase(int version) {
        return baseUrl() + "/api/v" + version + "/broker";
    }
}
