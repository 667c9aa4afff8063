/*
 * Status of a port's licence file as the web UI shows it.
 */
package project.configXml;

public enum LicenseFileStatus {
    ACTIVE("Active"),
    NOT_MONITORED("Not monitored"),
    FILE_NOT_FOUND("File not found"),
    NOT_CONFIGURED("Not configured"),
    NOT_SUPPORTED("Not supported");

    private final String displayName;

    LicenseFileStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
