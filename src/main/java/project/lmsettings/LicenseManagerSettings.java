/*
 * The settings of one LM type, read from the LM settings resource: the service name new ports get
 * as their description, the protocol name receivers know the type by, the default commands, the
 * supported log types, the defaults of the per-port extra properties, the port's capability flags
 * and the class names of the port-wide helpers (on-demand command, command result parser,
 * port-attribute extractor, date lookup, default-log factory, log validator). The REST API returns
 * it as JSON (/api/port-type-settings).
 */
package project.lmsettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;

@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseManagerSettings {

    @XmlAttribute
    private String type;
    @XmlAttribute
    private String serviceName;
    @XmlAttribute
    private String protocol;
    @XmlAttribute
    private boolean logBased;
    @XmlAttribute
    private boolean licenseFile;
    @XmlAttribute
    private boolean optionsFile;
    @XmlAttribute
    private String optionsFileDisplayName;
    @XmlAttribute
    private boolean cluster;
    @XmlAttribute
    private String defaultLogType;
    @XmlAttribute
    private String onDemandCommand;
    @XmlAttribute
    private String commandResultParser;
    @XmlAttribute
    private String portAttributeExtractor;
    @XmlAttribute
    private String dateLookup;
    @XmlAttribute
    private String defaultLog;
    @XmlAttribute
    private String logValidator;
    @XmlElement(name = "command")
    private List<CommandSettings> commands = new ArrayList<>();
    @XmlElement(name = "log")
    private List<LogSettings> logs = new ArrayList<>();
    @XmlElement(name = "property")
    private List<PropertyDefault> properties = new ArrayList<>();

    /**
     * A per-port extra property and its default value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PropertyDefault {
        @XmlAttribute
        String name;
        @XmlAttribute
        String value = "";
    }

    /**
     * The default of the command with this key that applies to the port: a default bound to the
     * service setting is taken only for a port with that setting. Null when the type has none.
     */
    public CommandSettings getCommand(COMMAND_KEY k, Port p) {
        for (CommandSettings command : commands) {
            if (command.getKey() == k && command.appliesToService(p.getUseService())) {
                return command;
            }
        }
        return null;
    }

    /**
     * Every command default, whatever service setting it is bound to.
     */
    public List<CommandSettings> getCommands() {
        return commands;
    }

    /**
     * The keys of the type's commands, in the order the resource lists them.
     */
    public Set<COMMAND_KEY> getCommandKeys() {
        Set<COMMAND_KEY> keys = new LinkedHashSet<>();
        for (CommandSettings command : commands) {
            keys.add(command.getKey());
        }
        return keys;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getType() {
        return type;
    }

    public String getProtocol() {
        return protocol == null ? type : protocol;
    }

    public boolean isLogBased() {
        return logBased;
    }

    public boolean isLicenseFile() {
        return licenseFile;
    }

    public boolean isOptionsFile() {
        return optionsFile;
    }

    public String getOptionsFileDisplayName() {
        return optionsFileDisplayName;
    }

    public boolean isCluster() {
        return cluster;
    }

    public List<LogSettings> getLogs() {
        return logs;
    }

    /**
     * The declared default log type, else the first log type listed.
     */
    public String getDefaultLogType() {
        if (defaultLogType != null) {
            return defaultLogType;
        }
        return logs.isEmpty() ? null : logs.get(0).getType();
    }

    public String getOnDemandCommand() {
        return onDemandCommand;
    }

    public String getCommandResultParser() {
        return commandResultParser;
    }

    public String getPortAttributeExtractor() {
        return portAttributeExtractor;
    }

    public String getDateLookup() {
        return dateLookup;
    }

    public String getDefaultLog() {
        return defaultLog;
    }

    public String getLogValidator() {
        return logValidator;
    }

    boolean hasProperties() {
        return !properties.isEmpty();
    }

    void putPropertyDefaults(java.util.Properties target) {
        for (PropertyDefault property : properties) {
            target.setProperty(property.name, property.value);
        }
    }

    /**
     * Every type reads logs of type "other" with the plain LogReader unless it names its own
     * reader for them.
     */
    void addDefaultLogType() {
        for (LogSettings log : logs) {
            if (LogSettings.OTHER.equalsIgnoreCase(log.getType())) {
                return;
            }
        }
        logs.add(LogSettings.other());
    }
}
