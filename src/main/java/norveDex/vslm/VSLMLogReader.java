/*
 * Turns single lines of the license manager's log into take, release or deny events, built with
 * the base class helpers and passed to the given consumer. Each line supplies a bracketed
 * timestamp, a brace block with pid, user and host, and a product name taken from the text after
 * that block in one of several formats. Only lines mentioning a client are considered, and each
 * line's failures are logged without stopping the caller.
 */
package norveDex.vslm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

public class VSLMLogReader extends AbstractTransformerLogReader {
	private final static Logger logger = LoggerFactory.getLogger(VSLMLogReader.class);
	
	/**
	 * An example value is "01/13/21 10:30:00.000" in local time.
	 */
	private final static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss.SSS"); // "01/13/21 10:30:00.000" local time
 
	public VSLMLogReader(String server, int port, LogFile logFileConfig)
	{
		super(server, port, logFileConfig);
		// The vendor is set after super returns, taken from the parent port with a fallback name.
		vendor = logFileConfig.getParentPort().getVendorNameOr("Kistler");
	}

	@Override
	public void parseLine(String line, Consumer<String> log) {
		if (StringUtils.isNotBlank(line)) {
			try {
				// [04/18/25 08:23:46.408] [#14600]: (5EC0356C8D6) TAKE vision 1 by client {15449 user2 host2}
				int dateEndIndex = line.indexOf(']');
				// For example "[04/18/25 08:23:46.408] ..." yields "04/18/25 08:23:46.408". The
				// date is parsed before the relevance check, so any nonblank line without this
				// prefix goes to the catch block.
				String dateString = line.substring(1, dateEndIndex); // skip first [
				LocalDateTime date = LocalDateTime.parse(dateString, DATE_TIME_FORMAT);
				String user = null;
				String computer = null;
				String product = null;
	
				if (!(line.contains(" by client") || line.contains("Checkout refused for client"))) {
					return;
				}
	
				int startIndex = line.indexOf('{') + 1; // skip {
				int endIndex = line.indexOf('}');

				String[] clientDetails = line.substring(startIndex, endIndex).split(" ");
				// Example client details: {15449 user2 host2}
				user = clientDetails[1];
				computer = clientDetails[2];
	
				// Product name starts at endIndex+3
				if (endIndex + 3 >= line.length()) {
					logger.debug("Skipping VSLM log line - product name not found after client details. Line: {}", line);
					return;
				}
				product = line.substring(endIndex + 3).trim();
	
				// Handle different message formats:
				// 1. Standard format: CHECKOUT "Section Image" 105 (until ...)
				// 2. IMLib format: 1 Section Image 1 (borrowed until ...) [ConcurrencyManager: imlicensemgr]: BORROW ::: "Section Image"
				// 3. Checkout refused format: Checkout refused for client <pid> <username> <hostname> <product>
				if (line.contains("Checkout refused for client")) {
					// Extract product name after the last space
					product = product.substring(product.lastIndexOf(' ') + 1);
				} else {
					// Try to extract product name from different formats
					int productEndIndex = product.indexOf(" (until ");
					if (productEndIndex == -1) {
						productEndIndex = product.indexOf(" (borrowed until ");
					}
					
					if (productEndIndex != -1) {
						// Standard or borrowed format: extract everything before " (until" or " (borrowed until"
						product = product.substring(0, productEndIndex).trim();
					} else {
						// IMLib format: extract product name after ': ' and before end of line
						int colonIndex = product.lastIndexOf(": ");
						if (colonIndex != -1) {
							// Otherwise, the text after the last ": " is kept.
							product = product.substring(colonIndex + 1).trim();
						}
					}
				}
	
				if (!product.isEmpty()) {
					// The action keywords are searched for anywhere in the whole line, and take is
					// tested first, then release, then deny.
					if (line.contains("CHECKOUT") || line.contains("BORROW")) {
						log.accept(take(user, computer, date, product));
					} else if (line.contains("CHECKIN") || line.contains("RETURN")) {
						log.accept(release(user, computer, date, product));
					} else if (line.contains("Checkout refused for client")) {
						log.accept(deny(user, computer, date, product));
					} else {
						logger.error("Unknown VSLM log Event in line:\n" + line);
					}
				} else {
					// Only log an error if we expected this line to have a product name
					if (line.contains("CHECKOUT") || line.contains("BORROW") || line.contains("CHECKIN") || line.contains("RETURN") || line.contains("Checkout refused for client")) {
						logger.error("Failed to extract product name from relevant action line: {}", line);
					} else {
						// Informational log, product name not expected here
						logger.debug("Skipping VSLM log line - product name not found. Line: {}", line);
					}
				}
			} catch (Exception e) {
				// Log more context regarding the line being processed
				logger.error("Error parsing line:\n" + line, e); 
			}
		}
	}
}
