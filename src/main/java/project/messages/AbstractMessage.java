/*
 * Base class for broker messages. It holds the message type, the send date, an offline flag and a
 * message ID, and converts them to and from XML and into REST requests. toXML builds a ULM root
 * with a MESSAGE element carrying those attributes, then calls fulfillXMLPayload for the subclass
 * content. The Document constructor and parse read the same attributes back, and parse leaves the
 * choice of subclass to MessageTypeMapper. getEndpoint derives the versioned broker URL that
 * subclasses turn into a request in prepareRESTRequest.
 */
package project.messages;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import project.BROKER_MESSAGE_TYPE;
import project.configXml.ConfigFile;
import project.logreader.TimeZoneUtils;

public abstract class AbstractMessage implements Cloneable, Serializable {
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	protected static final Logger logger = LoggerFactory.getLogger("OLM-Message");
	private static final long serialVersionUID = -1841280224027054215L;

	public static final String XML_DATETIME_FORMAT = "yyyy-MM-dd_HH:mm:ss";
	public static final String CDATA_PREFIX = "<![CDATA[";
	public static final String CDATA_SUFFIX = "]]>";

	protected final BROKER_MESSAGE_TYPE type;
	protected final Date date;
	protected boolean offline = false;
	/**
	 * The default "-1" also replaces a blank msg_id when reading XML, so toXML writes msg_id
	 * whenever it holds a non-blank value.
	 */
	protected String messageId = "-1";

	public AbstractMessage(BROKER_MESSAGE_TYPE type) {
		this.type = type;
		this.date = new Date();
	}

	public AbstractMessage(BROKER_MESSAGE_TYPE type, Date date) {
		this.type = type;
		this.date = date;
	}

	/**
	 * Copy constructor for clone implementations. The Date instance is shared, not copied.
	 */
	protected AbstractMessage(AbstractMessage message) {
		this.type = message.type;
		this.date = message.date;
		this.offline = message.offline;
		this.messageId = message.messageId;
	}

	protected AbstractMessage(Document doc) {
		// Reads the first MESSAGE element. A blank type or time yields null, and an unparsable
		// time is logged and yields null. A missing offline attribute is passed to
		// Boolean.parseBoolean as null, which gives false.
		Node msgTag = getXMLNode(doc, "MESSAGE");
		this.type = getXMLAttributeNullableValue(msgTag, "type", BROKER_MESSAGE_TYPE::valueOf);
		this.date = getXMLAttributeNullableValue(msgTag, "server_local_time", this::parseXMLTime);
		this.offline = getXMLAttributeValue(msgTag, "offline", Boolean::parseBoolean);
		this.messageId = getXMLAttributeValue(msgTag, "msg_id");
		if (StringUtils.isBlank(messageId)) {
			messageId = "-1";
		}
	}

	/**
	 * Creates a new SimpleDateFormat on each call, because instances are not thread-safe. It reads
	 * in the JVM default zone, the same zone setXmlTime writes in.
	 */
	Date parseXMLTime(String s) {
		try {
			return new SimpleDateFormat(XML_DATETIME_FORMAT).parse(s);
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reads only the type, then MessageTypeMapper builds the concrete message from the whole
	 * document.
	 */
	public static AbstractMessage parse(Document doc) {
		Node msgTag = getXMLNode(doc, "MESSAGE");
		BROKER_MESSAGE_TYPE type = getXMLAttributeNullableValue(msgTag, "type", BROKER_MESSAGE_TYPE::valueOf);
		return MessageTypeMapper.createMessage(type, doc);
	}

	/**
	 * A blank or missing attribute yields null without calling parseFunction.
	 */
	protected static <T> T getXMLAttributeNullableValue(Node msgTag, String attribute, Function<String, T> parseFunction) {
		String value = getAttribute(msgTag, attribute);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return parseFunction.apply(value);
	}

	/**
	 * Unlike the nullable variant, this passes null to parseFunction for a missing attribute, so
	 * the function must accept null.
	 */
	protected static <T> T getXMLAttributeValue(Node msgTag, String attribute, Function<String, T> parseFunction) {
		return parseFunction.apply(getAttribute(msgTag, attribute));
	}

	protected static String getXMLAttributeValue(Node msgTag, String attribute) {
		return getAttribute(msgTag, attribute);
	}

	/**
	 * Returns null when the attribute is absent, which lets callers tell an absent attribute from
	 * an empty one.
	 */
	protected static String getAttribute(Node msgTag, String attribute) {
		NamedNodeMap msgAttributes = msgTag.getAttributes();
		Node attributeNode = msgAttributes.getNamedItem(attribute);
		if (attributeNode == null) {
			return null;
		}
		return attributeNode.getTextContent();
	}

	protected static Node getXMLNode(Document doc, String tag) {
		NodeList msgTags = doc.getElementsByTagName(tag);
		// Returns null when the tag does not occur in the document.
		return msgTags.item(0);
	}

	public BROKER_MESSAGE_TYPE getType() {
		return type;
	}

	protected void setXmlTime(Element e) {
		setXmlTime(e, date);
	}

	protected void setXmlTime(Element e, Date date) {
		setXmlTime(e, date, "server_local_time");
	}

	/**
	 * Writes the date in the JVM default zone as yyyy-MM-dd_HH:mm:ss, the layout that parseXMLTime
	 * reads back.
	 */
	protected void setXmlTime(Element e, Date date, String tag) {
		e.setAttribute(tag, new SimpleDateFormat(XML_DATETIME_FORMAT).format(date));
	}

	protected void setXmlType(Element n) {
		n.setAttribute("type", type.name());
	}

	public String getTimeZone() {
		String tzID = TimeZone.getDefault().getID();
		String winID = TimeZoneUtils.INSTANCE.javaToWindowsID(tzID);
		return winID != null ? winID : tzID;
	}

	public String getBrokerId() {
		return ConfigFile.Instance().getBrokerId();
	}

	/**
	 * Returns null when no DocumentBuilder can be configured, because the exception is only
	 * logged.
	 */
	public Document toXML() {
		Document document = null;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = db.newDocument();
			Element root = document.createElement("ULM");
			document.appendChild(root);
			Element msg = document.createElement("MESSAGE");
			setXmlType(msg);
			setXmlTime(msg);
			if (StringUtils.isNotBlank(messageId)) {
				msg.setAttribute("msg_id", messageId);
			}
			// offline is written only when true, and the Document constructor treats its absence
			// as false.
			if (offline) {
				msg.setAttribute("offline", "true");
			}
			root.appendChild(msg);
			// The subclass adds its content after MESSAGE is attached. It receives the root,
			// MESSAGE and the document so it can create nodes.
			fulfillXMLPayload(root, msg, document);
			document.getDocumentElement().normalize();
		} catch (ParserConfigurationException e) {
			logger.error("Error building XML ", e);
		}
		return document;
	}

	protected abstract void fulfillXMLPayload(Element root, Element msg, Document doc);

	/**
	 * Inverse of appendCDATA: it URL-decodes first and then strips the markers.
	 */
	static String unwrapUrlCdataEncoding(String textContent) {
		String decoded = textContent;
		try {
			decoded = URLDecoder.decode(textContent, "UTF-8");
			decoded = unwrapCDATA(decoded);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		return decoded;
	}

	/**
	 * Each marker is removed independently, so text with only one of them loses just that one.
	 */
	static String unwrapCDATA(String decoded) {
		if (decoded.startsWith(CDATA_PREFIX)) {
			decoded = decoded.substring(CDATA_PREFIX.length());
		}
		if (decoded.endsWith(CDATA_SUFFIX)) {
			decoded = decoded.substring(0, decoded.length() - CDATA_SUFFIX.length());
		}
		return decoded;
	}

	/**
	 * The markers are added as plain text and then URL-encoded. For example, "ab c" is stored as
	 * "%3C%21%5BCDATA%5Bab+c%5D%5D%3E", so the element text holds no characters that XML must
	 * escape.
	 */
	static void appendCDATA(String data, Element tag) {
		data = CDATA_PREFIX + data + CDATA_SUFFIX;
		try {
			data = URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		tag.setTextContent(data);
	}

	@Override
	public abstract AbstractMessage clone();

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setMessageId(long msgId) {
		this.messageId = String.valueOf(msgId);
	}

	/**
	 * The base request has no body. AbstractJSONPayloadMessage overrides this method to attach
	 * JSON.
	 */
	public HttpUriRequest asRestRequest(String url) {
		String endpoint = getEndpoint(url);
		return prepareRESTRequest(endpoint);
	}

	/**
	 * Returns date formatted as 2019-07-03T11:40:11.580 yyyy-MM-dd'T'HH:mm:ss.SSS
	 */
	public static String toJSONFormat(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(JSON_DATE_FORMAT);
		return format.format(date);
	}

	/**
	 * Sets the zone on the formatter, so the same Date renders differently in each zone.
	 */
	public static String toJSONFormat(Date date, TimeZone tz) {
		SimpleDateFormat format = new SimpleDateFormat(JSON_DATE_FORMAT);
		format.setTimeZone(tz);
		return format.format(date);

	}

	public String getEndpoint(String urlString) {
		try {
			URL url = new URL(urlString);
			StringBuilder sb = new StringBuilder();
			StringBuilder endpoint = sb.append(url.getProtocol()).append("://").append(url.getHost()).append(':')
					.append(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			if(StringUtils.isNotBlank(url.getPath())) {
				endpoint.append(StringUtils.removeEnd(url.getPath(), "/"));
			}
			return endpoint.append("/api/v").append(type.version()).append("/broker").toString();	
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract HttpUriRequest prepareRESTRequest(String endpoint);
}
