/*
 * Body of the create-reservation-group request: a group named after the allocation, holding one
 * reservation of the allocation's feature for its device. toJSON writes it with Jackson.
 */
package norveDex.fneidl.reservation.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solderia.broker.vlm.Allocation;

import java.util.ArrayList;
import java.util.List;

public class Reservations {
    @JsonProperty("name")
    private String name;

    @JsonProperty("reservations")
    private List<Reservation> reservations;

    /**
     * For example feature f1, version 1.0, device 001122334455 give the group name
     * "f1_1.0_001122334455".
     */
    public Reservations(Allocation allocation) {
        this.name = String.join("_", allocation.getFeature(), allocation.getVersion(), allocation.getDeviceID());
        this.reservations = new ArrayList<>();
        this.reservations.add(new Reservation(allocation));
    }

    public String toJSON() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this);
    }
}
