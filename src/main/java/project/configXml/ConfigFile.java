/*
 * The broker's config file (JAXB): broker id, web UI port and switch, TCP monitoring switch, the
 * receivers, the licence servers with their ports, and the advanced settings. One instance is
 * loaded per file (Instance(file), then Instance(); reset() forgets it). Changes go to the file
 * through updateInFile / updateInFileOrThrow: the updater gets the file as it stands on disk and
 * its result is written back, unless the file was changed by someone else since this instance
 * read or last wrote it. Detect finds the licence servers that run on this host.
 */
package project.configXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.detectSettings.IDetectProgress;
import project.configXml.detectSettings.LinuxUtils;
import project.configXml.detectSettings.WinUtils;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.Registry;

import tools.SystemTools;

@XmlRootElement(name = "BrokerConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigFile {

    private static final Logger logger = LoggerFactory.getLogger(ConfigFile.class);

    static final String DEFAULT_FILE_NAME = "broker.xml";

    /**
     * Licence server processes detection recognises: process name, LM type, the LM's usual port
     * (taken when the process listens on several ports).
     */
    private static final String[][] KNOWN_SERVERS = {
            { "lmgrd", "FLEXlm", "27000" },
            { "rlm", "RLM", "5053" },
            { "dslicsrv", "DSLS", "4085" },
            { "codemeterlin", "CodeMeter", "22350" },
            { "codemeter", "CodeMeter", "22350" },
    };

    private static final Object lock = new Object();
    private static volatile ConfigFile instance;

    public interface Updater {
        ConfigFile update(ConfigFile configFile);
    }

    public static class AdvanceSetting {
        public String ServiceLogLevel = "INFO";
    }

    @XmlElement
    private String brokerId;
    @XmlElement
    private int webUIPort = 8080;
    @XmlElement
    private boolean webUIEnabled = true;
    @XmlElement
    private boolean tcpMonitoringEnabled;
    @XmlElementWrapper(name = "Receivers")
    @XmlElement(name = "Receiver")
    private List<Receiver> receivers = new ArrayList<>();
    @XmlElementWrapper(name = "LicenseServers")
    @XmlElement(name = "LicenseServer")
    private ArrayList<LicenseServer> servers = new ArrayList<>();
    @XmlElement(name = "AdvanceSetting")
    private AdvanceSetting advanceSetting = new AdvanceSetting();

    @XmlTransient
    private File file;
    /**
     * Digest of the file's content as this instance read or last wrote it.
     */
    @XmlTransient
    private byte[] digest;

    public static ConfigFile Instance(String path) {
        synchronized (lock) {
            File f = new File(path).getAbsoluteFile();
            if (instance == null || !f.equals(instance.file)) {
                instance = load(f);
            }
            return instance;
        }
    }

    /**
     * The loaded config; broker.xml of the working folder when none was loaded yet.
     */
    public static ConfigFile Instance() {
        ConfigFile config = instance;
        return config != null ? config : Instance(DEFAULT_FILE_NAME);
    }

    public static void reset() {
        synchronized (lock) {
            instance = null;
        }
    }

    private static ConfigFile load(File f) {
        ConfigFile config;
        try {
            byte[] content = Files.readAllBytes(f.toPath());
            config = fromBytes(content);
            config.file = f;
            config.digest = digest(content);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the config file " + f + ": " + e.getMessage(), e);
        }
        if (StringUtils.isBlank(config.brokerId)) {
            String id = UUID.randomUUID().toString();
            logger.info("The config file has no broker id, a new one is saved: " + id);
            config.brokerId = id;
            config.updateInFile(c -> {
                c.brokerId = id;
                return c;
            });
        }
        return config;
    }

    private static ConfigFile fromBytes(byte[] content) throws IOException {
        return BrokerXmlParser.fromXML(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8));
    }

    private static byte[] toBytes(ConfigFile config) throws IOException {
        return BrokerXmlParser.toXML(config).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] digest(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies the updater to the config as it stands in the file and writes the result back.
     * Throws ConfigFileChangedException, writing nothing, when the file was changed by someone
     * else since this instance read or last wrote it. This instance itself is not changed.
     */
    public void updateInFileOrThrow(Updater updater) throws ConfigFileChangedException, IOException {
        synchronized (lock) {
            byte[] onDisk = Files.readAllBytes(file.toPath());
            if (!Arrays.equals(digest, digest(onDisk))) {
                throw new ConfigFileChangedException("The config file " + file + " was changed by someone else after it was read");
            }
            ConfigFile current = fromBytes(onDisk);
            current.file = file;
            current.digest = digest;
            ConfigFile updated = updater.update(current);
            byte[] content = toBytes(updated);
            Files.write(file.toPath(), content);
            digest = digest(content);
        }
    }

    /**
     * As updateInFileOrThrow, but a changed or unwritable file is logged and reported as false.
     */
    public boolean updateInFile(Updater updater) {
        try {
            updateInFileOrThrow(updater);
            return true;
        } catch (ConfigFileChangedException | IOException e) {
            logger.error("Can't update the config file: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Finds the licence servers running on this host: the processes of the recognised LM types
     * (by executable name) with the TCP ports they listen on, from the host's own tools. Gives a
     * Port for each, on the default server, with the licence file the process was started with
     * (-c) and the folder of its executable as command path (where the LM's tools are).
     */
    public static List<Port> Detect(IDetectProgress progress) throws IOException {
        boolean windows = SystemTools.isWindows();
        progress.accept("Reading the processes of this host");
        Map<Integer, String> commandLines = windows ? WinUtils.commandLinesByPid() : LinuxUtils.commandLinesByPid();
        progress.accept("Reading the TCP ports the processes listen on");
        Map<Integer, Set<Integer>> listening = windows ? WinUtils.listeningPortsByPid() : LinuxUtils.listeningPortsByPid();

        LicenseServer server = Instance().getDefaultServer();
        List<Port> detected = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> entry : listening.entrySet()) {
            List<String> args = splitCommandLine(commandLines.get(entry.getKey()));
            String[] known = args.isEmpty() ? null : knownServer(args.get(0));
            if (known == null) {
                continue;
            }
            LicenseManagerSettings settings = Registry.loadSettings(known[1]);
            String lmType = settings.getType();
            Set<Integer> ports = entry.getValue();
            int usualPort = Integer.parseInt(known[2]);
            int portNumber = ports.contains(usualPort) ? usualPort : Collections.min(ports);
            if (detected.stream().anyMatch(p -> p.getPortAsNumber() == portNumber)) {
                continue;
            }
            String licenseFile = argumentAfter(args, "-c");
            File executable = new File(args.get(0));
            String commandPath = executable.isAbsolute() ? executable.getParent() : null;
            Port port = new Port(server, lmType, licenseFile, settings.getServiceName(), commandPath,
                    String.valueOf(portNumber));
            detected.add(port);
            progress.accept(String.format("Found %s at port %d", lmType, portNumber));
            progress.reportDetected(new ArrayList<>(detected));
        }
        progress.accept(String.format("Detection completed, %d license servers found", detected.size()));
        return detected;
    }

    private static String[] knownServer(String executable) {
        String name = executable.substring(Math.max(executable.lastIndexOf('/'), executable.lastIndexOf('\\')) + 1)
                .toLowerCase();
        if (name.endsWith(".exe")) {
            name = name.substring(0, name.length() - 4);
        }
        for (String[] known : KNOWN_SERVERS) {
            if (known[0].equals(name)) {
                return known;
            }
        }
        return null;
    }

    private static String argumentAfter(List<String> args, String option) {
        int index = args.indexOf(option);
        return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : null;
    }

    /**
     * Splits a command line at blanks; double quotes keep blanks inside an argument.
     */
    private static List<String> splitCommandLine(String commandLine) {
        List<String> args = new ArrayList<>();
        if (commandLine == null) {
            return args;
        }
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    any = false;
                }
            } else {
                arg.append(c);
                any = true;
            }
        }
        if (any) {
            args.add(arg.toString());
        }
        return args;
    }

    public File getFile() {
        return file;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public int getUIPort() {
        return webUIPort;
    }

    public void setUIPort(int port) {
        webUIPort = port;
    }

    public boolean isWebUIAllowed() {
        return webUIEnabled;
    }

    public void setUIOff() {
        webUIEnabled = false;
    }

    public boolean getTCPMonitoringEnabled() {
        return tcpMonitoringEnabled;
    }

    public void setTCPMonitoringEnabled(boolean enabled) {
        tcpMonitoringEnabled = enabled;
    }

    public AdvanceSetting getAdvanceSetting() {
        if (advanceSetting == null) {
            advanceSetting = new AdvanceSetting();
        }
        return advanceSetting;
    }

    public List<Receiver> getReceivers() {
        return receivers;
    }

    public int getReceiverCount() {
        return receivers.size();
    }

    public void add(Receiver receiver) {
        receivers.add(receiver);
    }

    public void remove(Receiver receiver) {
        receivers.remove(receiver);
    }

    public ArrayList<LicenseServer> getServers() {
        return servers;
    }

    /**
     * The first licence server; one for this machine is added when none is configured.
     */
    public LicenseServer getDefaultServer() {
        if (servers.isEmpty()) {
            servers.add(new LicenseServer(LicenseServer.getDefaultAddress()));
        }
        return servers.get(0);
    }

    /**
     * The port with the number on the server with the name (ignoring case), or null.
     */
    public Port getPort(String serverName, int port) {
        for (LicenseServer server : servers) {
            if (StringUtils.equalsIgnoreCase(server.getHost(), serverName)) {
                for (Port p : server.getPorts()) {
                    if (p.getPortAsNumber() == port) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    public int getPortsTotal() {
        return servers.stream().mapToInt(s -> s.getPorts().size()).sum();
    }
}
