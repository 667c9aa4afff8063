/*
 * Mutable holder for the outcome of one command. The id, receiver and port are fixed at
 * construction, while the status starts as UNKNOWN and the message as null. Callers update these
 * through the setters or setError, test hasErrors, and convert the result with asMessage into a
 * CommandResultMessage.
 */
package project.externalcommands;

import project.configXml.Port;
import project.configXml.Receiver;
import project.messages.CommandResultMessage;

public class CommandResult {
    private EXECUTION_STATUS status = EXECUTION_STATUS.UNKNOWN;
    private String message = null;
    private final int commandId;
    private final Receiver receiver;
    private final Port port;

    public CommandResult(int id, Receiver receiver, Port port) {
        this.commandId = id;
        this.receiver = receiver;
        this.port = port;
    }

    public EXECUTION_STATUS getExecutionStatus() {
        return status;
    }

    public void setExecutionStatus(EXECUTION_STATUS val) {
        this.status = val;
    }

    public int getCommandId() {
        return commandId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Receiver getDestination() {
        return receiver;
    }

    public Port getPort() {
        return port;
    }

    /**
     * Sets the text and the ERROR status together, so hasErrors becomes true.
     */
    public void setError(String message) {
        setMessage(message);
        setExecutionStatus(EXECUTION_STATUS.ERROR);
    }

    public boolean hasErrors() {
        // Calling equals on the constant gives false rather than an exception if status was set to
        // null.
        return EXECUTION_STATUS.ERROR.equals(status);
    }

    @Override
    public String toString() {
        // The port is not part of this text.
        return "CommandResult{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", commandId=" + commandId +
                ", receiver=" + receiver +
                '}';
    }

    public CommandResultMessage asMessage() {
        // A null port gives a null server name and port number instead of failing. The id is sent
        // as text, so 42 becomes "42".
        return new CommandResultMessage(port == null ? null : port.getServerName(), port == null ? null : port.getPortNumber(), String.valueOf(commandId), status.toString(), message);
    }
}
