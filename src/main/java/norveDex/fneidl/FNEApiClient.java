/*
 * Talks JSON over HTTP to a reservation-group REST API, creating, finding, listing and deleting
 * reservation groups built from Allocation objects. Each call works out its target host and port
 * from the allocations command line when that line is a URL with an explicit port, and otherwise
 * from the configured Port. Lookups and listings first fetch all group ids, then fetch each
 * group's reservations and either search them for one matching allocation or turn every entry into
 * an Allocation. The only state shared across calls is the command line read at construction and
 * one ObjectMapper used for all JSON parsing.
 */
package norveDex.fneidl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solderia.broker.vlm.Allocation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import norveDex.fneidl.reservation.json.ReservationResponse;
import norveDex.fneidl.reservation.json.Reservations;

import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;

/**
 * Unified FNE API client for JSON operations.
 * Handles all JSON-based API calls to the FlexNet License Server API
 */
public class FNEApiClient {
    
    private static final Logger logger = LoggerFactory.getLogger(FNEApiClient.class);
    
    /**
     * Configured port; its server name and port number are the fallback target when the command
     * line gives no usable host and port.
     */
    private final Port port;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Captured once in the constructor and never refreshed, so a later change to the allocations
     * command is not seen by this client.
     */
    private final String commandLine;
    
    public FNEApiClient(Port port) {
        this.port = port;
        this.commandLine = port.getCommandByKey(COMMAND_KEY.allocations).getCommandLine();
        logger.info("FNEApiClient created for port: {}", port.getPortNumber());
    }
    
    /**
     * Helper method to extract hostname and port from commandLine
     * @return array with [hostname, portNumber] or null if commandLine is missing, unparsable or has no explicit port
     */
    private String[] extractHostAndPortFromCommandLine() {
        // Null or blank command line means no URL to read, so callers fall back to the configured
        // Port.
        if (commandLine == null || commandLine.trim().isEmpty()) {
            return null;
        }
        
        try {
            // Only the host and port of this URL are used; its scheme and path are ignored and
            // every request is built as plain http with its own path.
            java.net.URL url = new java.net.URL(commandLine);
            String hostname = url.getHost();
            int portNumber = url.getPort();
            
            if (hostname != null && portNumber != -1) {
                return new String[]{hostname, String.valueOf(portNumber)};
            }
        } catch (MalformedURLException e) {
            logger.warn("Failed to parse commandLine URL: {}", commandLine, e);
        }
        
        // Reached for a malformed URL (after logging) or one with no explicit port.
        return null;
    }
    
    /**
     * Helper method to get hostname from commandLine or fallback to port serverName
     * @return hostname to use for API calls
     */
    private String getHostname() {
        String[] hostAndPort = extractHostAndPortFromCommandLine();
        // Host and port always come from the same source: both from the command line or both from
        // the Port config.
        return hostAndPort != null ? hostAndPort[0] : port.getServerName();
    }
    
    /**
     * Helper method to get port number from commandLine or fallback to port config
     * @return port number to use for API calls
     */
    private int getPortNumber() {
        String[] hostAndPort = extractHostAndPortFromCommandLine();
        // The port string was produced by String.valueOf on an int, so parsing it back cannot
        // fail.
        return hostAndPort != null ? Integer.parseInt(hostAndPort[1]) : port.getPortAsNumber();
    }

    /**
     * Create a new reservation group via FNE API
     * @param allocation The allocation to create
     * @return The reservation group ID if successful
     * @throws IOException if the operation fails
     */
    public String createReservationGroup(Allocation allocation) throws IOException, URISyntaxException {
        if (allocation == null) {
            throw new IllegalArgumentException("Allocation cannot be null");
        }
        
        // Create Reservations object and convert to JSON
        Reservations reservations = new Reservations(allocation);
        // The request body is whatever Reservations.toJSON produces for this single allocation, so
        // each call creates one new group.
        String jsonBody = reservations.toJSON();
        
        URL url = new URL("http", getHostname(), getPortNumber(), "/api/1.0/reservationgroups");
        HttpPost request = new HttpPost(url.toURI());
        
        // Set JSON body
        StringEntity entity = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);
        request.setEntity(entity);
        
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build();
             CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            
            // Only 201 Created counts as success; any other status, including 200, raises a
            // RuntimeException with the reason phrase.
            if (statusCode != 201) {
                throw new RuntimeException("Failed to create reservation group: " + statusLine.getReasonPhrase());
            }

            // The body is read only after the status check, and the create succeeds only when the
            // parsed status field is exactly "SUCCESS" (case-sensitive).
            String responseBody = EntityUtils.toString(httpResponse.getEntity());
            ReservationResponse reservationResponse = objectMapper.readValue(responseBody, ReservationResponse.class);
        
            if (!"SUCCESS".equals(reservationResponse.getStatus())) {
                throw new RuntimeException("Failed to create reservation group: " + reservationResponse.getStatus());
            }
        
            return reservationResponse.getReservationGroupId();
        }
    }

    /**
     * Delete a reservation group via FNE API
     * @param reservationGroupId The reservation group ID to delete
     * @throws IOException if the operation fails
     */
    public void deleteReservationGroup(String reservationGroupId) throws IOException, URISyntaxException {
        // Null, empty or whitespace-only ids are rejected before any request is made.
        if (reservationGroupId == null || reservationGroupId.trim().isEmpty()) {
            throw new IllegalArgumentException("Reservation group ID cannot be null or empty");
        }
        
        // The id is URL-encoded so characters such as '/' or spaces stay inside one path segment.
        URL url = new URL("http", getHostname(), getPortNumber(),
                "/api/1.0/reservationgroups/" + URLEncoder.encode(reservationGroupId, StandardCharsets.UTF_8.toString()));
        HttpDelete request = new HttpDelete(url.toURI());
        
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build();
             CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // 200, 204 and 410 are all treated as success, so deleting a group the server reports
            // as gone does not throw.
            if (statusCode != 200 && statusCode != 204 && statusCode != 410) {
                throw new RuntimeException("Failed to delete reservation group: " + statusLine.getReasonPhrase());
            }
        }
    }

    /**
     * Create HttpClientBuilder with configuration
     */
    private HttpClientBuilder createHttpClientBuilder() {
        // All three timeouts are 60000 ms: connecting, waiting for a pooled connection, and
        // waiting between data packets.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(60000)
                .setConnectionRequestTimeout(60000)
                .setSocketTimeout(60000)
                .build();
        
        // useSystemProperties lets JVM settings such as proxy and SSL properties apply to the
        // create and delete requests.
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig);
    }
    
    /**
     * Find the reservation group ID that contains the specified allocation
     * @param allocation The allocation to find
     * @return The reservation group ID if found, null otherwise
     * @throws IOException if the operation fails
     */
    public String findReservationGroupId(Allocation allocation) throws IOException {
        try {
            // One GET lists all groups, then one GET per group follows, so the cost grows with the
            // number of groups on the server.
            URL baseUrl = new URL("http", getHostname(), getPortNumber(), "/api/1.0/reservationgroups");
            logger.info("Getting reservation groups from: {}", baseUrl);
            
            // Execute request to get all reservation groups
            String reservationGroupsResponse = executeHttpGet(baseUrl.toString());
            
            // Extract group IDs from JSON response
            List<String> groupIds = extractGroupIds(reservationGroupsResponse);
            logger.info("Found {} reservation groups", groupIds.size());
            
            // For each group, get its reservations and check if it contains our allocation
            for (String groupId : groupIds) {
                // The host and port are worked out again for each group, so the command line is
                // parsed again on every pass.
                URL reservationsUrl = new URL("http", getHostname(), getPortNumber(), 
                    "/api/1.0/reservationgroups/" + URLEncoder.encode(groupId, StandardCharsets.UTF_8.toString()) + "/reservations");
                
                logger.info("Checking reservations for group ID {}: {}", groupId, reservationsUrl);
                String reservationsResponse = executeHttpGet(reservationsUrl.toString());
                
                // Check if this group contains the allocation we're looking for
                if (containsAllocation(reservationsResponse, allocation)) {
                    logger.info("Found matching reservation group: {}", groupId);
                    // Returns the first group, in server order, that has a matching reservation;
                    // later groups are not checked.
                    return groupId;
                }
            }
            
            // Not finding a match is not an error here; the caller receives null and decides what
            // to do.
            logger.warn("No matching reservation group found for allocation: {}", 
                allocation.getFeature() + " " + allocation.getVersion() + " for " + allocation.getDeviceID());
            return null;
            
        } catch (Exception e) {
            logger.error("Error finding reservation group ID", e);
            // Every failure, including JSON parse errors and non-2xx responses from
            // executeHttpGet, is rethrown as an IOException with the cause attached.
            throw new IOException("Failed to find reservation group ID: " + e.getMessage(), e);
        }
    }
    

    /**
     * Get all allocations from all reservation groups
     * @return List of all allocations
     * @throws IOException if the operation fails
     */
    public List<Allocation> getAllAllocations() throws IOException {
        try {
            // Collects the allocations of every group in group order; an empty list means no
            // groups or no entries, not an error.
            List<Allocation> allAllocations = new ArrayList<>();
            
            // Get all reservation groups
            URL baseUrl = new URL("http", getHostname(), getPortNumber(), "/api/1.0/reservationgroups");
            logger.info("Getting reservation groups from: {}", baseUrl);
            
            String reservationGroupsResponse = executeHttpGet(baseUrl.toString());
            
            // Extract group IDs from JSON response
            List<String> groupIds = extractGroupIds(reservationGroupsResponse);
            logger.info("Found {} reservation groups", groupIds.size());
            
            // For each group, get its reservations
            for (String groupId : groupIds) {
                URL reservationsUrl = new URL("http", getHostname(), getPortNumber(), 
                    "/api/1.0/reservationgroups/" + URLEncoder.encode(groupId, StandardCharsets.UTF_8.toString()) + "/reservations");
                
                logger.info("Getting reservations for group ID {}: {}", groupId, reservationsUrl);
                String reservationsResponse = executeHttpGet(reservationsUrl.toString());
                
                // Parse reservations and convert to allocations
                List<Allocation> groupAllocations = parseReservations(reservationsResponse);
                // A failure in any single group aborts the whole call, and nothing is returned
                // from groups that were already read.
                allAllocations.addAll(groupAllocations);
                logger.info("Found {} allocations for group {}", groupAllocations.size(), groupId);
            }
            
            logger.info("Total allocations found: {}", allAllocations.size());
            return allAllocations;
            
        } catch (Exception e) {
            logger.error("Error getting all allocations", e);
            // As in findReservationGroupId, every exception is wrapped into an IOException for the
            // caller.
            throw new IOException("Failed to get allocations: " + e.getMessage(), e);
        }
    }
    
    /**
     * Check if a reservations response contains the specified allocation
     */
    private boolean containsAllocation(String reservationsResponse, Allocation targetAllocation) throws Exception {
        JsonNode rootNode = objectMapper.readTree(reservationsResponse);
        
        // A non-array root, such as an error object, is treated as having no reservations and
        // yields false.
        if (rootNode.isArray()) {
            for (JsonNode reservationNode : rootNode) {
                // Check hostId (device ID and type)
                JsonNode hostIdNode = reservationNode.get("hostId");
                // A missing hostId leaves both values null, and matchesDeviceId then rejects the
                // reservation.
                String deviceId = null;
                String idType = null;
                if (hostIdNode != null) {
                    JsonNode valueNode = hostIdNode.get("value");
                    JsonNode typeNode = hostIdNode.get("type");
                    deviceId = (valueNode != null) ? valueNode.asText() : null;
                    idType = (typeNode != null) ? typeNode.asText() : null;
                }
                
                // Check if device ID and type match
                if (!matchesDeviceId(deviceId, idType, targetAllocation)) {
                    continue;
                }
                
                JsonNode reservationEntriesNode = reservationNode.get("reservationEntries");
                if (reservationEntriesNode != null && reservationEntriesNode.isArray()) {
                    for (JsonNode entryNode : reservationEntriesNode) {
                        // Check feature name
                        JsonNode featureNameNode = entryNode.get("featureName");
                        String featureName = (featureNameNode != null) ? featureNameNode.asText() : null;
                        if (!matchesFeature(featureName, targetAllocation.getFeature())) {
                            continue;
                        }
                        
                        // Check feature version
                        JsonNode featureVersionNode = entryNode.get("featureVersion");
                        String featureVersion = (featureVersionNode != null) ? featureVersionNode.asText() : null;
                        if (!matchesVersion(featureVersion, targetAllocation.getVersion())) {
                            continue;
                        }
                        
                        // Check feature count
                        JsonNode featureCountNode = entryNode.get("featureCount");
                        // A missing featureCount counts as 0, so an entry with no count matches
                        // only an allocation whose count is 0.
                        int featureCount = (featureCountNode != null) ? featureCountNode.asInt() : 0;
                        // All five fields must match exactly: device id, id type, feature, version
                        // and count. For example, a target count of 5 matches an entry with
                        // featureCount 5 but not one with 3.
                        if (featureCount == targetAllocation.getCount()) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if device ID and type match the target allocation
     */
    private boolean matchesDeviceId(String deviceId, String idType, Allocation targetAllocation) {
        // Exact, case-sensitive string comparison; a null value from the response never matches,
        // even when the allocation's value is also null.
        return deviceId != null && deviceId.equals(targetAllocation.getDeviceID()) &&
               idType != null && idType.equals(targetAllocation.getIDType());
    }
    
    /**
     * Check if feature names match
     */
    private boolean matchesFeature(String feature1, String feature2) {
        // A null name from the response never matches; the comparison is case-sensitive.
        return feature1 != null && feature1.equals(feature2);
    }
    
    /**
     * Check if versions match
     */
    private boolean matchesVersion(String version1, String version2) {
        // Versions are compared as text, so "1.0" and "1.00" do not match.
        return version1 != null && version1.equals(version2);
    }
    
    /**
     * Execute an HTTP GET request with JSON headers and return the response body
     */
    private String executeHttpGet(String url) throws Exception {
        logger.debug("Executing HTTP GET request to: {}", url);
        
        // A new default client is opened and closed on every call, so the 60-second timeouts and
        // system properties from createHttpClientBuilder do not apply to these GETs.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);
            
            // Set standard JSON headers
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-Type", "application/json");
            
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                logger.debug("HTTP response status code: {}", statusCode);
                
                // Any status outside 200–299 throws, and the response body is put into the message
                // to help with diagnosis.
                if (statusCode < 200 || statusCode >= 300) {
                    // Get response body for error details
                    String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    String errorMessage = String.format("HTTP request failed with status %d: %s", statusCode, responseBody);
                    logger.error(errorMessage);
                    throw new Exception(errorMessage);
                }
                
                // Get response body as string
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                logger.debug("HTTP response body length: {}", responseBody.length());
                return responseBody;
            }
        } catch (IOException e) {
            logger.error("HTTP GET failed for URL: {}", url, e);
            // IOExceptions from connecting or reading are rethrown as plain Exception with the URL
            // added; the non-2xx Exception thrown above is not an IOException, so it passes
            // through unchanged.
            throw new Exception("HTTP request failed for " + url + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Extract group IDs from the JSON response from /reservationgroups endpoint
     */
    private List<String> extractGroupIds(String reservationGroupsResponse) throws Exception {
        List<String> groupIds = new ArrayList<>();
        
        JsonNode rootNode = objectMapper.readTree(reservationGroupsResponse);
        
        // A root that is not an array gives an empty list rather than an error.
        if (rootNode.isArray()) {
            for (JsonNode groupNode : rootNode) {
                // Extract the "id" field from each group
                JsonNode idNode = groupNode.get("id");
                // Entries whose id is missing or JSON null are skipped; numeric ids are turned
                // into their text form by asText.
                if (idNode != null && !idNode.isNull()) {
                    groupIds.add(idNode.asText());
                }
            }
        }
        
        logger.info("Extracted {} group IDs from reservation groups response", groupIds.size());
        return groupIds;
    }
    
    /**
     * Parse reservations response into Allocation objects
     */
    private List<Allocation> parseReservations(String reservationsResponse) throws Exception {
        List<Allocation> allocations = new ArrayList<>();
        
        JsonNode rootNode = objectMapper.readTree(reservationsResponse);
        
        // Same layout as containsAllocation: an array of reservations, each with a hostId and a
        // list of reservationEntries.
        if (rootNode.isArray()) {
            for (JsonNode reservationNode : rootNode) {
                // Get hostId information
                JsonNode hostIdNode = reservationNode.get("hostId");
                String deviceId = null;
                String idType = null;
                // When hostId is missing, the allocations from this reservation get null device id
                // and id type.
                if (hostIdNode != null) {
                    JsonNode valueNode = hostIdNode.get("value");
                    JsonNode typeNode = hostIdNode.get("type");
                    deviceId = (valueNode != null) ? valueNode.asText() : null;
                    idType = (typeNode != null) ? typeNode.asText() : null;
                }
                
                JsonNode reservationEntriesNode = reservationNode.get("reservationEntries");
                if (reservationEntriesNode != null && reservationEntriesNode.isArray()) {
                    for (JsonNode entryNode : reservationEntriesNode) {
                        // One Allocation is made per entry, not per reservation, so a reservation
                        // with three entries gives three allocations that share the same host
                        // values.
                        Allocation allocation = new Allocation();
                        allocation.setDeviceID(deviceId);
                        allocation.setIDType(idType);
                        
                        // Get feature information
                        JsonNode featureNameNode = entryNode.get("featureName");
                        if (featureNameNode != null) {
                            allocation.setFeature(featureNameNode.asText());
                        }
                        
                        JsonNode featureVersionNode = entryNode.get("featureVersion");
                        if (featureVersionNode != null) {
                            allocation.setVersion(featureVersionNode.asText());
                        }
                        
                        // Get feature count
                        JsonNode featureCountNode = entryNode.get("featureCount");
                        // Fields missing from the entry are not set and keep whatever defaults
                        // Allocation has.
                        if (featureCountNode != null) {
                            int featureCount = featureCountNode.asInt();
                            allocation.setCount(featureCount);
                        }
                        
                        allocations.add(allocation);
                    }
                }
            }
        }
        
        logger.info("Parsed {} allocations from reservations response", allocations.size());
        return allocations;
    }
}
