/*
 * Removes FlexLM license checkouts on demand and confirms each removal. removeLicense either
 * builds an lmremove argument line from the request's host, feature and handle or user data, or
 * takes a full command line from the request. It runs that line through the port's remove_license
 * command, then runs the port's data-inquiry command filtered to the feature and checks that the
 * session text is gone. The request's RemovePolicy may then name another handle, which starts the
 * next round. Each round is recorded in a RemoveLicenseDiagnostics report, which becomes the error
 * text when a round fails.
 */
package norveDex.flexlm;

import java.time.LocalDateTime;
import java.util.List;

import norveDex.flexlm.licenseremove.RemovePolicy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.externalcommands.OnDemandCommand;
import project.externalcommands.RemoveLicenseDiagnostics;
import project.externalcommands.resultParsing.FlexCommandResultParser;
import project.network.HostSynonyms;
import project.portStatus.SERVER_STATUS;
import project.transport.ServerResponseMessage;

public class FlexOnDemandCommand extends OnDemandCommand{

	private static Logger logger = LoggerFactory.getLogger(FlexOnDemandCommand.class);
	/**
	 * Rebuilt from the port template in each round, and read again after the removal attempt, even
	 * a failed one, to recover the feature, host, port and handle.
	 */
	private Command lmremoveCommand;
	/**
	 * Volatile so that the unlocked fast path in getHostname sees a value another thread wrote
	 * under the lock.
	 */
	private volatile String hostnameFromStatus;

	public FlexOnDemandCommand(Receiver receiver, Port configPort,
			ServerResponseMessage.ResponseCommand responseCommand) {
		super(receiver, configPort, responseCommand);
	}

	@Override
	protected CommandResult removeLicense() {
				
 		logger.info(String.format("Flexlm remove License command:[%s]",this.responseCommand));	
 		CommandResult result = new CommandResult(uniqueId, this.demandReceiver,this.port);
 		// Stays empty when the request carries a full lmremove line, because that line is then
 		// used as it is.
 		String commandData = "";
 		// commandFromSource could already contain a full flexlm command line
 		String commandFromSource = this.responseCommand.getCommandData();
		String userName = this.responseCommand.getCommandData("userName");
		String workstation = this.responseCommand.getCommandData("workstation");
		String display = this.responseCommand.getCommandData("display");
		
		if (commandFromSource == null || !commandFromSource.contains("lmremove")) {
	  		String featureName=this.responseCommand.getCommandData("Feature");
	  		String handle=this.responseCommand.getCommandData("Handle");  		
	
	  		String hostName = this.responseCommand.getCommandData("Host");
			// The host comes from the request first, then from the cached status host, and only as
			// a last resort from running the status command.
			if (StringUtils.isBlank(hostName)) {
		 		if (StringUtils.isBlank(hostnameFromStatus)) {
		 			hostName = getHostname();
		 		} else {
		 			hostName = hostnameFromStatus;
		 		}
			}
	 		int port = this.port.getPortAsNumber();
	 		// A handle selects the by-handle form of the remove; without one, the session is named
	 		// by user and display.
	 		if (handle != null && !handle.isEmpty()){
	 			commandData = buildCommand(hostName, featureName, port, handle);
	 		} else {	 			
	 			commandData = buildCommand(hostName, featureName, userName, display);
	 		}
	
		}
		
		String checkoutPolicy = this.responseCommand.getCommandData("policy");
	 	// "policy" is preferred and "checkoutPolicy" is read only when it is absent; having
	 	// neither aborts before any command runs. valueOf throws IllegalArgumentException for a
	 	// name that is not a RemovePolicy constant.
	 	if (checkoutPolicy == null) {
	 		checkoutPolicy = this.responseCommand.getCommandData("checkoutPolicy");
	 	}
	 	if (checkoutPolicy == null){
	 		throw new RuntimeException("No policy nor checkoutPolicy attribute found in the command data: "+ this.responseCommand.data);
	 	}
	 	RemovePolicy removePolicy = RemovePolicy.valueOf(checkoutPolicy);
	 	RemoveLicenseDiagnostics diagnostic =
	 	        new RemoveLicenseDiagnostics(uniqueId).backendCommand(responseCommand).policy(checkoutPolicy);
	 	String lmutilOutput = null;
	 	LocalDateTime requestTime = this.responseCommand.requestTime;
	 	// -1 means there is no further handle: the loop always runs once and repeats only while
	 	// the policy returns a handle.
	 	int nextHandle = -1;
	 	int iteration = 0;
		do {
	 	    RemoveLicenseDiagnostics.Attempt diagnosticAttempt = diagnostic.newAttempt(iteration++);
			try {
				Command lmremoveCommandFromPort = this.port.getCommandByKey(COMMAND_KEY.remove_license);
				// A fresh copy in each round keeps handleCommandData and setCommandLine from
				// changing the port's stored template.
				lmremoveCommand = new Command(lmremoveCommandFromPort);
				if (commandFromSource != null && commandFromSource.contains("lmremove")) {
					// this.responseCommand.commandData is a full command line
					this.lmremoveCommand.handleCommandData(commandFromSource);
				}
				else {
					// it's a flexlm license remove identified by host,feature, user
					this.lmremoveCommand.handleCommandData(commandData);
				}
				String[] removeParts = lmremoveCommand.getCommandLine().trim().split(" ");
				// Later rounds replace the last token, which is the handle. Example: "... -h FEAT
				// srv 27000 101" with nextHandle 105 becomes "... -h FEAT srv 27000 105".
				if (nextHandle > -1){
					// set new handle in command line
					removeParts[removeParts.length-1] = String.valueOf(nextHandle);
					this.lmremoveCommand.setCommandLine(String.join(" ",  removeParts));
				}
                diagnosticAttempt.removeCommandLine(lmremoveCommand.getCommandLine());
				String output = this.lmremoveCommand.executeCommandLine();
				diagnosticAttempt.removeOutput(output);
			    // The output is split only so it can be logged line by line at debug level.
			    String[] responseLines = output.split(System.getProperty("line.separator"));
			    logger.debug("---------Start printing FLEX removeLicense command output:----------");
			    for (String line:responseLines){
			    	logger.debug(line);
			    }
			    logger.debug("---------End printing FLEX removeLicense command output:----------");
	    	}
			catch (CommandExecutionException e) {
                diagnosticAttempt.removeOutput(e.getOutput());
                diagnosticAttempt.note("lmremove failed: " + e.getMessage());
		    	logger.debug(e.getMessage(), e);
		    	// A failed removal does not end the round: the confirmation query still runs, so
		    	// its output reaches the diagnostics before the error check below.
		    	result.setError("Command execution failed "+e.getMessage());
		 	} 			

			// Assumes the command line ends with the feature, host, port and handle. For "... -h
			// FEAT srv 27000 101" this gives feature FEAT, host srv, port 27000 and handle 101.
			String[] removeParts = lmremoveCommand.getCommandLine().trim().split(" ");
			String session_handle = removeParts[removeParts.length-1];
			String session_port = removeParts[removeParts.length-2];
			String session_host = removeParts[removeParts.length-3];
			String session_feature = removeParts[removeParts.length-4];
			Command dataInqury = this.port.getCommandByKey(COMMAND_KEY.data_inquiry);
		 	Command lmutilFeatureCommand = new Command(dataInqury);
		 	lmutilFeatureCommand.setType(COMMAND_EXECUTION_TYPE.ON_DEMAND);
			// The -f option limits the inquiry output to the removed session's feature.
			String commandLine = String.format(" %s -f %s ",dataInqury.getCommandLine(),session_feature);
			lmutilFeatureCommand.setCommandLine(commandLine);
	        diagnosticAttempt.inquiryCommandLine(lmutilFeatureCommand.getCommandLine());
	        logger.debug(String.format("FLEX removeLicense. execute lmstat to check if license was removed. lmutil command:%s",lmutilFeatureCommand.getCommandLine()));
			try {
				lmutilOutput = lmutilFeatureCommand.executeCommandLine(null,this.port.getCharset());
		        diagnosticAttempt.inquiryOutput(lmutilOutput);
		        logger.debug(String.format("FLEX removeLicense. output of lmstat to check if license was removed. lmutil command:%s",lmutilOutput));
				validateDataInquiryOutput(result, lmutilOutput, session_feature);
			} catch (CommandExecutionException e) {
				// without this we go on to parsing an empty lmutilOutput
                diagnosticAttempt.inquiryOutput(e.getOutput());
                diagnosticAttempt.note("lmstat failed: " + e.getMessage());
				logger.debug(e.getMessage(), e);
				result.setError("Command execution failed "+e.getMessage());
			}
			// An error set by either command or by the output validation ends the request here,
			// returning the full report of all rounds so far.
			if (result.getExecutionStatus() == EXECUTION_STATUS.ERROR) {
	         // send what is accumulated so far
			    String report = diagnostic.render();
	            logger.error(report);
	            result.setError(report);
				return result;
			}

			// For the example above, the searched text is "(srv/27000 101)"; a plain substring
			// match decides whether the session remains.
			String sessionInfo = String.format("(%s/%s %s)",session_host,session_port,session_handle);
			diagnosticAttempt.searchedSession(sessionInfo);
	        boolean usageExistsAfterRemove = IsSessionInOutput(lmutilOutput,sessionInfo);
	        diagnosticAttempt.sessionStillActive(usageExistsAfterRemove);
	        if (usageExistsAfterRemove) {
	            // send what is accumulated so far
	            diagnosticAttempt.note("session is still active after trying to remove");
	            String report = diagnostic.render();
	            logger.error(report);
                result.setError(report);
                return result;
	        }
          // Set in each round, so the final result carries the message for the last removed
          // handle.
          result.setExecutionStatus(EXECUTION_STATUS.OK);
          result.setMessage(String.format("license was removed. handle:%s feature:%s",session_handle,session_feature));
	      logger.debug(String.format("FLEX removeLicense. usage does not exist after remove. Remove finished ok %s",lmutilFeatureCommand.getCommandLine()));
			
	      // The policy reads the fresh inquiry output together with the request's user,
	      // workstation, display and request time, and returns another handle or -1 to stop.
	      nextHandle = removePolicy.getNextHandle(lmutilOutput, session_host,session_port,userName,workstation,display,requestTime);
	      diagnosticAttempt.nextHandle(nextHandle);
	      // Integer.parseInt throws NumberFormatException when the last token of the command line
	      // is not numeric.
	      if (Integer.parseInt(session_handle) == nextHandle && nextHandle != -1) {
	          // the same handle again would repeat the removal endlessly
	          throw new IllegalStateException(String.format("Previous validation for same session handle (%s) passed, but extraction of the new session handle (%s) returned same number",session_handle,nextHandle));
	      }
	    }
		while (nextHandle > -1);
		return result;
	}

	private void validateDataInquiryOutput(CommandResult result, String lmutilOutput, String session_feature) {
	    FlexCommandResultParser resultParser = (FlexCommandResultParser) this.port.getCommandResultParser();
        CommandResult dataInquiryResult = new CommandResult(-1, result.getDestination(), this.port);
        // The output is parsed as a status command into a scratch result with id -1, so the
        // caller's result changes only when validation fails.
        resultParser.parseCommandOutput(COMMAND_KEY.status, lmutilOutput, dataInquiryResult);
        String msg = dataInquiryResult.getMessage();
        // && binds tighter than ||, so the output is accepted when the status is OK with message
        // UP, or whenever the message starts with PARTIAL, whatever the status.
        boolean outputIsValid =
            EXECUTION_STATUS.OK.equals(dataInquiryResult.getExecutionStatus()) && SERVER_STATUS.UP.name().equals(msg) ||
                        msg.startsWith(SERVER_STATUS.PARTIAL.name());
        if (!outputIsValid) {
            result.setError(String.format("License removal confirmation for %s failed.\n" +
                    "Result: %s\n" +
                    "Output:\n%s",
                    session_feature,dataInquiryResult, lmutilOutput));
        }
    }

    private boolean IsSessionInOutput(String lmutilOutput, String sessionInfo) {
		boolean sessionInfoExists = false;
		// A plain substring test, without parsing the output lines.
		if (lmutilOutput.contains(sessionInfo)){
			sessionInfoExists = true;
		}
    	return sessionInfoExists;
    }
 
	private String getHostname() {
		if (StringUtils.isNotBlank(hostnameFromStatus)) {
            return hostnameFromStatus;
        }
		// Locks on the class, so hostname lookups from all instances run one at a time; the second
		// blank check stops a thread that was waiting from running the status command again.
		synchronized (FlexOnDemandCommand.class) {
		    if (StringUtils.isBlank(hostnameFromStatus)) {
		        try {
		            Command statusCommand = new Command(this.port.getCommandByKey(COMMAND_KEY.status));
		            String result = statusCommand.executeCommandLine();
                    List<String> lines = HostSynonyms.extractLmUtilHost(result);
                    // The first host extracted from the status output is cached. An empty host
                    // list or a failed command surfaces as a RuntimeException, and nothing is
                    // cached.
                    hostnameFromStatus = lines.get(0);
		        }
		        catch (Exception e) {
		            throw new RuntimeException(e);
		        }
		    }
		}
		return hostnameFromStatus;
	}

}
