/*
 * Counts the established TCP connections of a Windows host per local port, from "netstat -an":
 * TCP 192.168.1.5:27000 10.0.0.3:51234 ESTABLISHED
 */
package project.configXml.monitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import project.configXml.detectSettings.ProcessLinesConsumer;

public class WinUtils {

    public ConnectionInfo getEstablishedConnections() throws IOException {
        Map<Integer, Integer> perPort = new HashMap<>();
        // The lambda below can't change a local int, so the running total is held in an
        // AtomicInteger.
        AtomicInteger total = new AtomicInteger();
        ProcessLinesConsumer consumer = line -> {
            String[] fields = line.trim().split("\\s+");
            // Blank lines, headers and UDP lines fail these checks, and so does any line whose
            // fourth column isn't ESTABLISHED.
            if (fields.length < 4 || !"TCP".equalsIgnoreCase(fields[0]) || !"ESTABLISHED".equalsIgnoreCase(fields[3])) {
                return;
            }
            // Taking the text after the last colon also handles IPv6, so "[::1]:27000" gives
            // "27000".
            String portText = fields[1].substring(fields[1].lastIndexOf(':') + 1);
            if (portText.matches("\\d+")) {
                perPort.merge(Integer.parseInt(portText), 1, Integer::sum);
                total.incrementAndGet();
            }
        };
        // A non-zero exit raises an IOException after every line was consumed.
        consumer.exec(new String[] { "netstat", "-an" });
        return new ConnectionInfo(perPort, total.get());
    }
}
