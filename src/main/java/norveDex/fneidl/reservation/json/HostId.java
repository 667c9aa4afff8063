/*
 * Jackson model of a reservation's host id, written as type and value, for example an Ethernet
 * address type with the device's address. Equal when both type and value are equal.
 */
package norveDex.fneidl.reservation.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class HostId {
    @JsonProperty("type")
    private String type;

    @JsonProperty("value")
    private String value;

    public HostId(String type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HostId that = (HostId) o;
        return Objects.equals(type, that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
