/*
 * Carries a Command between the UI and the configuration model. The Command constructor copies its
 * values out for display, and applyTo writes only the editable ones back onto an existing Command.
 */
package com.solderia.broker.webui.dto;

import java.util.List;
import java.util.stream.Collectors;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;

public class CommandDTO {
    COMMAND_KEY key;
    private String format;
    private String commandLine;
    private COMMAND_EXECUTION_TYPE type;
    private int timeInterval;
    private boolean enabled;
    private boolean needPromptExec;
    private boolean sequential;
    private String commandSeparator;
    private boolean suppressTimeoutErrorOutput = false;
    private boolean suppressExitCodeValidation = false;
    private int commandTimeout;

    /**
     * Converts each command in order into a new list.
     */
    public static List<CommandDTO> map(List<Command> commands){
        return commands.stream().map(CommandDTO::new).collect(Collectors.toList());
    }

    /**
     * Needed to build instances from request JSON, which the field-only mapping then fills.
     */
    public CommandDTO() {
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public CommandDTO(Command command) {
        format = command.getFormat();
        key = command.getKey();
        commandLine = command.getCommandLine();
        type = command.getType();
        timeInterval = command.getTimeInterval();
        enabled = command.isEnabled();
        sequential = command.isSequential();
        commandTimeout = command.getCommandTimeout();
        needPromptExec = command.isNeedPromptExec();
    }

    /**
     * Writes only the interval, the enabled and sequential flags, the timeout and the command
     * line. Key, format, type and the prompt flag stay as they are on cmd.
     */
    public void applyTo(Command cmd) {
        cmd.setTimeInterval(timeInterval);
        cmd.setEnabled(enabled);
        cmd.setSequential(sequential);
        cmd.setCommandTimeout(commandTimeout);
        cmd.setCommandLine(commandLine);
    }
}
