/*
 * Pairs a list of LeasesLog entries with an int event count that nothing here checks against the
 * list size; with no @JsonProperty, Jackson binding goes by the accessor names leasesLog and
 * leaseEventsCount.
 */
package norveDex.altium.json.entity;

import java.util.List;

public class Model {

    private List<LeasesLog> leasesLog;
    private int leaseEventsCount;

    // Getters and Setters
    public List<LeasesLog> getLeasesLog() {
        return leasesLog;
    }

    public void setLeasesLog(List<LeasesLog> leasesLog) {
        this.leasesLog = leasesLog;
    }

    public int getLeaseEventsCount() {
        return leaseEventsCount;
    }

    public void setLeaseEventsCount(int leaseEventsCount) {
        this.leaseEventsCount = leaseEventsCount;
    }
}
