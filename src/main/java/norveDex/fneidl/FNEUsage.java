/*
 * One usage of a FlexNet Embedded client as listed by the client's usages REST call: the feature
 * used and how many licenses of it the client holds (useCount, as FlexNetEmbeddedJSONParser reads
 * the same reply).
 */
package norveDex.fneidl;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FNEUsage {
    @JsonProperty("feature")
    FNEFeature feature;

    @JsonProperty("useCount")
    int count;
}
