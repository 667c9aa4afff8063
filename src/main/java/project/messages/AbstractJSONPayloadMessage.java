/*
 * Builds JSON bodies for broker REST messages. toJSON writes the common header fields (broker ID,
 * message ID, offline flag, local and UTC send time, time zone) and then lets the subclass add its
 * payload through fulfillJSONPayload. asRestRequest serializes first, then asks the subclass for
 * the request for the versioned endpoint, and attaches the JSON as a UTF-8 body with a JSON
 * content type. Subclasses use the appendServerInfo helpers to describe a server port.
 */
package project.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;

import project.BROKER_MESSAGE_TYPE;
import project.logreader.TimeZoneUtils;
import project.network.HostSynonyms;

public abstract class AbstractJSONPayloadMessage extends AbstractMessage implements Serializable {
	private static final long serialVersionUID = 1547357351790129311L;
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public AbstractJSONPayloadMessage(BROKER_MESSAGE_TYPE type) {
		super(type);
	}

	public AbstractJSONPayloadMessage(BROKER_MESSAGE_TYPE type, Date date) {
		super(type, date);
	}

	public AbstractJSONPayloadMessage(Document doc) {
		super(doc);
	}

	protected AbstractJSONPayloadMessage(AbstractJSONPayloadMessage message) {
		super(message);
	}

	protected abstract void fulfillJSONPayload(ObjectNode parent);

	@Override
	protected abstract HttpEntityEnclosingRequestBase prepareRESTRequest(String endpoint);

	/**
	 * Adds a ServerInfo object and returns it so the caller can add more fields. Culture is the
	 * language plus an optional country: language de with country DE gives "de-DE", and a locale
	 * without a country gives only the language, such as "en". A null locale falls back to the JVM
	 * default.
	 */
	protected ObjectNode appendServerInfo(ObjectNode root, String lmType, String portProtocol, String host,
			String port, boolean watchLicense, Locale portLocale) {
		ObjectNode serverInfo = root.putObject("ServerInfo");
		serverInfo.put("Lm", portProtocol);
		if (lmType != null) {
			serverInfo.put("LmName", lmType);
		}
		serverInfo.put("Port", port);
		serverInfo.put("ServerHost", host);
		serverInfo.put("Timezone", getTimeZone());
		serverInfo.put("ReadLicFile", watchLicense);
		Locale locale = portLocale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String culture = locale.getLanguage();
		if (StringUtils.isNotBlank(locale.getCountry())) {
			culture += "-" + locale.getCountry();
		}
		serverInfo.put("Culture", culture);
		return serverInfo;
	}

	/**
	 * Does the same as the other overload, plus a HostSynonyms array resolved from info. When no
	 * synonyms are found the array holds the host itself, so it is never empty.
	 */
	protected void appendServerInfo(ObjectNode root, String lmType, String portProtocol, String host, String port,
			boolean watchLicense, Locale portLocale, String info) {
		ObjectNode serverInfo;
		serverInfo = appendServerInfo(root, lmType, portProtocol, host, port, watchLicense, portLocale);
		ArrayNode hostSynonyms = serverInfo.putArray("HostSynonyms");
		for (String synonym : HostSynonyms.getAllHostSynonyms(info)) {
			hostSynonyms.add(synonym);
		}
		if (hostSynonyms.isEmpty()) {
			hostSynonyms.add(host);
		}
	}

	@Override
	public HttpEntityEnclosingRequestBase asRestRequest(String url) {
		String json = toJSON();
		String endpoint = getEndpoint(url);
		HttpEntityEnclosingRequestBase request = prepareRESTRequest(endpoint);
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.setEntity(new StringEntity(json, "UTF-8"));
		return request;
	}

	protected String toJSON() {

		ObjectMapper mapper = new ObjectMapper();
		// The naming strategy applies to bean properties, not to keys put on an ObjectNode, so the
		// keys below are written exactly as given.
		mapper.setPropertyNamingStrategy(PropertyNamingStrategy.UPPER_CAMEL_CASE);

		ObjectNode obj = mapper.createObjectNode();
		obj.put("brokerId", getBrokerId());
		obj.put("MsgId", messageId);
		obj.put("Offline", offline);

		/**
		 * serverLocalTime within message
		 */
		obj.put("ServerLocalTime", toJSONFormat(date));
		// Writes the same instant twice: ServerLocalTime in the JVM default zone and ServerUtcTime
		// in GMT.
		obj.put("ServerUtcTime", toJSONFormat(date, GMT));
		/**
		 * Windows time zone ID preferably, Java time zone ID otherwise
		 */

		String tzID = TimeZone.getDefault().getID();
		String winID = TimeZoneUtils.INSTANCE.javaToWindowsID(tzID);

		// Uses the Windows ID when TimeZoneUtils has a mapping, otherwise the Java ID, the same
		// rule as getTimeZone.
		obj.put("Timezone", winID != null ? winID : tzID);
		// Header fields are written before the payload, so a subclass that reuses a key replaces
		// the header value.
		fulfillJSONPayload(obj);
		ObjectWriter objectWriter = mapper.writerWithDefaultPrettyPrinter();
		try {
			String json = objectWriter.writeValueAsString(obj);
			return json;
		} catch (JsonProcessingException e) {
			// A serialization failure is rethrown unchecked, so asRestRequest never builds a
			// request without a body.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the current time three ways: in the default zone, explicitly in the default zone, and
	 * in GMT. The first two lines match.
	 */
	public static void main(String[] args) {
		Date now = new Date();
		System.out.println(toJSONFormat(now));
		System.out.println(toJSONFormat(now, TimeZone.getDefault()));
		System.out.println(toJSONFormat(now, TimeZone.getTimeZone("GMT")));
	}

}
