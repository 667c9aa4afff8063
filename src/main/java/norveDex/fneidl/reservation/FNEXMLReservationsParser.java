/*
 * Converts an XML reservations document into a JSON array of allocations. transform hands
 * non-empty text to parse, which unmarshals it with JAXB into Reservations. It then keeps only
 * granted reservations, maps each one through toAllocations and writes the list with Jackson. Null
 * or empty input skips parsing and yields an empty JSON array.
 */
package norveDex.fneidl.reservation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solderia.broker.vlm.Allocation;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import norveDex.fneidl.reservation.xml.Reservation;
import norveDex.fneidl.reservation.xml.ReservationDevice;
import norveDex.fneidl.reservation.xml.ReservationFeature;
import norveDex.fneidl.reservation.xml.Reservations;

import org.apache.commons.lang3.StringUtils;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;

public class FNEXMLReservationsParser implements CommandResultTransformer {
    public FNEXMLReservationsParser(Port port) {
    }

    @Override
    public String transform(String in) throws IOException {
        List<Allocation> allocations;
        // Null and empty text both count as no reservations, so the output is an empty array
        // rather than a parse error.
        if (StringUtils.isEmpty(in)) {
            allocations = Collections.emptyList();
        } else {
            Reservations reservations = parse(in);
            // Ungranted reservations are dropped; the rest keep their document order, one
            // allocation per reservation.
            allocations = reservations.getReservation().stream()
                    .filter(Reservation::isGranted)
                    .map(this::toAllocations)
                    .collect(Collectors.toList());
        }

        StringWriter sw = new StringWriter();
        new ObjectMapper().writeValue(sw, allocations);
        return sw.toString();
    }

    /**
     * For empty input this returns a Reservations whose list is still null, since nothing is ever
     * added to it.
     */
    public Reservations parse(String in) {
        if (StringUtils.isEmpty(in)) {
            return new Reservations();
        }
        try {
            JAXBContext context = JAXBContext.newInstance(Reservations.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // DTDs and external entities are not processed
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Unmarshalling from this stream reader, not from the raw string, is what makes the
            // factory settings above take effect.
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(in));
            return (Reservations) unmarshaller.unmarshal(xsr);
        } catch (JAXBException | XMLStreamException e) {
            // JAXB and StAX failures become unchecked, so they leave transform as
            // RuntimeException, not as its declared IOException.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Each reservation must carry both a feature and a device element; if either is missing, this
     * throws a NullPointerException.
     */
    private Allocation toAllocations(Reservation reservation) {
        Allocation allocation = new Allocation();
        ReservationFeature feature = reservation.getFeature();
        ReservationDevice device = reservation.getDevice();
        allocation.setFeature(feature.getName());
        allocation.setCount(reservation.getCount());
        allocation.setVersion(feature.getVersion());
        allocation.setDeviceID(device.getHostid());
        allocation.setIDType(device.getHostidType());
        return allocation;
    }

}
