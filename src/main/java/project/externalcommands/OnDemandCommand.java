/*
 * Runs one command that the server sent on demand for a receiver and port, and turns it into a
 * CommandResult. A constructor resolves the command, taking the port's configured command when
 * there is one and building an ad hoc ON_DEMAND command otherwise. Execute checks that the port
 * supports the key, then dispatches on the key to a helper. Most helpers run command lines and
 * parse their output with the port's result parser. Others change the shared configuration file
 * and reconfigure the main program, or send messages straight to the receiver. Only a
 * CancellationException escapes Execute; every other exception becomes an error result.
 */
package project.externalcommands;

import static project.configXml.COMMAND_KEY.enable_option_file;
import static project.externalcommands.EXECUTION_STATUS.ERROR;
import static project.externalcommands.EXECUTION_STATUS.OK;
import static project.externalcommands.EXECUTION_STATUS.UNKNOWN;

import com.solderia.broker.updater.PreUpdater;
import com.solderia.broker.updater.UpdateStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import norveDex.flexlm.FlexlmPort;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.BrokerMessage;
import project.MainProgram;
import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.ConfigFile;
import project.configXml.InvalidCommandException;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.ReceiverState;
import project.configXml.Vendor;
import project.externalcommands.resultParsing.BaseCommandResultParser;
import project.fetchFile.FetchFile;
import project.messages.FileFetchMessage;
import project.transport.OpenLmTransport;
import project.transport.ServerResponseMessage;

import tools.ConfigurationManager;

/**
 * Callable wrapper so the command can be submitted to an executor; call simply delegates to
 * Execute.
 */
public class OnDemandCommand implements Callable<CommandResult>
{
    /**
     * Final and set by both constructors; restart and status helpers use separate OnDemandCommand
     * instances instead of changing this one.
     */
    protected final Command command;
    /**
     * Carries the server's request data; removeFewLicenses replaces it on temporary instances with
     * a single-attribute copy.
     */
    protected ServerResponseMessage.ResponseCommand responseCommand;
    /**
     * Request id copied into every result, log message and update status; the port-only
     * constructor leaves it at 0.
     */
    protected int uniqueId;
    protected String vendor;
    protected Port port;
    protected Receiver demandReceiver;

    private static final Logger logger = LoggerFactory.getLogger(OnDemandCommand.class);

    /**
     * Builds the command from the server's request, preferring the port's configured command for
     * the same key.
     */
    public OnDemandCommand(Receiver receiver, Port configPort, ServerResponseMessage.ResponseCommand responseCommand)
    {
        this.demandReceiver = receiver;
        this.port = configPort;
        this.uniqueId = responseCommand.id;
        COMMAND_KEY commandKey = responseCommand.commandKey;
        logger.debug(String.format("create onDemandCommand for key %s ", commandKey));
        this.vendor = responseCommand.vendor;
        this.responseCommand = responseCommand;

        if (configPort != null)
        {
            logger.debug(String.format("create onDemandCommand for port %s ", configPort.getPortNumber()));
            // A copy of the configured command is taken so applying this request's data does not
            // change the port's shared definition.
            Command defaultCommand = configPort.getCommandByKey(commandKey);
            if (defaultCommand != null)
            {
                logger.debug("Configurable command found: " + defaultCommand);
                this.command = new Command(defaultCommand);
                this.command.handleCommandData(responseCommand.getCommandData());
                // Returning here keeps the final field assigned exactly once; the fallback below
                // runs only when no configured command exists or no port was given.
                return;
            }
        }
        else
        {
            logger.debug("No port defined for an onDemandCommand command. It probably affects entire Broker");
        }
        logger.debug("There's no configurable command for " + commandKey);
        // Fallback with no port or no configured command: an ad hoc ON_DEMAND command built from
        // the key and the raw command data.
        this.command = new Command(commandKey, COMMAND_EXECUTION_TYPE.ON_DEMAND, responseCommand.getCommandData());
    }

    /**
     * Builds an internal helper command for a key on a port, as used for status checks and
     * per-license removals. Receiver, id and response command are not set here; cmdPort must not
     * be null because it is dereferenced at once.
     */
    public OnDemandCommand(COMMAND_KEY cmdKey, Port cmdPort)
    {
        this.port = cmdPort;
        Command defaultCommand = cmdPort.getCommandByKey(cmdKey);
        // When the port has no configured command for the key, an ON_DEMAND command with no
        // command data is created.
        this.command = defaultCommand != null? new Command(defaultCommand) : new Command(cmdKey, COMMAND_EXECUTION_TYPE.ON_DEMAND, null);
        if (this.vendor == null)
        {
            this.vendor = port.getVendorNameOr("Vendor Name to Be filled");
        }
    }

    @Override
    public CommandResult call() throws Exception
    {
        logger.debug("OnDemandCommand call()");
        return Execute();
    }

    /**
     * Entry point for running the command: validates port support for the key and then dispatches
     * through execute.
     */
    public CommandResult Execute()
    {
        CommandResult result = null;

        try
        {
            COMMAND_KEY key = command.getKey();
            key.validateSupportByPort(port);
            result = execute(key);
        }
        catch (CancellationException ce)
        {
            throw ce;
        }
        catch(Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            result = newResult();
            result.setError(ex.getMessage());
        }
        return result;
    }
    /**
     * Every result is tied to this request's id, receiver and port so it can be routed back to the
     * requester.
     */
    CommandResult newResult()
    {
        return new CommandResult(uniqueId, demandReceiver, port);
    }

    /**
     * Sets the active state of the matching receiver in the config file, used by standby and
     * stop_transmitting.
     */
    private void updateReceiverState(CommandResult result, ReceiverState defaultState)
    {
        String stateParam = responseCommand.getCommandData();
        // A non-empty command data string is parsed as the state; null or empty falls back to the
        // caller's default, for example ACTIVE for standby.
        final ReceiverState state = (stateParam != null && !stateParam.isEmpty())
                ? ReceiverState.parse(stateParam) : defaultState;
        boolean updated = ConfigFile.Instance().updateInFile(
                config ->
                {
                    // Only the first receiver equal to demandReceiver is changed; when none
                    // matches, the config is written back unchanged.
                    config.getReceivers().stream().filter(r -> r.equals(demandReceiver))
                            .findFirst().ifPresent(r -> r.setActive(state) );
                    return config;
                });
        // On success the result is sent directly to the receiver through its own transport, and
        // the program is reconfigured afterwards.
        if (updated)
        {
            result.setExecutionStatus(OK);
            result.setMessage(stateParam);
            sendResultDirectly(result);
            MainProgram.getInstance().reconfigure();
        }
        else {
            result.setError("Failed to update Receiver state. Please try again");
        }
    }

    /**
     * Dispatches on the key; a key with no case returns the fresh result from newResult untouched.
     */
    private CommandResult execute(COMMAND_KEY key) throws InvalidCommandException
    {
        CommandResult result = newResult();
        switch (key)
        {
            case standby:
                updateReceiverState(result, ReceiverState.ACTIVE);
                break;
            case start:
                result = startService();
                break;
            case stop:
                result = stopService();
                break;
            case reread:
                result = generic();
                // The option file written earlier is kept even when the reread fails; the failure
                // is only logged.
                if (result.getExecutionStatus() == EXECUTION_STATUS.ERROR) {
                    logger.error("Reread failed, but we DO NOT rollback the option file");
                }
                break;
            case save_option_file:
                // restartLicenseManager is passed as a callback so the port helper can restart the
                // license manager after writing the file.
                FlexlmPort flexlmPort = new FlexlmPort(port, this::restartLicenseManager);
                flexlmPort.updateOptionsFile(vendor, responseCommand.getCommandData(), result);
                break;
            case upload_license_file:
            case upload_license_file_reread:
            case upload_license_file_restart:
                key.validateSupportByPort(port);
                flexlmPort = new FlexlmPort(port, this::restartLicenseManager);
                // The optional Crc value becomes a checksum; a value that is not a number makes
                // parseLong throw, and Execute reports it as an error result.
                String crc = responseCommand.getCommandData("Crc");

                Long checksum = null;
                if (StringUtils.isNotBlank(crc))
                {
                    checksum = Long.parseLong(crc);
                }

                flexlmPort.updateLicenseFile(responseCommand.getCommandData(), checksum, key, result);
                // When sorting is allowed the port's license files are reset afterwards; the
                // reset's own result is discarded and the upload result is returned.
                if (port.isSortingAllowed())
                {
                    resetLicenseFiles();
                }
                break;
            case reset_license_file:
                result = resetLicenseFiles();
                break;
            case reset_option_file:
                logger.debug("start execute reset option file command");
                result = resetOptionFile();
                break;
            case fetch_file:
                logger.debug("start execute fetch file command");
                result = fetchFile();
                break;

            case remove_license:
                result = removeLicense();
                break;
            case remove_few_licenses:
                result = removeFewLicenses();
                break;
            case restart:
                key.validateSupportByPort(port);
                try
                {
                    restartLicenseManager(result);
                    // restartLicenseManager may already have set ERROR through the parser; only a
                    // non-error outcome is promoted to OK.
                    if (result.getExecutionStatus() != ERROR)
                    {
                        result.setExecutionStatus(OK);
                    }
                } catch (CommandExecutionException e)
                {
                    result.setError(e.getMessage());
                }
                break;
            case stop_transmitting:
                updateReceiverState(result, ReceiverState.DISABLED);
                break;
            case broker_restart:
                MainProgram.getInstance().reconfigure();
                result.setExecutionStatus(OK);
                break;
            case send_logs:
                result = sendLogs();
                break;
            case create_allocation:
                try
                {
                    createAllocation(responseCommand.getCommandData());
                } catch (IOException | URISyntaxException e)
                {
                    result.setError(e.getMessage());
                }
                break;
            case delete_allocation:
                try
                {
                    deleteAllocation(responseCommand.getCommandData());
                } catch (IOException | URISyntaxException e)
                {
                    result.setError(e.getMessage());
                }
                break;
            case custom:
                try
                {
                    // Whether custom commands may run is read from the configuration in the
                    // current working directory.
                    ConfigurationManager config = new ConfigurationManager(new File("."));
                    if (config.isCustomCommandsAllowed())
                    {
                        result = generic();
                        if (result.getExecutionStatus() == EXECUTION_STATUS.ERROR)
                        {
                            logger.error(String.format("Custom command execution failed for command %s", command));
                        }
                    }
                    else
                    {
                        // The early return skips the break and hands back a new result that
                        // carries only this refusal.
                        result = newResult();
                        result.setError("Custom commands are not allowed by default. Please update config.properties in Contoso Relay.");
                        return result;
                    }
                } catch (IOException e)
                {
                    logger.error(e.getMessage(), e);
                    result.setError(e.getMessage());
                }
                break;
            case update_broker:
                try
                {
                    // A successful pre-update records its status with the request id and receiver
                    // so the outcome can be reported after the restart.
                    UpdateStatus status = PreUpdater.run(responseCommand.getCommandData());
                    status.setOnDemandDetails(uniqueId, demandReceiver);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Saving update status to handle on restart: " + status.toString());
                    }
                    // Thrown on purpose; Execute rethrows it, so no result is returned for this
                    // request now.
                    throw new CancellationException("On Demand execution interrupted to report result after restart");
                } catch (IOException e)
                {
                    logger.error(e.getMessage(), e);
                    result.setError(e.getMessage());
                }
                break;
            case enable_option_file:
            case stop_watch_option_file:
                // OK is set first and replaced by an error if the config update returns false or
                // throws.
                result.setExecutionStatus(OK);
                try {
                    // The watch flag is enabled for enable_option_file and disabled for
                    // stop_watch_option_file.
                    boolean updated = MainProgram.getInstance().config.updateInFile(c ->{
                        boolean enable = key.equals(enable_option_file);
                        return updateWatchOptionsFile(c, enable);
                    });
                    if (updated)
                        MainProgram.getInstance().reconfigure();
                    else
                        result.setError("broker.xml update failed ");
                }  catch (Exception e) {
                    result.setError(e.getMessage());
                }
                break;
        }
        return result;
    }

    /**
     * Changes the option file flag on the config object being edited, so the port is looked up
     * there by server name and number rather than taken from the port field.
     */
    private ConfigFile updateWatchOptionsFile(ConfigFile c, boolean enable) {
        Port p = c.getPort(port.getServerName(), port.getPortAsNumber() );
        Vendor v = p.getVendorByName(vendor);
        if (v != null) {
            OptionFile optionFile = v.getOptionFile();
            if (optionFile != null) {
                optionFile.setEnabled(enable);
            } else {
                // Missing vendors or option files throw; the caller's catch turns the message into
                // an error result.
                throw new RuntimeException(String.format("No options file configured for vendor: %s at port: %s", vendor, port.getPortAsNumber()));
            }
        } else {
            throw new RuntimeException(String.format("No vendor name: %s at port: %s", vendor, port.getPortAsNumber()));
        }
        return c;
    }

    /**
     * Delegates to FetchFile, which may return a different result object; OK is set only when
     * processCommand returns without throwing.
     */
    protected CommandResult fetchFile()
    {
        CommandResult result = newResult();
        try
        {
            logger.debug("fetch file - OnDemandCommand FetchFile()");

            result = FetchFile.processCommand(demandReceiver, responseCommand.getCommandData(), result);
            result.setExecutionStatus(OK);

        } catch (Exception ex)
        {
            result.setError(ex.getMessage());
            logger.error(String.format("Error execute fetchFile command for port:%s , command:%s ", port.getPortNumber(), command.getCommandLine()), ex);
        }
        return result;
    }

    /**
     * Runs the remove-license command once and records its command line and output in a diagnostic
     * report as attempt 0.
     */
    protected CommandResult removeLicense()
    {
        CommandResult result = newResult();

        RemoveLicenseDiagnostics diagnostic = new RemoveLicenseDiagnostics(uniqueId).backendCommand(responseCommand);
        RemoveLicenseDiagnostics.Attempt diagnosticAttempt = diagnostic.newAttempt(0);

        try
        {
            logger.debug("OnDemandCommand RemoveLicense()");
            diagnosticAttempt.removeCommandLine(command.getCommandLine());
            String output = executeCommandLine();
            diagnosticAttempt.removeOutput(output);
            // Success is judged by line count: empty or single-line output, for example "" split
            // into [""], gives OK, while two or more lines are treated as failure and reported.
            String[] responseLines = output.split(System.getProperty("line.separator"));

            logger.debug("---------Start printing removeLicense command output:----------");
            for(String line: responseLines)
            {
                logger.debug(line);
            }
            logger.debug("---------End printing removeLicense command output:----------");

            if (responseLines.length == 1)
            {
                result.setExecutionStatus(OK);
            }
            else
            {
                String report = diagnostic.render();
                logger.error(report);
                result.setError(report);
            }

        } catch (Exception ex)
        {
            // In the failure path the command line is recorded again, and the command's output is
            // added only when the exception is a CommandExecutionException that carries it.
            diagnosticAttempt.removeCommandLine(command.getCommandLine());
            if (ex instanceof CommandExecutionException) {
                diagnosticAttempt.removeOutput(((CommandExecutionException) ex).getOutput());
            }
            diagnosticAttempt.note(ex.getMessage());
            String report = diagnostic.render();
            logger.error(report, ex);
            result.setError(report);
        }

        return result;
    }

    /**
     * Protected so subclasses can change how the command line is run; every helper here runs
     * commands through it.
     */
    protected String executeCommandLine() throws CommandExecutionException {
        return command.executeCommandLine();
    }

    /**
     * Runs the start command and then judges the outcome from a separate status command's output,
     * not from the start output.
     */
    protected CommandResult startService()
    {
        logger.debug("OnDemandCommand StartService()");
        CommandResult result = newResult();
        try
        {
            String output = executeCommandLine();
            logger.debug(String.format("OnDemandCommand StartService() command output:%s", output));

            OnDemandCommand onDemandStatCmd = new OnDemandCommand(COMMAND_KEY.status, port);
            output = onDemandStatCmd.executeCommandLine();
            logger.debug(String.format("OnDemandCommand StartService() status command output:%s", output));

            BaseCommandResultParser resultParser = (BaseCommandResultParser) port.getCommandResultParser();
            // The parser fills the result from the status output; any exception in start or status
            // becomes an error result.
            resultParser.parseCommandOutput(onDemandStatCmd.command.getKey(), output, result);
        } catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            result.setError(ex.getMessage());
        }
        return result;
    }

    /**
     * Stopping counts as successful when the status command fails afterwards, because a failing
     * status means the server no longer answers.
     */
    protected CommandResult stopService()
    {
        logger.debug("OnDemandCommand StopService()");
        CommandResult result = newResult();
        try {
            // An invalid command fails fast, before anything runs.
            command.validate();
        } catch (InvalidCommandException e)
        {
            result.setError(e.getMessage());
            return result;
        }
        try
        {
            String output = executeCommandLine();
            logger.debug(String.format("OnDemandCommand StopService() command output:%s", output));
        } catch(Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            result.setError(ex.getMessage());
        }
        try
        {
            OnDemandCommand onDemandStatCmd = new OnDemandCommand(COMMAND_KEY.status, port);
            String output = onDemandStatCmd.executeCommandLine();
            logger.debug(String.format("OnDemandCommand StopService() status command output:%s", output));

            BaseCommandResultParser resultParser = (BaseCommandResultParser) port.getCommandResultParser();
            resultParser.parseCommandOutput(onDemandStatCmd.command.getKey(), output, result);

            // Reached only when status ran and parsed without throwing, meaning the server is
            // still up, so the stop is reported as failed.
            result.setError("Status command didn't fail. So License Server is still running.");
        }
        catch(Exception e)
        {
            logger.info(e.getMessage(), e);
            // The status failure is the expected outcome of a stop, so it is logged at info level
            // and the result becomes OK.
            result.setExecutionStatus(OK); // It's okay.
        }
        return result;
    }

    /**
     * Stops and then starts the license manager using the port's configured stop and start
     * commands, parsing both outputs into the same result, so the start output is parsed last.
     */
    public void restartLicenseManager(CommandResult result) throws CommandExecutionException {
        logger.info("restart flexlm license manager");
        BaseCommandResultParser resultParser = (BaseCommandResultParser) port.getCommandResultParser();
        try
        {
            Command stopCmd = port.getCommandByKey(COMMAND_KEY.stop);
            String output = stopCmd.executeCommandLine();
            resultParser.parseCommandOutput(stopCmd.getKey(), output, result);
            logger.debug("stop license manager output = " + output);
        }
        catch (CommandExecutionException e)
        {
            // Start is attempted even when the stop command failed
            logger.info("Stop command failed. Trying to start License Server anyway. ");
        }

        Command startCmd = port.getCommandByKey(COMMAND_KEY.start);
        String output = startCmd.executeCommandLine();
        logger.debug("start license manager output = " + output);

        resultParser.parseCommandOutput(startCmd.getKey(), output, result);
    }

    /**
     * Validates, runs and parses the command; a parser that leaves the status UNKNOWN means
     * success, and any exception becomes an error carrying its message.
     */
    protected CommandResult generic()
    {
        logger.debug(String.format("OnDemandCommand generic, command key [%s]", command.getKey()));
        CommandResult result = newResult();
        try
        {
            command.validate();
            String output = executeCommandLine();
            BaseCommandResultParser resultParser = (BaseCommandResultParser) port.getCommandResultParser();
            resultParser.parseCommandOutput(command.getKey(), output, result);
            if (UNKNOWN.equals(result.getExecutionStatus()))
            {
                result.setExecutionStatus(OK);
            }
        }
        catch (Exception e)
        {
            result.setError(e.getMessage());
        }
        return result;
    }

    /**
     * OK is set before delegating so that resetPortLicenseFiles only needs to record failures on
     * the same result.
     */
    protected CommandResult resetLicenseFiles()
    {
        logger.debug("OnDemandCommand resetLicenseFiles");
        CommandResult result = newResult();
        result.setExecutionStatus(EXECUTION_STATUS.OK);
        MainProgram.getInstance().resetPortLicenseFiles(port, result);
        return result;
    }

    /**
     * Resets the vendor's option-file cycler only when the vendor and its option file are both
     * configured; otherwise nothing is done, and the result is OK in every case.
     */
    protected CommandResult resetOptionFile()
    {
        logger.debug("start reset OptionFile");
        CommandResult result = newResult();

        Vendor commandVendor = port.getVendorByName(vendor);
        if (commandVendor != null)
        {
            logger.debug(String.format("found vendor [%s]", commandVendor.getVendor()));
            OptionFile optionFile = commandVendor.getOptionFile();
            if (optionFile != null)
            {
                logger.debug(String.format("optionFile configured is [%s]", optionFile.getPath()));
                MainProgram.getInstance().resetVendorCycler(port, commandVendor);
            }
        }
        result.setExecutionStatus(EXECUTION_STATUS.OK);
        return result;
    }

    /**
     * Runs one lmremove per entry of the request data, stopping at the first entry that does not
     * finish OK.
     */
    protected CommandResult removeFewLicenses()
    {
        CommandResult
                res = newResult();
        String cmdData;
        int counterCommandsFinishedOk = 0;
        int iteration = 0;

        logger.debug(String.format("Remove Few Licenses commandData:[%s]", responseCommand.getCommandData()));
        RemoveLicenseDiagnostics diagnostic = new RemoveLicenseDiagnostics(uniqueId).backendCommand(responseCommand);

        for (Iterator iterator = responseCommand.data.iterator(); iterator.hasNext();)
        {
            Map<String,String> attributes = (Map<String,String>) iterator.next();
            RemoveLicenseDiagnostics.Attempt diagnosticAttempt = diagnostic.newAttempt(iteration++);

            // Entry data that already contains an lmremove command is used as is; otherwise a
            // command is built from the feature and either the license handle or the user and
            // display.
            cmdData = attributes.get("data");
            if ((cmdData == null) || (!cmdData.contains("lmremove")))
            {
                String userName = responseCommand.getCommandData("userName");
                responseCommand.getCommandData("workstation");
                String display = responseCommand.getCommandData("display");
                String hostName = this.port.getServerName();
                String featureName = attributes.get("feature");
                // This local shadows the port field with the numeric port; the field is still
                // reached through this.port.
                int port = this.port.getPortAsNumber();
                String handle = attributes.get("handle");
                if ((handle != null) && (!handle.isEmpty()))
                    cmdData = buildCommand(hostName,featureName, port, handle);
                else
                cmdData = buildCommand(hostName,featureName, userName, display);
            }

            logger.debug(String.format("create tmp OnDemandCommand for commandData:%s",cmdData));
            // Each entry runs as its own remove_license command whose response holds only that
            // entry's attributes, so its diagnostics and results describe that entry alone.
            OnDemandCommand tmpOnDemandRemoveCmd = new OnDemandCommand(COMMAND_KEY.remove_license, this.port);
            tmpOnDemandRemoveCmd.command.handleCommandData(cmdData);
            tmpOnDemandRemoveCmd.responseCommand = responseCommand.singleAttributes(attributes);
            logger.debug(String.format("about to execute tmp onDemandCommand cmd:[%s] ", tmpOnDemandRemoveCmd.command.getCommandLine()));
            diagnosticAttempt.removeCommandLine(tmpOnDemandRemoveCmd.command.getCommandLine());

            CommandResult tmpRes = tmpOnDemandRemoveCmd.Execute();
            diagnosticAttempt.note(String.format("status=%s msg=%s", tmpRes.getExecutionStatus(), tmpRes.getMessage()));
            logger.debug(String.format("result for tmp cmd:[%s] is [%s], msg:[%s]", tmpOnDemandRemoveCmd.command.getCommandLine(), tmpRes.getExecutionStatus(), tmpRes.getMessage()));
            if (tmpRes.getExecutionStatus() == EXECUTION_STATUS.OK)
                counterCommandsFinishedOk++;
            else
            {
                logger.debug(String.format("breaking the command loop since result for cmd:[%s] is [%s], msg:[%s] ", tmpOnDemandRemoveCmd.command.getCommandLine(), tmpRes.getExecutionStatus(), tmpRes.getMessage()));
                break;
            }
        }

        // Partial success counts: with three entries where the third fails, two OK runs give
        // status OK and the message "2 remove commands finished with status OK ! ".
        if (counterCommandsFinishedOk > 0)
        {
            String msg = String.format("%s remove commands finished with status OK ! ", counterCommandsFinishedOk);
            logger.debug(msg);
            res.setExecutionStatus(EXECUTION_STATUS.OK);
            res.setMessage(msg);
        }
        else
        {
                // The diagnostic report becomes the error only when no removal succeeded,
                // including when the data has no entries.
                String report = diagnostic.render();
                logger.error(report);
                res.setError(report);
        }
        return res;
    }

    /**
     * Zips the service and GUI log files into a temporary archive and sends it to the requesting
     * receiver as a file-fetch message tagged with the request id.
     */
    private CommandResult sendLogs()
    {
        CommandResult result = newResult();
        File zipFile = null;
        try
        {
            // The logs directory is resolved under the broker.path system property, defaulting to
            // the current directory.
            String brokerPath = System.getProperty("broker.path", ".");
            File logsDir = new File(brokerPath, "logs");
            File[] files = logsDir.listFiles(f -> f.isFile()
                    && (f.getName().startsWith("broker-service") || f.getName().startsWith("broker-gui")));
            // listFiles returns null when the directory is missing or cannot be read, which is
            // reported the same way as an empty directory.
            if (files == null || files.length == 0)
            {
                result.setError("No log files found in " + logsDir.getAbsolutePath());
                return result;
            }

            zipFile = File.createTempFile("broker-logs-", ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)))
            {
                for (File file : files)
                {
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    try (FileInputStream fis = new FileInputStream(file))
                    {
                        IOUtils.copy(fis, zos);
                    }
                    zos.closeEntry();
                }
            }

            // The archive is handed to sendInfo with the request id as its identifier and OK as
            // its status.
            BrokerMessage brokerMessage = new BrokerMessage(new FileFetchMessage(
                    zipFile, null, null, String.valueOf(uniqueId),
                    OK.toString(), null));
            brokerMessage.setDestinationReceiver(demandReceiver);
            MainProgram.getInstance().sendInfo(brokerMessage);
            result.setExecutionStatus(OK);
        }
        catch (IOException e)
        {
            logger.error("Failed to send logs", e);
            result.setError(e.getMessage());
        }
        finally
        {
            // Remove the archive if it was not handed over for sending
            if (result.getExecutionStatus() != OK && zipFile != null)
            {
                zipFile.delete();
            }
        }
        return result;
    }

    /**
     * Allocation is rejected by this class; the message names the port's license manager type.
     */
    public void createAllocation(String allocationJson) throws IOException, URISyntaxException
    {
        throw new UnsupportedOperationException(port.getLMType() + " doesn't support allocation creation");
    }

    public void deleteAllocation(String allocationJson) throws IOException, URISyntaxException
    {
        throw new UnsupportedOperationException(port.getLMType() + " doesn't support allocation deletion");
    }

    /**
     * Returns the command key's name, for example "restart", or null when no command is set.
     */
    public String getName()
    {
        return command != null? command.getKey().name() : null;
    }

    /**
     * With the handle, for port 27000 on host srv and feature f, builds "lmremove -c 27000@srv -h
     * f srv 27000 <handle>".
     */
    protected String buildCommand(String hostName, String featureName, int port, String handle)
    {
        String cmdData;
        cmdData = String.format("lmremove -c %d@%s -h %s %s %d %s", port, hostName,featureName, hostName, port, handle);
        return cmdData;
    }

    /**
     * Without a handle the order is feature, user, host, display, for example "lmremove f alice
     * srv disp".
     */
    protected String buildCommand(String hostName, String featureName, String userName, String display)
    {
        String cmdData;
        cmdData = String.format("lmremove %s %s %s %s",featureName, userName, hostName, display);
        return cmdData;
    }

    /**
     * Sends the result over a transport created for the receiver, failures are only logged, and
     * the transport is shut down whether or not sending succeeded.
     */
    private void sendResultDirectly(CommandResult res)
    {
        OpenLmTransport transport = null;
        try {
            transport = OpenLmTransport.createTransport(demandReceiver);
            BrokerMessage result = new BrokerMessage(res.asMessage());
            result.setDestinationReceiver(demandReceiver);
            transport.send(result);
        }
        catch (Exception e)
        {
            logger.error("Failed to send result: " + e.getMessage(), e);
        }
        finally
        {
            if (transport != null) {
                transport.shutdown();
            }
        }
    }
}
