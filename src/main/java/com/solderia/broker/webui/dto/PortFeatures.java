/*
 * Flags the PortDTO constructor sets to tell the UI which port settings apply.
 */
package com.solderia.broker.webui.dto;

class PortFeatures {
    boolean licenseSorting;
    boolean additionalSettings;
    boolean cluster;
    boolean dateTimeFormat;
    boolean licenseFile;
    boolean optionsFile;
    String optionsFileDisplayName;
}
