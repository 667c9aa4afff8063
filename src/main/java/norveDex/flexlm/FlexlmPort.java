/*
 * Applies license and options file updates to a FlexLM port and then makes its server reload them.
 * updateLicenseFile first checks that the path is a configured license file and, when a checksum
 * is given, that the checksum matches. It then probes the server with the status command and calls
 * updateLicense, which backs up the file, writes the data (sorted if allowed) and rereads or
 * restarts the server. On an error status, updateLicense restores the backup and runs the reload
 * again. A LicenseReader then reads the licenses anew, and its notifications resume the sending
 * that was suspended during the update.
 */
package norveDex.flexlm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.MainProgram;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.externalcommands.resultParsing.BaseCommandResultParser;
import project.licensereader.LicenseReader;
import project.messages.LicenseFileMessage;
import project.vendorCycler.VendorCycler;

import tools.FilesManagement;
import tools.SystemTools;
import tools.flexlm.licenseparser.LicenseProcessor;

public class FlexlmPort {
    private static final Logger logger = LoggerFactory.getLogger(FlexlmPort.class);

    /**
     * Receives the result when the update key is upload_license_file_restart; this class runs no
     * restart command of its own for that key.
     */
    private final Consumer<CommandResult> restartCommand;

    private final Port _configPort;

    public FlexlmPort(Port configPort, Consumer<CommandResult> restartCommand) {
        _configPort = configPort;
        this.restartCommand = restartCommand;
    }

    /**
     * commandData holds the target path and the new license text, split at the first colon at
     * index 3 or later; a null checksum skips the CRC check. Example: for "C:\lic\a.lic:DATA" the
     * search finds the colon at 12, so path is "C:\lic\a.lic" and licenseData is "DATA".
     */
    public void updateLicenseFile(String commandData, Long checksum, COMMAND_KEY key, CommandResult result) {
        // The search starts at index 3 so a drive letter colon in the path is not taken as the separator
        int separator = commandData.indexOf(':', 3);
        String path = commandData.substring(0, separator);
        logger.debug("License file to update: " + path);
        String licenseData = commandData.substring(separator+1);

        File updateCandidate = new File(path);
        // File.equals compares path names without resolving them, so the request must spell the
        // path exactly as the configuration does.
        boolean matchesConfiguredLicense = _configPort.getLicenseFiles().stream()
            .anyMatch(updateCandidate::equals);

        if (!matchesConfiguredLicense) {
            String error = String.format("The requested path %s is not "
                    + "a license configured: %s", path, _configPort.getLicenseFiles());
            logger.error(error);
            result.setError(error);
            return;
        }

        // The checksum is taken from the file as it is on disk now, so the update goes ahead only
        // when the caller's value still matches it.
        long currentCRC = FilesManagement.doChecksum(updateCandidate.getAbsolutePath());
        if (checksum != null) {
            if (currentCRC != checksum) {
                String error = String.format("The file (%s) CRC (%s) "
                        + "doesn't match expected CRC (%s)", path, currentCRC, checksum);
                logger.error(error);
                result.setError(error);
                return;
            }
        }

        // The server is probed before the file is touched, and the call resets the result's
        // execution status to UNKNOWN before returning.
        boolean lmServerIsRunning = isLmServerRunning(result);

        // updateLicense returns false only when the backup could not be made; in that case nothing
        // was written and the reader below does not run.
        if(!updateLicense(key, result, path, licenseData, lmServerIsRunning)) {
            return;
        }

        try {
            LicenseReader licenseReader = new LicenseReader(_configPort);
            licenseReader.addObserver(new Observer()
            {
                @Override
                public void update(Observable o, Object arg) {
                    // With sorting on, the file on disk holds the sorted text, so the message is
                    // given the path and the license data exactly as received.
                    if (_configPort.isSortingAllowed()) {
                        ((LicenseFileMessage)arg).fakeLicenseContent(path, licenseData);
                    }
                    MainProgram.getInstance().continueSending(o, arg);
                }
            });
            licenseReader.run();
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            // Sending is resumed on this path too, so a failing reader does not leave sending
            // suspended after updateLicense.
            MainProgram.getInstance().continueSending(null, null);
        }
    }

    /**
     * <p>Checks if the license manager is running.</p> <p>It executes a "status" command on the license manager server,
     * e.g. the lmutil lmstat command.</p> <p>The execution status parsed from the command output is used for the check.</p>
     *
     * @return true or false
     */
    boolean isLmServerRunning(CommandResult result) {
        Command status = _configPort.getCommandByKey(COMMAND_KEY.status);
        boolean lmServerIsRunning = false;
        try {
            String output = status.executeCommandLine();
            BaseCommandResultParser commandResultParser = (BaseCommandResultParser)_configPort.getCommandResultParser();
            commandResultParser.parseCommandOutput(COMMAND_KEY.status, output, result);
            // Only an OK status parsed from the status output counts as running; any other parsed
            // status gives false.
            lmServerIsRunning = EXECUTION_STATUS.OK.equals(result.getExecutionStatus());
        } catch(CommandExecutionException e) {
            logger.debug(e.getMessage(), e);
            // The finally block still resets the result's status before this false is returned.
            return false; // Exit on exception
        } finally {
            // Leave result clear!
            result.setExecutionStatus(EXECUTION_STATUS.UNKNOWN);
        }
        return lmServerIsRunning;
    }

    /**
     * Replaces the license file on the license path with new data.
     *
     * @param key
     * @param result
     * @param path
     * @param licenseData
     * @param lmServerIsRunning status check value
     * @return false if the license file backup failed
     */
    public boolean updateLicense(COMMAND_KEY key, CommandResult result, String path, String licenseData, boolean lmServerIsRunning) {
        //backup currentLicense
        File backup = FilesManagement.backupFile(path, "SoldeRia Backup/License Files");
        // A failed backup stops the update before anything is written, and this is the only path
        // that returns false.
        if (backup == null) {
            String message = "License file backup failed";
            logger.error(message);
            result.setError(message);
            return false;
        }

        try {
            boolean sortingAllowed = _configPort.isSortingAllowed();
            String fileData = sortingAllowed ? sortLicense(licenseData) : licenseData;

            // saveTextFile sets the status to OK or to an error, and the steps below either
            // overwrite that status or check it.
            saveTextFile(path, fileData, result);

            // Sending stays suspended until updateLicenseFile's reader notification, or its
            // exception path, calls continueSending.
            MainProgram.getInstance().suspendSending();

            // The server is reread or restarted only when the earlier status probe found it
            // running.
            if (lmServerIsRunning) {
                runPostUpdateCommand(key, result);
            } else {
                result.setExecutionStatus(EXECUTION_STATUS.OK);
                result.setMessage("Initial status command failed. Nor reread nor restart is applied. License file updated.");
            }
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            result.setError(e.getMessage());
        }

        // An ERROR status here may come from the save, from the reread or restart, or from an
        // exception above. The backup is then copied back and the same reread or restart runs
        // again so the server loads the previous file. The method still returns true.
        if (result.getExecutionStatus() == EXECUTION_STATUS.ERROR) {
            try {
                logger.info("Restoring file from backup due to an error");
                FilesManagement.restoreFromBackup(backup, path);
                runPostUpdateCommand(key, result);
            } catch(Exception e) {
                logger.error("Failed to restore file from backup: " + e.getMessage(), e);
            }
        }

        return true;
    }

    void runPostUpdateCommand(COMMAND_KEY key, CommandResult result) throws CommandExecutionException {
        // Only the two upload keys cause a reload; any other key leaves the server alone after the
        // file is written.
        switch(key) {
            case upload_license_file_reread:
                lmutilReread(result);
                break;
            case upload_license_file_restart:
                restartCommand.accept(result);
                break;
            default:
                break;
        }
    }
    
    /**
     * Runs the text through LicenseProcessor into a string writer; a parse or I/O error is logged,
     * and whatever the processor wrote before the error is returned.
     */
    String sortLicense(String licenseData) {
        LicenseProcessor licenseProcessor = new LicenseProcessor();
        StringWriter out = new StringWriter();
        
        try {
            licenseProcessor.process(new StringReader(licenseData),out,null);
        } catch (ParseException | IOException e) {
            logger.error(e.getMessage(), e);            
        }
                
        return out.toString();
    }

    /**
     * <p>Update the options file in this Port.</p> <p>First it saves the old options file, then the given file content is saved to
     * the options file.</p> <p>After the save the reread command is executed, and the {@link VendorCycler
     * vendor cycler} of the vendor is notified.</p>
     *
     * @param vendor          The vendor name which options file is to be updated
     * @param optinsFileData  New content for the vendor options file
     * @param result          The result to show in the controller
     */
    public void updateOptionsFile(String vendor, String optinsFileData, CommandResult result) {
        logger.debug("start updateOptionFile by port ");

        Vendor commandVendor = null;
        // A blank or null vendor name selects the port's default vendor.
        if (StringUtils.isBlank(vendor)) {
            commandVendor = _configPort.getDefaultVendor();
        } else {
            commandVendor = _configPort.getVendorByName(vendor);
        }

        if (commandVendor != null) {   //vendor found
            logger.debug(String.format("found vendor [%s]", commandVendor.getVendor()));
            OptionFile optionFile = commandVendor.getOptionFile();
            if (optionFile != null) {
                logger.debug(String.format("optionFile configured is [%s]", optionFile.getPath()));
                try {
                    logger.debug("about to backup old option file");

                    // First backup the old option file
                    File backup = FilesManagement.backupFile(optionFile.getPath(), optionFile.getBackupFolderPath());
                    // A failed backup only sets a message on the result, and the new content is
                    // still saved.
                    if (backup != null) {
                        logger.debug("backup finished successfully ");
                    } else {
                        logger.error("could not backup option file ");
                        result.setMessage("Failed to backup option file");
                    }

                    // Then save the new content into the option file
                    saveTextFile(optionFile.getPath(), optinsFileData, result);

                    // calculate the option file CRC
                    long newCRC = FilesManagement.doChecksum(optionFile.getPath());

                    // Run the reread command
                    lmutilReread(result);

                    //notify the correct vendorCycler regarding server and vendor name and current port
                    VendorCycler vc = MainProgram.getInstance().getVendorCycler(_configPort, commandVendor);
                    // The cycler receives the checksum of the file just written; when no cycler
                    // exists for this port and vendor, the update ends after the reread.
                    if (vc != null) {
                        vc.checkOptionsFile(true, newCRC, false);
                    }
                } catch (Exception e) {
                    logger.error(String.format("error in update options file : %s", optionFile.getPath()), e);
                    result.setError(String.format("Error update options file %s , new data was not saved", optionFile.getPath()));
                }
            } else {
                // With no options file configured, this and the vendor-not-found case below only
                // log, and the result is left untouched.
                logger.error(String.format("option file is null for vendor name [%s] in port [%s , %s]", vendor, _configPort.getServerName(), _configPort.getPortNumber()));
            }
        } else {
            logger.error(String.format("Did not update option file since could not find a vendor named [%s] in configured port [%s , %s]", vendor, _configPort.getServerName(), _configPort.getPortNumber()));
        }
    }

    private void saveTextFile(String path, String fileData, CommandResult result) {
        logger.debug("start saving to " + path);
        // FileWriter truncates the existing file and writes in the platform default charset.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(path))) {
            // On systems other than Windows, CRLF pairs in the payload are turned into plain
            // newlines before writing.
            if (!SystemTools.isWindows()) {
                //replacing \r\n with \n in case OS is not Windows
                fileData = fileData.replace("\r\n", "\n");
            }

            out.write(fileData);
            out.flush();
            logger.debug("File saved successfully. Set EXECUTION_STATUS to OK");
            // On success the status is set to OK with a message, replacing whatever status the
            // result held before.
            result.setExecutionStatus(EXECUTION_STATUS.OK);
            result.setMessage("File saved successfully");
        } catch(IOException ex) {
            logger.error(String.format("Could not save file content to file [%s]", path), ex);
            result.setError("Could not save option file content to file [" + path + "] because of " + ex.getMessage());
        }
    }

    /**
     * Executes the configured reread command, or falls back to Stop/Start if not configured or null.
     *
     * @param result The result to show in the controller
     * @throws CommandExecutionException If a command execution error occurs
     */
    private void lmutilReread(CommandResult result) throws CommandExecutionException {
        Command rereadCmd = _configPort.getCommandByKey(COMMAND_KEY.reread);
        // A reread command counts as configured only when its command line is not blank; otherwise
        // the server is stopped and started instead.
        if (rereadCmd != null && !StringUtils.isBlank(rereadCmd.getCommandLine())) {
            try {
                // The reread runs with the port's configured charset, while the status probe runs
                // executeCommandLine without one.
                String output = rereadCmd.executeCommandLine(null, _configPort.getCharset());

                BaseCommandResultParser resultParser = (BaseCommandResultParser)_configPort.getCommandResultParser();
                // Without a parser, the result keeps the status set by the save.
                if (resultParser != null) {
                    resultParser.parseCommandOutput(rereadCmd.getKey(), output, result);
                }
            } catch(Exception e) {
                // A reread failure is only logged, so the result keeps the status it had before
                // the reread.
                logger.error("Error during reread execution: {}.", e.getMessage());
            }
        } else {
            logger.info("Reread command not configured for port {}. Falling back to Stop/Start sequence.", _configPort.getPortNumber());
            performStopStartSequence(result);
        }
    }

    /**
     * Helper method responsible for executing the Stop -> Start sequence. Focuses exclusively on the requested command flow (Stop,
     * then Start).
     *
     * @param result The result to show in the controller
     */
    private void performStopStartSequence(CommandResult result) {
        logger.info("Executing Stop/Start sequence for port {}", _configPort.getPortNumber());

        // Stop command parsing
        Command stopCmd = _configPort.getCommandByKey(COMMAND_KEY.stop);
        // Start runs only inside this branch, so when no stop command is configured nothing is
        // executed and the result is left as it was.
        if (stopCmd != null && StringUtils.isNotBlank(stopCmd.getCommandLine())) {
            try {
                logger.debug("Executing Stop: {}", stopCmd.getCommandLine());
                stopCmd.executeCommandLine();
            } catch(Exception e) {
                logger.warn("Stop command failed : {}", e.getMessage());
                // Proceed to Start despite Stop error
            }

            // Start command parsing
            Command startCmd = _configPort.getCommandByKey(COMMAND_KEY.start);
            if (startCmd != null && StringUtils.isNotBlank(startCmd.getCommandLine())) {
                try {
                    logger.debug("Executing Start: {}", startCmd.getCommandLine());
                    String startOutput = startCmd.executeCommandLine();

                    // Parse the start output into the result
                    BaseCommandResultParser parser = (BaseCommandResultParser)_configPort.getCommandResultParser();
                    if (parser != null) {
                        // The result's status comes from the start output; the stop output is
                        // never parsed.
                        parser.parseCommandOutput(COMMAND_KEY.start, startOutput, result);
                    }
                } catch(Exception e) {
                    logger.error("Start command failed: {}", e.getMessage());
                    // A start failure here, or a missing start command below, marks the result as
                    // an error; in updateLicense that leads to the backup being restored.
                    result.setError("Restart sequence failed at Start step: " + e.getMessage());
                }
            } else {
                String error = "Start command is missing/null.";
                logger.error(error);
                result.setError(error);
            }
        } else {
            logger.error("Stop command is missing/null. Cannot perform restart sequence.");
        }
    }
}
