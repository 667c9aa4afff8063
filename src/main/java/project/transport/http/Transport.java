/*
 * Wraps an OpenLmTransport, sending most broker messages on the caller's thread and returning the
 * server's response, while file-part messages are queued for background upload. Carryover state
 * and shutdown pass straight through to the wrapped transport. Each failed upload is counted on
 * the shared FailureCounter, and the background task reuses the same BrokerMessage to report that
 * failure to the broker.
 */
package project.transport.http;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.BROKER_MESSAGE_TYPE;
import project.BrokerMessage;
import project.externalcommands.EXECUTION_STATUS;
import project.messages.CommandResultMessage;
import project.messages.FileFetchMessage;
import project.transport.FailureCounter;
import project.transport.ITransportCarryoverState;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;
import project.transport.ServerResponseMessage;

public class Transport {

    private OpenLmTransport transport;
    /**
     * With one worker thread, queued uploads also start in the order they were submitted.
     */
    final ExecutorService multipartUploadExecutor = Executors.newFixedThreadPool(1);
    final FailureCounter failureCounter;

    public Transport(OpenLmTransport transport, FailureCounter failureCounter) {
        this.transport = transport;
        this.failureCounter = failureCounter;
    }

    public ServerResponseMessage send(BrokerMessage brokerMsg) throws OpenLmTransportException {
        /**
         * File upload (FilePart): the call returns null immediately and the upload is
         * executed on a single-thread executor, so uploads run one at a time.
         */
        if (BROKER_MESSAGE_TYPE.FilePart == brokerMsg.getMessageType()) {
            // The cast relies on every FilePart message carrying a FileFetchMessage; any other
            // payload throws ClassCastException here, on the caller's thread, before anything is
            // queued.
            FileFetchMessage message = (FileFetchMessage) brokerMsg.getMessage();
            String commandId = message.getCommandId();

            multipartUploadExecutor.submit(
                    () -> {
                        try {
                            // The lambda returns a value, so it is submitted as a Callable and its
                            // result or exception is held in the Future that submit returns.
                            return transport.sendMultipart(brokerMsg, message.getFile(), commandId);
                        } catch(Exception e) {
                            // report the failure, with its reason, back to the broker as an error result
                            Logger logger = LoggerFactory.getLogger(this.getClass());
                            String reason = UploadFailureMessage.describe(e, message.getFile());
                            logger.error(String.format("File upload failed, commandId:%s, reason:%s", commandId, reason), e);
                            failureCounter.failed();
                            CommandResultMessage failure = new CommandResultMessage(message.getServer(),
                                    message.getPort(), commandId, EXECUTION_STATUS.ERROR.toString(), reason);
                            // The same envelope is reused with its file-fetch payload swapped for
                            // the error result, so the report goes out through the BrokerMessage
                            // object the upload used.
                            brokerMsg.setMessage(failure);
                            try {
                                return transport.send(brokerMsg);
                            } catch (Exception reportError) {
                                logger.error(String.format("Unable to report upload failure, commandId:%s", commandId), reportError);
                                throw reportError;
                            }
                        } finally {
                            // Runs after success, failure and a failed report alike, so the local
                            // file is deleted once the attempt ends, whatever the outcome.
                            File uploadedFile = message.getFile();
                            if (uploadedFile != null && uploadedFile.exists())
                                uploadedFile.delete();
                        }
                    });
            return null;
        }
        // Every other message type is sent synchronously, and any OpenLmTransportException reaches
        // the caller.
        return transport.send(brokerMsg);
    }

    public void shutdown() {
        if (!multipartUploadExecutor.isShutdown()) {
            // Queued behind any pending uploads, so the transport closes only after they finish.
            multipartUploadExecutor.execute(transport::shutdown);
            multipartUploadExecutor.shutdown();
        }
    }

    public void setCarryoverObject(ITransportCarryoverState carryoverState) {
        transport.setState(carryoverState);
    }

    public ITransportCarryoverState getCarryoverObject() {
        return transport.getState();
    }
}
