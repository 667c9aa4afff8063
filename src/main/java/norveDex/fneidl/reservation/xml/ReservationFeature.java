/*
 * JAXB mapping for the feature element of a reservation, read and written as name and version
 * attributes. Equal when name and version are equal, which Reservation's equality relies on.
 */
package norveDex.fneidl.reservation.xml;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReservationFeature {
    @XmlAttribute
    String name;

    @XmlAttribute
    String version;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReservationFeature that = (ReservationFeature) o;
        return Objects.equals(name, that.name) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
