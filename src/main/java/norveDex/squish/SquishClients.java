/*
 * Binds one entry of the clients reply: the client's address and the license type (execution or
 * tester) it holds; other keys are skipped.
 */
package norveDex.squish;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SquishClients {
    @JsonProperty("clientAddress")
    private String clientAddress;

    @JsonProperty("licenseType")
    private String licenseType;

    public String getClientAddress() {
        return this.clientAddress;
    }

    public String getLicenseType() {
        return this.licenseType;
    }
}
