/*
 * Pairs a file produced by a command with that command's CommandResultMessage. In XML the nested
 * result writes its commandExecutionResult element, and then a temp_file element records the
 * file's absolute path and the command id as task_id. For REST the file is uploaded as a multipart
 * POST to /files, with commandId and brokerId as query parameters. The getters for id, server and
 * port read through the nested result, which therefore must be non-null when they are called.
 */
package project.messages;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import project.BROKER_MESSAGE_TYPE;

/**
 * Holder for a file produced by a command, sent together with the command result.
 */
public class FileFetchMessage extends AbstractMessage implements Serializable {

  private static final long serialVersionUID = -1690396412073332306L;
  private static final String TASK_ID = "task_id";
  private static final String TEMP_FILE = "temp_file";
  private static final String LOCATION = "location";

  private final CommandResultMessage commandResult;
  private final File file;

  public FileFetchMessage(
      File file,
      String server,
      String port,
      String commandId,
      String status,
      String message) {
    this(new CommandResultMessage(server, port, commandId, status, message), file);
  }

  public FileFetchMessage(
      CommandResultMessage commandResult,
      File file) {

    super(BROKER_MESSAGE_TYPE.FilePart);
    this.commandResult = commandResult;
    this.file = file;
  }

  /**
   * The copy shares the same File object but clones the nested command result; a null result stays
   * null.
   */
  public FileFetchMessage(final FileFetchMessage m) {
    super(m);
    this.file = m.file;
    this.commandResult = m.commandResult == null? null: m.commandResult.clone();
  }

  public FileFetchMessage(final Document document) {
    super(document);

    // The command result is parsed from the same document, so its commandExecutionResult element
    // must be present.
    commandResult = new CommandResultMessage(document);

    Node fileNode = getXMLNode(document, TEMP_FILE);
    // A missing location attribute leaves file null.
    file = getXMLAttributeNullableValue(fileNode, LOCATION, File::new);
  }

  @Override
  public void fulfillXMLPayload(final Element root, Element message, final Document document) {

    // Writes the command result under message first; temp_file follows it.
    commandResult.fulfillXMLPayload(root, message, document);

    Element temp_file = document.createElement(TEMP_FILE);
    // file must be non-null here, because its absolute path is read.
    temp_file.setAttribute(LOCATION, file.getAbsolutePath());
    temp_file.setAttribute(TASK_ID, commandResult.commandId);

    // temp_file goes under the first MESSAGE element found in the whole document, which is not
    // necessarily the message element passed in.
    document.getElementsByTagName("MESSAGE").item(0).appendChild(temp_file);
  }

  public File getFile() {
    return file;
  }

  public String getCommandId() {
    return commandResult.commandId;
  }

  public String getServer() {
    return commandResult.server;
  }

  public String getPort() {
    return commandResult.port;
  }

  @Override
  public AbstractMessage clone() {
    return new FileFetchMessage(this);
  }

  @Override
  protected HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint) {
    try {
      URI uri = new URIBuilder(endpoint + "/files")
          .setParameter("commandId", commandResult.commandId)
          .setParameter("brokerId", getBrokerId())
          .build();
      // The file travels as a single form part named "files".
      FormBodyPart bodyPart = FormBodyPartBuilder.create().setBody(new FileBody(file)).setName("files").build();
      HttpEntity entity = MultipartEntityBuilder.create().addPart(bodyPart).build();
      HttpPost request = new HttpPost(uri);
      request.setEntity(entity);
      return request;
    } catch (URISyntaxException e) {
      // A malformed endpoint surfaces as an unchecked exception that wraps the URISyntaxException.
      throw new RuntimeException(e);
    }
  }
}
