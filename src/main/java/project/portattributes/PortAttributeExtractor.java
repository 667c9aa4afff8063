/*
 * Contract for turning a port's raw license and status text into named attribute strings.
 */
package project.portattributes;

import java.util.Map;

public interface PortAttributeExtractor {
	/**
	 * Extract port attributes from license data and status data outputs.
	 * 
	 * @param licenseOutput raw license data output
	 * @param statusOutput raw status output
	 * @return map of attribute names to values
	 */
	Map<String, String> extract(String licenseOutput, String statusOutput);
}
