/*
 * Reads a CREO usage log line by line and turns it into license usage per certificate. The port's
 * license files are loaded first into licenseIdMap, keyed by certificate, so log entries can be
 * resolved to features. Grants open sessions in the inherited usage map and releases close them.
 * Denials are matched to a feature through its product name. When the report is built,
 * createFeature and get fill in each certificate's name, product name, seat count and expiry.
 */
package norveDex.creo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;

public class CREOLogReader extends AbstractSessionTrackingLogReader {
	private static final Logger logger = LoggerFactory.getLogger(CREOLogReader.class);
	/**
	 * Log timestamps are month/day/year with a 12-hour clock and an AM/PM marker.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss a", Locale.ENGLISH);
	/**
	 * Matches a quoted record whose message reads "<certificate>(<n>) <action> to|by
	 * <user>@<host>:<port>", capturing the certificate token, the action word, the user and the
	 * host, followed by two quoted fields.
	 */
	static final Pattern PATTERN = Pattern.compile(
		"\"(\\d+)\",\"(\\S+)\\(\\d+\\) (\\w+) (?:to|by) (\\S+)@([\\w.]+):\\d+\",\"([^\"]+)\",\"([^\"]+)\"");
	// Regex to parse denial entries in the log
	private static final Pattern DENIAL_PATTERN = Pattern.compile(
		"\"(\\d+)\",\"Request from (\\S+)@([\\w.]+):\\d+ denied: No more tokens available for license type \"\"([^\"]+)\"\"\",\"([^\"]+)\",\"([^\"]+)\"");
	// Map to hold certificate information parsed from the license file
	final Map<String, Feature> licenseIdMap = new HashMap<>();

	public CREOLogReader(String server, int port, LogFile logFileConfig) throws IOException {
		super(server, port, logFileConfig);

		// Load license information from the configured license files
		List<File> licenseFiles = logFileConfig.getParentPort().getLicenseFiles();
		// A failure in initializeSessions is only logged, so the reader is still constructed.
		loadLicenses(licenseFiles, licenseIdMap);
		try {
			initializeSessions();
		} catch (IOException e) {
			logger.error("An error occurred", e);

		}
	}

	/**
	 * Loads license information from the provided license files.
	 *
	 * @param licenseFiles List of license files to parse.
	 * @param featureIdMap Map to hold parsed feature information.
	 */
	void loadLicenses(List<File> licenseFiles, Map<String, Feature> featureIdMap) {
		// Each file is parsed on its own; an unreadable file is logged and skipped, and the
		// remaining files are still loaded.
		for (File licenseFile : licenseFiles) {
			try {
				List<LicenseInfo> licenseInfoList = LicenseParser.parse(licenseFile.toPath());
				for (LicenseInfo licenseInfo : licenseInfoList) {
					Feature feature = licenseInfo.toGeneric();
					// putIfAbsent keeps the first feature seen for a certificate, so when several
					// files repeat a certificate, the earlier file in the list wins.
					featureIdMap.putIfAbsent(feature.getAdditionalKey(), feature);
				}
			} catch (IOException | UncheckedIOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void parseLine(String line, Consumer<String> log) {
		// Both patterns are tried on every line. Any exception, such as a timestamp that does not
		// fit DATE_TIME_FORMAT, is logged and only that line is dropped.
		try {
			logger.debug("Parsing line: {}", line);

			// Check for successful check-out or check-in events
			runIfMatches(line, PATTERN, log, this::checkOutcheckIn);

			// Check for denials and handle them
			runIfMatches(line, DENIAL_PATTERN, log, this::handleDenial);
		} catch (Exception e) {
			logger.error("Error parsing line: {}", line, e);
		}
	}

	/**
	 * Generates a unique session ID based on the feature, user and workstation.
	 *
	 * @param feature     The certificate ID of the feature.
	 * @param user        The user associated with the session.
	 * @param workstation The workstation the user is logged in from.
	 * @return A unique session string ID.
	 */
	private String getSessionID(String feature, String user, String workstation) {
		// Example: certificate 123, user u and workstation ws give "123|u|ws"; the same user on
		// another workstation gets a separate session.
		return String.join("|", feature, user, workstation);
	}

	/**
	 * Attempts to find a matching feature based on the provided license type.
	 *
	 * @param licenseType The license type name, matched case-insensitively as a
	 *                    part of the features' product names.
	 * @return The matching Feature object or null if no match is found.
	 */
	private Feature findBestMatchingFeature(String licenseType) {
		// Returns the first feature whose product name contains the type, ignoring case. When
		// several match, HashMap iteration order decides which one is returned.
		return licenseIdMap.values().stream()
			.filter(feature -> feature.getProductName().toLowerCase().contains(licenseType.toLowerCase()))
			.findFirst()
			.orElse(null);
	}

	/**
	 * Handles successful check-out or check-in events based on the log entry.
	 *
	 * @param list The parsed log line components from the regex matcher.
	 * @return A log string indicating the result of the operation.
	 */
	private String checkOutcheckIn(List<String> list) {
		String licenseId = list.get(1);
		String action = list.get(2);
		String user = list.get(3);
		String workstation = list.get(4);
		LocalDateTime time = time(list.get(5));

		// Retrieve the feature information using the certificate ID
		Feature feature = licenseIdMap.get(licenseId);
		// Lines for certificates absent from the license files are dropped, since createFeature
		// later needs the certificate's entry in licenseIdMap.
		if (feature == null) {
			logger.error("Feature name not found for Certificate# {}, please make sure to configure corresponding license files.", licenseId);
			return null;
		}

		String sessionId = getSessionID(licenseId, user, workstation);

		// Handle different types of log actions
		switch (action) {
			case "granted":
				// Add a new usage entry if it doesn't already exist
				usage.computeIfAbsent(licenseId, k -> new HashMap<>());
				Map<String, Session> users = usage.get(licenseId);
				// A repeated grant for an open session returns null and adds nothing, so the
				// session keeps the start time of its first grant.
				if (users.containsKey(sessionId)) {
					logger.debug("Ignoring 'granted' action for already checked out session. SessionID: {}, User: {}, Workstation: {}, Certificate#: {}", sessionId, user, workstation, licenseId);
					return null;
				}
				users.putIfAbsent(sessionId, new Session(sessionId, user, workstation, licenseId, time));
				return take(user, workstation, time, licenseId);
			case "released":
				// Check if the session exists before attempting to check in
				if (usage.containsKey(licenseId) && usage.get(licenseId).containsKey(sessionId)) {
					// Only a release that matches an open session is checked in; any other release
					// is ignored.
					return checkIn(time, user, sessionId, licenseId);
				}
				logger.debug("Ignoring 'released' action for non-existent session. SessionID: {}, User: {}, Workstation: {}, Certificate#: {}", sessionId, user, workstation, licenseId);
				return null;
			default:
				logger.error("Unknown CREO log action: {}", action);
				return null;
		}
	}

	/**
	 * Handles denial log entries by identifying the associated feature and logging
	 * the denial.
	 *
	 * @param list The parsed log line components from the regex matcher.
	 * @return A log string indicating the denial event.
	 */
	private String handleDenial(List<String> list) {
		String user = list.get(1);
		String workstation = list.get(2);
		String featureName = list.get(3);
		LocalDateTime time = time(list.get(4));
		// Resolve the feature from the license type name
		Feature matchedFeature = findBestMatchingFeature(featureName);
		// Denials carry a license type, not a certificate, so they are recorded under the matched
		// feature's name. A denial with no match is dropped.
		if (matchedFeature == null) {
			logger.warn("Could not find matching feature for denial: {}", featureName);
			return null;
		}
		// Call the inherited deny method with resolved values
		return deny(user, workstation, time, matchedFeature.getName(), "denied");
	}

	/**
	 * Overrides method to create a Feature object based on total license usage.
	 *
	 * @param featureTotal A map entry containing the feature's total usage.
	 * @return A Feature object representing the license usage.
	 */
	@Override
	protected Feature createFeature(Map.Entry<String, Integer> featureTotal) {
		// Starts from the inherited totals for the certificate key and overlays the name, product
		// name and key from licenseIdMap.
		Feature feature = super.createFeature(featureTotal);
		String licenseId = featureTotal.getKey();
		Feature f = licenseIdMap.get(licenseId);
		feature.setName(f.getName());
		feature.setAdditionalKey(licenseId);
		feature.setProductName(f.getProductName());
		// A zero seat count or a missing expiry in the license file leaves the inherited value in
		// place.
		if (f.getTotal() != 0) {
			feature.setTotal(f.getTotal());
		}
		if (f.getExpDateUtc() != null) {
			feature.setExpDateUtc(f.getExpDateUtc());
		}
		return feature;
	}

	/**
	 * Retrieves the final parsed server and feature information.
	 *
	 * @return A Server object with all relevant license and feature information.
	 */
	@Override
	public Server get() {
		Server server = super.get();
		server.applyOveruseToTotals();
		return server;
	}

	/**
	 * Retrieves the session map for the given feature's additional key.
	 *
	 * @param feature The feature containing the additional key used for
	 *                identification.
	 * @return A map of session IDs to Session objects for the feature, or null if
	 *         not found.
	 */
	@Override
	protected Map<String, Session> getStringSessionMap(Feature feature) {
		// The lookup uses the additional key, which createFeature sets to the certificate, the
		// same key that checkOutcheckIn uses for usage.
		Map<String, Session> sessions = usage.get(feature.getAdditionalKey());
		return sessions;
	}

	/**
	 * Retrieves the log file associated with this reader.
	 *
	 * @return The File object representing the log file.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Parses a time string into a LocalDateTime object.
	 *
	 * @param s The date-time string from the log file.
	 * @return A LocalDateTime object representing the parsed time.
	 */
	private LocalDateTime time(String s) {
		// Throws DateTimeParseException on a malformed timestamp, which parseLine catches.
		return LocalDateTime.parse(s, DATE_TIME_FORMAT);
	}
}
