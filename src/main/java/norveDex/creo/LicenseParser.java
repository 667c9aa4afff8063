/*
 * Reads a tab-separated CREO license file into LicenseInfo records, one per data line. Comments
 * and blank lines are skipped, and malformed lines are logged. Read errors are logged and rethrown
 * so the caller can skip the file.
 */
package norveDex.creo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseParser {
	private static final Logger logger = LoggerFactory.getLogger(LicenseParser.class);

	public static List<LicenseInfo> parse(Path filePath) throws IOException {
		List<LicenseInfo> licenses = new ArrayList<>();

		try (Stream<String> lines = Files.lines(filePath)) {
			lines.forEach(line -> {
				// Only lines whose first character is # count as comments; an indented # line goes
				// on to the column check.
				if (line.startsWith("#") || line.trim().isEmpty()) {
					// Skip comment or empty lines
					return;
				}

				// Split by tab character to isolate fields
				String[] parts = line.split("\t");

				// Check if the line contains the expected number of elements
				if (parts.length >= 7) { // Make sure there are enough parts
					// Columns 1 and 2 are not used. String.split drops trailing empty fields, so a
					// line whose last columns are empty yields fewer than 7 parts and is rejected.
					String certificate = parts[0];   // Certificate Number
					String product = parts[3];       // Product Type
					String description = parts[4];   // Description
					String encodedQuantity = parts[5]; // Encoded Quantity
					String endDate = parts[6];       // License End Date

					LicenseInfo license = new LicenseInfo(certificate, product, description, encodedQuantity, endDate);
					licenses.add(license);
				} else {
					logger.warn("Ignored line in license file due to unexpected format (expected at least 7 parts, found {}): {}", parts.length, line);
				}
			});
		} catch (IOException e) {
			logger.error("Error reading the license file: {}", e.getMessage());
			throw e; // rethrow after logging
		}

		return licenses;
	}
}
