/*
 * Detects lmstat reservation lines and removes them from lmstat text. matchReservationCount serves
 * the streaming FlexlmOutputFilter one line at a time. stripReservationLines handles a whole text
 * at once: it remembers the latest "Users of" header and drops the reservation lines below it.
 * When the next header or the end of the text is reached, it lowers that header's in-use count
 * through deductInUse.
 */
package norveDex.flexlm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for handling FlexLM lmstat reservation lines. Provides static methods used to
 * filter reservation lines in the output.
 *
 */
public final class FlexlmReservations {

	private static final Logger logger = LoggerFactory.getLogger(FlexlmReservations.class);

	// Matches: "^\t(\d+) RESERVATIONs? for.*$"
	static final Pattern RESERVATION_PATTERN =
		Pattern.compile("^\t(\\d+) RESERVATIONs? for.*\r?$");

	// Matches: "Users of FEAT:  (Total of N licenses issued; Total of M licenses in use)"
	// Used only by stripReservationLines() — not by the OutputFilter.
	private static final Pattern USERS_OF_HEADER =
		Pattern.compile("^Users of [^:]+:");

	// Matches the "Total of N license(s) in use" count inside a Users of header
	private static final Pattern IN_USE_COUNT =
		Pattern.compile("Total of (\\d+) licenses? in use");

	private FlexlmReservations() {
	}

	// -------------------------------------------------------------------------
	// Used by FlexlmOutputFilter
	// -------------------------------------------------------------------------

	// Returns the number of licenses a reservation line accounts for, or -1 if the
	// line is not a reservation line.
	public static int matchReservationCount(String line) {
		Matcher m = RESERVATION_PATTERN.matcher(line);
		// Example: "\t2 RESERVATIONs for GROUP" gives 2, and a line without the leading tab gives
		// -1.
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	// Removes FlexLM RESERVATION lines from lmutil lmstat output and deducts reservation
	// counts from the "Total of N license(s) in use" count in each affected Users of Feature block.
	//
	// Example before:
	//   Users of Feature_name:  (Total of 10 licenses issued;  Total of 6 licenses in use)
	//   	user1 HOST1/port1 (win) (server HOST1 port 123), start Tue 10/16 11:00, 2 licenses
	//       2 RESERVATIONs for MY_GROUP
	// Example after:
	//   Users of Feature_name:  (Total of 10 licenses issued;  Total of 4 licenses in use)
	//   	user1 HOST1/port1 (win) (server HOST1 port 123), start Tue 10/16 11:00, 2 licenses
	public static String stripReservationLines(String text) {
		if (text == null || text.isEmpty()) {
			logger.debug("stripReservationLines: input is empty, returning as-is");
			return text;
		}

		// The -1 limit keeps trailing empty strings, so a final newline in the input is still
		// there after the join.
		String[] inLines = text.split("\n", -1);
		List<String> outLines = new ArrayList<>(inLines.length);

		int blockHeaderIdx   = -1;
		int reservationCount = 0;
		int totalStripped    = 0;
		int totalDeducted    = 0;
		int blocksAffected   = 0;

		for (String line : inLines) {
			if (USERS_OF_HEADER.matcher(line).find()) {
				// Deduct and flush the previous block before starting the new one
				if (blockHeaderIdx >= 0 && reservationCount > 0) {
					outLines.set(blockHeaderIdx, deductInUse(outLines.get(blockHeaderIdx), reservationCount));
					totalDeducted += reservationCount;
					blocksAffected++;
				}
				// The header's position is recorded in the output list rather than the input,
				// because dropped reservation lines shift later indices.
				blockHeaderIdx   = outLines.size();
				reservationCount = 0;
				outLines.add(line);
			} else {
				Matcher resM = RESERVATION_PATTERN.matcher(line);
				// Reservation lines before the first header are also dropped; their count is reset
				// at the first header without being deducted from anything.
				if (resM.matches()) {
					int n = Integer.parseInt(resM.group(1));
					reservationCount += n;
					totalStripped++;
					logger.debug("stripReservationLines: dropped reservation line for {} license(s)", n);
				} else {
					outLines.add(line);
				}
			}
		}

		// Deduct and flush the last block
		if (blockHeaderIdx >= 0 && reservationCount > 0) {
			outLines.set(blockHeaderIdx, deductInUse(outLines.get(blockHeaderIdx), reservationCount));
			totalDeducted += reservationCount;
			blocksAffected++;
		}

		logger.debug("stripReservationLines: removed {} reservation line(s), deducted {} license(s) across {} block(s)",
			totalStripped, totalDeducted, blocksAffected);
		return String.join("\n", outLines);
	}

	private static String deductInUse(String header, int reservations) {
		Matcher m = IN_USE_COUNT.matcher(header);
		if (!m.find()) {
			logger.debug("deductInUse: no 'Total of N in use' in header, leaving unchanged: {}", header);
			return header;
		}
		int oldVal = Integer.parseInt(m.group(1));
		// The result is clamped at zero: 3 in use with 5 reserved gives "Total of 0 licenses in
		// use", while 2 in use with 1 reserved gives the singular "Total of 1 license in use".
		int newVal = Math.max(0, oldVal - reservations);
		String unit = newVal == 1 ? "license" : "licenses";
		logger.debug("deductInUse: 'in use' {} -> {} ({} reservation(s) deducted)", oldVal, newVal, reservations);
		// Only the first in-use phrase in the header is replaced, and quoteReplacement makes the
		// replacement text literal.
		return m.replaceFirst(java.util.regex.Matcher.quoteReplacement("Total of " + newVal + " " + unit + " in use"));
	}
}
