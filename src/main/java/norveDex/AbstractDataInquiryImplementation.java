/*
 * Base for commands that gather license data inside the process instead of running an external
 * program. The constructor merges settings from an existing command, and execution is routed to
 * executeImplementation.
 */
package norveDex;

import java.nio.charset.Charset;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;

public abstract class AbstractDataInquiryImplementation extends Command
{
    public AbstractDataInquiryImplementation(Command original, CommandSettings commandSettings, Port port)
    {
        super(commandSettings, port);
        mergeSettings(original);
    }

    /**
     * Final so subclasses cannot get around executeImplementation; the working directory and
     * charset are not used.
     */
    @Override
    final public String executeCommandLineImpl(String workingDirectory, Charset charset) throws CommandExecutionException {
        return executeImplementation();
    }

    public abstract String executeImplementation();
}
