/*
 * Reads, on Linux, what licence server detection needs from the host's own tools: the command
 * line of each process (ps) and the TCP ports each process listens on (ss). ss shows the processes
 * of other users only to root, so when the UI gave a sudo password ss runs through sudo with it;
 * the password is kept only for the detection and cleared after it.
 */
package project.configXml.detectSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxUtils {

    private static final Pattern PID = Pattern.compile("pid=(\\d+)");

    private static volatile String sudoPassword;

    public static void setSudoPassword(String password) {
        sudoPassword = password;
    }

    public static void cleanPassword() {
        sudoPassword = null;
    }

    /**
     * Process id to the process's command line, from "ps -eww -o pid=,args=".
     */
    public static Map<Integer, String> commandLinesByPid() throws IOException {
        Map<Integer, String> commandLines = new HashMap<>();
        ProcessLinesConsumer consumer = line -> {
            String trimmed = line.trim();
            int space = trimmed.indexOf(' ');
            if (space > 0) {
                try {
                    commandLines.put(Integer.parseInt(trimmed.substring(0, space)), trimmed.substring(space + 1).trim());
                } catch (NumberFormatException e) {
                    // not a process line
                }
            }
        };
        consumer.exec(new String[] { "ps", "-eww", "-o", "pid=,args=" });
        return commandLines;
    }

    /**
     * Process id to the TCP ports it listens on, from "ss -ltnp" (run through sudo when a
     * password is set). A line reads e.g.
     * LISTEN 0 128 0.0.0.0:27000 0.0.0.0:* users:(("lmgrd",pid=1234,fd=3))
     */
    public static Map<Integer, Set<Integer>> listeningPortsByPid() throws IOException {
        Map<Integer, Set<Integer>> ports = new HashMap<>();
        ProcessLinesConsumer consumer = line -> {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 6 || !"LISTEN".equals(fields[0])) {
                return;
            }
            String local = fields[3];
            String portText = local.substring(local.lastIndexOf(':') + 1);
            if (!portText.matches("\\d+")) {
                return;
            }
            int port = Integer.parseInt(portText);
            Matcher pid = PID.matcher(line);
            while (pid.find()) {
                ports.computeIfAbsent(Integer.parseInt(pid.group(1)), k -> new TreeSet<>()).add(port);
            }
        };
        String password = sudoPassword;
        if (password != null) {
            consumer.exec(new String[] { "sudo", "-S", "-p", "", "ss", "-ltnp" }, password + "\n");
        } else {
            consumer.exec(new String[] { "ss", "-ltnp" });
        }
        return ports;
    }
}
