/*
 * The license server as the UI shows it: its host and the view of each of its ports.
 */
package com.solderia.broker.webui.dto;

import java.util.List;

import project.configXml.LicenseServer;

public class LicenseServerDTO {
    private String host;
    private List<PortDTO> ports;

    public LicenseServerDTO(LicenseServer licenseServer) {
        host = licenseServer.getHost();
        ports = PortDTO.map(licenseServer.getPorts());
    }
}
