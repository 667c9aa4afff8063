package com.solderia.broker.webui.dto;

import com.solderia.broker.webui.FileUtils;
import com.solderia.broker.webui.RequestValidationException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.LicenseFileStatus;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.LogFileStatus;
import project.configXml.Port;
import project.configXml.Vendor;
import project.lmsettings.LogSettings;
import project.lmsettings.Registry;
import project.lmsettings.UnicodeEscape;

import tools.flexlm.licenseparser.LicenseProcessor;

public class PortDTO {
    String lmType;
    String name;
    String portNumber;
    String charset;
    String licenseFilePath;
    String manualLicenseFilePath;
    /**
     * Decides which path field the constructor fills and whether applyTo() writes
     * manualLicenseFilePath back to the port.
     */
    boolean isLicensePathManuallyConfigured;
    boolean isWatchLicenseFile;
    int intervalWatchLicenseFile;
    boolean isActive;
    boolean sortingAllowed;
    List<CommandDTO> commands;
    List<LogFileDTO> logFiles;
    List<VendorDTO> vendors;
    /**
     * For FlexLM ports with sorting allowed, the constructor replaces the stored order with the
     * assets found in the license files, sorted by that stored order.
     */
    List<String> assetOrder;
    public boolean isDemo;
    String commandPath;

    /**
     * This property is not intended to be used in client to server direction.
     * The constructor loads it from Port; applyTo() ignores any value sent back from the UI.
     */
    String licenseFileStatus;

    /**
     * Same logic as in licenseFileStatus.
     */
    String logFileStatus;

    boolean useService;
    boolean cluster;
    String clusterName;
    boolean failoverInstance;
    Map<String, Integer> sehUtnLayout;
    Locale locale;
    String datetimeFormat;
    PortFeatures features;
    Map<String, String> supportedLogTypes;
    String defaultLogType;
    /**
     * Registry properties for this LM type and port; values whose key ends in password or secret
     * are sent to the UI as eight bullet characters.
     */
    Map<String, String> additionalSettings;
    boolean filterFlexLMReservations;

    public PortDTO() {
    }

    public PortDTO(Port port) {
        lmType = port.getLMType();
        name = port.getDescription();
        portNumber = port.getPortNumber();
        charset = port.getCharset().name();
        // Exactly one of the two path fields receives the port's path and the other stays null, so
        // the UI shows it either as a manual entry or as a detected path.
        if (port.isIsLicensePathManuallyConfigured()) {
            manualLicenseFilePath = port.getLicenseFilePath();
        } else {
            licenseFilePath = port.getLicenseFilePath();
        }
        isLicensePathManuallyConfigured = port.isIsLicensePathManuallyConfigured();
        isWatchLicenseFile = port.getIsWatchLicense();
        intervalWatchLicenseFile = port.getWatchLicInterval();
        isActive = port.isIsActive();
        sortingAllowed = port.isSortingAllowed();
        commands = CommandDTO.map(port.getCommands());
        logFiles = LogFileDTO.map(port.getLogFiles());
        vendors = VendorDTO.map(port.getVendors());
        assetOrder = port.getAssetOrder();
        // reloadAssetsFromFiles sorts through assetIndex, which reads the assetOrder field, so the
        // field must already hold the stored order from the line above.
        if (port.isFlexLM() && sortingAllowed) {
            // in this case we need to load the asset order from the license files:
            assetOrder = reloadAssetsFromFiles(port);
        }
        commandPath = port.getCommandPath();
        licenseFileStatus = getLicenseFileStatusDisplay(port);
        logFileStatus = getLogFileStatusDisplay(port);
        useService = port.getUseService();
        cluster = port.isCluster();
        clusterName = port.getClusterName();
        // if port is not cluster, we must hide failoverInstance property, because it doesn't make any sense
        failoverInstance = port.isFailoverInstance() && port.isCluster();
        sehUtnLayout = port.getSehUtnLayout();
        locale = port.getLocale();
        // Escaped here and decoded again in applyTo(), so the format survives the trip through the
        // UI unchanged.
        datetimeFormat = UnicodeEscape.encode(port.getDatetimeFormat());
        features = new PortFeatures();
        features.cluster = port.isClusterSupported();
        features.dateTimeFormat = port.isDateFormatConfigurable();
        features.licenseFile = port.isLicenseFileSupported();
        // license sorting is only offered for FlexLM ports
        features.licenseSorting = port.isFlexLM();
        features.optionsFile = port.isOptionsFileSupported();
        features.optionsFileDisplayName = port.getOptionsFileDisplayName();
        features.additionalSettings = Registry.hasProperties(lmType);
        if (features.additionalSettings) {
            // The loaded properties become the map sent to the UI, edited in place so that every
            // secret value is replaced by the bullet mask that applyTo() later recognizes.
            Map properties = Registry.loadProperties(lmType, port.getPortAsNumber());
            this.additionalSettings = properties;
            this.additionalSettings.replaceAll((k, v) -> {
                if (isSecretKey(k)) {
                    // masked password
                    return "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
                } else {
                    return v;
                }
            });
        }
        // Maps each log type to its display name; Collectors.toMap throws IllegalStateException if
        // two LogSettings share a type.
        supportedLogTypes = port.getSupportedLogTypes().stream().collect(Collectors.toMap(LogSettings::getType, LogSettings::getName));
        defaultLogType = port.getDefaultLogType();
        filterFlexLMReservations = port.isFilterFlexLMReservations();
    }

    public String getLicenseFileStatus() {
        return licenseFileStatus;
    }

    public void setLicenseFileStatus(String licenseFileStatus) {
        this.licenseFileStatus = licenseFileStatus;
    }

    public String getLogFileStatus() {
        return logFileStatus;
    }

    public List<String> getLogFilePaths() {
        // Returns an empty list when no log file DTOs were sent; a DTO with a null filePath
        // contributes a null entry.
        if (logFiles == null) {
            return Collections.emptyList();
        }
        return logFiles.stream().map(dto -> dto.filePath).collect(Collectors.toList());
    }

    public void setLogFileStatus(String logFileStatus) {
        this.logFileStatus = logFileStatus;
    }

    /**
     * Case-insensitive suffix match: dbPassword and clientSecret count as secret, passwordHint
     * does not. Used both to mask values on load and to spot masked values on save.
     */
    boolean isSecretKey(String k) {
        return k.toLowerCase().endsWith("password") || k.toLowerCase().endsWith("secret");
    }

    /**
     * Collects asset names from every license file of the port in first-seen order, dropping
     * duplicates. A file that fails to read or parse is logged and skipped, so the remaining files
     * still contribute.
     */
    List<String> reloadAssetsFromFiles(Port port) {
        Set<String> currentAssets = new LinkedHashSet<>();
        for (File licenseFile : port.getLicenseFiles()) {
            List<String> assets;
            try {
                assets = LicenseProcessor.extractAssets(licenseFile.getAbsolutePath());
                for (String asset : assets) {
                    if (!currentAssets.contains(asset)) {
                        currentAssets.add(asset);
                    }
                }
            } catch (IOException | ParseException e) {
                LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            }
        }
        // order the assets found in the license files by the stored asset order; unknown assets go last
        List<String> assets = new ArrayList<>(currentAssets);
        // List.sort is stable, so unlisted assets keep their file order at the end. Example:
        // assetOrder [B, A] and files yielding A, C, B give indexes A=1, C=MAX_VALUE, B=0, hence
        // [B, A, C].
        assets.sort(Comparator.comparingInt(this::assetIndex));
        return assets;
    }

    /**
     * Position in the current assetOrder, or Integer.MAX_VALUE when the asset is not listed, so it
     * sorts after every known asset.
     */
    private int assetIndex(String asset) {
        int i = assetOrder.indexOf(asset);
        if (i < 0) {
            i = Integer.MAX_VALUE;
        }
        return i;
    }

    public static List<PortDTO> map(List<Port> ports) {
        return ports.stream().map(PortDTO::new).collect(Collectors.toList());
    }

    public void applyTo(Port port2Update) {
        // Normalization runs first so that the checks and stored values use canonical paths; the
        // blank port number check throws RequestValidationException before the port is touched.
        normalizeFilePaths();
        if (StringUtils.isBlank(portNumber)) {
            throw new RequestValidationException("Port Number is blank");
        }
        // Each check call receives the port's old value and the DTO's new value, some with a tag;
        // once every field is written, needToUpdateCommands() decides whether commands are
        // rebuilt.
        DirtyCheck dirtyCheck = new DirtyCheck(port2Update.getLicenseManagerSettings());
        dirtyCheck.check(port2Update.getDescription(), name);
        port2Update.setDescription(name);
        dirtyCheck.check(port2Update.getPortNumber(), portNumber, "port");
        port2Update.setPortNumber(portNumber);
        port2Update.setCharset(charset);
        port2Update.setIsLicensePathManuallyConfigured(isLicensePathManuallyConfigured);
        dirtyCheck.check(port2Update.isIsLicensePathManuallyConfigured(), isLicensePathManuallyConfigured, "license_path");
        // A detected, non-manual path is never written back here; a null manual path is stored as
        // an empty string.
        if (isLicensePathManuallyConfigured) {
            dirtyCheck.check(port2Update.getLicenseFilePath(), manualLicenseFilePath, "license_path");
            port2Update.setLicenseFilePath(manualLicenseFilePath == null ? "" : manualLicenseFilePath);
        }
        port2Update.setIsWatchLicense(isWatchLicenseFile);
        port2Update.setWatchLicenseInterval(intervalWatchLicenseFile);
        port2Update.setIsActive(isActive);
        port2Update.setSortingAllowed(sortingAllowed);
        port2Update.setAssetOrder(assetOrder);
        // Old and new command paths are made absolute before comparing, so relative and absolute
        // spellings of one folder count as equal; the DTO's own value is what gets stored.
        String currentPath = port2Update.getCommandPath();
        if (StringUtils.isNotBlank(currentPath)) {
            currentPath = new File(currentPath).getAbsolutePath();
        }
        String newPath = commandPath;
        if (StringUtils.isNotBlank(newPath)) {
            newPath = new File(newPath).getAbsolutePath();
        }
        dirtyCheck.check(currentPath, newPath, "path");
        port2Update.setCommandPath(commandPath);
        dirtyCheck.check(port2Update.getUseService(), useService);
        port2Update.setUseService(useService);
        dirtyCheck.check(port2Update.isCluster(), cluster, "cluster");
        port2Update.setIsCluster(cluster);
        dirtyCheck.check(port2Update.getClusterName(), clusterName, "clusterName");
        port2Update.setClusterName(clusterName);
        dirtyCheck.check(port2Update.isFailoverInstance(), failoverInstance, "failoverInstance");
        port2Update.setFailoverInstance(failoverInstance);
        dirtyCheck.check(nullSafeTag(port2Update.getLocale()), nullSafeTag(locale), "locale");
        port2Update.setLocale(locale);
        port2Update.setDatetimeFormat(UnicodeEscape.decode(datetimeFormat));
        port2Update.setFilterFlexLMReservations(filterFlexLMReservations);

        // update options files
        // first, remove all options files in port
        port2Update.getVendors().clear();
        vendors.forEach(dto -> {
            Vendor v = dto.toDomain();
            port2Update.addVendor(v);
        });

        // update debug logs
        String oldLogPath = Port.getDebugLogPath(port2Update.getLogFiles());
        port2Update.getLogFiles().clear();
        logFiles.forEach(dto -> {
            LogFile logFile = dto.toDomain(port2Update);
            port2Update.addLogFile(logFile);
        });
        String newLogPath = Port.getDebugLogPath(port2Update.getLogFiles());
        dirtyCheck.check(oldLogPath, newLogPath, "log_path");

        // The reload happens before the command DTOs are applied, so their values land on the
        // rebuilt commands.
        if (dirtyCheck.needToUpdateCommands()) {
            port2Update.reloadAllCommands();
        }

        // The same absolute paths compared above decide this, so each command DTO applied next
        // carries the port's command line for its key instead of the one the UI sent.
        if (!Objects.equals(newPath, currentPath)) {
            // the command path changed: take the command lines from the port's commands
            for (CommandDTO dto : commands) {
                Command command = port2Update.getCommandByKey(dto.key);
                String commandLine = command.getCommandLine();
                dto.setCommandLine(commandLine);
            }
        }
        commands.forEach(dto -> {
            dto.applyTo(port2Update.getCommandByKey(dto.key));
        });
        String lmType = port2Update.getLMType();
        int portAsNumber = port2Update.getPortAsNumber();
        // now update additional settings
        if (additionalSettings != null && !additionalSettings.isEmpty() && Registry.hasProperties(lmType)) {
            Properties oldValues = Registry.loadProperties(lmType, portAsNumber);
            // don't save masked passwords
            additionalSettings.replaceAll((k, v) -> {
                // Example: dbPassword sent back as eight bullets matches the pattern, so the value
                // loaded from the registry is stored again.
                if (isSecretKey(k) && v != null && v.matches("\u2022+")) {
                    // this is a password and it's masked, therefore we won't update it
                    return oldValues.getProperty(k);
                } else {
                    // update with real value
                    return v;
                }
            });
            Registry.updateProperties(lmType, portAsNumber, additionalSettings);
        }
    }

    /**
     * Rewrites every user-supplied path in place before applyTo() compares or stores it. The
     * manual license path may list several files: it is split on semicolons, each part normalized,
     * then rejoined with File.pathSeparator.
     */
    private void normalizeFilePaths() {
        if (manualLicenseFilePath != null) {
            String[] paths = manualLicenseFilePath.split(";");
            List<String> manual = new ArrayList<>();
            for (String path : paths) {
                manual.add(normalize(path));
            }
            manualLicenseFilePath = String.join(File.pathSeparator, manual);
        }
        if (logFiles != null) {
            logFiles.forEach(f -> f.filePath = normalize(f.filePath));
        }
        if (vendors != null) {
            vendors.stream().map(VendorDTO::getOptionsFile).filter(Objects::nonNull).forEach(o -> {
                o.setPath(normalize(o.getPath()));
                o.setBackupFolderPath(normalize(o.getBackupFolderPath()));
            });
        }
        commandPath = normalize(commandPath);
    }

    /**
     * Null stays null and blank becomes empty. Otherwise FileUtils normalizes the text and an
     * absolute result is made canonical, resolving dot segments and symbolic links; a relative one
     * is returned as is. An IOException is rethrown unchecked and aborts applyTo().
     */
    private String normalize(String dtoPath) {
        if (dtoPath == null) {
            return null;
        }
        if (StringUtils.isBlank(dtoPath)) {
            return "";
        }
        try {
            String normalized = FileUtils.normalizeFilePath(dtoPath);
            File file = new File(normalized);
            return file.isAbsolute() ? file.getCanonicalPath() : normalized;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Locales are compared as language tags, so two null locales match and equal locales match
     * regardless of instance.
     */
    private String nullSafeTag(Locale locale) {
        if (locale == null) {
            return null;
        }
        return locale.toLanguageTag();
    }

    public Port toDomain(LicenseServer licenseServer) {
        // Passes the detected-path field to the constructor; applyTo() then sets everything else,
        // including the manual path when that flag is on.
        Port port = new Port(licenseServer, lmType, licenseFilePath, name, null, portNumber);
        applyTo(port);
        return port;
    }

    public String getPortNumber() {
        return portNumber;
    }

    /**
     * Implements the logic to determine the current status of the license file for a given port.
     *
     * @param port The port to get license file status from
     * @return The LicenseFileStatus enum value
     */
    public LicenseFileStatus getLicenseFileStatus(Port port) {
        LicenseFileStatus status;
        // Checks run in order and the first that applies decides: unsupported, blank path, no
        // files listed, no listed file exists as a regular file, watching off, otherwise ACTIVE.
        if (!port.isLicenseFileSupported()) {
            status = LicenseFileStatus.NOT_SUPPORTED;
        } else if (StringUtils.isBlank(port.getLicenseFilePath())) {
            status = LicenseFileStatus.NOT_CONFIGURED;
        } else {
            List<File> licenseFiles = port.getLicenseFiles();
            if (licenseFiles.isEmpty()) {
                status = LicenseFileStatus.FILE_NOT_FOUND;
            } else {
                // Null entries and directories are ignored; one existing regular file is enough.
                boolean anyFileExists = licenseFiles.stream()
                        .filter(Objects::nonNull)
                        .filter(File::exists)
                        .anyMatch(File::isFile);
                if (!anyFileExists) {
                    status = LicenseFileStatus.FILE_NOT_FOUND;
                } else {
                    if (!port.getIsWatchLicense()) {
                        status = LicenseFileStatus.NOT_MONITORED;
                    } else {
                        status = LicenseFileStatus.ACTIVE;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Convenience method to get the display name of the license file status.
     *
     * @param port The port to get license file status from
     * @return The display name of the license file status
     */
    public String getLicenseFileStatusDisplay(Port port) {
        LicenseFileStatus licenseFileStatus = getLicenseFileStatus(port);
        return licenseFileStatus.getDisplayName();
    }

    /**
     * Implements the logic to determine the current status of the debug log files for a given port.
     *
     * @param port The port to get log file status from
     * @return The LogFileStatus enum value
     */
    public LogFileStatus getLogFileStatus(Port port) {
        // NOT_CONFIGURED with no log files, DISABLED when none is enabled, ACTIVE when an enabled
        // entry points to an existing regular file, and otherwise NOT_CONFIGURED for ETAP ports or
        // NOT_FOUND for the rest.
        LogFileStatus status;
        List<LogFile> files = port.getLogFiles();
        if (files == null || files.isEmpty()) {
            status = LogFileStatus.NOT_CONFIGURED;
        } else {
            boolean anyEnabled = files.stream()
                    .filter(Objects::nonNull)
                    .anyMatch(LogFile::isEnabled);
            if (!anyEnabled) {
                status = LogFileStatus.DISABLED;
            } else {
                boolean anyEnabledFound = files.stream()
                        .filter(Objects::nonNull)
                        .filter(LogFile::isEnabled)
                        .anyMatch(this::enabledLogExists);
                if (anyEnabledFound) {
                    status = LogFileStatus.ACTIVE;
                } else {
                    if (port.isETAP()) {
                        status = LogFileStatus.NOT_CONFIGURED;
                    } else {
                        status = LogFileStatus.NOT_FOUND;
                    }
                }
            }
        }
        return status;
    }

    public boolean enabledLogExists(LogFile logFile) {
        String path = logFile.getFilePath();
        // A blank path counts as missing, and a directory at the path does not count as a log
        // file.
        if (StringUtils.isBlank(path)) {
            return false;
        }
        File configured = new File(path);
        return configured.exists() && configured.isFile();
    }

    /**
     * Convenience method to get the display name of the debug log file status.
     *
     * @param port The port to get log file status from
     * @return The display name of the debug log file status
     */
    public String getLogFileStatusDisplay(Port port) {
        LogFileStatus logFileStatus = getLogFileStatus(port);
        return logFileStatus.getDisplayName();
    }
}
