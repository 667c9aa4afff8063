/*
 * Jackson model of the features reply of one product.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Features {
	@JsonProperty("features")
	private List<LiMBRFeature> features;

	public List<LiMBRFeature> getFeatures() {
		return features;
	}
}
