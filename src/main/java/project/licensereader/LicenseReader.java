/*
 * Periodically checks a port's license files and notifies observers with their current state. The
 * Port constructor takes the watch interval and enable flag and builds one LicenseFile per
 * configured license file. run wraps a scheduled pass in a CommandResult with id -1 and hands it
 * to runWithResult, which under the object's lock refreshes the license path when it is not set
 * manually, saves a changed path to the config file, checks every file, drops missing ones, sends
 * a LicenseFileMessage and restarts FlexLM license managers after a sort. resetLicenseFiles only
 * sets a flag read by the next pass.
 */
package project.licensereader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.AbstractSenderObject;
import project.MainProgram;
import project.configXml.COMMAND_KEY;
import project.configXml.CommandExecutionException;
import project.configXml.ConfigFile;
import project.configXml.Port;
import project.externalcommands.CommandResult;
import project.externalcommands.OnDemandCommand;
import project.messages.LicenseFileMessage;

/**
 * License reader thread implementation. 
 * It is a thread that reads and monitors license files
 * 
 *
 */
public class LicenseReader extends AbstractSenderObject {	
	/**
	 * Stays null with the no-argument constructor; runWithResult then records a configuration
	 * error and does nothing else.
	 */
	Port parentPort = null;
	private int watchInterval = 60;
	private boolean enabled = false;
	/**
	 * Rebuilt from the port by initFilesToCheck; files dropped as missing come back only on such a
	 * rebuild.
	 */
	List<LicenseFile> checkedLicenseFiles = new ArrayList<LicenseFile>();
	boolean needResetLicenseFiles = false;
	
	private static Logger logger = LoggerFactory.getLogger(LicenseReader.class);
	
	public LicenseReader() {
		
	}

	/**
	 * LicenseReader constructor. Accepts a Port object as parameter (needed for the configuration data)
	 * @param port the Port object that the license reader is going to operate upon
	 */
	public LicenseReader(Port port){
	    this();
	    parentPort = port;
	    watchInterval = parentPort.getWatchLicInterval();
	    enabled = port.getIsWatchLicense();
	    // Needs parentPort already set, since it reads the port's license files, asset order and
	    // sorting flag.
	    initFilesToCheck();
	}

	
	@Override
	public void run() {
        Port port = getPort();
        port.captureLoggingContext();
        runWithResult(new CommandResult(-1, null, port));
	}	

	public void runWithResult(CommandResult result) {

	    // The lock serializes scheduled and on-demand passes over the shared file list and port.
	    synchronized(this) {
	        if (parentPort == null) {
	            logger.debug("exit !! license reader thread work . parent port is null");
	            result.setError("Configuration error: port is null");
	            return;
	        }

	        logger.info(String.format("start license (licenseFile) reader server:[%s], port:[%s] thread work", parentPort.getServerName(), parentPort.getPortNumber()));

	        // A reset requested through resetLicenseFiles takes effect here, discarding stored
	        // checksums so every file reads as NEW.
	        if(needResetLicenseFiles){
	            initFilesToCheck();
	            needResetLicenseFiles = false;
	        }

	        //check if license path is configured manually:
	        if (parentPort.isIsLicensePathManuallyConfigured()) {
	            logger.debug("license path MANUALLY configured. is [" + parentPort.getLicenseFilePath() + "]");
	        } else {
	            try {
	                // On CommandExecutionException the error is recorded in result but the pass
	                // continues with the existing file list.
	                String licPath = parentPort.rereadLicensePath();
	                logger.debug("license path currently read is [" + licPath + "]");
	                //set the license path:
	                boolean hasUnknownPath = Port.hasUnknownPath(licPath);
	                // The port and config file are updated only for a known path that differs; for
	                // example, stored a.lic and reread b.lic updates both and rebuilds the list.
	                if (!hasUnknownPath && !parentPort.getLicenseFilePath().equals(licPath)) {
	                    logger.info("update port license file to: [" + licPath + "]");
	                    parentPort.setLicenseFilePath(licPath);

	                    // TODO: check if an alert have to be sent here??
	                    MainProgram.getInstance().config.updateInFile(new ConfigFile.Updater() {
	                        @Override
	                        public ConfigFile update(ConfigFile configFile) {
	                            // The updater changes the persisted copy of the port found by
	                            // server name and port number, separate from parentPort.
	                            Port port = configFile.getPort(parentPort.getServerName(), parentPort.getPortAsNumber());
	                            port.setLicenseFilePath(licPath);
	                            return configFile;
	                        }
	                    });
	                    // The rebuilt list starts with checksum -1, so each file is read and
	                    // reported as NEW in this same pass.
	                    initFilesToCheck(); // Update list of files to check
	                } else if (!hasUnknownPath) {
	                    logger.debug("Port license file did not change. [" + licPath + "]");
	                } else {
	                    logger.debug("License file doesn't exist. Is it a triad master path? [" + licPath + "]");
	                }

	            } catch (CommandExecutionException e) {
	                logger.error(e.getMessage(), e);
	                result.setError(e.getMessage());
	            }
	        }

	        ArrayList<LicenseFile> filesDoNotExist = new ArrayList<>();
	        boolean needRestart = false;
	        // Each check empties and possibly refills that file's content before the message below
	        // is built.
	        for (LicenseFile licFile : checkedLicenseFiles) {
	            if (!licFile.check()) {
	                filesDoNotExist.add(licFile);
	            }else if(licFile.neededSort()){ // in case we had sorted the file we know we have to initiate a restart on the host.
	                needRestart = true;
	            }
	        }

	        if (filesDoNotExist.size() > 0) { //at least one of files were deleted -> no need to check them any longer
	            // LicenseFile defines no equals, so removal is by identity of the collected
	            // objects.
	            boolean deleted = checkedLicenseFiles.removeAll(filesDoNotExist);
	            if (deleted) {
	                logger.debug(String.format("[%s] license files where deleted", filesDoNotExist.size()));
	            }
	        }

	        // Observers get the live list every pass, even when all files report SAME with empty
	        // content.
	        if (checkedLicenseFiles != null && checkedLicenseFiles.size() > 0) {
	            setChanged();
	            notifyObservers(new LicenseFileMessage(parentPort, checkedLicenseFiles));
	            if (needRestart) {
	                // For non-FlexLM ports a sorted file is written but no restart is issued here.
	                if (parentPort.isFlexLM()) { //we need to perform restart in order to run the sorted License file
	                    try {
	                        OnDemandCommand command = new OnDemandCommand(COMMAND_KEY.restart, parentPort);
	                        // The restart uses its own CommandResult with id 0; only a thrown
	                        // failure is copied into the caller's result.
	                        command.restartLicenseManager(new CommandResult(0, null, parentPort));
	                    } catch (CommandExecutionException e) {
	                        logger.error("Restart failed", e);
	                        result.setError(e.getMessage());
	                    }
	                }
	            }
	        } else {
	            logger.debug("no license files configured. not sending anything");
	        }

	        logger.debug("end license reader thread work");
	    }
	}

	private void initFilesToCheck() {
		// Clearing discards all stored checksums and contents held in this list.
		checkedLicenseFiles.clear();

	    for(File licenseFile: parentPort.getLicenseFiles()) {
			LicenseFile licFile  = new LicenseFile(licenseFile.getPath(), parentPort.getAssetOrder(), parentPort.isSortingAllowed());
			checkedLicenseFiles.add(licFile);
		}
	}

    public boolean isEnabled() {
    	return enabled;
    }
    
    public Port getPort(){
    	return parentPort;
    }
    
    @Override
    public int getTimeInterval() {
    	return watchInterval;
    }

    /**
     * Deferred: the list is rebuilt at the start of the next pass, inside the lock.
     */
    public void resetLicenseFiles() {
        needResetLicenseFiles = true;
    }
}
