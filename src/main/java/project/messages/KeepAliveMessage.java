/*
 * Carries a broker's liveness report: host name, IP, operating system, broker version,
 * installation path and Java version, all fixed at construction. It can be written as a "details"
 * element of an XML message, sent as a flat JSON object by HTTP PUT, or rebuilt from such an XML
 * document. The operating system travels only in JSON, because the XML form neither writes nor
 * reads it.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;

public class KeepAliveMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = -1138976201919783543L;

    private final String machineName;
    private final String ip;
    private final String os;
    private final String brokerVersion;
    private final String brokerInstallationPath;
    private final String javaVersion;


    /**
     * The argument order differs from the field order: os comes last, after javaVersion.
     */
    public KeepAliveMessage(String machineName, String ip, String brokerVersion, String brokerInstallationPath, String javaVersion, String os) {
        super(BROKER_MESSAGE_TYPE.BrokerKeepAlive);
        this.machineName = machineName;
        this.ip = ip;
        this.os = os;
        this.brokerVersion = brokerVersion;
        this.brokerInstallationPath = brokerInstallationPath;
        this.javaVersion = javaVersion;
    }

    public KeepAliveMessage(KeepAliveMessage m) {
        super(m);
        this.machineName = m.machineName;
        this.ip = m.ip;
        this.brokerVersion = m.brokerVersion;
        this.brokerInstallationPath = m.brokerInstallationPath;
        this.javaVersion = m.javaVersion;
        this.os = m.os;
    }

    /**
     * Reached through MessageTypeMapper for BrokerKeepAlive documents. Each field is read from an
     * attribute of the "details" node. os stays null because the XML form has no such attribute,
     * so a message rebuilt here sends a JSON null as MachineOperatingSystem.
     */
    KeepAliveMessage(Document document) {
        super(document);
        final Node details = getXMLNode(document, "details");
        this.machineName = getXMLAttributeValue(details, "machineName");
        this.ip = getXMLAttributeValue(details, "ip");
        this.brokerVersion = getXMLAttributeValue(details, "brokerVersion");
        this.brokerInstallationPath = getXMLAttributeValue(details, "brokerInstallationPath");
        this.javaVersion = getXMLAttributeValue(details, "javaVersion");
        this.os = null;
    }

    @Override
    public void fulfillXMLPayload(Element root, Element message, Document document) {
        Element detailElement = document.createElement("details");
        detailElement.setAttribute("machineName", this.machineName);
        detailElement.setAttribute("ip", this.ip);
        detailElement.setAttribute("brokerVersion", this.brokerVersion);
        detailElement.setAttribute("brokerInstallationPath", this.brokerInstallationPath);
        detailElement.setAttribute("javaVersion", this.javaVersion);
        root.appendChild(detailElement);
    }

    @Override
    public KeepAliveMessage clone() {
        return new KeepAliveMessage(this);
    }

    /**
     * Uses PUT, where the other messages here use POST, against the endpoint with "/keepAlive"
     * appended.
     */
    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPut(endpoint + "/keepAlive");
    }

    /**
     * LmTimeZone comes from the inherited getTimeZone; every other value is one of this message's
     * own fields.
     */
    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        root.put("BrokerInstallationPath", brokerInstallationPath);
        root.put("BrokerVersion", brokerVersion);
        root.put("Ip", ip);
        root.put("JavaVersion",javaVersion);
        root.put("MachineName", machineName);
        root.put("MachineOperatingSystem", os);
        root.put("LmTimeZone", getTimeZone());
    }
}
