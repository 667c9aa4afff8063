/*
 * Root reservations element holding the reservation list. The list is filled by unmarshalling or
 * by chained addReservation calls and written back out with toXML. It starts null and is created
 * on the first add.
 */
package norveDex.fneidl.reservation.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="reservations",namespace = "http://www.flexerasoftware.com")
@XmlAccessorType(XmlAccessType.FIELD)
public class Reservations {
    @XmlElement(name="reservation",namespace = "http://www.flexerasoftware.com")
    List<Reservation> reservation;

    public List<Reservation> getReservation() {
        return reservation;
    }

    public Reservations addReservation(Reservation r){
        if (reservation==null){
            reservation=new ArrayList<Reservation>();
        }
        reservation.add(r);
        return this;
    }

    /**
     * Removes at most the first entry equal to res under Reservation.equals, which ignores
     * granted. The break ends the loop right after the removal, so shifted indices are never read.
     * A null list leaves the object unchanged.
     */
    public Reservations deleteReservation(Reservation res){
        if (reservation!=null){
            for (int i=0;i<reservation.size();i++){
                Reservation r=reservation.get(i);
                if (Objects.equals(r,res)){
                    reservation.remove(i);
                    break;
                }
            }
        }
        return this;
    }

    public String toXML() {
        try {
            // A new JAXBContext is built on every call, and marshalling errors surface as
            // RuntimeException.
            JAXBContext context = JAXBContext.newInstance(getClass());
            Marshaller marshaller = context.createMarshaller();
            StringWriter sw = new StringWriter();
            marshaller.marshal(this, sw);
            return sw.toString();
        }catch (JAXBException e){
            throw new RuntimeException(e.getMessage(),e);
        }
    }
}
