/*
 * Jackson holder for a "Leases" key whose value is an array of arrays, each inner array read as
 * AltiumLicenseLeaseResponse objects.
 */
package norveDex.altium.json.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ListofLeases {

    @JsonProperty("Leases")
    private List<List<AltiumLicenseLeaseResponse>> leases;

    // Getters and Setters
    public List<List<AltiumLicenseLeaseResponse>> getLeases() {
        return leases;
    }

    public void setLeases(List<List<AltiumLicenseLeaseResponse>> leases) {
        this.leases = leases;
    }
}
