/*
 * JAXB mapping for one reservation element, with count and granted as attributes and feature and
 * device as child elements. The Allocation constructor builds a granted reservation. It reuses the
 * allocation's device when there is one and otherwise assembles a device from the device ID and ID
 * type. Equality and hash use count, feature and device but not granted, and that is what
 * Reservations.deleteReservation matches on.
 */
package norveDex.fneidl.reservation.xml;

import com.solderia.broker.vlm.Allocation;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Field access means the package-private fields, not the getters, define the XML; the Allocation
 * constructor writes into those fields directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Reservation {
    @XmlAttribute
    int count;

    @XmlAttribute
    boolean granted;

    @XmlElement(name="feature",namespace = "http://www.flexerasoftware.com")
    ReservationFeature feature;

    @XmlElement(name = "device",namespace = "http://www.flexerasoftware.com")
    ReservationDevice device;

    public Reservation(){};

    public Reservation(Allocation allocation){
        this.count= allocation.getCount();
        this.granted=true;
        this.feature=new ReservationFeature();
        this.feature.name=allocation.getFeature();
        this.feature.version=allocation.getVersion();
        ReservationDevice device=allocation.getDevice();
        if (device==null){
            this.device=new ReservationDevice();
            this.device.hostid=allocation.getDeviceID();
            this.device.hostidType=allocation.getIDType();
        }
        else{
            this.device=device;
        }
    }

    public int getCount() {
        return count;
    }

    public boolean isGranted() {
        return granted;
    }

    public ReservationFeature getFeature() {
        return feature;
    }

    public ReservationDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Reservation that = (Reservation) o;
        // This assumes feature and device are non-null on this object, or it throws a
        // NullPointerException.
        return count == that.count && feature.equals(that.feature) && device.equals(that.device);
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, feature, device);
    }
}
