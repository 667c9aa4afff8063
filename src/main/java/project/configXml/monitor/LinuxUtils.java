/*
 * Counts the established TCP connections of a Linux host per local port, from the kernel's tables
 * /proc/net/tcp and /proc/net/tcp6 (state 01 is ESTABLISHED; the local port is the hex number
 * after the colon of local_address).
 */
package project.configXml.monitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinuxUtils {

    private static final String[] TABLES = { "/proc/net/tcp", "/proc/net/tcp6" };
    private static final String ESTABLISHED = "01";

    public ConnectionInfo getEstablishedConnections() throws IOException {
        Map<Integer, Integer> perPort = new HashMap<>();
        int total = 0;
        for (String table : TABLES) {
            Path path = Paths.get(table);
            if (!Files.exists(path)) {
                continue;
            }
            List<String> lines = Files.readAllLines(path, StandardCharsets.US_ASCII);
            // the first line is the header: sl local_address rem_address st ...
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 4 || !ESTABLISHED.equals(fields[3])) {
                    continue;
                }
                String local = fields[1];
                int port = Integer.parseInt(local.substring(local.lastIndexOf(':') + 1), 16);
                perPort.merge(port, 1, Integer::sum);
                total++;
            }
        }
        return new ConnectionInfo(perPort, total);
    }
}
