/*
 * Jackson model that groups reservation entries under a single host id, written as hostId and
 * reservationEntries. The Allocation constructor takes the host id from the allocation's ID type
 * and device ID and starts the list with one entry for that allocation. Further entries for the
 * same host are chained in with addReservationEntry. Equality compares the host id and the full
 * entry list, so two reservations holding the same entries in a different order are not equal.
 */
package norveDex.fneidl.reservation.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.solderia.broker.vlm.Allocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Reservation {
    @JsonProperty("hostId")
    private HostId hostId;

    @JsonProperty("reservationEntries")
    private List<ReservationEntry> reservationEntries;

    public Reservation(){
        reservationEntries=new ArrayList<>();
    }

    public Reservation(Allocation allocation) {
        this.hostId = new HostId(allocation.getIDType(), allocation.getDeviceID());
        this.reservationEntries = new ArrayList<>();
        this.reservationEntries.add(new ReservationEntry(allocation));
    }

    public HostId getHostId() {
        return hostId;
    }

    public void setHostId(HostId hostId) {
        this.hostId = hostId;
    }

    public List<ReservationEntry> getReservationEntries() {
        return reservationEntries;
    }

    public void setReservationEntries(List<ReservationEntry> reservationEntries) {
        this.reservationEntries = reservationEntries;
    }

    public Reservation addReservationEntry(ReservationEntry r) {
        // The setter can leave the list null, so it is recreated here before adding.
        if (reservationEntries==null) {
            reservationEntries=new ArrayList<>();
        }
        reservationEntries.add(r);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Reservation that = (Reservation) o;
        return Objects.equals(hostId, that.hostId)
                && Objects.equals(reservationEntries, that.reservationEntries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostId, reservationEntries);
    }
}
