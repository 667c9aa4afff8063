/*
 * Carries the output of one periodic vendor command run on a licence-server port (any enabled
 * command other than data_inquiry and status, run by ExternalCommand), with the port's server
 * details and the command's key, line, format, interval and execution time. The XML form is a
 * server_info element and a command_output element (header plus CDATA data), which the Document
 * constructor reads back; the JSON form is POSTed to /externalCommand.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;
import project.configXml.Command;
import project.configXml.Port;
import project.network.HostSynonyms;

/**
 * Unlike the other constructors, the public one takes its server details from the Port and its
 * command details from the Command when the message is built, so later changes to either do not
 * reach a message already queued.
 */
public class ExternalCommandMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = -3516622817904339410L;

    final String host;
    final String port;
    final String protocol;
    final String lmType;
    /**
     * May be null: the XML writer then falls back to the JVM default locale, and the Document
     * constructor leaves it null when either part is blank.
     */
    final Locale portLocale;
    final boolean watchLicense;

    final String commandKey;
    final String commandLine;
    final String commandFormat;
    final int commandInterval;
    /**
     * When the command was run, separate from the message time set in the super call; may be null,
     * and then the XML attribute and the JSON field are left out.
     */
    final Date executionTime;
    /**
     * The command output, already XML-escaped by ExternalCommand.
     */
    final String output;

    public ExternalCommandMessage(Port port, Command command, String output, Date executionTime) {
        // A demo port stamps the message with its simulated execution time so replayed data keeps
        // its own clock; any other port uses the current time.
        super(BROKER_MESSAGE_TYPE.ExternalCommand, port.isDemo ? port.demoExecutionTime : new Date());
        this.host = port.getServerName();
        this.port = port.getPortNumber();
        this.protocol = port.getReceiverProtocolName();
        this.lmType = port.getLMType();
        this.portLocale = port.getLocale();
        this.watchLicense = port.getIsWatchLicense();
        this.commandKey = String.valueOf(command.getKey());
        this.commandLine = command.getLastExecuted();
        this.commandFormat = command.getFormat();
        this.commandInterval = command.getTimeInterval();
        this.executionTime = executionTime;
        this.output = output;
    }

    /**
     * Used by clone; every field is assigned by reference, so the clone holds the same Date object
     * as the original.
     */
    ExternalCommandMessage(ExternalCommandMessage m) {
        super(m);
        this.host = m.host;
        this.port = m.port;
        this.protocol = m.protocol;
        this.lmType = m.lmType;
        this.portLocale = m.portLocale;
        this.watchLicense = m.watchLicense;
        this.commandKey = m.commandKey;
        this.commandLine = m.commandLine;
        this.commandFormat = m.commandFormat;
        this.commandInterval = m.commandInterval;
        this.executionTime = m.executionTime;
        this.output = m.output;
    }

    /**
     * Reads back what fulfillXMLPayload writes; lmType is not in the XML and stays null, and the
     * locale is rebuilt only when both its parts are there.
     */
    ExternalCommandMessage(Document document) {
        super(document);
        Node serverInfo = getXMLNode(document, "server_info");
        host = getXMLAttributeValue(serverInfo, "server");
        port = getXMLAttributeValue(serverInfo, "port");
        protocol = getXMLAttributeValue(serverInfo, "lm");
        lmType = null;
        watchLicense = getXMLAttributeValue(serverInfo, "read_lic_file", Boolean::parseBoolean);
        String lang = getXMLAttributeValue(serverInfo, "java_language");
        String country = getXMLAttributeValue(serverInfo, "java_country");
        // For example, java_language "de" and java_country "DE" give Locale de_DE, while "de" with
        // a blank country gives null.
        portLocale = StringUtils.isNotBlank(lang) && StringUtils.isNotBlank(country) ? new Locale(lang, country) : null;

        Element commandOutput = (Element) getXMLNode(document, "command_output");
        Node header = commandOutput.getElementsByTagName("header").item(0);
        commandKey = getXMLAttributeValue(header, "command_key");
        commandLine = getXMLAttributeValue(header, "command_line");
        commandFormat = getXMLAttributeValue(header, "output_format");
        commandInterval = getXMLAttributeValue(header, "read_interval", Integer::parseInt);
        // The nullable getter is needed because fulfillXMLPayload writes execution_local_date only
        // when executionTime is set.
        executionTime = getXMLAttributeNullableValue(header, "execution_local_date", this::parseXMLTime);
        Node data = commandOutput.getElementsByTagName("data").item(0);
        // A missing data element means the sender had no output, so it maps back to null rather
        // than an empty string.
        output = data == null ? null : unwrapUrlCdataEncoding(data.getTextContent());
    }

    @Override
    protected void fulfillXMLPayload(Element root, Element message, Document document) {
        Element serverInfo = document.createElement("server_info");
        serverInfo.setAttribute("server", host);
        serverInfo.setAttribute("port", port);
        serverInfo.setAttribute("lm", protocol);
        // Written for the receiver only; the Document constructor does not read timezone back.
        serverInfo.setAttribute("timezone", getTimeZone());
        Locale locale = portLocale != null ? portLocale : Locale.getDefault();
        serverInfo.setAttribute("java_language", locale.getLanguage());
        serverInfo.setAttribute("java_country", locale.getCountry());
        serverInfo.setAttribute("read_lic_file", String.valueOf(watchLicense));
        Collection<String> hostSynonyms = HostSynonyms.getAllHostSynonyms(output);
        serverInfo.setAttribute("host_synonyms", StringUtils.join(hostSynonyms.iterator(), ","));
        // Server info goes under the message element, not root, and the Document constructor finds
        // it with getXMLNode by tag name.
        message.appendChild(serverInfo);

        Element commandOutput = document.createElement("command_output");
        message.appendChild(commandOutput);
        Element header = document.createElement("header");
        header.setAttribute("command_key", commandKey);
        header.setAttribute("command_line", commandLine);
        if (executionTime != null) {
            setXmlTime(header, executionTime, "execution_local_date");
        }
        header.setAttribute("output_format", commandFormat);
        header.setAttribute("read_interval", String.valueOf(commandInterval));
        commandOutput.appendChild(header);
        // Omitting the element for null output is what lets the reader tell null from an empty
        // output.
        if (output != null) {
            Element data = document.createElement("data");
            appendCDATA(output, data);
            commandOutput.appendChild(data);
        }
    }

    @Override
    public ExternalCommandMessage clone() {
        return new ExternalCommandMessage(this);
    }

    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPost(endpoint + "/externalCommand");
    }

    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        // lmType is passed here but never written to XML, so a message rebuilt from its XML form
        // sends a null type in JSON.
        appendServerInfo(root, lmType, protocol, host, port, watchLicense, portLocale, output);
        ObjectNode commandOutput = root.putObject("CommandOutput");
        commandOutput.put("CommandKey", commandKey);
        commandOutput.put("CommandLine", commandLine);
        if (executionTime != null) {
            commandOutput.put("ExecutionLocalDate", toJSONFormat(executionTime));
        }
        commandOutput.put("OutputFormat", commandFormat);
        commandOutput.put("ReadInterval", commandInterval);
        // Unlike ExecutionLocalDate, Data is always present and becomes JSON null when there is no
        // output.
        commandOutput.put("Data", output);
    }

    @Override
    public String toString() {
        return "ExternalCommandMessage{host=" + host + ", port=" + port + ", commandKey=" + commandKey
                + ", executionTime=" + executionTime + ", output='" + output + "'}";
    }
}
