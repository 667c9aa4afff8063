/*
 * Converts the plain-text status report of a license manager into the unified server XML for the
 * configured port. Each line is matched against a fixed set of labels. A "Feature Name" line opens
 * a new feature, and the lines after it fill that feature. A "Username" line opens a checkout
 * record under the current feature, and the next hostname and checkout-time lines complete it.
 * After all lines are read, each feature's reported in-use count is compared with its listed
 * checkout records, and the features are wrapped in a Server built from the port.
 */
package norveDex.vasto;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class VastoOutputParser implements CommandResultTransformer {
	private final static Logger logger = LoggerFactory.getLogger(VastoOutputParser.class);

	/**
	 * Used with matches() on a trimmed line, so a line counts only if it starts with one of these
	 * labels, followed by whitespace and a value; for example "Total Licenses in Use   3" gives
	 * group 1 "Total Licenses in Use" and group 2 "3".
	 */
	private final static Pattern linePattern = Pattern.compile("(lmgrd Status|lmgrd Version|Feature Name|Total Licenses Issued|Total Licenses in Use|Valid Until|Username|Client Hostname|Checkout Time)\\s+(.+)");
	/**
	 * Parsing is case-insensitive with English month names, so both "03-Jun-2021" and
	 * "03-JUN-2021" are accepted.
	 */
	private final static DateTimeFormatter format = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("dd-MMM-yyyy HH:mm:ss").toFormatter(Locale.ENGLISH); // "03-Jun-2021 08:00:00" local time

	private final Port port;

	public VastoOutputParser(Port port) {
		this.port = port;
	}

	@Override
	public String transform(String in) throws IOException {
		// StringTokenizer drops empty lines, and the trim on each line removes trailing carriage
		// returns.
		StringTokenizer tokenizer = new StringTokenizer(in, "\n");

		List<Feature> features = new ArrayList<>();
		// These two cursors carry state from one line to the next, so the input must list "Feature
		// Name" before that feature's totals and users, and "Username" before its hostname and
		// checkout time.
		Feature feature = null;
		User user = null;
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			Matcher matcher = linePattern.matcher(line.trim());
			if (!matcher.matches()) {
				continue;
			}
			String value = matcher.group(2).trim();
			switch (matcher.group(1)) {
			case "lmgrd Status":
				if (!"Running".equalsIgnoreCase(value)) {
					logger.warn("VastoLM on {} reports status {}", serverAndPort(), value);
				}
				break;
			case "lmgrd Version":
				logger.debug("VastoLM on {} is {}", serverAndPort(), value);
				break;
			case "Feature Name":
				feature = parseFeature(value);
				features.add(feature);
				// Clearing the user means hostname and time lines under the new feature never
				// update a user from the previous feature.
				user = null;
				break;
			case "Total Licenses Issued":
				// A value that is not an integer throws NumberFormatException out of transform.
				feature.setTotal(Integer.parseInt(value));
				break;
			case "Total Licenses in Use":
				feature.setInUse(Integer.parseInt(value));
				break;
			case "Valid Until":
				// When toUtc returns null, Objects.toString with a null default leaves the expiry
				// null rather than the text "null".
				feature.setExpDateUtc(Objects.toString(toUtc(value), null));
				break;
			case "Username":
				user = parseUser(value);
				feature.add(user);
				break;
			case "Client Hostname":
				user.setWorkstation(value);
				break;
			case "Checkout Time":
				// A time toUtc can't read leaves the user without a start time.
				Long start = toUtc(value);
				if (start != null) {
					user.setStartTimeUtc(start);
				}
				break;
			default:
				logger.debug("No handling for line: {}", matcher.group());
			}
		}
		int inUse = 0;
		for (Feature parsed : features) {
			// A feature with no "Username" lines may have no user list at all, which counts as
			// zero sessions.
			int sessions = parsed.getUsers() == null ? 0 : parsed.getUsers().size();
			if (sessions != parsed.getInUse()) {
				logger.warn("VastoLM reports {} license(s) of {} in use but lists {} checkout record(s)", parsed.getInUse(), parsed.getName(), sessions);
			}
			// The total adds up the reported counts, not the listed checkout records.
			inUse += parsed.getInUse();
		}
		logger.info("Parsed {} feature(s), {} license(s) in use from VastoLM on {}", features.size(), inUse, serverAndPort());

		Server server = Server.fromPort(port);
		server.setFeatures(features);
		return server.toXML();
	}

	private User parseUser(String name) {
		User user = new User();
		user.setName(name);
		// Each checkout record counts as exactly one license.
		user.setNumberOfLics(1);
		return user;
	}

	private Feature parseFeature(String name) {
		Feature feature = new Feature();
		feature.setName(name);
		feature.setLicenseType("Floating");
		feature.setVendor(port.getVendorNameOr("VASTO.Lab"));
		return feature;
	}

	private Long toUtc(String value) {
		// Strips a trailing "(Server time)" marker first; for example "03-Jun-2021 08:00:00
		// (Server time)" parses as local time, and TimeZoneTools then converts it to UTC
		// milliseconds.
		String timestamp = StringUtils.removeEnd(value, "(Server time)").trim();
		try {
			return TimeZoneTools.localTimeToUTCms(LocalDateTime.parse(timestamp, format));
		} catch (DateTimeParseException e) {
			logger.warn("Failed to parse VastoLM date '{}'. Reason: {}", timestamp, e.getMessage());
			return null;
		}
	}

	private String serverAndPort() {
		// Used only in log messages, as "server@port".
		return port.getServerName() + "@" + port.getPortAsNumber();
	}
}
