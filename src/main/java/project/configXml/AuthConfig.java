/*
 * The authentication file of a cloud receiver, a JSON object with the client id and client secret
 * the receiver's identity service issued, e.g. {"clientId": "...", "clientSecret": "..."}.
 */
package project.configXml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthConfig {

    private String clientId;
    private String clientSecret;

    public static AuthConfig parse(Reader reader) throws IOException {
        return new ObjectMapper().readValue(reader, AuthConfig.class);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
