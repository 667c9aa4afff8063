/*
 * Runs a port's log readers together with its data inquiry and status commands on each run. run
 * first runs every delegate, and their output collects in logData through the consumer set by
 * addLogReader. The data inquiry runs when there are no delegates, any delegate is realtime, or no
 * new log data arrived. Status output comes from reusing the inquiry output, from a result a
 * background run left behind, or from a new background run awaited up to the status interval.
 * Everything goes into one CompositeMessage for observers; then logData is cleared and the outputs
 * are cached for the getters.
 */
package project.logreader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.AbstractSenderObject;
import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.messages.CompositeMessage;

/**
 * Runs multiple log reader delegates together with the data inquiry
 * and status commands of a port.
 */
public class CompositeLogLicenseDataReader extends AbstractSenderObject {
    private static final Logger logger = LoggerFactory.getLogger(CompositeLogLicenseDataReader.class);
    final Port port;
    final Command dataInquiry;
    final Command statusCommand;
    /**
     * Filled by the delegates' consumers while run executes and cleared after the message is sent,
     * so each message holds only that run's log entries.
     */
    final List<CompositeMessage.LogData> logData = new ArrayList<>();
    final List<LogReader> delegates = new ArrayList<>();
    final ExecutorService executor;
    /**
     * Set by the background status task when it finishes and taken once by pullPendingOutput; a
     * result that arrives after a timed-out wait is delivered on a later run.
     */
    volatile String lastStatusOutput;
    /**
     * The most recently submitted status task; it stops a new submission while the previous one is
     * still running.
     */
    volatile Future<String> statusFuture;
    volatile String cachedLicenseData;
    volatile String cachedStatusOutput;

    public CompositeLogLicenseDataReader(Port port, Command dataInquiry, Command status) {
        this.port = port;
        this.dataInquiry = dataInquiry;
        this.statusCommand = status;

        final String portId = port.getServerName() + ":" + port.getPortNumber();
        logger.info("CompositeLogLicenseDataReader created for " + portId);
        // One worker thread means at most one status command runs at a time; the thread name
        // carries server:port.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setName("Status-Command-" + portId);
            return thread;
        });
    }

    @Override
    public int getTimeInterval() {
        return dataInquiry.getTimeInterval();
    }

    public int getTimeIntervalMinutes() {
        // Converts the interval in seconds to minutes, never below 1: 30 gives 0 and becomes 1,
        // and 150 gives 2.
        return Math.max(1, dataInquiry.getTimeInterval() / 60);
    }

    public void addLogReader(LogReader logReader) {
        delegates.add(logReader);
        logReader.setRunImmediatellyCallback(logReader);
        // Only vendor, log type, date and text are kept; the server, port and interval arguments
        // are ignored.
        logReader.setLogDataConsumer((info, date, server, port, timeInterval, logType, vendor) ->
                logData.add(new CompositeMessage.LogData(vendor, logType, date, info)));
        logger.info("LogReader added to CompositeLogLicenseDataReader " + port.getServerName() + ":" + port.getPortNumber());
    }

    @Override
    public synchronized void run() {
        port.captureLoggingContext();

        logger.debug("Run LogReader delegates of CompositeLogLicenseDataReader:" + port.getPortAsNumber());
        for (LogReader delegate : delegates) {
            delegate.run();
        }
        if (logData.isEmpty()) {
            logger.debug("No new data found in the log files");
        }
        setChanged();

        Date executionTime = new Date();
        String licenseData = null;
        // No delegates counts as realtime; otherwise one realtime delegate is enough.
        boolean realtime = delegates.isEmpty();
        for (LogReader logReader : delegates) {
            realtime |= logReader.isRealtime();
        }
        final AtomicReference<CompositeMessage.LogData> commandLogDataRef = new AtomicReference<>();
        // For example, two non-realtime delegates that found new lines skip the inquiry; if
        // neither found any, it runs.
        if (realtime || logData.isEmpty()) {
            logger.debug("Execute data_inquiry. Realtime = " + realtime);
            try {
                final CommandResultTransformer resultTransformer = dataInquiry.getResultTransformer();
                // Only this transformer type reports log data, and the reference keeps only the
                // last entry it reports.
                if (resultTransformer instanceof LogProviderCommandTransformer) {
                    ((LogProviderCommandTransformer) resultTransformer).setCommandLogConsumer((info, date, server, port, timeInterval, logType, vendor) -> {
                        final CompositeMessage.LogData logData = new CompositeMessage.LogData(vendor, logType, date, info);
                        commandLogDataRef.set(logData);
                    });
                }
                licenseData = dataInquiry.executeCommandLine(null, port.getCommandCharset());
                if (logger.isTraceEnabled()) {
                    logger.trace("License output: " + licenseData);
                }
            } catch (CommandExecutionException e) {
                logger.error("Data inquiry failed: " + e.getMessage(), e);
                // On failure, the output held by the exception, possibly partial, is still sent as
                // licence data.
                licenseData = e.getOutput();
            }
        } else {
            logger.info("Data inquiry skipped.");
            if (logger.isDebugEnabled()) {
                for (LogReader delegate : delegates) {
                    logger.debug(delegate.file.getName() + " last time: " + delegate.extractedDate);
                }
            }
        }

        String statusOutput = null;
        if (statusCommand != null && statusCommand.isEnabled() && COMMAND_EXECUTION_TYPE.PERIODIC.equals(statusCommand.getType())) {
            // Reusing the output is possible only when both commands are identical and the inquiry
            // output is untransformed; the status transformer is then applied, and its input is
            // kept if it throws IOException.
            if (statusCommand.getCommandLine().equals(dataInquiry.getCommandLine()) && !dataInquiry.hasResultTransformer()) {
                statusOutput = licenseData;
                if (statusCommand.hasResultTransformer()) {
                    CommandResultTransformer transformer = statusCommand.getResultTransformer();
                    try {
                        statusOutput = transformer.transform(statusOutput);
                    } catch (IOException e) {
                        logger.error("Transformation failed. Use orignal output " + e.getMessage(), e);
                    }
                }
            } else if (thereIsOutputPending()) {
                statusOutput = pullPendingOutput();
            } else if (statusCommandIsRunning()) {
                logger.info("Status command is still running from previous execution");
            } else {
                Future<String> future = runStatusCommandInBackground();
                statusOutput = waitForCommandResults(future);
            }
        }
        // commandLogDataRef holds null when no transformer reported log data.
        final CompositeMessage message = new CompositeMessage(port, dataInquiry, licenseData, statusOutput, executionTime, !delegates.isEmpty(), logData, commandLogDataRef.get());
        notifyObservers(message);
        logData.clear();
        // Cached only after observers are notified; the volatile fields make the values visible to
        // other threads calling the getters.
        cachedLicenseData = licenseData;
        cachedStatusOutput = statusOutput;
    }

    boolean statusCommandIsRunning() {
        return statusFuture != null && !statusFuture.isDone();
    }

    String pullPendingOutput() {
        logger.debug("Use last status retrieved from background execution");
        final String statusOutput = lastStatusOutput;
        lastStatusOutput = null;
        return statusOutput;
    }

    boolean thereIsOutputPending() {
        return lastStatusOutput != null;
    }

    String waitForCommandResults(Future<String> future) {
        logger.debug("Wait for results");
        String statusData = null;
        try {
            // Waits up to the status command's interval in seconds. On success lastStatusOutput is
            // cleared, because the task stored the same result there and it must not be sent again
            // next run.
            statusData = future.get(statusCommand.getTimeInterval(), TimeUnit.SECONDS);
            lastStatusOutput = null;
        } catch (ExecutionException e) {
            logger.error("Failed to execute status command", e);
            if (e.getCause() instanceof CommandExecutionException) {
                // A CommandExecutionException cause still supplies its output; other failures and
                // timeouts return null.
                return ((CommandExecutionException) e.getCause()).getOutput();
            }
        } catch (InterruptedException e) {
            logger.error("Status command execution was interrupted", e);
        } catch (TimeoutException e) {
            // The task keeps running after the timeout and leaves its result in lastStatusOutput
            // for a later run.
            logger.info("Status command timed out", e);
            // try next time later
        }
        return statusData;
    }

    Future<String> runStatusCommandInBackground() {
        logger.debug("Submit background execution of status command");
        // The task stores its result before returning, so the result survives even if the waiting
        // caller has given up.
        statusFuture = executor.submit(() -> {
            // Captures the port's logging context on the worker thread, just as run does on the
            // calling thread.
            port.captureLoggingContext();

            logger.debug("Execute status command");
            String statusData = statusCommand.executeCommandLine(null, port.getCommandCharset());
            logger.trace("License output: " + statusData);
            lastStatusOutput = statusData;
            return statusData;
        });
        return statusFuture;
    }

    public Port getPort() {
        return port;
    }

    public String getCachedLicenseData() {
        return cachedLicenseData;
    }

    public String getCachedStatusOutput() {
        return cachedStatusOutput;
    }

    @Override
    public String toString() {
        return "CompositeLogLicenseDataReader{" +
                "port=" + port +
                '}';
    }
}
