/*
 * Turns the raw text output of a FlexNet license manager into an ordered map of port attributes.
 * The status output is used when it is not blank, otherwise the license output is used. The lmutil
 * and lmgrd versions are read from that text. Vendor daemons come from the vendors configured on
 * the Port, or from every "NAME: UP vX" line when none are configured, and their ports come from
 * the license output. A value that cannot be found is left out of the map, never stored as null.
 */
package project.portattributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.configXml.Vendor;

public class FlexPortAttributeExtractor implements PortAttributeExtractor {

	private static final Logger logger = LoggerFactory.getLogger(FlexPortAttributeExtractor.class);
	/**
	 * Returned by extractVendorDaemonPort when no port can be parsed; callers compare against it
	 * to skip the Port attribute.
	 */
	static final int UNKNOWN_PORT = -1;

	// lmutil pre-versions: "lmutil v8.4"
	// FNP versions: "lmutil version v11.9.0.0"
	// FNP versions: "FlexNet Licensing (v11.16.4.0 build 247027 i86_n3)"
	private static final Pattern LMUTIL_VERSION_PATTERN =
			Pattern.compile("(?:lmutil|FlexNet Licensing)(?:\\s+(?:version\\s+)?)?v(\\d+\\.\\d+[.\\d]*)");

	// lmgrd version output contains "v<version>" in the "license server UP" line,
	// e.g. "license server UP (v11.9.0.0)" or "(v11.9.0.0 build 228231 x64_n6)"
	private static final Pattern LMGRD_VERSION_PATTERN =
			Pattern.compile("license server UP.*?v(\\d+\\.\\d+[.\\d]*)");

	// Vendor daemon status line, e.g. "CLMAdmin: UP v1.0.0"
	private static final Pattern VENDOR_DAEMON_PATTERN =
			Pattern.compile("^\\s*(?<daemon>\\S+):\\s+UP\\s+v(?<version>\\d+\\.\\d+[.\\d]*)", Pattern.MULTILINE);

	// Capture the port number inside the specific parentheses form: (.../<port> N)
	// e.g. "(@<host>/36884 3)" -> group(1) = "36884"
	private static final Pattern VENDOR_PORT_PATTERN = Pattern.compile("\\(\\S+/(?<port>\\d+)\\s+\\d+\\)");

	/**
	 * Vendor configuration that decides whether daemons are looked up by name or discovered from
	 * the status text.
	 */
	private final Port port;

	public FlexPortAttributeExtractor(Port port) {
		this.port = port;
	}

	@Override
	public Map<String, String> extract(String licenseOutput, String statusOutput) {
		// A null, empty or whitespace-only status output falls back to the license output, and
		// that fallback also becomes the text scanned for daemon versions.
		String output = StringUtils.isNotBlank(statusOutput) ? statusOutput : licenseOutput;
		// Insertion order is kept, so entries read LmutilVersion, LmgrdVersion, then vendor
		// entries in the order they were found.
		Map<String, String> attributes = new LinkedHashMap<>();

		// Extract lmutil version
		if (StringUtils.isNotBlank(output)) {
			String lmutilVersion = extractLmutilVersion(output);
			if (StringUtils.isNotBlank(lmutilVersion)) {
				attributes.put("LmutilVersion", lmutilVersion);
			}

			// Extract lmgrd version
			String lmgrdVersion = extractLmgrdVersion(output);
			if (StringUtils.isNotBlank(lmgrdVersion)) {
				attributes.put("LmgrdVersion", lmgrdVersion);
			}
		}

		// Extract vendor daemon info
		extractVendorDaemons(attributes, output, licenseOutput);

		logger.debug("Extracted port attributes: {}", attributes);
		return attributes;
	}

	/**
	 * Returns group 1 of the first match anywhere in the text, or null, which the caller treats as
	 * absent.
	 */
	String extractLmutilVersion(String output) {
		Matcher matcher = LMUTIL_VERSION_PATTERN.matcher(output);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	String extractLmgrdVersion(String output) {
		Matcher matcher = LMGRD_VERSION_PATTERN.matcher(output);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Extract vendor daemon versions from the status output and daemon ports
	 * from the license output.
	 * 
	 * When vendors are configured for the port, vendor name matching is used.
	 * When not configured, all vendor daemons found in the status output are included.
	 * 
	 * Example status line: "CLMAdmin: UP v1.0.0"
	 * Example license line: (@<host>/36884 3)
	 */
	void extractVendorDaemons(Map<String, String> attributes, String statusOutput, String licenseOutput) {
		// With configured vendors, only those names are reported, even if the status text lists
		// other daemons.
		if (port.hasVendors()) {
			for (Vendor vendor : port.getVendors()) {
				String vendorName = vendor.getVendor();
				String version = extractVendorVersion(vendorName, statusOutput);
				int vendorPort = extractVendorDaemonPort(vendorName, licenseOutput);
				if (StringUtils.isNotBlank(version)) {
					attributes.put("VendorDaemon." + vendorName + ".Version", version);
				}
				// UNKNOWN_PORT means no port was found, so no Port entry is written for this
				// vendor.
				if (vendorPort != UNKNOWN_PORT) {
					attributes.put("VendorDaemon." + vendorName + ".Port", String.valueOf(vendorPort));
				}
			}
		} else {
			// No vendors configured: extract all vendor daemons from status output
			if (StringUtils.isNotBlank(statusOutput)) {
				// MULTILINE lets "^" match at each line start; "  CLMAdmin: UP v1.0.0" gives the
				// key VendorDaemon.CLMAdmin.Version with value 1.0.0.
				Matcher matcher = VENDOR_DAEMON_PATTERN.matcher(statusOutput);
				while (matcher.find()) {
					String name = matcher.group("daemon");
					String version = matcher.group("version");
					int vendorPort = extractVendorDaemonPort(name, licenseOutput);
					if (StringUtils.isNotBlank(version)) {
						attributes.put("VendorDaemon." + name + ".Version", version);
					}
					if (vendorPort != UNKNOWN_PORT) {
						attributes.put("VendorDaemon." + name + ".Port", String.valueOf(vendorPort));
					}
				}
			}
		}
	}

	String extractVendorVersion(String vendorName, String output) {
		// Blank text returns null before any pattern is built.
		if (StringUtils.isBlank(output)) {
			return null;
		}
		// Pattern.quote makes the vendor name match literally, so characters such as "." or "+" in
		// it are not regex operators; the pattern is compiled on every call.
		Pattern pattern = Pattern.compile(
				Pattern.quote(vendorName) + ":\\s+UP\\s+v(\\d+\\.\\d+[.\\d]*)");
		Matcher matcher = pattern.matcher(output);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	int extractVendorDaemonPort(String vendorName, String licenseOutput) {
		if (StringUtils.isBlank(licenseOutput)) {
			return UNKNOWN_PORT;
		}
		Matcher portMatcher = VENDOR_PORT_PATTERN.matcher(licenseOutput);
		if (portMatcher.find()) {
			try {
				// The group holds only digits, so parsing fails only on values beyond int range,
				// such as 99999999999; that failure is logged and UNKNOWN_PORT is returned.
				return Integer.parseInt(portMatcher.group("port"));
			} catch (NumberFormatException e) {
				logger.debug("Failed to parse vendor daemon port: {}", portMatcher.group("port"));
			}
		}
		return UNKNOWN_PORT;
	}
}
