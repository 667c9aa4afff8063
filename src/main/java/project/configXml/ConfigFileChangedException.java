/*
 * Thrown when the config file was changed on disk by someone else after this broker read it, so an
 * update would overwrite that change.
 */
package project.configXml;

public class ConfigFileChangedException extends Exception {

    private static final long serialVersionUID = 4613287250944190153L;

    public ConfigFileChangedException(String message) {
        super(message);
    }
}
