/*
 * The established TCP connections of this host: how many there are per local port and in total.
 */
package project.configXml.monitor;

import java.util.Map;

public class ConnectionInfo {

    private final Map<Integer, Integer> portToConnectionsNumber;
    private final Integer totalConnections;

    public ConnectionInfo(Map<Integer, Integer> portToConnectionsNumber, Integer totalConnections) {
        this.portToConnectionsNumber = portToConnectionsNumber;
        this.totalConnections = totalConnections;
    }

    public Map<Integer, Integer> getPortToConnectionsNumber() {
        return portToConnectionsNumber;
    }

    public Integer getTotalConnections() {
        return totalConnections;
    }
}
