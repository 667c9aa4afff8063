/*
 * Builds, once, a lookup from Java time-zone IDs to Windows zone names by SAX-parsing
 * windowsZones.xml, then answers lookups from that map. The private constructor prefers the file
 * in the directory named by the broker.path system property and falls back to the copy bundled
 * beside this class. Parsing drives startElement, which fills the shared static map, so INSTANCE
 * must exist before javaToWindowsID can return anything.
 */
package project.logreader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tools.XMLAPIFactory;

public class TimeZoneUtils extends DefaultHandler {

	private static final Map<String, String> timeZoneMap = new HashMap<>();

	public static final TimeZoneUtils INSTANCE = new TimeZoneUtils();

	private TimeZoneUtils() {
		File file = new File(System.getProperty("broker.path"), "windowsZones.xml");
		try (InputStream is = file.exists() ? new BufferedInputStream(new FileInputStream(file))
				: this.getClass().getResourceAsStream("windowsZones.xml")) {
			SAXParser saxParser = XMLAPIFactory.newSAXParser();
			saxParser.parse(is, this);
		} catch (Exception e) {
			// Any read or parse failure escapes as an unchecked exception, so initialization of
			// the class fails.
			throw new RuntimeException(e);
		}
	}

	public String javaToWindowsID(String tzID) {
		// Returns null for an ID that no mapZone element listed.
		return timeZoneMap.get(tzID);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("mapZone".equals(qName)) {
			String type = attributes.getValue("type");
			// One type attribute may list several space-separated Java IDs, and each is mapped to
			// the same Windows name.
			String[] javaIDs = type.split(" ");
			String winID = attributes.getValue("other");
			for (String javaID : javaIDs) {
				if (timeZoneMap.containsKey(javaID)) {
					String oldWinID = timeZoneMap.get(javaID);
					// When an ID repeats, the longer Windows name wins: an existing 12-character
					// name beats a new 9-character one. winID is reassigned, so the kept name also
					// carries over to the later IDs of this element.
					if (oldWinID.length() > winID.length()) {
						winID = oldWinID;
					}
				}
				timeZoneMap.put(javaID, winID);
			}
		}
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		// Every external entity resolves to empty content, so a DTD reference in the XML is never
		// loaded.
		return new InputSource(new StringReader(""));
	}
}
