/*
 * Reports the license files watched on one license-server port, together with that port's server,
 * number, protocol name and watch interval. The XML form is a "details" element plus a
 * "license_file_list" holding one "license_file" per entry, each with its path, checksum,
 * lowercase CRC status and content as CDATA. The document constructor parses that XML back into a
 * message. The JSON form is POSTed to /licenseFiles. fakeLicenseContent can swap the content of
 * one file before the message is sent.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import project.BROKER_MESSAGE_TYPE;
import project.configXml.Port;
import project.licensereader.CRC_STATUS;
import project.licensereader.LicenseFile;

public class LicenseFileMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = 4391928008904601097L;

    /**
     * Never null and only filled through addAll, so each constructor gets its own list while the
     * LicenseFile elements are the same objects as the source's.
     */
    final List<LicenseFile> files = new ArrayList<>();
    final String server;
    final String port;
    final String protocol;
    final int watchInterval;

    public LicenseFileMessage(Port port, List<LicenseFile> files) {
        // Demo ports stamp the message with the port's demoExecutionTime instead of the current
        // time.
        super(BROKER_MESSAGE_TYPE.LicenseFiles, port.isDemo ? port.demoExecutionTime : new Date());
        this.watchInterval = port.getWatchLicInterval();
        this.port = port.getPortNumber();
        this.server = port.getServerName();
        this.protocol = port.getReceiverProtocolName();
        this.files.addAll(files);
    }

    private LicenseFileMessage(LicenseFileMessage m) {
        super(m);
        this.server = m.server;
        this.port = m.port;
        this.protocol = m.protocol;
        this.watchInterval = m.watchInterval;
        if (m.files != null) {
            this.files.addAll(m.files);
        }
    }

    /**
     * Reverses fulfillXMLPayload: protocol is read from "server_type" and the interval from
     * "read_interval" parsed as an int. Each child of license_file_list yields one LicenseFile.
     * crc_status is optional and is uppercased before CRC_STATUS.valueOf, so the lowercase names
     * written on output map back to their constants. The content is the text of the first "info"
     * child, passed through unwrapUrlCdataEncoding.
     */
    LicenseFileMessage(Document document) {
        super(document);
        final Node details = getXMLNode(document, "details");
        this.server = getXMLAttributeValue(details, "server");
        this.port = getXMLAttributeValue(details, "port");
        this.protocol = getXMLAttributeValue(details, "server_type");
        this.watchInterval = getXMLAttributeValue(details, "read_interval", Integer::parseInt);
        final Node fileListNode = getXMLNode(document, "license_file_list");
        final NodeList childNodes = fileListNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node licenseFileTag = childNodes.item(i);
            final String path = getXMLAttributeValue(licenseFileTag, "license_file_path");
            final long crc = getXMLAttributeValue(licenseFileTag, "crc", Long::parseLong);
            final CRC_STATUS status = getXMLAttributeNullableValue(licenseFileTag, "crc_status", s -> CRC_STATUS.valueOf(s.toUpperCase()));
            final Node infoTag = ((Element) licenseFileTag).getElementsByTagName("info").item(0);
            final String content = unwrapUrlCdataEncoding(infoTag.getTextContent());
            this.files.add(new LicenseFile(path, crc, status, content));
        }
    }


    @Override
    public void fulfillXMLPayload(Element root, Element message, Document document) {
        Element detailElement = document.createElement("details");
        detailElement.setAttribute("server", this.server);
        detailElement.setAttribute("server_type", this.protocol);
        detailElement.setAttribute("port", this.port);
        detailElement.setAttribute("read_interval", Integer.toString(this.watchInterval));
        root.appendChild(detailElement);
        Element fileListElement = document.createElement("license_file_list");
        for (LicenseFile licenseFileChecked : this.files) {
            Element fileElement = document.createElement("license_file");
            final String licensePath = licenseFileChecked.getLicensePath();
            fileElement.setAttribute("license_file_path", licensePath);
            fileElement.setAttribute("crc", String.valueOf(licenseFileChecked.getChecksum()));
            fileElement.setAttribute("crc_status", licenseFileChecked.getCrcStatus().name().toLowerCase());
            Element infoElement = document.createElement("info");
            final String fileContent = licenseFileChecked.getContent().toString();
            // At debug level the full content of every file is logged.
            logger.debug(String.format("Content of license file:[%s] is:[%s]", licensePath, fileContent));
            appendCDATA(fileContent, infoElement);
            fileElement.appendChild(infoElement);
            fileListElement.appendChild(fileElement);
        }
        root.appendChild(fileListElement);
    }

    @Override
    public LicenseFileMessage clone() {
        return new LicenseFileMessage(this);
    }

    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPost(endpoint + "/licenseFiles");
    }

    /**
     * IsLogsOnly is always false; ReadInterval is sent as a string, while Crc is sent as a number.
     */
    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        root.put("lmType", protocol);
        root.put("Port", port);
        root.put("ReadInterval", Integer.toString(watchInterval));
        root.put("ServerHost", server);
        root.put("IsLogsOnly", false);

        final ArrayNode jsonFiles = root.putArray("LicenseFileList");
        for (final var licFile : files) {
            final var file = jsonFiles.addObject();
            file.put("Crc", licFile.getChecksum());
            file.put("LicenseFilePath", licFile.getLicensePath());
            file.put("Data", licFile.getContent().toString());
            file.put("CrcStatus", licFile.getCrcStatus().name().toLowerCase());
        }
    }

    /**
     * Replaces the content of only the first file whose path equals the given path exactly; if
     * nothing matches, nothing changes. path must be non-null because equals is called on it.
     */
    public void fakeLicenseContent(String path, String licenseData) {
        for (LicenseFile license : files) {
            if (path.equals(license.getLicensePath())) {
                license.replaceContent(licenseData);
                break;
            }
        }
    }
}
