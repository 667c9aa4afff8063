/*
 * JAXB mapping for the device element, read and written entirely as attributes. Identity rests on
 * hostid and hostid-type alone. Name and type travel with the device but are left out of equals
 * and hashCode, so two devices with the same host id and type but different names match.
 */
package norveDex.fneidl.reservation.xml;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "device",namespace = "http://www.flexerasoftware.com")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReservationDevice {
    @XmlAttribute
    String hostid;

    /**
     * The XML attribute name contains a hyphen, so it is mapped explicitly onto the Java field.
     */
    @XmlAttribute(name="hostid-type")
    String hostidType;

    @XmlAttribute
    String name;

    @XmlAttribute
    String type;

    public ReservationDevice(){};

    public ReservationDevice(String hostid, String hostidType, String name, String type) {
        this.hostid = hostid;
        this.hostidType = hostidType;
        this.name = name;
        this.type = type;
    }

    public String getHostid() {
        return hostid;
    }

    public String getHostidType() {
        return hostidType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReservationDevice that = (ReservationDevice) o;
        // This dereferences this object's hostid and hostidType, so both must be set before
        // comparing.
        return hostid.equals(that.hostid) && hostidType.equals(that.hostidType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostid, hostidType);
    }
}
