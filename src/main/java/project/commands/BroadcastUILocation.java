/*
 * Channel message a broker with a running web UI sends every few minutes: the UI's HTTP port and
 * the broker's version. Each web UI collects these to list the broker instances of this host.
 */
package project.commands;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BroadcastUILocation")
@XmlAccessorType(XmlAccessType.FIELD)
public class BroadcastUILocation {

    public int httpPort;
    public String version;

    BroadcastUILocation() {
    }

    public BroadcastUILocation(int httpPort, String version) {
        this.httpPort = httpPort;
        this.version = version;
    }
}
