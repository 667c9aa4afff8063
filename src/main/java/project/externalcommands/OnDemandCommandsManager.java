/*
 * Runs on-demand commands per server and relays their results as broker messages. Add looks up or
 * creates a single-threaded executor for the server id, so commands for one server run one at a
 * time in submission order while different servers run in parallel. Every returned Future goes
 * into the shared commandResults queue. A scheduled task started in the constructor scans that
 * queue every five seconds, turns each finished result into a BrokerMessage addressed to the
 * result's destination, appends it to the caller's serverMessages queue and removes the Future.
 * sendError puts an already-completed result into the same queue, so errors travel the same path
 * as normal results.
 */
package project.externalcommands;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.BrokerMessage;
import project.BrokerThreadFactory;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;

/** 
 * Manager for on-demand commands.
 * <br> Every command is queued on a single-threaded executor of its server.
 *      Finished results are polled periodically and forwarded as broker messages.
 */
public class OnDemandCommandsManager {
    
    private static final Logger logger = LoggerFactory.getLogger(OnDemandCommandsManager.class);

    /**
     * Keyed by server id; ConcurrentHashMap lets computeIfAbsent create each server's executor
     * once even when Add is called from several threads.
     */
    private Map<String, ExecutorService> serverCommandsQueue = new ConcurrentHashMap<>();

    /**
     * Holds pending and finished results alike; only the polling task removes entries, and only
     * after it has handled a done Future.
     */
    private BlockingQueue<Future<CommandResult>> commandResults = new LinkedBlockingQueue<>();

    // threads to poll the commands.
    private ScheduledExecutorService resultsThreads;

    ThreadFactory onDemandCOmmandsThreadFactory = new BrokerThreadFactory("OnDemandCommands");

    BlockingQueue<BrokerMessage> serverMessages;

    /**
     * Iterates over a snapshot copy of commandResults so entries can be removed from the live
     * queue during the loop; unfinished Futures stay for the next run.
     */
    final Runnable resultsScheduler = new Runnable() {
        @Override
        public void run() {            
            Collection<Future<CommandResult>> tempCollection = new LinkedList<>(commandResults);
            for (Future<CommandResult> res : tempCollection) {
                if (res.isDone()) {
                    try {
                        // isDone already holds, so get returns at once; an exception thrown by the
                        // command itself surfaces here as an ExecutionException and is only
                        // logged.
                        CommandResult commandRes = res.get(10, TimeUnit.SECONDS);
                        logger.debug(String.format("Command [%s] has finished with status [%s]", commandRes.getCommandId(), commandRes.getExecutionStatus().toString()));                
                        // Result message to the command's destination.
                        BrokerMessage message = new BrokerMessage(commandRes.asMessage());
                        message.setDestinationReceiver(commandRes.getDestination());
                    
                        serverMessages.add(message);
                    }                    
                    catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                    finally {
                         // Runs on success and failure alike, so a failed Future is dropped
                         // instead of being retried every five seconds.
                         boolean remove = commandResults.remove(res);

                         if (remove) {
                             logger.debug("Command removed successfully");
                         }
                         else {
                             logger.error("Failed to remove command ");
                         }
                    }
                }
                else {
                    // The process is still working
                    logger.debug("Command NOT finished yet.");
                }
            }
        }
    };
    
    public OnDemandCommandsManager(BlockingQueue<BrokerMessage> serverMessages) {
        this.serverMessages = serverMessages;
        // listen to results
        resultsThreads = Executors.newSingleThreadScheduledExecutor(onDemandCOmmandsThreadFactory);
        // The first scan runs five seconds after construction and then every five seconds on the
        // single results thread.
        resultsThreads.scheduleAtFixedRate(resultsScheduler, 5, 5, TimeUnit.SECONDS);
    }

    public void Add(String serverId, OnDemandCommand command) {

        ExecutorService executorService = serverCommandsQueue.computeIfAbsent(
                serverId,
                (id) -> {
                    return Executors.newSingleThreadExecutor(new BrokerThreadFactory("Server_" + id + "_Commands"));
                }

        );

        logger.debug(String.format("broker got new command from solderia server - taskId:%s, name: %s, data: %s", command.uniqueId, command.getName(), command.responseCommand == null ? null : command.responseCommand.getCommandData()));
        // submit returns immediately; the command runs later on the server's executor thread, and
        // resultsScheduler picks up its result.
        Future<CommandResult> futureResult = executorService.submit(command);
        sendResponse(futureResult);
    }

    private boolean sendResponse(Future<CommandResult> futureResult) {
        return commandResults.add(futureResult);
    }

    public void sendError(String error, Receiver responseReceiver, int commandId, String host, String portNumber) {
        Port port = new Port(new LicenseServer(host),"FLEXlm",null,null,null, portNumber);
        CommandResult result = new CommandResult(commandId, responseReceiver ,port);
        result.setError(error);
        // constantFuture is already done, so the next scan forwards this error without waiting.
        sendResponse(ConcurrentUtils.constantFuture(result));
    }
   
}
