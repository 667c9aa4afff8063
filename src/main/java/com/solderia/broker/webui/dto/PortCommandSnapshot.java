/*
 * Detects port edits that make generated commands stale. Take a snapshot with of before the port
 * is edited, then pass the edited port to commandsAffectedBy.
 */
package com.solderia.broker.webui.dto;

import java.util.Locale;

import project.configXml.Port;

/**
 * Snapshot of the {@link Port} fields whose change invalidates
 * the previously generated commands. {@link #commandsAffectedBy(Port)}
 * tells whether the commands need to be regenerated for the updated port.
 */
public final class PortCommandSnapshot {
    private final String portNumber;
    private final String licenseFilePath;
    private final boolean manualPath;
    private final boolean cluster;
    private final String clusterName;
    private final boolean failover;
    /**
     * The locale is kept as a language tag, so a null locale and equal locales compare as plain
     * strings.
     */
    private final String localeTag;

    private PortCommandSnapshot(Port port) {
        this.portNumber = port.getPortNumber();
        this.licenseFilePath = port.getLicenseFilePath();
        this.manualPath = port.isIsLicensePathManuallyConfigured();
        this.cluster = port.isCluster();
        this.clusterName = port.getClusterName();
        this.failover = port.isFailoverInstance();
        this.localeTag = tag(port.getLocale());
    }

    public static PortCommandSnapshot of(Port port) {
        return new PortCommandSnapshot(port);
    }

    public boolean commandsAffectedBy(Port updated) {
        // Placeholders are looked up in the updated port's command templates. The path and its
        // manual flag both report under license_path, so toggling manual configuration counts only
        // when a template has {$license_path}. If only clusterName changed and no template
        // contains {$clusterName}, the result is false.
        DirtyCheck dc = new DirtyCheck(updated.getLicenseManagerSettings());
        dc.check(portNumber, updated.getPortNumber(), "port");
        dc.check(licenseFilePath, updated.getLicenseFilePath(), "license_path");
        dc.check(manualPath, updated.isIsLicensePathManuallyConfigured(), "license_path");
        dc.check(cluster, updated.isCluster(), "cluster");
        dc.check(clusterName, updated.getClusterName(), "clusterName");
        dc.check(failover, updated.isFailoverInstance(), "failoverInstance");
        dc.check(localeTag, tag(updated.getLocale()), "locale");
        return dc.needToUpdateCommands();
    }

    private static String tag(Locale locale) {
        // Null stays null; Locale en_US gives en-US.
        return locale == null ? null : locale.toLanguageTag();
    }
}
