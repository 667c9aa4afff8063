/*
 * Builds a periodic data-inquiry result for a port by asking each registered log reader for a
 * Server snapshot instead of running a program. Null snapshots are skipped, the rest are merged
 * into the first one, and the merged server is returned as XML.
 */
package project.logreader;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.unifiedXml.Server;

public class LogBasedDataInquiry  extends Command {

    private final Port port;
    /**
     * addUsageSupplier appends, while setUsageSuppliers replaces the list with a copy.
     */
    private List<Supplier<Server>> usageSuppliers = new ArrayList<>();

    public LogBasedDataInquiry(Port port) {
        super(COMMAND_KEY.data_inquiry, COMMAND_EXECUTION_TYPE.PERIODIC, "");
        this.port = port;

    }

    public void addUsageSupplier(AbstractSessionTrackingLogReader usageSupplier) {
        this.usageSuppliers.add(usageSupplier);
    }


    public void setUsageSuppliers(List<AbstractSessionTrackingLogReader> usageSuppliers) {
        this.usageSuppliers = new ArrayList<>(usageSuppliers);
    }



    //common logReader, join several xmlServers together
    @Override
    public String executeCommandLineImpl(String workingDirectory, Charset charset) throws CommandExecutionException {
        // Fails fast, naming the port as type:number, when no log reader has been registered.
        if (usageSuppliers == null || usageSuppliers.isEmpty()) {
            throw new IllegalStateException("Log file configuration required for " + port.getType()
                    + ":" + port.getPortAsNumber());
        }
        // Reduction merges left to right into the first non-null Server, which is changed in
        // place; if every supplier returns null, an IllegalStateException is thrown.
        Server combinedServer = usageSuppliers.stream()
                .map(Supplier::get)
                .filter(Objects::nonNull)
                .collect(Collectors.reducing(this::mergeServers))
                .orElseThrow(() -> new IllegalStateException("No valid servers to merge"));
        return combinedServer.toXML();
    }

    /**
     * Mutates and returns server1 so the reduction keeps accumulating into the same object.
     */
    private Server mergeServers(Server server1, Server server2) {
        server1.merge(server2);
        return server1;
    }
}
