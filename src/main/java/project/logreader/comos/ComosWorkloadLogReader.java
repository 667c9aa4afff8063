/*
 * Reads COMOS workload logs, rows of nine semicolon-separated columns ending in time, action,
 * feature and error code, and turns them into checkout, denial and release events. It also ranks
 * log files by last-modified time across the directory tree above the current file. The snapshot
 * parser uses that ranking to walk back through older logs.
 */
package project.logreader.comos;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractTransformerLogReader;

public class ComosWorkloadLogReader extends AbstractTransformerLogReader {
	private static final Logger logger = LoggerFactory.getLogger(ComosWorkloadLogReader.class);

	static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	static final String[] LOG_EXTENTIONS = new String[] { "log" };

	public ComosWorkloadLogReader(String server, int port, LogFile logFileConfig) {
		super(server, port, ensureConfig(logFileConfig));
	}

	private static LogFile ensureConfig(LogFile logFileConfig) {
		// Switches the passed configuration to file-name-pattern mode before the base class
		// receives it. The same object is changed for every caller holding it.
		logFileConfig.setFileNamePattern(true);
		return logFileConfig;
	}

	public File findTheNewestFileBefore(File exclude) {
		// Goes three levels up from the current file and lists all .log files below that directory
		// recursively.
		File monthDir = file.getParentFile();
		File yearDir = monthDir.getParentFile();
		File usersDir = yearDir.getParentFile();
		Collection<File> files = FileUtils.listFiles(usersDir, LOG_EXTENTIONS, true);
		
		List<File> sorted = new ArrayList<>(files);
		// Newest last-modified first, so the entry after exclude is the next older file.
		sorted.sort(Collections.reverseOrder(new LogFile.ByLastModified()));
		
		if(exclude == null) {
			//get the newest file
			return sorted.get(0);
		} else {
			//get the file following the excluded one
			for(int i = 0; i < sorted.size(); i++) {
				File f = sorted.get(i);
				if(f.equals(exclude)) {
					// Returns null when exclude is the oldest file or is not in the list.
					if(sorted.size() > i + 1) {
						return sorted.get(i + 1);
					} else {
						return null;
					}
				}
			}
			return null;
		}
	}
	
	@Override
	public File findTheNewestFile() {
		return findTheNewestFileBefore(null);
	}

	@Override
	public void parseLine(String line, Consumer<String> log) {

		String[] fields = line.split(";");
		// Needs nine columns, the last being the error code.
		if (fields.length < 9) {
			logger.error("Unexpected COMOS CSV line: \n" + line + "\n in the file: " + file.getAbsolutePath());
			return;
		}
		String user = fields[0];
		String group = fields[1];
		String ip = fields[2];
		String citrix = fields[3];
		String cookie = fields[4];
		String time = fields[5];
		String action = fields[6];
		String feature = fields[7];
		String error = fields[8];
		
		int code = 0;

		try {
			// An unparsable code is logged and leaves code at 0, so the row is handled as a
			// successful checkout.
			code = Integer.parseInt(error);
		} catch (NumberFormatException e) {
			logger.error("Unexpected error code: " + error);
			logger.info("Failed line: \n" + line);
		}

		LocalDateTime localTime = LocalDateTime.parse(time, timeFormatter);

		switch (action) {
		case IComosAction.CHECKOUT:
			// Non-negative codes are granted checkouts, and -103 is a plain denial. Any other
			// negative code becomes a denial whose reason is the ComosErrorCodes message followed
			// by the code in brackets.
			if(code >= 0) {
				String checkout = take(user, ip, localTime, feature);
				log.accept(checkout);				
			} else if (code == -103) {
				log.accept(deny(user, ip, localTime, feature));
			} else {
				log.accept(deny(user, ip, localTime, feature, ComosErrorCodes.get(error) + " (" + error + ")"));
			}
			
			break;
		case IComosAction.CHECKIN:
		// CHECKIN and RELEASE both end the session, and other actions are ignored.
		case IComosAction.RELEASE:
			String checkin = release(user, ip, localTime, feature);
			log.accept(checkin);
			break;
		default:
			// Ignore.
			break;
		}
	}
}
