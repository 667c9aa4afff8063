/*
 * Jackson holder for the GetLicenses reply, whose "Licenses" key lists the License objects.
 */
package norveDex.altium.json.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AltiumLicensesResponse {

    @JsonProperty("Licenses")
    private List<License> licenses;

    public List<License> getLicenses() {
        return licenses;
    }
}
