/*
 * The default of one command of an LM type, read from the LM settings resource: its key, the
 * command template with {$...} placeholders that a port fills with its values, how and how often
 * it runs, how its output is delimited, and the class names of the helpers a port creates for it
 * (result transformer, output filter factory, data-inquiry implementation).
 */
package project.lmsettings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;

@XmlAccessorType(XmlAccessType.FIELD)
public class CommandSettings {

    @XmlAttribute
    private COMMAND_KEY key;
    @XmlAttribute
    private COMMAND_EXECUTION_TYPE type = COMMAND_EXECUTION_TYPE.ON_DEMAND;
    /** Seconds between two periodic runs. */
    @XmlAttribute
    private int interval = 300;
    /** Seconds a run may take before it is stopped. */
    @XmlAttribute
    private int timeout = 120;
    @XmlAttribute
    private boolean enabled = true;
    /** Sub-commands run one after another instead of at once. */
    @XmlAttribute
    private boolean sequential;
    /** The command line is run through the system shell. */
    @XmlAttribute
    private boolean shell;
    /** The format of the output as sent to the receivers. */
    @XmlAttribute
    private String format = "text";
    /** Separates the sub-commands in the command line. */
    @XmlAttribute
    private String separator;
    /** Separates the outputs of the sub-commands in the joined output. */
    @XmlAttribute
    private String outputDelimiter;
    /** Set when this default applies only to ports that do (true) or don't (false) use the service. */
    @XmlAttribute
    private Boolean service;
    @XmlAttribute
    private String transformer;
    @XmlAttribute
    private String filter;
    @XmlAttribute
    private String implementation;
    @XmlValue
    private String commandTemplate;

    public COMMAND_KEY getKey() {
        return key;
    }

    public COMMAND_EXECUTION_TYPE getType() {
        return type;
    }

    public int getInterval() {
        return interval;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSequential() {
        return sequential;
    }

    public boolean isShell() {
        return shell;
    }

    public String getFormat() {
        return format;
    }

    public String getSeparator() {
        return separator;
    }

    public String getOutputDelimiter() {
        return outputDelimiter;
    }

    public String getTransformer() {
        return transformer;
    }

    public String getFilter() {
        return filter;
    }

    public String getImplementation() {
        return implementation;
    }

    /**
     * The template trimmed of the indentation the resource gives it; never null.
     */
    public String getCommandTemplate() {
        return commandTemplate == null ? "" : commandTemplate.trim();
    }

    boolean appliesToService(boolean useService) {
        return service == null || service == useService;
    }
}
