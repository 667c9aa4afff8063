/*
 * Bridges a port's command pipeline to CREOLogReader. The reader is built once from the port's
 * first log file. Each transform call runs the reader and returns the accumulated usage as XML.
 * The command output passed to transform is not read.
 */
package norveDex.creo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.logreader.LogDataConsumer;
import project.logreader.LogProviderCommandTransformer;

public class CREOOutputParser implements CommandResultTransformer, LogProviderCommandTransformer {

	private static final Logger log = LoggerFactory.getLogger(CREOOutputParser.class);
	private final CREOLogReader logReader;
	private final LogFile logFile;

	public CREOOutputParser(Port port) throws IOException {
		ArrayList<LogFile> logFiles = port.getLogFiles();
		// The reader needs a log file to read from, so construction fails outright instead.
		if (logFiles.isEmpty()) {
			log.error("Log file configuration required for CREO to store temporary usage log");
			throw new RuntimeException("Log file configuration is required for CREO integration");
		}
		logFile = logFiles.get(0);
		logReader = new CREOLogReader(port.getServerName(), port.getPortAsNumber(), logFile);
	}

	@Override
	public String transform(String in) throws IOException {
		try {
			// Errors while reading are logged and not rethrown, so transform still returns XML for
			// the state the reader already holds.
			parseLog();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return logReader.get().toXML();
	}

	private void parseLog() {
		File file = logReader.getFile();
		log.debug("Saving logs to " + file.getAbsolutePath());
		file.getParentFile().mkdirs();
		logReader.run();
	}

	@Override
	public void setCommandLogConsumer(LogDataConsumer logConsumer) {
		logReader.setLogDataConsumer(logConsumer);
	}
}
