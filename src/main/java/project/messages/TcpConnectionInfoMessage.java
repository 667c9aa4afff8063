/*
 * Reports connection counts as a total plus a per-port breakdown. It POSTs JSON to
 * /connectionMonitoring with a PortwiseConnections array of Port/Connections objects, and it adds
 * no XML content.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.BROKER_MESSAGE_TYPE;

public class TcpConnectionInfoMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = 123456789L;

    private final int totalConnections;
    /**
     * Held by reference, not copied: both constructors share the given map, so any later change to
     * it shows up in the JSON of every copy.
     */
    private final Map<Integer, Integer> portToConnectionsNumber;

    public TcpConnectionInfoMessage(int totalConnections, Map<Integer, Integer> connectionMap) {
        super(BROKER_MESSAGE_TYPE.TcpConnectionInfo);
        this.totalConnections = totalConnections;
        this.portToConnectionsNumber = connectionMap;
    }

    public TcpConnectionInfoMessage(TcpConnectionInfoMessage m) {
        super(m);
        this.totalConnections = m.totalConnections;
        this.portToConnectionsNumber = m.portToConnectionsNumber;
    }

    @Override
    public void fulfillXMLPayload(Element root, Element message, Document document) {
        // No XML imp yet
    }

    @Override
    public TcpConnectionInfoMessage clone() {
        return new TcpConnectionInfoMessage(this);
    }

    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPost(endpoint + "/connectionMonitoring");
    }

    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        // TotalConnections is the value given at construction, not a sum over the map, so the two
        // can disagree. The array follows the map's iteration order.
        root.put("TotalConnections", totalConnections);
        ArrayNode portWiseConnections = root.putArray("PortwiseConnections");
        for (Map.Entry<Integer, Integer> entry : portToConnectionsNumber.entrySet()) {
            ObjectNode portInfo = portWiseConnections.addObject();
            portInfo.put("Port", entry.getKey());
            portInfo.put("Connections", entry.getValue());
        }
    }

}
