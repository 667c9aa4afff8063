/*
 * Jackson model of the reply to a create-reservation-group request: its status (SUCCESS when the
 * group was made) and the id of the new group. Other properties of the reply are skipped.
 */
package norveDex.fneidl.reservation.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationResponse {
    @JsonProperty("status")
    private String status;

    @JsonProperty("reservationGroupId")
    private String reservationGroupId;

    public String getStatus() {
        return status;
    }

    public String getReservationGroupId() {
        return reservationGroupId;
    }
}
