/*
 * Follows a ProSim license server log line by line and keeps the per-feature session tables in
 * step with checkouts and releases. A TakeLicense line or a GetLicenseData line opens a three-line
 * block: parseLine keeps the parsed values in a Context, skips the next line and consumes the
 * third. That third line holds either the session id in braces or Base64 license XML. Decoded
 * licenses fill featureMap and the inherited totals and usage maps, which createFeature later
 * reads. ReleaseAccess lines go to checkIn, which uses sessionFeature to find the feature a
 * session id belonged to.
 */
package norveDex.prosim;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;

public class ProSimLogReader extends AbstractSessionTrackingLogReader {

	private static final Logger logger = LoggerFactory.getLogger(ProSimLogReader.class);
	
	/**
	 * Parses the bracketed timestamps with a 12-hour clock (h) and an AM/PM marker (a), matching
	 * the [APM]{2} part of the patterns.
	 */
	private final static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
	
	/**
	 * Groups: 1 timestamp, 2 client id, 3 user, 4 workstation, 5 feature name; the last three are
	 * runs of word characters.
	 */
	final static Pattern CHECK_OUT_PATTERN = Pattern.compile("\\[(\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2} [APM]{2})\\] Client \\{([A-Z0-9-]+)\\} sent a command : TakeLicense (\\w+)@(\\w+) (\\w+)");
	/**
	 * Groups: 1 timestamp, 2 client id, 3 the session id being released.
	 */
	final static Pattern CHECK_IN_PATTERN = Pattern.compile("\\[(\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2} [APM]{2})\\] Client \\{([A-Z0-9-]+)\\} sent a command : ReleaseAccess \\{([A-Z0-9-]+)\\}");
	final static Pattern GetLicenseData_PATTERN = Pattern.compile("\\[(\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2} [APM]{2})\\] Client \\{([A-Z0-9-]+)\\} sent a command : GetLicenseData (\\w+)");

	/**
	 * Maps a license code to its decoded license; decodeAndStoreLicenseData fills it and
	 * createFeature reads it.
	 */
	Map<String, ProSimLicense> featureMap = new HashMap<>();
	/**
	 * Maps a session id to a feature name; an entry is added when a checkout's third line is read
	 * and removed on every matching check-in.
	 */
	Map<String, String> sessionFeature = new HashMap<>();
	
	/*
	 * State carried across a multi-line command block: the line after the
	 * command is skipped and the third line holds the session id or the
	 * Base64 encoded license data.
	 */
	private static class Context {
		boolean process3rdline = false;
		boolean process3rdLineForLicense = false;
		boolean skip2ndLine = false;
		String featureName = "";
		String username = "";
		String workstation = "";
		/**
		 * Overwritten with the logged timestamp for checkouts.
		 */
		LocalDateTime time = LocalDateTime.now();
	}
	
	/**
	 * Null whenever no three-line block is pending; any new matching command replaces it.
	 */
	private Context context = null;

	public ProSimLogReader(String server, int port, LogFile logFileConfig) {
		super(server, port, logFileConfig);
		vendor = logFileConfig.getParentPort().getVendorNameOr("ProSim");
		// If initializeSessions fails with IOException, the error is only logged and the reader is
		// still built.
		try {
			initializeSessions();
		} catch (IOException e) {
			logger.error("An error occurred", e);
		}
	}
	
	private void decodeAndStoreLicenseData(String encodedValue) {
        // Malformed Base64 throws IllegalArgumentException, which the catch below does not cover.
        // The bytes become text in the platform default charset.
        byte[] decodedBytes = Base64.getDecoder().decode(encodedValue);
        String xmlContent = new String(decodedBytes);
        
        try {
            JAXBContext context = JAXBContext.newInstance(ProSimLicense.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            StringReader reader = new StringReader(xmlContent);
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // DTD and external entity support are switched off before the stream reader is
            // created, so none in the decoded text are processed.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
            ProSimLicense license = (ProSimLicense) unmarshaller.unmarshal(xmlReader);
            // putIfAbsent keeps any sessions already tracked for this code, while totals and
            // featureMap take the newest data for the same code.
            this.usage.putIfAbsent(license.getProtection().getLicensecode(), new HashMap<String, Session>());
            this.totals.put(license.getProtection().getLicensecode(), license.getProtection().getMaxusers());
            this.featureMap.put(license.getProtection().getLicensecode(), license); 
        } catch (JAXBException | XMLStreamException e) {
            logger.error("Error decoding and storing license data", e);
        }
	}

	
	@Override
	public void parseLine(String line, Consumer<String> log) {
		// Second line of a block: dropped whatever it holds.
		if (context != null && context.skip2ndLine) {
			context.skip2ndLine = false;
			return;
		}
		if (context != null && context.process3rdline) {
			String trimmed = line.trim();
			// Drops the first and last characters of the trimmed line, so {ABC-1} yields ABC-1; a
			// trimmed line shorter than two characters makes substring throw.
			String sessionId = trimmed
					.substring(1, trimmed.length() - 1);
			usage.putIfAbsent(context.featureName, new HashMap<String, Session>());
			sessionFeature.put(sessionId, context.featureName);
			Map<String, Session> users = usage.get(context.featureName);
			users.put(sessionId, new Session(sessionId, context.username, context.workstation, context.featureName, context.time));
			String logLine = take(context.username, context.workstation, context.time, context.featureName);
			if (logLine != null) {
				log.accept(logLine);
			}
			// Clearing context ends the block, so the same third line is still checked below as a
			// possible ReleaseAccess or GetLicenseData line.
			context = null;
		} else {
			var matcher  = CHECK_OUT_PATTERN.matcher(line);
			if (matcher.matches()) {
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Port: %s parsing line: %s", port, line));
				}
				ArrayList<String> components = new ArrayList<>();
				for (int i = 1; i <= matcher.groupCount(); i++) {
					String component = matcher.group(i);
					components.add(component);
				}
				context = new Context();
				context.time = time(components.get(0));
				// Index 1 holds the client id; the user, workstation and feature follow at indices
				// 2, 3 and 4.
				context.username = components.get(2);
				context.workstation = components.get(3);
				context.featureName = components.get(4);
				context.skip2ndLine = true;
				context.process3rdline = true;
			}
		}
		// Runs on every line that was not skipped, including a checkout's third line.
		runIfMatches(line, CHECK_IN_PATTERN, log, this::checkIn);
		if (context != null && context.process3rdLineForLicense) {
			// On the third line of a GetLicenseData block, the whole trimmed line is decoded as
			// Base64.
			decodeAndStoreLicenseData(line.trim());
			context.process3rdLineForLicense = false;
			context = null;
		} else {
			Matcher match  = GetLicenseData_PATTERN.matcher(line);
			if (match.matches()) {
				context = new Context();
				context.skip2ndLine = true;
				context.process3rdLineForLicense = true;
			}
		}
	}

	@Override
	protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
		String featureId = featureTotal.getKey();
		ProSimLicense license = featureMap.get(featureId);
		if (license == null) {
			logger.error("No license found for feature: {}", featureId);
			return null;
		}
		return license.toFeature(vendor);
	}
	
	private String checkIn(List<String> list) {
		// Reads the timestamp at index 0 and the session id at index 2, matching groups 1 and 3 of
		// CHECK_IN_PATTERN.
		LocalDateTime time = time(list.get(0));
		String sessionId =list.get(2);
		String featureId = sessionFeature.get(sessionId);
		Map<String, Session> sessions = usage.get(featureId);
		Session removed = null;
		// The mapping is dropped even when no session is found, so a second release of the same id
		// gets a null feature id.
		sessionFeature.remove(sessionId);
		if (sessions != null) {			
			removed  = sessions.remove(sessionId);
			if (removed == null) {
				logger.warn(String.format("No session found for %s", sessionId));
			} else {
				releasedSession(sessionId, removed);
			}
		} else {
			logger.warn(String.format("No sessions tracked for %s yet", sessionId));
		}
		// Returns an empty string, not null, when nothing was released.
		if (removed == null) {
			return "";
		}
		return release(removed.user, removed.workstation, time, featureId);
	}
	
	private LocalDateTime time(String s) {
		return LocalDateTime.parse(s, DATE_TIME_FORMAT);
	}
	
}
