/*
 * Loads a code-to-message table from the bundled comos_errors.txt when the class initializes, and
 * serves lookups from it.
 */
package project.logreader.comos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class ComosErrorCodes {
	
	private static final Map<String, String> codes = new HashMap<>();
	static {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(ComosErrorCodes.class.getResourceAsStream("comos_errors.txt")))) {
			reader.lines().filter(StringUtils::isNotBlank).forEach(ComosErrorCodes::load);
		} catch(IOException e) {
			// A read failure is only logged, leaving the table empty or partly filled.
			LoggerFactory.getLogger(ComosErrorCodes.class).error("Failed to read COMOS codes", e);
		}
	}

	private static void load(String line) {
		// Splits at the last colon, so "a:b:c" gives code "a:b" and message "c". The message is
		// not trimmed.
		int pos = line.lastIndexOf(':');
		String code = line.substring(0, pos);
		String message = line.substring(pos + 1); 
		codes.put(code, message);
	}

	public static String get(String error) {
		// Returns null for a code not in the file.
		return codes.get(error);
	}

}
