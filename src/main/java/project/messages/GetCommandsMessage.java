/*
 * Asks for the pending broker commands of one server host. For REST it sends a GET to /commands
 * with host and brokerId as query parameters. In XML it writes a server_info element with the
 * host, the time zone and the host synonyms. Reading the XML back restores only the host.
 */
package project.messages;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;
import project.network.HostSynonyms;

public class GetCommandsMessage extends AbstractMessage implements Serializable {
  private static final long serialVersionUID = 2670668062312813949L;

  private final String serverhost;

  public GetCommandsMessage(String serverhost) {
    super(BROKER_MESSAGE_TYPE.GetBrokerCommands);
    this.serverhost = serverhost;
  }

  private GetCommandsMessage(GetCommandsMessage message) {
    super(message);
    this.serverhost = message.serverhost;
  }

  GetCommandsMessage(Document document) {
    super(document);

    Node serverInfo = getXMLNode(document, "server_info");
    serverhost = getXMLAttributeValue(serverInfo, "server");
  }

  @Override
  public void fulfillXMLPayload(final Element root, Element message, final Document document) {
    Element server_info = document.createElement("server_info");
    server_info.setAttribute("server", serverhost);
    String tz = getTimeZone();
    server_info.setAttribute("timezone", tz);

    // The synonyms are derived from the single host name through HostSynonyms and written
    // comma-separated.
    Collection<String> hostSynonyms = HostSynonyms.addMatchedHostnames(Collections.singletonList(serverhost));
    server_info.setAttribute("host_synonyms", StringUtils.join(hostSynonyms.iterator(), ","));
    // server_info is appended to root here, not to the message element as the other messages in
    // this package do.
    root.appendChild(server_info);
  }

  @Override
  public GetCommandsMessage clone() {
    return new GetCommandsMessage(this);
  }

  @Override
  protected HttpUriRequest prepareRESTRequest(String endpoint) {
    try {
      URI uri = new URIBuilder(endpoint + "/commands")
          .setParameter("host", serverhost)
          .setParameter("brokerId", getBrokerId())
          .build();
      return new HttpGet(uri);
    } catch (URISyntaxException e) {
      // A malformed endpoint or host value turns the URISyntaxException into an unchecked
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
