/*
 * Reports client connections captured on a license server port as a JSON body POSTed to
 * /ipConnection. The body holds the port, the host name and one ConnectionIpInfo entry per
 * captured packet, with IP, workstation and user name. A capture timestamp is added only for
 * packets that have one, formatted in UTC with milliseconds.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solderia.broker.flexlm.ipresolver.FLEXlmPacket;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.BROKER_MESSAGE_TYPE;

public class IPConnectionMessage extends AbstractJSONPayloadMessage implements Serializable {
  static final String CAPTURED_AT_UTC = "CapturedAtUtc";
  private static final String CAPTURED_AT_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  private int port;
  private String hostname;
  private List<FLEXlmPacket> captureInfo;

  public IPConnectionMessage() {
    super(BROKER_MESSAGE_TYPE.BrokerConnectionIps);
  }

  /**
   * Base state comes from this(), not from msg, and the packet list is shared rather than copied.
   */
  public IPConnectionMessage(IPConnectionMessage msg) {
    this();
    this.captureInfo = msg.captureInfo;
    this.hostname = msg.hostname;
    this.port = msg.port;
  }

  public IPConnectionMessage(List<FLEXlmPacket> info, String hostname, int port) {
    this();
    this.captureInfo = info;
    this.hostname = hostname;
    this.port = port;
  }

  @Override
  protected void fulfillJSONPayload(ObjectNode root) {
    root.put("Port", port);
    root.put("ServerHost", hostname);
    ArrayNode array = root.putArray("ConnectionIpInfo");
    // captureInfo must be non-null here; each packet becomes one array object, in list order.
    for (FLEXlmPacket info : captureInfo) {
      ObjectNode element = array.addObject();
      element.put("Ip", info.ip);
      element.put("WorkStation", info.workstation);
      element.put("UserName", info.user);
      if (info.hasCaptureTime()) {
        // Packets without a capture time simply omit the CapturedAtUtc field.
        element.put(CAPTURED_AT_UTC, toCapturedAtUtc(info.capturedAtEpochMillis));
      }
    }
  }

  /**
   * A new formatter is built on every call, so no SimpleDateFormat, a class that is not
   * thread-safe, is shared. The zone is forced to GMT so the output does not depend on the JVM
   * default; for example, epoch millis 0 gives "1970-01-01T00:00:00.000Z".
   */
  private static String toCapturedAtUtc(long epochMillis) {
    SimpleDateFormat format = new SimpleDateFormat(CAPTURED_AT_UTC_FORMAT);
    format.setTimeZone(GMT);
    return format.format(new Date(epochMillis));
  }

  @Override
  protected void fulfillXMLPayload(Element root, Element message, Document document) {
    // not implemented
  }

  @Override
  public AbstractMessage clone() {
    return new IPConnectionMessage(this);
  }

  @Override
  protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
    return new HttpPost(endpoint + "/ipConnection");
  }

  @Override
  public String toString() {
    return "IPConnectionMessage{"
      + "port="
      + port
      + ", hostname='"
      + hostname
      + '\''
      + ", captureInfo="
      + captureInfo
      + '}';
  }
}
