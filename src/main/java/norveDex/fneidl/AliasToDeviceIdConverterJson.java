/*
 * Resolves an allocation's device alias through a JSON clients list. The third subcommand of the
 * port's data inquiry command is run, and its array reply is turned into FNEClient objects by
 * parseClientsJson and extractHostId. The first client whose host name or hostid value equals the
 * current device ID supplies the new device ID, the client record and, when still unset, the ID
 * type. Errors are logged and leave the allocation unchanged from that point on.
 */
package norveDex.fneidl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solderia.broker.vlm.Allocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.Port;

class AliasToDeviceIdConverterJson {

    private static final Logger log = LoggerFactory.getLogger(AliasToDeviceIdConverterJson.class);

    private final Port port;
    private final ObjectMapper objectMapper = new ObjectMapper();

    AliasToDeviceIdConverterJson(Port port) {
        this.port = port;
    }

    void lookup(Allocation allocation) {
        if (allocation.getDeviceID() == null) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Querying /api/1.0/clients trying to lookup for alias");
        }

        try {
            final Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
            final Command devicesCommand = new Command(dataInquiry);
            final String[] subCommands = dataInquiry.getSubCommands();
            // Three subcommands are required because the clients query is taken from the third.
            if (subCommands == null || subCommands.length < 3) {
                log.warn("Data Inquiry is not composed of 3 commands. Device alias lookup not applied");
                return;
            }

            devicesCommand.setCommandLine(subCommands[2]);
            final String clientsJson = devicesCommand.executeCommandLine();

            // A blank body counts as an empty reply, so the alias is kept.
            if (StringUtils.isBlank(clientsJson)) {
                log.debug("/api/1.0/clients returned 204 No Content");
                return;
            }

            final List<FNEClient> clients = parseClientsJson(clientsJson);
            if (clients.isEmpty()) {
                log.debug("No clients found in the response");
                return;
            }

            boolean found = false;
            for (FNEClient client : clients) {
                // After a match the loop keeps iterating but skips every remaining client, so the
                // first match in array order wins.
                if (found) {
                    continue;
                }

                final String hostName = client.getHostName();
                final FNEHostId hostId = client.getHostid();

                // Only the primary hostid is compared; requestHostid and serverHostid are parsed
                // but not consulted here.
                if (hostId == null) {
                    continue;
                }

                final String hostidValue = hostId.getHostidValue();

                // Match against device name or host id
                if ((hostName != null && allocation.getDeviceID().equals(hostName)) ||
                        (hostidValue != null && allocation.getDeviceID().equals(hostidValue))) {

                    log.info(String.format("FNE Allocation converted alias %s to ID %s",
                            hostName != null ? hostName : allocation.getDeviceID(), hostidValue));

                    allocation.setDeviceID(hostidValue);
                    allocation.setClient(client);

                    // Also set the ID type if not already set
                    if (allocation.getIDType() == null && hostId.getHostidType() != null) {
                        allocation.setIDType(hostId.getHostidType());
                    }

                    found = true;
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns an empty list for a non-array root or unreadable JSON; if a failure happens midway,
     * the clients built so far are returned. Missing id, machineType or hostName fields leave the
     * FNEClient defaults in place.
     */
    private List<FNEClient> parseClientsJson(String clientsJson) {
        List<FNEClient> clients = new ArrayList<>();

        try {
            JsonNode rootNode = objectMapper.readTree(clientsJson);
            if (!rootNode.isArray()) {
                log.warn("Expected JSON array response from /api/1.0/clients but got: " + rootNode.getNodeType());
                return clients;
            }

            Iterator<JsonNode> elements = rootNode.elements();
            while (elements.hasNext()) {
                JsonNode clientNode = elements.next();

                FNEClient client = new FNEClient();

                if (clientNode.has("id")) {
                    // Jackson's asInt yields 0 for a non-numeric value instead of failing.
                    client.setId(clientNode.get("id").asInt());
                }

                if (clientNode.has("machineType")) {
                    client.setMachineType(clientNode.get("machineType").asText());
                }

                if (clientNode.has("hostName")) {
                    client.setHostName(clientNode.get("hostName").asText());
                }

                client.setRequestHostid(extractHostId(clientNode, "requestHostid"));
                client.setServerHostid(extractHostId(clientNode, "serverHostid"));
                client.setHostid(extractHostId(clientNode, "hostid"));

                clients.add(client);
            }
        } catch (Exception e) {
            log.error("Error parsing clients JSON: " + e.getMessage(), e);
        }

        return clients;
    }

    /**
     * Returns null when the field is absent or JSON null, or lacks hostidValue or hostidType, so a
     * half-filled host ID never reaches the matching loop.
     */
    private FNEHostId extractHostId(JsonNode node, String fieldName) {
        if (node.has(fieldName) && !node.get(fieldName).isNull()) {
            JsonNode hostIdNode = node.get(fieldName);

            if (hostIdNode.has("hostidValue") && hostIdNode.has("hostidType")) {
                FNEHostId hostId = new FNEHostId();
                hostId.setHostidValue(hostIdNode.get("hostidValue").asText());
                hostId.setHostidType(hostIdNode.get("hostidType").asText());
                return hostId;
            }
        }
        return null;
    }
}
