/*
 * Holds one license kind's counts from the statistics reply; toGeneric copies current into in-use
 * and max into total on a Floating Feature, and a missing JSON count stays 0.
 */
package norveDex.squish;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import project.unifiedXml.Feature;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SquishLicenseDetails {
    @JsonProperty("current")
    private int current;

    @JsonProperty("max")
    private int max;

    @JsonProperty("peak")
    private int peak;

    public Feature toGeneric(String licenseName) {
        Feature feature = new Feature();
        feature.setName(licenseName);
        feature.setInUse(current);
        feature.setTotal(max);
        feature.setLicenseType("Floating");
        return feature;
    }
}
