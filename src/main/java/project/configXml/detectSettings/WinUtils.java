/*
 * Reads, on Windows, what licence server detection needs from the host's own tools: the command
 * line of each process (wmic where it is still installed, PowerShell's Get-CimInstance otherwise)
 * and the TCP ports each process listens on (netstat -ano).
 */
package project.configXml.detectSettings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class WinUtils {

    private static File systemRoot() {
        String root = System.getenv("SystemRoot");
        return new File(root != null ? root : "C:\\Windows");
    }

    /**
     * wmic is gone from recent Windows versions; use it only where it is installed.
     */
    public static boolean useWmic() {
        return new File(systemRoot(), "System32\\wbem\\WMIC.exe").exists();
    }

    public static String powershellExe() {
        File exe = new File(systemRoot(), "System32\\WindowsPowerShell\\v1.0\\powershell.exe");
        return exe.exists() ? exe.getAbsolutePath() : "powershell.exe";
    }

    /**
     * Process id to the process's command line, or to its image name when the command line can't
     * be read (processes of other users without administrator rights).
     */
    public static Map<Integer, String> commandLinesByPid() throws IOException {
        Map<Integer, String> commandLines = new HashMap<>();
        if (useWmic()) {
            // CSV columns: Node,CommandLine,Name,ProcessId; the command line may hold commas
            ProcessLinesConsumer consumer = line -> {
                String[] fields = line.trim().split(",");
                if (fields.length < 4 || !fields[fields.length - 1].matches("\\d+")) {
                    return;
                }
                String name = fields[fields.length - 2];
                String commandLine = String.join(",", Arrays.copyOfRange(fields, 1, fields.length - 2));
                add(commandLines, fields[fields.length - 1], name, commandLine);
            };
            consumer.exec(new String[] { "wmic", "process", "get", "ProcessId,Name,CommandLine", "/format:csv" });
        } else {
            ProcessLinesConsumer consumer = line -> {
                String[] fields = line.trim().split("\\|", 3);
                if (fields.length == 3 && fields[0].matches("\\d+")) {
                    add(commandLines, fields[0], fields[1], fields[2]);
                }
            };
            consumer.exec(new String[] { powershellExe(), "-NoProfile", "-NonInteractive", "-Command",
                    "Get-CimInstance Win32_Process | ForEach-Object { '{0}|{1}|{2}' -f $_.ProcessId, $_.Name, $_.CommandLine }" });
        }
        return commandLines;
    }

    private static void add(Map<Integer, String> commandLines, String pid, String name, String commandLine) {
        commandLines.put(Integer.parseInt(pid), commandLine.trim().isEmpty() ? name.trim() : commandLine.trim());
    }

    /**
     * Process id to the TCP ports it listens on, from "netstat -ano". A listening line has no
     * remote end (0.0.0.0:0 or [::]:0), which doesn't depend on the language of the state column:
     * TCP 0.0.0.0:27000 0.0.0.0:0 LISTENING 1234
     */
    public static Map<Integer, Set<Integer>> listeningPortsByPid() throws IOException {
        Map<Integer, Set<Integer>> ports = new HashMap<>();
        ProcessLinesConsumer consumer = line -> {
            String[] fields = line.trim().split("\\s+");
            if (fields.length != 5 || !"TCP".equalsIgnoreCase(fields[0]) || !fields[2].endsWith(":0")
                    || !fields[4].matches("\\d+")) {
                return;
            }
            String portText = fields[1].substring(fields[1].lastIndexOf(':') + 1);
            if (portText.matches("\\d+")) {
                ports.computeIfAbsent(Integer.parseInt(fields[4]), k -> new TreeSet<>()).add(Integer.parseInt(portText));
            }
        };
        consumer.exec(new String[] { "netstat", "-ano" });
        return ports;
    }
}
