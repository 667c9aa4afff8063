/*
 * Narrows each chunk of log text to the lines that record a license denial before the base reader
 * handles it.
 */
package project.logreader.codemeter;

import java.util.StringTokenizer;

import project.configXml.LogFile;
import project.logreader.LogReader;

/**
 * Log reader that filters out anything that didn't cause a LICENSE DENIED.
 * <p> 
 * Which means that it keeps only "NO MORE LICENSES" lines and skips the rest.
 * 
 * @see LogReader
 */
public class CodeMeterDenialFilter extends LogReader {

	public static final String DENIAL_LINE_MARKER = "Event WB0212 (NO MORE LICENSES)";

	public CodeMeterDenialFilter(String server, int port, LogFile logFileConfig) {
		super(server, port, logFileConfig);
	}

	@Override
	protected void logRead(String info) {
		StringBuilder filteredLines = new StringBuilder();
		// StringTokenizer drops empty lines, and each kept line gets its newline back. If no line
		// matches, the base reader still receives an empty string.
		StringTokenizer st = new StringTokenizer(info, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			if (isDenialLine(line)) {
				filteredLines.append(line).append('\n');
			}
		}

		super.logRead(filteredLines.toString());
	}

	private boolean isDenialLine(String line) {
		return line.contains(DENIAL_LINE_MARKER);
	}
}
