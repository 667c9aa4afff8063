/*
 * Flattens a ConfigFile into the view of broker settings that the UI shows.
 */
package com.solderia.broker.webui.dto;

import java.util.ArrayList;
import java.util.List;

import project.configXml.ConfigFile;
import project.configXml.LicenseServer;

import tools.LogTools;

public class ConfigDTO {
    private String brokerId;
    private int webUIPort;
    private String host;
    private String brokerVersion;
    private List<PortDTO> ports;
    private List<ReceiverDTO> receivers;
    private String logLevel;
    private List<String> allLogLevels;
    private boolean linux;
    private boolean tcpMonitoringEnabled;

    /**
     * Host and ports come only from the config file's default license server. The log level is
     * read from LogTools at construction time, and the list of all levels is copied into a new
     * list so this object does not share the LogTools collection.
     */
    public ConfigDTO(ConfigFile configFile, String brokerVersion, boolean linux) {
        brokerId = configFile.getBrokerId();
        webUIPort = configFile.getUIPort();
        LicenseServer licenseServer = configFile.getDefaultServer();
        host = licenseServer.getHost();
        ports = PortDTO.map(licenseServer.getPorts());
        receivers = ReceiverDTO.map(configFile.getReceivers());
        this.brokerVersion = brokerVersion;
        logLevel = LogTools.getLogLevel();
        allLogLevels = new ArrayList<>(LogTools.LOG_LEVELS);
        tcpMonitoringEnabled = configFile.getTCPMonitoringEnabled();
        this.linux = linux;
    }
}
