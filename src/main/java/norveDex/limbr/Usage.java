/*
 * Jackson model of the usage reply of one product. The reply lists its sessions under "features",
 * hence the accessor name.
 */
package norveDex.limbr;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Usage {
	@JsonProperty("features")
	private List<Session> features;

	public List<Session> getFeatures() {
		return features;
	}
}
