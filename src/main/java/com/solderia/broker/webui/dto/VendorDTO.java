package com.solderia.broker.webui.dto;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import project.configXml.OptionFile;
import project.configXml.Vendor;

public class VendorDTO {
    private String name;
    OptionFile optionsFile;

    public static List<VendorDTO> map(List<Vendor> vendors) {
        return vendors.stream().map(VendorDTO::new).collect(Collectors.toList());
    }

    public VendorDTO() {
    }

    public VendorDTO(Vendor v) {
        this.name = v.getVendor();
        this.optionsFile = v.getOptionFile();
    }

    public Vendor toDomain() {
        // Copies path, enabled flag, description and interval one by one, so the DTO must hold an
        // options file. A null or empty backup folder falls back to a fixed default, while a
        // whitespace-only one is kept.
        Vendor vendor = new Vendor();
        vendor.setVendor(name);
        OptionFile of = vendor.getOptionFile();
        of.setPath(optionsFile.getPath());
        of.setEnabled(optionsFile.isEnabled());
        of.setFileDescription(optionsFile.getFileDescription());
        of.setTimeInterval(optionsFile.getTimeInterval());
        String backupFolderPath = optionsFile.getBackupFolderPath();
        if (StringUtils.isEmpty(backupFolderPath)) {
            backupFolderPath = "SoldeRia Backup/Options Files";
        }
        of.setBackupFolderPath(backupFolderPath);
        return vendor;
    }

    public OptionFile getOptionsFile() {
        return optionsFile;
    }
}
