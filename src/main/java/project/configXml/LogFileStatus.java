/*
 * Status of a port's log files as the web UI shows it.
 */
package project.configXml;

public enum LogFileStatus {
    ACTIVE("Active"),
    DISABLED("Disabled"),
    NOT_FOUND("Not found"),
    NOT_CONFIGURED("Not configured");

    private final String displayName;

    LogFileStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
