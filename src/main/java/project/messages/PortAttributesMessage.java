/*
 * Sends a set of named string attributes for one license-server port. It POSTs JSON to
 * /portAttributes containing the server description from appendServerInfo followed by an
 * "Attributes" object. It has no XML form, because the XML payload method adds nothing.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.BROKER_MESSAGE_TYPE;

public class PortAttributesMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = 7429183650812347591L;

    private final String host;
    private final int port;
    private final String protocol;
    private final String lmType;

    private final Map<String, String> attributes;

    public PortAttributesMessage(String host, int port, String protocol, String lmType, Map<String, String> attributes) {
        super(BROKER_MESSAGE_TYPE.PortAttributes);
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.lmType = lmType;
        // Copying into a LinkedHashMap keeps the source's iteration order and separates this map
        // from later changes to the caller's map. A null argument becomes an empty map, so
        // "Attributes" is always written, possibly empty.
        this.attributes = (attributes != null) ? new LinkedHashMap<>(attributes) : new LinkedHashMap<>();
    }

    public PortAttributesMessage(PortAttributesMessage m) {
        super(m);
        host = m.host;
        port = m.port;
        protocol = m.protocol;
        lmType = m.lmType;
        // A new map holding the same keys and values, so each copy's map can be changed
        // independently.
        attributes = new LinkedHashMap<>(m.attributes);
    }

    @Override
    public void fulfillXMLPayload(Element root, Element message, Document document) {
        // No XML imp yet
    }

    @Override
    public PortAttributesMessage clone() {
        return new PortAttributesMessage(this);
    }

    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPost(endpoint + "/portAttributes");
    }

    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        // The int port is turned into a string for appendServerInfo, and false and null are passed
        // as its last two arguments.
        appendServerInfo(root, lmType, protocol, host, String.valueOf(port), false, null);
        ObjectNode attrs = root.putObject("Attributes");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            attrs.put(entry.getKey(), entry.getValue());
        }
    }

}
