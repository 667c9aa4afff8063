/*
 * A vendor's options file in the config file: its path, whether the broker watches and sends it,
 * a description, the check interval in seconds and the folder that receives backups before the
 * file is replaced. An empty path means no options file is configured.
 */
package project.configXml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class OptionFile {

    @XmlAttribute
    private String path = "";
    @XmlAttribute
    private boolean enabled;
    @XmlAttribute(name = "description")
    private String fileDescription;
    @XmlAttribute
    private int timeInterval = 300;
    @XmlAttribute
    private String backupFolderPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public String getBackupFolderPath() {
        return backupFolderPath;
    }

    public void setBackupFolderPath(String backupFolderPath) {
        this.backupFolderPath = backupFolderPath;
    }
}
