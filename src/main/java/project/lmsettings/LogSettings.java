/*
 * One log type an LM type supports: its type key as LogFile.getType() holds it ("debug", "other",
 * ...), the name the UI shows and the log reader class a port creates for such a log, with a
 * (String host, int port, LogFile) constructor. Read from the LM settings resource.
 */
package project.lmsettings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class LogSettings {

    static final String OTHER = "other";

    @XmlAttribute
    private String type;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String reader;

    static LogSettings other() {
        LogSettings settings = new LogSettings();
        settings.type = OTHER;
        settings.name = "Other";
        settings.reader = "project.logreader.LogReader";
        return settings;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getReader() {
        return reader;
    }
}
