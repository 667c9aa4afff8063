/*
 * Channel message opening a recording window: the folder the .rec files go to, the length of the
 * window in milliseconds, and the servers with the ports whose messages are recorded (a server
 * listed without ports has all its ports recorded). getConfig gives them as a Recording.
 */
package project.commands;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import project.configXml.Recording;

@XmlRootElement(name = "StartRecording")
@XmlAccessorType(XmlAccessType.FIELD)
public class StartRecording {

    @XmlAttribute
    private String path;
    @XmlAttribute
    private long recordingMs;
    @XmlElement(name = "server")
    private List<Server> servers;

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Server {
        @XmlAttribute
        String name;
        @XmlElement(name = "port")
        List<String> ports;
    }

    StartRecording() {
    }

    public Recording getConfig() {
        Map<String, Set<String>> ports = new HashMap<>();
        if (servers != null) {
            for (Server server : servers) {
                ports.put(server.name, server.ports == null ? new HashSet<>() : new HashSet<>(server.ports));
            }
        }
        return new Recording(path, ports, recordingMs);
    }
}
