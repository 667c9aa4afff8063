/*
 * Binds the top-level statistics reply; only activeLicenses is read, other keys are skipped, and a
 * missing key leaves the getter returning null.
 */
package norveDex.squish;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SquishApiResponse {
    @JsonProperty("activeLicenses")
    private SquishActiveLicenses activeLicenses;

    public SquishActiveLicenses getActiveLicenses() {
        return this.activeLicenses;
    }
}
