/*
 * Carries the outcome of one broker command (server, port, command id, status and message text)
 * and renders it either as an XML commandExecutionResult element or as a JSON body sent by HTTP
 * PATCH to the endpoint's /commands path. The XML form carries all five values as attributes. The
 * JSON form carries only commandId, status and message, so server and port travel only in XML. The
 * Document constructor reads back exactly the attributes that fulfillXMLPayload writes.
 */
package project.messages;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;

public class CommandResultMessage extends AbstractJSONPayloadMessage implements Serializable {
  private static final long serialVersionUID = 48765431138445205L;

  final String server;
  final String port;
  final String commandId;
  final String status;
  final String message;

  public CommandResultMessage(String server, String port, String commandId, String status, String message) {
    super(BROKER_MESSAGE_TYPE.BrokerCommandExecutionResult);

    this.server = server;
    this.port = port;
    this.commandId = commandId;
    this.status = status;
    this.message = message;
  }

  /**
   * Used by clone(); all fields are immutable strings, so sharing them with the source gives an
   * independent copy.
   */
  protected CommandResultMessage(CommandResultMessage m) {
    super(m);

    server = m.server;
    port = m.port;
    commandId = m.commandId;
    status = m.status;
    message = m.message;
  }

  public CommandResultMessage(final Document document) {
    super(document);

    // The element must be present, and each attribute is read under the same name
    // fulfillXMLPayload gives it.
    Node result = getXMLNode(document, "commandExecutionResult");

    this.server = getXMLAttributeValue(result, "server");
    this.port = getXMLAttributeValue(result, "port");
    this.commandId = getXMLAttributeValue(result, "commandId");
    this.status = getXMLAttributeValue(result, "status");
    this.message = getXMLAttributeValue(result, "message");
  }

  @Override
  public void fulfillXMLPayload(final Element root, Element message, final Document document) {

    Element n = document.createElement("commandExecutionResult");
    n.setAttribute("server", server);
    n.setAttribute("port", port);
    n.setAttribute("commandId", commandId);
    n.setAttribute("status", status);
    // this.message is needed because the parameter named message shadows the field and refers to
    // the parent element.
    n.setAttribute("message", this.message);

    message.appendChild(n);
  }

  @Override
  public CommandResultMessage clone() {
    return new CommandResultMessage(this);
  }

  @Override
  protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
    return new HttpPatch(endpoint + "/commands");
  }

  @Override
  protected void fulfillJSONPayload(ObjectNode root) {
    root.put("commandId", commandId);
    root.put("message", message);
    root.put("status", status);
  }

  @Override
  public String toJSON() {
    return super.toJSON();
  }
}
