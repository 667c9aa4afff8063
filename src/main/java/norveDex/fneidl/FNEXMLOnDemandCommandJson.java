/*
 * Adds and removes allocations through the JSON reservation-group API, using one FNEApiClient
 * built for the configured port. Adding creates a new reservation group for the allocation;
 * removing first searches every group for a reservation that matches the allocation's device id,
 * id type, feature, version and count, and then deletes the group found by its id. In both cases
 * the allocation is parsed and passed through the alias lookup before any API call.
 */
package norveDex.fneidl;

import com.solderia.broker.vlm.Allocation;

import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.OnDemandCommand;
import project.transport.ServerResponseMessage;

/**
 * FNE-specific implementation of OnDemandCommand that uses JSON operations
 */
public class FNEXMLOnDemandCommandJson extends OnDemandCommand {
    private static final Logger logger = LoggerFactory.getLogger(FNEXMLOnDemandCommandJson.class);

    /**
     * Built once per command from the port, so it keeps the allocations command line that was in
     * effect at construction.
     */
    private final FNEApiClient apiClient;
    
    public FNEXMLOnDemandCommandJson(Receiver receiver, Port configPort, ServerResponseMessage.ResponseCommand responseCommand) {
        super(receiver, configPort, responseCommand);
        this.apiClient = new FNEApiClient(port);
    }


    
    @Override
    public void createAllocation(String allocationJson) throws IOException, URISyntaxException {
        // Parse allocation from JSON
        Allocation allocation = Allocation.fromString(allocationJson);
        
        // Convert alias to device ID if needed
        AliasToDeviceIdConverterJson aliasToDeviceIdConverter = new AliasToDeviceIdConverterJson(port);
        // The lookup must run before the API call, so the group is created with the allocation in
        // the state the lookup leaves it.
        aliasToDeviceIdConverter.lookup(allocation);
        
        // Create allocation using the API, which returns the reservation group ID
        String reservationGroupId = apiClient.createReservationGroup(allocation);
        logger.info("Created reservation group {} for allocation {}", reservationGroupId, allocation.getFeature());
    }

    @Override
    public void deleteAllocation(String allocationJson) throws IOException, URISyntaxException {
        // Parse allocation from JSON
        Allocation allocation = Allocation.fromString(allocationJson);
        
        // Convert alias to device ID if needed
        AliasToDeviceIdConverterJson aliasToDeviceIdConverter = new AliasToDeviceIdConverterJson(port);
        // The lookup must run before the search, because matching compares the device id and id
        // type exactly.
        aliasToDeviceIdConverter.lookup(allocation);

        // get the reservation group id of the allocation to be deleted
        String reservationGroupId = apiClient.findReservationGroupId(allocation);
        // No matching group means the allocation is not on the server, and this is reported as a
        // RuntimeException rather than ignored.
        if (reservationGroupId == null) {
            throw new RuntimeException("No reservation group ID found for allocation: " + 
                allocation.getFeature() + " " + allocation.getVersion() + " for " + allocation.getDeviceID());
        }
        
        // Delete allocation using the API
        apiClient.deleteReservationGroup(reservationGroupId);
        logger.info("Deleted reservation group {} for allocation {}", reservationGroupId, allocation.getFeature());
    }
}
