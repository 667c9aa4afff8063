package com.solderia.broker.webui.dto;

import java.util.List;
import java.util.stream.Collectors;

import project.configXml.LogFile;
import project.configXml.Port;

public class LogFileDTO {
    String filePath;
    private int sizeLimit;
    private int timeInterval;
    private String description;
    private boolean enabled;
    private boolean fileNamePattern;
    private String type;
    private String vendor;
    private String charset;

    /**
     * Converts each log file in order into a new list.
     */
    public static List<LogFileDTO> map(List<LogFile> logFiles){
        return logFiles.stream().map(LogFileDTO::new).collect(Collectors.toList());
    }

    /**
     * Used when JSON from the UI is bound to the fields.
     */
    public LogFileDTO() {
    }

    public LogFileDTO(LogFile logFile) {
        filePath = logFile.getFilePath();
        sizeLimit = logFile.getSizeLimit();
        timeInterval = logFile.getTimeInterval();
        description = logFile.getDescription();
        enabled = logFile.isEnabled();
        fileNamePattern = logFile.getIsFileNamePattern();
        type = logFile.getType();
        vendor = logFile.getVendor();
        charset = logFile.getCharset();
    }

    /**
     * Creates a new object attached to the given port instead of updating an existing one, so the
     * path and every other listed field are taken from this DTO.
     */
    public LogFile toDomain(Port port){
        LogFile logFile = new LogFile(filePath, port);
        logFile.setSizeLimit(sizeLimit);
        logFile.setTimeInterval(timeInterval);
        logFile.setDescription(description);
        logFile.setEnabled(enabled);
        logFile.setFileNamePattern(fileNamePattern);
        logFile.setType(type);
        logFile.setVendor(vendor);
        logFile.setCharset(charset);
        return logFile;
    }
}
