/*
 * Binds the activeLicenses JSON object: its execution and tester entries each become a
 * SquishLicenseDetails, unknown keys are skipped, and an absent entry leaves its getter returning
 * null.
 */
package norveDex.squish;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SquishActiveLicenses extends SquishLicenseDetails {
    @JsonProperty("execution")
    private SquishLicenseDetails execution;

    @JsonProperty("tester")
    private SquishLicenseDetails tester;

    public SquishLicenseDetails getExecution() {
        return this.execution;
    }

    public SquishLicenseDetails getTester() {
        return this.tester;
    }
}
