/*
 * Wraps an AbstractMessage as a transport message with an optional destination receiver, and
 * delegates type, XML and REST conversion to the wrapped message. Java serialization writes the
 * wrapped message as an object. Reading also accepts an XML string and parses it back into a
 * message, so buffers holding either form load. The message type decides buffering, standby
 * suitability, legacy status and API version.
 */
package project;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;

import project.configXml.Receiver;
import project.messages.AbstractMessage;
import project.transport.IOLMMessage;

import tools.XMLAPIFactory;

public class BrokerMessage implements IOLMMessage, Cloneable, Serializable {

	private static final long serialVersionUID = -8989313141585121286L;
	private static final Logger _logger = LoggerFactory.getLogger(BrokerMessage.class);
	
	/**
	 * Transient so default serialization skips it; writeObject and readObject store it explicitly
	 * after the default fields.
	 */
	private transient AbstractMessage message;
	/**
	 * Null means the message may go to any receiver; see canBeSentTo.
	 */
	Receiver destinationReceiver = null;
	private boolean legacy;

	public BrokerMessage() {
	}

	public BrokerMessage(AbstractMessage msg) {
		this.message = msg;
	}

	public BROKER_MESSAGE_TYPE getMessageType() {
		return message.getType();
	}
	
	public AbstractMessage getMessage() {
		return message;
	}

	public void setMessage(AbstractMessage msg){
		message = msg;
	}
	
	@Override
	public BrokerMessage clone(){
		try {
			// super.clone shares the receiver reference, but the wrapped message gets its own
			// clone, so setOffline and setMessageId on the copy act on that clone.
			BrokerMessage result = (BrokerMessage) super.clone();
			result.message = message.clone();
			return result;
		} catch (CloneNotSupportedException ex) {
			throw new AssertionError();
		}
	}

	private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();

		// The stream must hold the default fields followed by exactly one object, matching the
		// order used in writeObject.
		Object msg = aInputStream.readObject();
		if (msg instanceof String) {
			// buffered message persisted as an XML string
			String strMessage = (String) msg;
			if (_logger.isDebugEnabled()) {
				_logger.debug("Parsing buffered XML: " + strMessage);
			}
			try {
				DocumentBuilder builder = XMLAPIFactory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(strMessage));
				Document doc = builder.parse(is);
				message = AbstractMessage.parse(doc);
			} catch (Exception ex) {
				// After a failed parse, message stays null and the error is only logged;
				// deserialization still completes.
				_logger.error("Could not deserialize String msg: " + strMessage + " into DOM message", ex);
			}
		} else if (msg instanceof AbstractMessage) {
			// buffered message persisted as a serialized object
			message = (AbstractMessage) msg;
		} else {
			// Any other object, including null, aborts deserialization.
			throw new IllegalStateException("Unknown persisted message type: " + msg);
		}
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();

		aOutputStream.writeObject(message);
	}

	@Deprecated
	public String asXMLString() {
		return BrokerMessage.getXMLString(new DOMSource(message.toXML()));
	}

	@Deprecated
	private static String getXMLString(Source source) {
		// The Level 3 serializer is used only when the source wraps a whole Document whose
		// implementation supports DOMImplementationLS; otherwise the Transformer path runs.
		if (source instanceof DOMSource) {
			Node node = ((DOMSource) source).getNode();
			if (node instanceof Document) {
				DOMImplementation implementation = ((Document) node).getImplementation();
				if (implementation instanceof DOMImplementationLS) {
					// DOM Level 3 serialization
					String xml = ((DOMImplementationLS) implementation).createLSSerializer().writeToString(node);
					return xml;
				}
			}
		}
		_logger.warn("For some reason we failed to serialize DOM to String with Level 3 method. Using Xalan XLS instead");
		StringWriter writer = new StringWriter();
		try {
			// fall back to a Transformer
			StreamResult result = new StreamResult(writer);
			Transformer transformer = XMLAPIFactory.newTransformer();
			transformer.transform(source, result);
		} catch (Exception ex) {
			// A transform failure is only logged, so the caller gets whatever was written so far,
			// possibly an empty string.
			_logger.error(ex.getMessage(), ex);
		}
		String xml = writer.toString().replace("\r\r\n", "\r\n"); // collapse doubled carriage returns
		return xml;
	}

	public void setDestinationReceiver(Receiver receiver) {
		this.destinationReceiver = receiver;
	}

	/**
	 * LogReader messages are considered legacy.
	 * @return true if this message is a LogReader message
	 */
	public boolean isLegacy() {
		// Derived from the message type on every call.
		return getMessageType() == BROKER_MESSAGE_TYPE.LogReader;
	}

	/**
	 *
	 * @return true if this message must be buffered
	 *
	 */
	public boolean mustBeBuffered(){return getMessageType().isToBuffer();}

	/**
	 * True if no destination receiver is set or it equals the given receiver.
	 * @param destinationReceiver receiver to check
	 * @return true if the message may be sent to the given receiver
	 */
	public boolean canBeSentTo(Receiver destinationReceiver){
		// Uses Receiver.equals, so an equal but distinct receiver also matches; a null argument
		// matches only when no receiver is set.
		return (this.destinationReceiver==null)||(this.destinationReceiver.equals(destinationReceiver));
	}

	public void setOffline(boolean offline) {
		this.message.setOffline(offline);
	}

	public void setMessageId(long msgId) {
		this.message.setMessageId(msgId);
	}

	public boolean isSuitableForStandby() {
		return getMessageType().forStandby();
	}

	@Override
	public String toXML() {
		return BrokerMessage.getXMLString(new DOMSource(message.toXML()));
	}

	@Override
	public HttpUriRequest asRestRequest(String destination) {
		return message.asRestRequest(destination);
	}

	@Override
	public int getAPIVersion() {
		// Read from the enum, so for example a TcpConnectionInfo message reports 2 and a LogReader
		// message reports 1.
		return message.getType().version();
	}

	@Override
	public String toString() {
		// Concatenates the Node returned by message.toXML() through its toString, not the
		// serialized XML text.
		return "BrokerMessage{" + "message=" + message.toXML() + ", destinationReceiver=" + destinationReceiver + '}';
	}

	
	
}
