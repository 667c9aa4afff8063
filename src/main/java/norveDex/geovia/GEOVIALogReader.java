/*
 * Turns GEOVIA licence-server log lines into usage events. Each line is tried against check-out,
 * check-in and refusal patterns, and the handlers read the capture groups as a list, with the
 * timestamp first. Check-outs are also recorded in the GEOVIAOutputParser attached to the parent
 * port, because check-in lines carry only the licence ID; a check-in looks that ID up there to
 * recover user, workstation and feature. That parser's session map is shared state, so a check-in
 * resolves only if its check-out was read first or the parser's own usage dump listed the ID.
 */
package norveDex.geovia;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.LogFile;
import project.configXml.Port;
import project.logreader.AbstractTransformerLogReader;
import project.logreader.Session;

public class GEOVIALogReader extends AbstractTransformerLogReader {
	private static final Logger logger = LoggerFactory.getLogger(GEOVIALogReader.class);

	/**
	 * Captures the timestamp as group one, so every handler finds it at list index 0 and the
	 * pattern's own groups from index 1 on.
	 */
	final static String PREFIX = "(\\S{3} \\S{3} \\d+ \\d{2}:\\d{2}:\\d{2} \\d{4}) - ";

	/**
	 * Allows an optional carriage return so files with CRLF line endings still match.
	 */
	final static String SUFFIX = "\r?$";

	static final String OUT = "Granted licence ([\\da-f]+) to (\\S+)@(\\S+)/\\d+: (\\S+)/(\\S+)/(\\S+)";

	static final String IN = "Client connection has expired for licence ([\\da-f]+)";
	
	static final String DENY="Refusing licence from (\\S+)@(\\S+)/\\d+\\((\\S+)/(\\S+)/(\\S+)\\) due to: (.*)";
	
	static final Pattern checkOutPattern=Pattern.compile(PREFIX+OUT+SUFFIX);
	
	static final Pattern checkInPattern=Pattern.compile(PREFIX+IN+SUFFIX);
	
	static final Pattern deniedPattern=Pattern.compile(PREFIX+DENY+SUFFIX);
	
	private static final DateTimeFormatter dateTimeFormat=DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
	
	public GEOVIALogReader(String server, int port, LogFile logFileConfig) throws IOException {
		super(server, port, logFileConfig);
		if (vendor==null) vendor="Dassault Systèmes";
	}
	
	@Override
	public void parseLine(String line, Consumer<String> log) {
		runIfMatches(line, checkOutPattern, log, this::checkOut);
		runIfMatches(line, checkInPattern, log, this::checkIn);
		runIfMatches(line, deniedPattern, log, this::denied);
	}

	private String checkOut(List<String> line) {
		if (logger.isDebugEnabled()) logger.debug("Check out line: "+line);
		LocalDateTime time=LocalDateTime.parse(line.get(0),dateTimeFormat);
		String licenseID=line.get(1);
		String user=line.get(2);
		String workstation=line.get(3);
		String feature=line.get(4);
		String version=line.get(5);
		String clazz=line.get(6);
		
		// The session is stored under its licence ID before the event is emitted, so a later
		// check-in line can be resolved.
		getGeoviaOutputParser(logFileConfig.getParentPort()).checkOut(licenseID, user, workstation, feature,time);
		return take(user, workstation, time, feature);
	}

	private String checkIn(List<String> line) {
		if (logger.isDebugEnabled()) logger.debug("Check out line: "+line);
		LocalDateTime time=LocalDateTime.parse(line.get(0),dateTimeFormat);
		String licenseID=line.get(1);
		Session session = findOpenSession(licenseID);
		if (session!=null) {
			return release(session.user, session.workstation, time, session.feature);
		} else {
			// An unknown ID produces an empty result instead of a release event.
			logger.warn("No session found for ID "+licenseID);
			return "";
		}
	}

	private Session findOpenSession(String licenseID) {
		GEOVIAOutputParser parser=getGeoviaOutputParser(logFileConfig.getParentPort());
		Session session = parser.checkIn(licenseID);
		if (session!=null) return session;
		scanLogforLicenseID();
		return null;
	}

	/**
	 * The parent port's data_inquiry command must carry a GEOVIAOutputParser as its result
	 * transformer; any other type makes this cast throw ClassCastException.
	 */
	static GEOVIAOutputParser getGeoviaOutputParser(Port port) {
		Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
		return (GEOVIAOutputParser) dataInquiry.getResultTransformer();
	}

	private void scanLogforLicenseID() {
		
		
	}

	private String denied(List<String> line) {
		if (logger.isDebugEnabled()) logger.debug("Denial line: "+line);
		LocalDateTime time=LocalDateTime.parse(line.get(0),dateTimeFormat);
		String user=line.get(1);
		String workstation=line.get(2);
		String feature=line.get(3);
		String version=line.get(4);
		String clazz=line.get(5);
		String reason=line.get(6);
		
		// Refusals whose reason contains "too many" get a fixed marker appended; other reasons
		// pass through unchanged.
		if (reason.contains("too many")) {
			reason+=" (-4,0)";
		}

        return deny(user, workstation, time, feature,reason);
	}

}
