/*
 * Jackson binding target for the JSON block in L3Harris server output. Only the features list is
 * bound, and other properties are ignored.
 */
package norveDex.l3Harris;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class L3HarrisJsonData {
    private List<L3HarrisFeature> features;

    public List<L3HarrisFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<L3HarrisFeature> features) {
        this.features = features;
    }
}
