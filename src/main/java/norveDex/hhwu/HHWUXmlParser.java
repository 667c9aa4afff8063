/*
 * Converts HHWU license status XML into the unified server XML. Each call unmarshals a LicStat,
 * merges user entries that share a key within each feature, and builds a Server from the port's
 * settings and the features. The earliest check-out times found in one call are kept and fed into
 * the next, so they carry forward only across calls on the same instance.
 */
package norveDex.hhwu;

import java.io.IOException;
import java.io.StringReader;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import norveDex.hhwu.xml.LicStat;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Server;

public class HHWUXmlParser implements CommandResultTransformer {
    private final Port port;
    /**
     * Feature name, then SHARE_CUSTOM key, to check-out time, as of the last call; it starts
     * empty, not null, which collapseSessionsAndApplyEarliestCheckOut needs.
     */
    private Map<String, Map<String, ZonedDateTime>> checkOutTimeCache = new HashMap<>();

    public HHWUXmlParser(Port port) {
        this.port = port;
    }

    @Override
    public String transform(String in) throws IOException {
        try {
            JAXBContext context = JAXBContext.newInstance(LicStat.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(in));
            LicStat licStat = (LicStat) unmarshaller.unmarshal(reader);
            // The whole cache is replaced, so features and keys missing from this output are
            // dropped.
            checkOutTimeCache = licStat.collapseSessionsAndApplyEarliestCheckOut(checkOutTimeCache);
            Server server = new Server();
            server.setName(port.getServerName());
            server.setPort(port.getPortAsNumber());
            server.setRequestTimeUtc(System.currentTimeMillis());
            server.setStatus("ok");
            String vendor = port.getVendorNameOr("Altair");
            server.setFeatures(licStat.toGenericFeatures(vendor));
            return server.toXML();
        } catch (JAXBException | XMLStreamException e) {
            // JAXB and StAX failures are wrapped so callers handle only IOException.
            throw new IOException(e);
        }
    }
}
