/*
 * A licence server host in the config file with the ports the broker watches on it.
 */
package project.configXml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseServer {

    @XmlAttribute
    private String host;
    @XmlElement(name = "Port")
    private ArrayList<Port> ports = new ArrayList<>();

    public LicenseServer() {
    }

    public LicenseServer(String host) {
        this.host = host;
    }

    /**
     * The name of this machine, or "localhost" when it can't be resolved.
     */
    public static String getDefaultAddress() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ArrayList<Port> getPorts() {
        return ports;
    }

    /**
     * Adds the port and returns its index.
     */
    public int addPort(Port port) {
        ports.add(port);
        return ports.size() - 1;
    }

    public void deletePort(Port port) {
        ports.remove(port);
    }

    /**
     * Adds a port found by detection unless a port with its number is configured already; a
     * configured port is kept as it is.
     */
    public void mergeDetectedPort(Port port) {
        boolean configured = ports.stream().anyMatch(p -> p.getPortAsNumber() == port.getPortAsNumber());
        if (!configured) {
            addPort(port);
        }
    }
}
