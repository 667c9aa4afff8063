/*
 * Runs one configured command for a server and port and publishes its output. run first captures
 * the port's logging context and records the start time. It then calls executeCommand, which
 * subclasses may override, escapes the output for XML, and sends it as an ExternalCommandMessage
 * together with the port, the command and the start time. Any exception is logged and nothing is
 * sent for that run. The repeat interval and the key both come straight from the Command.
 */
package project.externalcommands;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.AbstractSenderObject;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.messages.ExternalCommandMessage;

import tools.Escape;

/**
 * this thread executes the command
 */

public class ExternalCommand extends AbstractSenderObject {

    private static Logger logger = LoggerFactory.getLogger(ExternalCommand.class);
    private String server;
    /**
     * the port the command belongs to
     */
    Port port;

    protected final Command command;

    /**
     * constructor
     *
     * @param serverName the destination server name
     * @param port the port
     * @param command the details of the command (the command line and its key)
     * @throws IOException on errors
     */
    public ExternalCommand(String serverName, Port port, Command command) throws IOException {
        this.server = serverName;
        this.port = port;
        this.command = command;
        logger.info(String.format("New ExternalCommand created for executing command:[%s] of server:[%s] , port:[%s]", command.getCommandLine(), serverName, port));
    }


    /**
     * notifies the observers with a message holding the command output
     *
     * @param output        the command output
     * @param executionTime the time the execution started
     */
    private void notifyOutput(String output, Date executionTime) {
        // Marking the object changed first lets notifyObservers actually deliver the message.
        setChanged();
        ExternalCommandMessage message = new ExternalCommandMessage(port, command, output, executionTime);
        notifyObservers(message);
    }

    /**
     * executing the command that at executeCommand and then accepts output and send using notifyOutput to the object
     * that wants this.
     */
    @Override
    public void run() {
        // Called before any logging in run, so the port's context is set for every line this run
        // logs.
        port.captureLoggingContext();
        logger.info(String.format("start externalCommand key:[%s] server:[%s], port:[%s] thread work", command.getKey(), this.server, this.port.getPortNumber()));
        logger.debug("Executing command: " + command.getCommandLine());
        try {
            //getting start time for the command execution measurement
            Date executionTime = new Date();
            //execute the command and get the output
            String output = executeCommand();
            // Logged before escaping, so the debug line shows the raw output.
            logger.debug("output: " + output);
            //send the command output to the object that uses this
            output = Escape.escapeXmlChars(output);
            // Observers only ever receive the escaped text.
            notifyOutput(output, executionTime);
        } catch (Exception ex) {
            // Catching every Exception covers CommandExecutionException as well as runtime
            // failures, so the run ends normally with no message sent.
            logger.error("Can't execute command: " + command.getCommandLine(), ex);
        }
        logger.debug("end externalCommand thread work");
    }

    /**
     * can be overridden to change the working directory or adding parameters
     *
     * @return the command output from the executed command
     * @throws CommandExecutionException on errors
     */
    protected String executeCommand() throws CommandExecutionException {
        // The default implementation passes null as the first argument and takes the charset from
        // the port.
        return command.executeCommandLine(null, port.getCommandCharset());
    }

    @Override
    public int getTimeInterval() {
        // Unlike the one-shot senders, which return 0, the interval comes from the command's
        // configuration.
        return command.getTimeInterval();
    }

    public COMMAND_KEY getKey() {
        return command.getKey();
    }
}
