/*
 * Collects the machine's established TCP connections, keeps only those on ports configured for the
 * config file's default server, and hands the result to observers as one TcpConnectionInfoMessage.
 * Each run builds a map of configured ports keyed by port number and picks the Windows or Linux
 * collector by operating system. It then filters that collector's per-port counts against the map
 * and stores the message in a field before notifying. The total connection count is passed through
 * unfiltered, so it can exceed the sum of the filtered counts.
 */
package project.tcpConnectionWorker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import project.configXml.ConfigFile;
import project.configXml.Port;
import project.configXml.monitor.ConnectionInfo;
import project.configXml.monitor.LinuxUtils;
import project.configXml.monitor.WinUtils;
import project.messages.TcpConnectionInfoMessage;

import tools.SystemTools;

public class TcpConnectionWorker extends Observable implements Runnable {

    private final ConfigFile configFile;
    /**
     * Replaced on each successful run; observers receive this object as the notifyObservers
     * argument.
     */
    private TcpConnectionInfoMessage tcpConnectionInfoMessage;

    public TcpConnectionWorker(ConfigFile configFile) {
        this.configFile = configFile;
    }

    private void sendTcpConnectionInfoMessage()
    {
        // Must come first, because Observable.notifyObservers does nothing unless the object is
        // marked changed.
        setChanged();
        notifyObservers(this.tcpConnectionInfoMessage);
    }

    @Override
    public void run() {
        ConnectionInfo establishedConnections;
        try {
               // Get the configured ports from the config file
            Map<Integer, Port> portMap = getPortMapFromConfig();
               // Get Tcp connection information for this machine
            if(SystemTools.isWindows()) {
                WinUtils winUtils = new WinUtils();
                establishedConnections = winUtils.getEstablishedConnections();
            }
            else
            {
                LinuxUtils linuxUtils = new LinuxUtils();
                establishedConnections = linuxUtils.getEstablishedConnections();
            }
               // Create filtered connection map
            Map<Integer, Integer> rawConnectionMap = establishedConnections.getPortToConnectionsNumber();
            Integer totalConnections = establishedConnections.getTotalConnections();
               // Filter connections by port number from config and construct the message
            Map<Integer, Integer> filteredConnectionMap = filterConnections(rawConnectionMap, portMap);
            tcpConnectionInfoMessage = new TcpConnectionInfoMessage(totalConnections, filteredConnectionMap);
        } catch (IOException e) {
            // An I/O failure ends the run here, so observers are not notified and the field keeps
            // the previous message.
            throw new RuntimeException(e);
        }
        sendTcpConnectionInfoMessage();
    }

    private Map<Integer, Port> getPortMapFromConfig() {
        List<Port> existingPorts = configFile.getDefaultServer().getPorts();
        Map<Integer, Port> portMap = new HashMap<>();
        for (Port port : existingPorts) {
            // Keyed by numeric port; if two configured ports give the same number, the later one
            // replaces the earlier.
            portMap.put(port.getPortAsNumber(), port);
        }
        return portMap;
    }

    private Map<Integer, Integer> filterConnections(Map<Integer, Integer> rawConnectionMap, Map<Integer, Port> portMap) {
        Map<Integer, Integer> filteredConnectionMap = new HashMap<>();
        rawConnectionMap.forEach((port, count) -> {
            if (portMap.containsKey(port)) {
                // Only ports present in the config survive, e.g. raw {80=3, 443=5} with only 443
                // configured gives {443=5}.
                filteredConnectionMap.merge(port, count, Integer::sum);
            }
        });
        return filteredConnectionMap;
    }
}
