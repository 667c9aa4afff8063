/*
 * Thrown when a port command cannot be run or ends in failure (non-zero exit, timeout, HTTP or
 * I/O error). It is unchecked and carries whatever output the command produced before it failed,
 * so callers can still use a partial result.
 */
package project.configXml;

public class CommandExecutionException extends RuntimeException {

    private static final long serialVersionUID = 3049012386620874128L;

    private final String output;

    public CommandExecutionException(String message, String output) {
        super(message);
        this.output = output;
    }

    public CommandExecutionException(Throwable cause, String message) {
        super(message == null || message.isEmpty() ? String.valueOf(cause.getMessage()) : message, cause);
        this.output = null;
    }

    /**
     * The output read before the failure; null when nothing was read.
     */
    public String getOutput() {
        return output;
    }
}
