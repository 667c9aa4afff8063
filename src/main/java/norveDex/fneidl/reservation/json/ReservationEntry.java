/*
 * Jackson model of one reservation entry: count licenses of one feature version, written as
 * featureName, featureVersion and featureCount, the names FNEApiClient reads back. Built from an
 * allocation; equal when all three values are equal.
 */
package norveDex.fneidl.reservation.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.solderia.broker.vlm.Allocation;

import java.util.Objects;

public class ReservationEntry {
    @JsonProperty("featureName")
    private String featureName;

    @JsonProperty("featureVersion")
    private String featureVersion;

    @JsonProperty("featureCount")
    private int featureCount;

    public ReservationEntry(Allocation allocation) {
        this.featureName = allocation.getFeature();
        this.featureVersion = allocation.getVersion();
        this.featureCount = allocation.getCount();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReservationEntry that = (ReservationEntry) o;
        return featureCount == that.featureCount
                && Objects.equals(featureName, that.featureName)
                && Objects.equals(featureVersion, that.featureVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(featureName, featureVersion, featureCount);
    }
}
