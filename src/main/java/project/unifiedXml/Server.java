/*
 * Root of the unified XML model: one licence server port with the time of the request, a status
 * text ("ok" or what went wrong) and its features. Every transformer, data inquiry and
 * session-tracking log reader fills one and returns toXML(), which CompositeMessage carries to the
 * receiver as the data-inquiry output. merge joins the snapshots of several log readers of a port.
 */
package project.unifiedXml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import project.configXml.Port;

@XmlRootElement(name = "server")
@XmlAccessorType(XmlAccessType.FIELD)
public class Server {
    /**
     * Built once; JAXBContext is thread-safe, while a Marshaller is created per call.
     */
    private static JAXBContext context;

    @XmlAttribute
    String name;
    @XmlAttribute
    int port;
    @XmlAttribute
    long requestTimeUtc;
    @XmlAttribute
    String status;
    @XmlElement(name = "feature")
    List<Feature> features = new ArrayList<>();

    public Server() {
    }

    public Server(String name, int port, long requestTimeUtc, String status) {
        this.name = name;
        this.port = port;
        this.requestTimeUtc = requestTimeUtc;
        this.status = status;
    }

    /**
     * A server for the port's host and number, stamped now, with status "ok" and no features.
     */
    public static Server fromPort(Port p) {
        return new Server(p.getServerName(), p.getPortAsNumber(), System.currentTimeMillis(), "ok");
    }

    public void addFeature(Feature f) {
        if (features == null) {
            features = new ArrayList<>();
        }
        features.add(f);
    }

    /**
     * Raises the total of every counted feature to its in-use count when more licences are in use
     * than the server reports; unlimited features (-99) keep their total.
     */
    public void applyOveruseToTotals() {
        if (features == null) {
            return;
        }
        for (Feature f : features) {
            if (f.total != Feature.UNLIMITED && f.inUse > f.total) {
                f.total = f.inUse;
            }
        }
    }

    /**
     * Adds the other server's features to this one. A feature with the same name, vendor and
     * additional key as one already here is joined with it: users and allocations are appended,
     * in-use counts are added and the larger total is kept (a known total wins over -99); any
     * other feature is added as it is. Name, port, time and status of this server stay.
     */
    public void merge(Server s) {
        if (s.features == null) {
            return;
        }
        for (Feature other : s.features) {
            Feature same = null;
            if (features != null) {
                for (Feature f : features) {
                    if (Objects.equals(f.name, other.name) && Objects.equals(f.vendor, other.vendor)
                            && Objects.equals(f.additionalKey, other.additionalKey)) {
                        same = f;
                        break;
                    }
                }
            }
            if (same == null) {
                addFeature(other);
            } else {
                same.inUse += other.inUse;
                same.total = Math.max(same.total, other.total);
                if (other.users != null) {
                    other.users.forEach(same::add);
                }
                if (other.allocations != null) {
                    other.allocations.forEach(same::add);
                }
            }
        }
    }

    public String toXML() {
        try {
            Marshaller marshaller = getContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            marshaller.marshal(this, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new IllegalStateException("Failed to write server XML: " + e.getMessage(), e);
        }
    }

    private static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(Server.class);
        }
        return context;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getRequestTimeUtc() {
        return requestTimeUtc;
    }

    public void setRequestTimeUtc(long requestTimeUtc) {
        this.requestTimeUtc = requestTimeUtc;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
