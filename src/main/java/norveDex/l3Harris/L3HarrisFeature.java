/*
 * One feature definition of the L3Harris server, bound by Jackson from the features list of a
 * stdout JSON block, or filled from log lines through the setters: its id, name, version, total
 * count and timestamp. The JSON keys are the ones the server's "Matched feature" log line names
 * (name, version, feature_id, total_count).
 */
package norveDex.l3Harris;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class L3HarrisFeature {
    @JsonProperty("feature_id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("version")
    private String version;

    @JsonProperty("total_count")
    private int totalCount;

    @JsonProperty("timestamp")
    private String timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
