/*
 * A licence-server port in the config file (a Port element inside its LicenseServer): the port's
 * values, its commands, log files and vendors. Its LM type's settings (project.lmsettings.Registry)
 * give the default commands, the capability flags and the class names from which the port creates
 * its vendor helpers by reflection: result transformers, output filter factories, result parsers
 * and port-attribute extractors with a (Port) constructor, data-inquiry implementations with
 * (Command, CommandSettings, Port), log readers with (String host, int port, LogFile), on-demand
 * commands with (Receiver, Port, ResponseCommand), and date lookups, default-log factories and log
 * validators with no arguments. Result transformers, the command result parser and the
 * port-attribute extractor are created once per port and kept.
 */
package project.configXml;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import project.IDefaultLogFactory;
import project.externalcommands.OnDemandCommand;
import project.lmsettings.CommandSettings;
import project.lmsettings.IConfigurableDateLookup;
import project.lmsettings.ILogFileValidator;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.LogSettings;
import project.lmsettings.Registry;
import project.lmsettings.UnicodeEscape;
import project.transport.ServerResponseMessage;

@XmlRootElement(name = "Port")
@XmlAccessorType(XmlAccessType.FIELD)
public class Port {

    private static final Logger logger = LoggerFactory.getLogger(Port.class);

    /** The MDC key the log layout shows, as ReceiverMonitorThread sets it for receivers. */
    static final String LOG_CONTEXT = "logcontext";

    static final String FLEXLM = "FLEXlm";
    static final String ETAP = "ETAP";
    static final String PRESTO = "Presto";
    static final String SPARX = "Sparx";

    /** "License file(s) on host: /path/a.lic:" in lmstat output. */
    private static final Pattern FLEXLM_LICENSE_PATH = Pattern.compile("License file\\(s\\) on \\S+: (.+)$", Pattern.MULTILINE);
    /** A port@host entry of a FLEXlm license path. */
    private static final Pattern PORT_AT_HOST = Pattern.compile("\\d*@\\S+");

    @XmlAttribute
    private String portNumber;
    @XmlAttribute(name = "type")
    private String lmType;
    @XmlAttribute
    private String description;
    @XmlAttribute
    private boolean isActive = true;
    @XmlAttribute
    private String licenseFilePath;
    @XmlAttribute
    private boolean isLicensePathManuallyConfigured;
    @XmlAttribute
    private boolean isWatchLicense = true;
    /** Seconds between two checks of the licence files. */
    @XmlAttribute
    private int watchLicenseInterval = 600;
    @XmlAttribute
    private boolean sortingAllowed;
    @XmlAttribute
    private String charset;
    @XmlAttribute
    private String commandPath;
    @XmlAttribute
    private boolean useService;
    @XmlAttribute
    private boolean isCluster;
    @XmlAttribute
    private String clusterName;
    @XmlAttribute
    private boolean failoverInstance;
    /** A language tag, e.g. en-US. */
    @XmlAttribute
    private String locale;
    @XmlAttribute
    private String datetimeFormat;
    @XmlAttribute
    private boolean filterFlexLMReservations;
    /** Capture the TCP traffic of the port to learn the clients' IP addresses. */
    @XmlAttribute
    private boolean monitorIP;
    @XmlAttribute
    public boolean isDemo;
    @XmlAttribute
    public Date demoExecutionTime;
    @XmlElementWrapper(name = "AssetOrder")
    @XmlElement(name = "Asset")
    private List<String> assetOrder = new ArrayList<>();
    @XmlElement(name = "SehUtnLayout")
    private HashMap<String, Integer> sehUtnLayout;
    @XmlElement(name = "Command")
    private List<Command> commands = new ArrayList<>();
    @XmlElement(name = "LogFile")
    private ArrayList<LogFile> logFiles = new ArrayList<>();
    @XmlElement(name = "Vendor")
    private ArrayList<Vendor> vendors = new ArrayList<>();

    @XmlTransient
    private LicenseServer server;
    @XmlTransient
    private final Map<COMMAND_KEY, CommandResultTransformer> resultTransformers = new EnumMap<>(COMMAND_KEY.class);
    @XmlTransient
    private Object commandResultParser;
    @XmlTransient
    private Object portAttributeExtractor;

    Port() {
    }

    /**
     * A new port with the default commands of its LM type.
     */
    public Port(LicenseServer server, String lmType, String licenseFilePath, String description, String commandPath, String portNumber) {
        this.server = server;
        this.lmType = lmType;
        this.licenseFilePath = licenseFilePath;
        this.description = description;
        this.commandPath = commandPath;
        this.portNumber = portNumber;
        reloadAllCommands();
    }

    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (parent instanceof LicenseServer) {
            server = (LicenseServer) parent;
        }
        for (Command command : commands) {
            command.attach(this);
        }
    }

    /**
     * Puts the port's logging context (server and port) into the slf4j MDC; closing the returned
     * handle restores what was there before.
     */
    public AutoCloseable captureLoggingContext() {
        final String previous = MDC.get(LOG_CONTEXT);
        MDC.put(LOG_CONTEXT, "port-" + getServerName() + "-" + portNumber);
        return () -> {
            if (previous == null) {
                MDC.remove(LOG_CONTEXT);
            } else {
                MDC.put(LOG_CONTEXT, previous);
            }
        };
    }

    // ---- settings of the LM type

    public LicenseManagerSettings getLicenseManagerSettings() {
        return Registry.loadSettings(lmType);
    }

    public CommandSettings getCommandSettings(COMMAND_KEY k) {
        return getLicenseManagerSettings().getCommand(k, this);
    }

    /**
     * Puts the port's values into a command template: {$port}, {$license_path}, {$path} (the
     * command folder with a trailing separator, or nothing), {$cluster}, {$clusterName},
     * {$failoverInstance}, {$locale} and {$log_path}. Other placeholders stay for the command to
     * fill when it runs.
     */
    String fillCommandTemplate(String template) {
        String path = StringUtils.isBlank(commandPath) ? ""
                : (commandPath.endsWith("/") || commandPath.endsWith("\\") ? commandPath : commandPath + File.separator);
        String line = template;
        line = applyValueToCommandTemplate(line, StringUtils.defaultString(portNumber), "port");
        line = applyValueToCommandTemplate(line, StringUtils.defaultString(licenseFilePath), "license_path");
        line = applyValueToCommandTemplate(line, path, "path");
        line = applyValueToCommandTemplate(line, String.valueOf(isCluster), "cluster");
        line = applyValueToCommandTemplate(line, StringUtils.defaultString(clusterName), "clusterName");
        line = applyValueToCommandTemplate(line, String.valueOf(failoverInstance), "failoverInstance");
        line = applyValueToCommandTemplate(line, locale == null ? "" : locale, "locale");
        line = applyValueToCommandTemplate(line, StringUtils.defaultString(getDebugLogPath(logFiles)), "log_path");
        return line;
    }

    /**
     * Replaces the placeholder {$name} in the template with the value.
     */
    public static String applyValueToCommandTemplate(String template, String value, String name) {
        if (template == null) {
            return null;
        }
        return template.replace("{$" + name + "}", value == null ? "" : value);
    }

    // ---- commands

    public List<Command> getCommands() {
        return commands;
    }

    public Command getCommandByKey(COMMAND_KEY k) {
        for (Command command : commands) {
            if (command.getKey() == k) {
                return command;
            }
        }
        return null;
    }

    /**
     * Replaces the commands with the defaults of the LM type for the port's current values.
     */
    public void reloadAllCommands() {
        LicenseManagerSettings lm = getLicenseManagerSettings();
        List<Command> reloaded = new ArrayList<>();
        for (COMMAND_KEY key : lm.getCommandKeys()) {
            CommandSettings settings = lm.getCommand(key, this);
            if (settings != null) {
                reloaded.add(new Command(settings, this));
            }
        }
        commands = reloaded;
    }

    /**
     * Replaces (or adds) the command with the default of the LM type; nothing changes when the
     * type has no such command.
     */
    public void reloadCommand(COMMAND_KEY k) {
        CommandSettings settings = getCommandSettings(k);
        if (settings == null) {
            return;
        }
        Command reloaded = new Command(settings, this);
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getKey() == k) {
                commands.set(i, reloaded);
                return;
            }
        }
        commands.add(reloaded);
    }

    public boolean isPeriodic(Command c) {
        return c.getType() == COMMAND_EXECUTION_TYPE.PERIODIC;
    }

    public boolean hasResultTransformer(COMMAND_KEY k) {
        CommandSettings settings = getCommandSettings(k);
        return settings != null && StringUtils.isNotBlank(settings.getTransformer());
    }

    /**
     * The result transformer of the command, created on the first call and kept; null when the
     * type names none.
     */
    public synchronized CommandResultTransformer createResultTransformer(COMMAND_KEY k) {
        CommandResultTransformer transformer = resultTransformers.get(k);
        if (transformer == null && hasResultTransformer(k)) {
            transformer = create(getCommandSettings(k).getTransformer(), new Class<?>[] { Port.class }, this);
            resultTransformers.put(k, transformer);
        }
        return transformer;
    }

    public boolean hasOutputFilter(COMMAND_KEY k) {
        CommandSettings settings = getCommandSettings(k);
        return settings != null && StringUtils.isNotBlank(settings.getFilter());
    }

    public CommandOutputFilterFactory createFilterFactory(COMMAND_KEY k) {
        if (!hasOutputFilter(k)) {
            return null;
        }
        return create(getCommandSettings(k).getFilter(), new Class<?>[] { Port.class }, this);
    }

    /**
     * The data_inquiry command as it runs: the type's data-inquiry implementation built over the
     * configured command, or the command itself when the type names none. Null without a
     * data_inquiry command.
     */
    public Command getDataInquiryImplementation() {
        Command dataInquiry = getCommandByKey(COMMAND_KEY.data_inquiry);
        return dataInquiry == null ? null : createDataInquiryImplementation(dataInquiry);
    }

    Command createDataInquiryImplementation(Command original) {
        CommandSettings settings = getCommandSettings(original.getKey());
        if (settings == null || StringUtils.isBlank(settings.getImplementation())) {
            return original;
        }
        return create(settings.getImplementation(), new Class<?>[] { Command.class, CommandSettings.class, Port.class },
                original, settings, this);
    }

    /**
     * The on-demand command for a receiver's request: the type's own class, else OnDemandCommand.
     */
    public Object createOnDemandCommand(Receiver r, ServerResponseMessage.ResponseCommand c) {
        String className = getLicenseManagerSettings().getOnDemandCommand();
        if (StringUtils.isBlank(className)) {
            return new OnDemandCommand(r, this, c);
        }
        return create(className, new Class<?>[] { Receiver.class, Port.class, ServerResponseMessage.ResponseCommand.class }, r, this, c);
    }

    /**
     * The parser of start, stop, status and reread output, created once; null when the type names
     * none.
     */
    public synchronized Object getCommandResultParser() {
        String className = getLicenseManagerSettings().getCommandResultParser();
        if (commandResultParser == null && StringUtils.isNotBlank(className)) {
            commandResultParser = create(className, new Class<?>[] { Port.class }, this);
        }
        return commandResultParser;
    }

    /**
     * The extractor of port attributes, created once; null when the type names none.
     */
    public synchronized Object getPortAttributeExtractor() {
        String className = getLicenseManagerSettings().getPortAttributeExtractor();
        if (portAttributeExtractor == null && StringUtils.isNotBlank(className)) {
            portAttributeExtractor = create(className, new Class<?>[] { Port.class }, this);
        }
        return portAttributeExtractor;
    }

    public boolean isDateFormatConfigurable() {
        return StringUtils.isNotBlank(getLicenseManagerSettings().getDateLookup());
    }

    public IConfigurableDateLookup createDateLookup() {
        String className = getLicenseManagerSettings().getDateLookup();
        return StringUtils.isBlank(className) ? null : create(className, new Class<?>[0]);
    }

    public boolean requiresTemporaryLog() {
        return StringUtils.isNotBlank(getLicenseManagerSettings().getDefaultLog());
    }

    /**
     * Lets the type's default-log factory set up the port's default log and vendor.
     */
    public void createDefaultLog() {
        String className = getLicenseManagerSettings().getDefaultLog();
        if (StringUtils.isNotBlank(className)) {
            IDefaultLogFactory factory = create(className, new Class<?>[0]);
            factory.createDefaultLog(this);
        }
    }

    /**
     * The error the type's log validator finds in the path; empty without a validator.
     */
    public Optional<String> validateLogFile(String p) {
        String className = getLicenseManagerSettings().getLogValidator();
        if (StringUtils.isBlank(className)) {
            return Optional.empty();
        }
        ILogFileValidator validator = create(className, new Class<?>[0]);
        return validator.validate(p);
    }

    /**
     * The reader the type names for the log's type, or null when it names none.
     */
    public Object createLogReader(LogFile f) {
        for (LogSettings log : getSupportedLogTypes()) {
            if (log.getType().equalsIgnoreCase(f.getType()) && StringUtils.isNotBlank(log.getReader())) {
                return create(log.getReader(), new Class<?>[] { String.class, int.class, LogFile.class },
                        getServerName(), getPortAsNumber(), f);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T create(String className, Class<?>[] parameterTypes, Object... args) {
        try {
            return (T) Class.forName(className).getConstructor(parameterTypes).newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(String.format("Can't create %s for %s: %s", className, this, cause.getMessage()), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(String.format("Can't create %s for %s: %s", className, this, e.getMessage()), e);
        }
    }

    // ---- capabilities of the LM type

    public boolean isLogBased() {
        return getLicenseManagerSettings().isLogBased();
    }

    public boolean isLicenseFileSupported() {
        return getLicenseManagerSettings().isLicenseFile();
    }

    public boolean isOptionsFileSupported() {
        return getLicenseManagerSettings().isOptionsFile();
    }

    public String getOptionsFileDisplayName() {
        return getLicenseManagerSettings().getOptionsFileDisplayName();
    }

    public boolean isClusterSupported() {
        return getLicenseManagerSettings().isCluster();
    }

    public List<LogSettings> getSupportedLogTypes() {
        return getLicenseManagerSettings().getLogs();
    }

    public boolean isLogTypeSupported(String t) {
        for (LogSettings log : getSupportedLogTypes()) {
            if (log.getType().equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultLogType() {
        return getLicenseManagerSettings().getDefaultLogType();
    }

    /**
     * The name receivers know the LM type by.
     */
    public String getReceiverProtocolName() {
        return getLicenseManagerSettings().getProtocol();
    }

    public boolean isFlexLM() {
        return FLEXLM.equalsIgnoreCase(lmType);
    }

    public boolean isETAP() {
        return ETAP.equalsIgnoreCase(lmType);
    }

    public boolean isPresto() {
        return PRESTO.equalsIgnoreCase(lmType);
    }

    public boolean isSparx() {
        return SPARX.equalsIgnoreCase(lmType);
    }

    // ---- licence files

    /**
     * The licence files of the licence path (entries split by the path separator); port@host
     * entries are not files and are left out.
     */
    public List<File> getLicenseFiles() {
        List<File> files = new ArrayList<>();
        for (String entry : splitLicensePath(licenseFilePath)) {
            if (!PORT_AT_HOST.matcher(entry).matches()) {
                files.add(new File(entry));
            }
        }
        return files;
    }

    private static List<String> splitLicensePath(String path) {
        List<String> entries = new ArrayList<>();
        if (StringUtils.isNotBlank(path)) {
            for (String entry : path.split(Pattern.quote(File.pathSeparator))) {
                if (StringUtils.isNotBlank(entry)) {
                    entries.add(entry.trim());
                }
            }
        }
        return entries;
    }

    /**
     * True when the path can't be read here: blank, a port@host entry (the path of another server
     * of a triad) or a file that doesn't exist.
     */
    public static boolean hasUnknownPath(String p) {
        List<String> entries = splitLicensePath(p);
        if (entries.isEmpty()) {
            return true;
        }
        for (String entry : entries) {
            if (PORT_AT_HOST.matcher(entry).matches() || !new File(entry).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The licence path the server itself reports: for FLEXlm the "License file(s) on host:" line of
     * the status output; other types report none, so the configured path is returned.
     */
    public String rereadLicensePath() throws CommandExecutionException {
        if (!isFlexLM()) {
            return getLicenseFilePath();
        }
        Command status = getCommandByKey(COMMAND_KEY.status);
        if (status == null) {
            throw new CommandExecutionException("No status command configured for port " + portNumber, null);
        }
        String output = status.executeCommandLine(null, getCommandCharset());
        Matcher matcher = FLEXLM_LICENSE_PATH.matcher(output == null ? "" : output);
        if (!matcher.find()) {
            throw new CommandExecutionException("The status output holds no license path", output);
        }
        String path = matcher.group(1).trim();
        // lmstat ends the list with the path separator
        if (path.endsWith(File.pathSeparator)) {
            path = path.substring(0, path.length() - File.pathSeparator.length());
        }
        return path;
    }

    // ---- log files and vendors

    /**
     * The path of the port's log: its FLEXlm debug log, else its first log with a path; null when
     * it has none.
     */
    public static String getDebugLogPath(List<LogFile> l) {
        String first = null;
        for (LogFile logFile : l) {
            if (StringUtils.isNotBlank(logFile.getFilePath())) {
                if (logFile.isDebug()) {
                    return logFile.getFilePath();
                }
                if (first == null) {
                    first = logFile.getFilePath();
                }
            }
        }
        return first;
    }

    public ArrayList<LogFile> getLogFiles() {
        return logFiles;
    }

    public void addLogFile(LogFile f) {
        logFiles.add(f);
    }

    public ArrayList<Vendor> getVendors() {
        return vendors;
    }

    public void addVendor(Vendor v) {
        vendors.add(v);
    }

    public void addVendorIfNotExist(String name) {
        if (getVendorByName(name) == null) {
            Vendor vendor = new Vendor();
            vendor.setVendor(name);
            vendors.add(vendor);
        }
    }

    public Vendor getVendorByName(String n) {
        for (Vendor vendor : vendors) {
            if (StringUtils.equals(vendor.getVendor(), n)) {
                return vendor;
            }
        }
        return null;
    }

    /**
     * The vendor without a name, else the first vendor; null without vendors.
     */
    public Vendor getDefaultVendor() {
        for (Vendor vendor : vendors) {
            if (vendor.isDefault()) {
                return vendor;
            }
        }
        return vendors.isEmpty() ? null : vendors.get(0);
    }

    /**
     * The name of the first named vendor, else n.
     */
    public String getVendorNameOr(String n) {
        for (Vendor vendor : vendors) {
            if (!vendor.isDefault()) {
                return vendor.getVendor();
            }
        }
        return n;
    }

    /**
     * Whether a vendor is named on the port.
     */
    public boolean hasVendors() {
        for (Vendor vendor : vendors) {
            if (!vendor.isDefault()) {
                return true;
            }
        }
        return false;
    }

    // ---- values

    public String getServerName() {
        return server == null ? null : server.getHost();
    }

    /**
     * Server and port number: the port's id among all ports of the broker.
     */
    public String getId() {
        return getServerName() + ":" + portNumber;
    }

    public String getLMType() {
        return lmType;
    }

    public String getType() {
        return lmType;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public int getPortAsNumber() {
        return Integer.parseInt(portNumber.trim());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * The licence path, entries split by the path separator; empty when none is set.
     */
    public String getLicenseFilePath() {
        return licenseFilePath == null ? "" : licenseFilePath;
    }

    public void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    public boolean isIsLicensePathManuallyConfigured() {
        return isLicensePathManuallyConfigured;
    }

    public void setIsLicensePathManuallyConfigured(boolean isLicensePathManuallyConfigured) {
        this.isLicensePathManuallyConfigured = isLicensePathManuallyConfigured;
    }

    public boolean getIsWatchLicense() {
        return isWatchLicense;
    }

    public void setIsWatchLicense(boolean isWatchLicense) {
        this.isWatchLicense = isWatchLicense;
    }

    public int getWatchLicInterval() {
        return watchLicenseInterval;
    }

    public void setWatchLicenseInterval(int watchLicenseInterval) {
        this.watchLicenseInterval = watchLicenseInterval;
    }

    public boolean isSortingAllowed() {
        return sortingAllowed;
    }

    public void setSortingAllowed(boolean sortingAllowed) {
        this.sortingAllowed = sortingAllowed;
    }

    public List<String> getAssetOrder() {
        return assetOrder;
    }

    public void setAssetOrder(List<String> assetOrder) {
        this.assetOrder = assetOrder == null ? new ArrayList<>() : new ArrayList<>(assetOrder);
    }

    /**
     * The port's charset, the JVM default when none is set.
     */
    public Charset getCharset() {
        return StringUtils.isBlank(charset) ? Charset.defaultCharset() : Charset.forName(charset);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * The charset the output of the port's commands is read in: the port's charset.
     */
    public Charset getCommandCharset() {
        return getCharset();
    }

    public String getCommandPath() {
        return commandPath;
    }

    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath;
    }

    public boolean getUseService() {
        return useService;
    }

    public void setUseService(boolean useService) {
        this.useService = useService;
    }

    public boolean isCluster() {
        return isCluster;
    }

    public void setIsCluster(boolean isCluster) {
        this.isCluster = isCluster;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public boolean isFailoverInstance() {
        return failoverInstance;
    }

    public void setFailoverInstance(boolean failoverInstance) {
        this.failoverInstance = failoverInstance;
    }

    public Locale getLocale() {
        return StringUtils.isBlank(locale) ? null : Locale.forLanguageTag(locale);
    }

    public void setLocale(Locale locale) {
        this.locale = locale == null ? null : locale.toLanguageTag();
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    public void setDatetimeFormat(String datetimeFormat) {
        this.datetimeFormat = datetimeFormat;
    }

    /**
     * The date format as a java.time pattern (see toJavaDatetimeFormat). Null when none is set.
     */
    public String getJavaDatetimeFormat() {
        return toJavaDatetimeFormat(datetimeFormat);
    }

    /**
     * A stored date format as a java.time pattern: escapes decoded and the .NET AM/PM designator
     * "tt" read as "a". A blank format is returned as it is.
     */
    public static String toJavaDatetimeFormat(String format) {
        if (StringUtils.isBlank(format)) {
            return format;
        }
        return UnicodeEscape.decode(format).replace("tt", "a");
    }

    public boolean isFilterFlexLMReservations() {
        return filterFlexLMReservations;
    }

    public void setFilterFlexLMReservations(boolean filterFlexLMReservations) {
        this.filterFlexLMReservations = filterFlexLMReservations;
    }

    public boolean isMonitorIP() {
        return monitorIP;
    }

    public Map<String, Integer> getSehUtnLayout() {
        return sehUtnLayout;
    }

    @Override
    public String toString() {
        return lmType + ":" + getServerName() + ":" + portNumber;
    }
}
