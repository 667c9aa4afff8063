/*
 * Each transform call fetches every allocation through an FNEApiClient and serializes the list to
 * JSON. The client is built once from the port at construction, and the ObjectMapper is kept for
 * the life of the instance. Any exception on that path, checked or not, is logged and rethrown as
 * an IOException whose message begins with "Error: ", so callers see a single failure type.
 */
package norveDex.fneidl.reservation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solderia.broker.vlm.Allocation;

import java.io.IOException;
import java.util.List;

import norveDex.fneidl.FNEApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;

/**
 * FlexNet Embedded allocations
 * Retrieves all allocations through the FNEIDL API client and returns them as JSON
 */
public class FNEXMLReservationsParserJson implements CommandResultTransformer {

    private static final Logger logger = LoggerFactory.getLogger(FNEXMLReservationsParserJson.class);

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final FNEApiClient apiClient;

    public FNEXMLReservationsParserJson(Port port) {
        this.apiClient = new FNEApiClient(port);
        logger.info("FNEXMLReservationsParserJson created for port: {}", port.getPortNumber());
    }

    @Override
    public String transform(String in) throws IOException {
        try {
            logger.info("Starting FlexNet Embedded allocations inquiry");
            List<Allocation> allAllocations = apiClient.getAllAllocations();
            logger.info("Total allocations found: {}", allAllocations.size());

            String result = objectMapper.writeValueAsString(allAllocations);
            // This logs the whole JSON payload, so debug level can produce very large log lines
            // when there are many allocations.
            logger.debug("Final result: {}", result);
            return result;

        } catch (Exception e) {
            logger.error("Error executing allocations inquiry", e);
            throw new IOException("Error: " + e.getMessage(), e);
        }
    }
}
