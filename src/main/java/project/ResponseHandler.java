/*
 * Acts on the reply a receiver returns for each sent message and returns the reply type, so the
 * caller can decide whether to retry. A full broker queue stalls the calling thread for three
 * seconds. Command replies become OnDemandCommand objects queued on the program-wide command
 * manager, keyed "Broker" when a command names no port and by port id otherwise; commands for
 * ports that are not configured are reported back through sendError.
 */
package project;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.OnDemandCommand;
import project.externalcommands.OnDemandCommandsManager;
import project.transport.RESPONSE_MESSAGE_TYPE;
import project.transport.ServerResponseMessage;

public class ResponseHandler {

	private static final Logger logger = LoggerFactory.getLogger(ResponseHandler.class);
	private static final int SLEEP_SEC_ON_RECEIVER_Q_FULL = 3;
	final Receiver responseReceiver;
	final OnDemandCommandsManager onDemandCommandsManager;

	public ResponseHandler(Receiver receiver, OnDemandCommandsManager onDemandCommandsManager) {
		responseReceiver = receiver;
		this.onDemandCommandsManager = onDemandCommandsManager;
	}

	/**
	 * Runs on the sender's thread, so any sleep here delays the next send to that receiver.
	 */
	public  RESPONSE_MESSAGE_TYPE handle(final ServerResponseMessage response){
		logger.info("Exemplar Server response:" + response);
		switch (response.messageType){
		case BrokerQueueIsFull:
			logger.error(String.format(" Response from Exemplar server is : Broker Q is Full for server %s . sleep for %s sec" , response.serverName , SLEEP_SEC_ON_RECEIVER_Q_FULL));
			try {
				Thread.sleep(SLEEP_SEC_ON_RECEIVER_Q_FULL * 1000);
			} catch (InterruptedException e) {
				logger.warn(e.getMessage(), e);
			}
			break;
		case BrokerCommands:
		case BrokerCommandsList:
			for (ServerResponseMessage.ResponseCommand command:response.commands){
				//broker command
				if (StringUtils.isBlank(command.port)) {
					OnDemandCommand onDemandCommand =  new OnDemandCommand(responseReceiver, null, command);
					MainProgram.getInstance().onDemandSoldeRiaCommandManager.Add("Broker", onDemandCommand);
				}
				else {

					// A non-numeric port makes parseInt throw outside the try below, so the
					// exception leaves handle() and ReceiverMonitorThread counts it as a send
					// failure.
					Port port = MainProgram.getInstance().config.getPort(response.serverName, Integer.parseInt(command.port));
					if (port != null) {
					// Holds the port's logging context while the command is built and queued, and
					// closes it afterwards even on error.
					try ( final AutoCloseable lc = port.captureLoggingContext()) {
							OnDemandCommand newOnDemandCommand =  (OnDemandCommand) port.createOnDemandCommand(responseReceiver,command);
							MainProgram.getInstance().onDemandSoldeRiaCommandManager.Add(port.getId(), newOnDemandCommand);
					} catch (Exception e) {
							logger.error(e.getMessage(), e);
					}
			}
				else {
					String error = String.format("Can't find configuration for host %s portNumber %s ",
							response.serverName, command.port);
				logger.error(error);
				MainProgram.getInstance().onDemandSoldeRiaCommandManager.sendError(error,
							responseReceiver, command.id, response.serverName, command.port);
				}
			}
			}
			break;
		case Error:
			logger.error("Exemplar Server return error: " + response.error);
			break;
		default:
			break;
		}
		// The type is returned for every case, Error included, so the caller can log it and check
		// isReceiverProblem.
		return response.messageType;
	}
}
