/*
 * Thrown when a command cannot be run as requested: it is not configured for the port, the port
 * does not support it, or its command line is empty.
 */
package project.configXml;

public class InvalidCommandException extends Exception {

    private static final long serialVersionUID = -2177541098260731650L;

    public InvalidCommandException(String message) {
        super(message);
    }
}
