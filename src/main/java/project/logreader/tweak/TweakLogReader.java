/*
 * Turns log lines that report approved requests and releases into usage records. parseLine checks
 * both patterns on each line, and the matching handler reads the captured feature, user, host and
 * time, parses the time, and returns the result of the inherited take or release call.
 */
package project.logreader.tweak;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

public class TweakLogReader extends AbstractTransformerLogReader {

	static final Pattern checkOutPattern = Pattern
			.compile("APPROVED \\(lic #\\d+, \\d+/\\d+ remaining\\) request for (\\S+) \\S+ from (\\S+)@(\\S+) at (.+)");
	static final Pattern checkInPattern = Pattern
			.compile("RELEASED (\\S+) \\S+ from (\\S+)@(\\S+) at (.+)");
	/**
	 * Parses the last captured group: weekday, month, day, time and year in this layout. Any other
	 * layout makes LocalDateTime.parse throw DateTimeParseException.
	 */
	static final DateTimeFormatter format = DateTimeFormatter
			.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.ENGLISH);

	public TweakLogReader(String server, int port, LogFile logFileConfig) {
		super(server, port, logFileConfig);
	}

	@Override
	public void parseLine(String line, Consumer<String> log) {
		// Each pattern is checked on its own. Each handler reads its list in the pattern's group
		// order: feature, user, host, time.
		runIfMatches(line, checkOutPattern, log, this::checkOut);
		runIfMatches(line, checkInPattern, log, this::checkIn);
	}

	private String checkIn(List<String> line) {
		String feature = line.get(0);
		String user = line.get(1);
		String workstation = line.get(2);
		String time = line.get(3);
		LocalDateTime d = LocalDateTime.parse(time, format);
		return release(user, workstation, d, feature);
	}

	private String checkOut(List<String> line) {
		String feature = line.get(0);
		String user = line.get(1);
		String workstation = line.get(2);
		String time = line.get(3);
		LocalDateTime d = LocalDateTime.parse(time, format);
		return take(user, workstation, d, feature);
	}

}
