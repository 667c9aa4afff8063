/*
 * The periodic configuration report: the broker's machine name and its whole configuration, the
 * ConfigFile marshalled to XML (BrokerXmlParser) when the message is built. The XML form is a
 * details element and a configuration element holding that XML as CDATA, which the Document
 * constructor reads back; the JSON form is POSTed to /configuration.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;
import project.configXml.BrokerXmlParser;
import project.configXml.ConfigFile;

public class ConfigMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = 6050786937513209941L;

    private final String machineName;
    private final String configuration;

    public ConfigMessage(String machineName, ConfigFile config) {
        super(BROKER_MESSAGE_TYPE.BrokerConfiguration);
        this.machineName = machineName;
        try {
            this.configuration = BrokerXmlParser.toXML(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ConfigMessage(ConfigMessage m) {
        super(m);
        this.machineName = m.machineName;
        this.configuration = m.configuration;
    }

    ConfigMessage(Document document) {
        super(document);
        Node details = getXMLNode(document, "details");
        this.machineName = getXMLAttributeValue(details, "machineName");
        Node configurationTag = getXMLNode(document, "configuration");
        this.configuration = unwrapUrlCdataEncoding(configurationTag.getTextContent());
    }

    @Override
    protected void fulfillXMLPayload(Element root, Element message, Document document) {
        Element details = document.createElement("details");
        details.setAttribute("machineName", machineName);
        root.appendChild(details);
        Element configurationTag = document.createElement("configuration");
        appendCDATA(configuration, configurationTag);
        root.appendChild(configurationTag);
    }

    @Override
    public ConfigMessage clone() {
        return new ConfigMessage(this);
    }

    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPost(endpoint + "/configuration");
    }

    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        root.put("MachineName", machineName);
        root.put("Configuration", configuration);
    }
}
