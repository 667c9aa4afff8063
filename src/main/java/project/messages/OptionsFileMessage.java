/*
 * Reports one vendor's options file on a license server: its text, checksum, CRC status, whether
 * it was read after a restart, and the vendor's name, read interval, path and description. The
 * vendor field is transient, and writeObject/readObject carry it through Java serialization as XML
 * text. The message can be written as XML, POSTed as JSON to /optionFiles, or rebuilt from XML.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;
import project.configXml.BrokerXmlParser;
import project.configXml.Vendor;

public class OptionsFileMessage extends AbstractJSONPayloadMessage implements Serializable {

    private static final long serialVersionUID = -1327207924999492414L;

    /**
     * Not final, so the document constructor can set it conditionally and readObject can assign it
     * after default deserialization.
     */
    private transient Vendor vendor;
    private final String info;
    private final String server;
    private final String port;
    private final String lmType;
    private final String crcStatus;
    private final long checksum;
    private final boolean afterRestart;

    public OptionsFileMessage(String info, String server, String port, String lmType, Vendor vendor, long checksum, String crcStatus, boolean afterRestart) {
        super(BROKER_MESSAGE_TYPE.VendorCycler);
        this.info = info;
        this.server = server;
        this.port = port;
        this.lmType = lmType;
        this.vendor = vendor;
        this.crcStatus = crcStatus;
        this.checksum = checksum;
        this.afterRestart = afterRestart;
    }

    public OptionsFileMessage(OptionsFileMessage m) {
        super(m);
        this.info = m.info;
        this.server = m.server;
        this.port = m.port;
        this.lmType = m.lmType;
        // A source with a null vendor leaves this copy's vendor null; otherwise the vendor is the
        // result of BrokerXmlParser.clone.
        if (m.vendor != null) {
            this.vendor = (Vendor) BrokerXmlParser.clone(m.vendor);
        }
        this.crcStatus = m.crcStatus;
        this.checksum = m.checksum;
        this.afterRestart = m.afterRestart;
    }

    /**
     * The XML has no attribute for lmType, so it is set to "". A Vendor is built only when a
     * "vendor" attribute exists; read_interval, option_file_path and option_file_description then
     * fill its option file. Without that attribute the vendor stays null. info is the text of the
     * "info" node after unwrapUrlCdataEncoding.
     */
    public OptionsFileMessage(Document document) {
        super(document);
        final Node details = getXMLNode(document, "details");
        this.server = getXMLAttributeValue(details, "server");
        this.port = getXMLAttributeValue(details, "port");
        this.lmType = "";
        this.crcStatus = getXMLAttributeValue(details, "crc_status");
        this.afterRestart = getXMLAttributeValue(details, "after_restart", Boolean::parseBoolean);
        this.checksum = getXMLAttributeValue(details, "crc", Long::parseLong);

        String vendorName = getXMLAttributeValue(details, "vendor");
        if (vendorName != null) {
            this.vendor = new Vendor();
            this.vendor.setVendor(vendorName);
            Integer readInterval = getXMLAttributeValue(details, "read_interval", Integer::parseInt);
            this.vendor.getOptionFile().setTimeInterval(readInterval);
            String path = getXMLAttributeValue(details, "option_file_path");
            this.vendor.getOptionFile().setPath(path);
            String desc = getXMLAttributeValue(details, "option_file_description");
            this.vendor.getOptionFile().setFileDescription(desc);
        }
        Node infoTag = getXMLNode(document, "info");
        String infoText = infoTag.getTextContent();
        String text = unwrapUrlCdataEncoding(infoText);
        this.info = text;
    }

    /**
     * Reads every vendor attribute unconditionally, so it expects a non-null vendor. info goes
     * into its own element after "details", as CDATA.
     */
    @Override
    public void fulfillXMLPayload(Element root, Element message, Document document) {
        Element n = document.createElement("details");
        n.setAttribute("server", server);
        n.setAttribute("port", port);
        n.setAttribute("vendor", this.vendor.getVendor());
        n.setAttribute("read_interval", Integer.toString(this.vendor.getOptionFile().getTimeInterval()));
        n.setAttribute("option_file_path", this.vendor.getOptionFile().getPath());
        n.setAttribute("option_file_description", this.vendor.getOptionFile().getFileDescription());
        n.setAttribute("crc", Long.toString(this.checksum));
        n.setAttribute("crc_status", this.crcStatus);
        n.setAttribute("after_restart", String.valueOf(afterRestart));
        root.appendChild(n);
        // info
        n = document.createElement("info");
        root.appendChild(n);
        appendCDATA(info, n);
    }

    @Override
    public OptionsFileMessage clone() {
        return new OptionsFileMessage(this);
    }

    @Override
    protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
        return new HttpPost(endpoint + "/optionFiles");
    }

    /**
     * Expects a non-null vendor as well. ReadInterval is sent as a string, while Crc is sent as a
     * number.
     */
    @Override
    protected void fulfillJSONPayload(ObjectNode root) {
        root.put("AfterRestart", afterRestart);
        root.put("Crc", checksum);
        root.put("CrcStatus", crcStatus);
        root.put("OptionFileDescription", vendor.getOptionFile().getFileDescription());
        root.put("OptionFilePath", vendor.getOptionFile().getPath());
        root.put("Port", port);
        root.put("LMType", lmType);
        root.put("ReadInterval", Integer.toString(vendor.getOptionFile().getTimeInterval()));
        root.put("ServerHost", server);
        root.put("Vendor", vendor.getVendor());
        root.put("Data", info);
    }

    /**
     * Writes the vendor XML after the default fields; readObject depends on that order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeUTF(BrokerXmlParser.toXML(vendor));
    }

    /**
     * Reads the default fields first and then the vendor XML, mirroring the order used by
     * writeObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final String xml = in.readUTF();
        vendor = (Vendor) BrokerXmlParser.fromXML(xml);
    }

}
