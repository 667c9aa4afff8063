/*
 * Converts the output of the data-inquiry command into server XML for COMOS and fills in what the
 * snapshot lacks from the workload log. The input holds a feature section and a user section,
 * separated by the configured delimiter. transform builds Feature and User objects from both
 * sections and groups the users by feature and user name. It then walks the newest log backwards,
 * and older logs after it, to give each user a workstation and start time. Without a log
 * configuration, the XML carries a status instead of features.
 */
package project.logreader.comos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.CommandResultTransformer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

import tools.TimeZoneTools;

public class ComosSnapshotFileParser implements CommandResultTransformer {
	private static Logger logger = LoggerFactory.getLogger(ComosSnapshotFileParser.class);

	private final String outputDelimiter;
	private final Port port;
	private LogFile logFile;
	private ComosWorkloadLogReader logReader;

	public ComosSnapshotFileParser(Port port) {
		// The delimiter comes from the data_inquiry command settings.
		CommandSettings settings = port.getCommandSettings(COMMAND_KEY.data_inquiry);
		this.outputDelimiter = settings.getOutputDelimiter();
		this.port = port;
		List<LogFile> logFiles = this.port.getLogFiles();
		if(logFiles.isEmpty()) {
			LoggerFactory.getLogger(this.getClass()).error("Log file configuration required for COMOS at port " + port.getPortAsNumber());
		} else {
			// Only the first configured log file is used. With none, logFile and logReader stay
			// null, and transform reports the missing configuration.
			logFile = logFiles.get(0);
			logReader = new ComosWorkloadLogReader(port.getServerName(),  port.getPortAsNumber(), logFile);
		}
	}

	@Override
	public String transform(String in) throws IOException {
		// String.split treats the delimiter as a regular expression; the features come before it
		// and the users after.
		String[] split = in.split(outputDelimiter);
		String featuresSnapshot = split[0];
		String usersSnapshot = split[1];

		StringTokenizer linesTokenizer = new StringTokenizer(featuresSnapshot, "\n");
		Map<String, Feature> features = new HashMap<>();
		while (linesTokenizer.hasMoreTokens()) {
			String line = linesTokenizer.nextToken().trim();
			// Feature line columns: name, update time, total, in use, usage.
			String[] fields = line.split(";");

			String featureName = fields[0];
			String updateTime = fields[1];
			String total = fields[2];
			String inUse = fields[3];
			String usage = fields[4];

			Feature feature = new Feature();
			feature.setName(featureName);
			feature.setTotal(Integer.parseInt(total));
			feature.setInUse(Integer.parseInt(inUse));
			feature.setLicenseType("Floating");
			feature.setVendor(port.getVendorNameOr("Vendor Name to Be filled"));

			features.put(featureName, feature);
		}

		StringTokenizer userLinesTokenizer = new StringTokenizer(usersSnapshot, "\n");
		// keep session key as there might be more than one session for one user and
		// feature usage
		Map<ComosSessionKey, List<User>> users = new HashMap<>();
		while (userLinesTokenizer.hasMoreTokens()) {
			String line = userLinesTokenizer.nextToken().trim();
			String[] fields = line.split(";");

			String feature = fields[0];
			String username = fields[1];
			// The session count is taken from the last column
			String nr = fields[fields.length - 1];

			int sessions = Integer.parseInt(nr);
			// One User holding one license is created per session. A count of 3 yields three
			// entries, each attached to the feature and queued under the same session key.
			for (int i = 0; i < sessions; i++) {
				User user = new User();
				user.setName(username);
				user.setNumberOfLics(1);

				Feature f = features.get(feature);
				f.add(user);
				
				ComosSessionKey sessionKey = new ComosSessionKey(feature, username);
				List<User> sameUserSessions = users.computeIfAbsent(sessionKey, k -> new ArrayList<>());
				// Each queue is later drained one entry per matching CHECKOUT line in the log.
				sameUserSessions.add(user);
			}
		}

		Server server = new Server();
		// Features are set on the server only when a log is configured.
		if(logFile == null || logReader == null) {
			//Log is not configured
			server.setStatus("Log file is not configured");
		} else {
			// The walk starts with the newest log file by last-modified time.
			completeWorkstationAndStartTimeFromLog(users, logReader.findTheNewestFile());
			server.setFeatures(new ArrayList<>(features.values()));
			server.setStatus("ok");
		}
		server.setPort(port.getPortAsNumber());
		server.setName(port.getServerName());
		server.setRequestTimeUtc(System.currentTimeMillis());

		return server.toXML();
	}


	private void completeWorkstationAndStartTimeFromLog(Map<ComosSessionKey, List<User>> users, File log) throws IOException {
		
		try (ReversedLinesFileReader fileReader = new ReversedLinesFileReader(log,
				Charset.forName(logFile.getCharset()))) {
			
			String line;
			// Lines are read from the end, so each pending session takes the most recent CHECKOUT
			// of that user and feature. Reading stops once every session is resolved.
			while ((line = fileReader.readLine()) != null && !users.isEmpty()) {
				String[] fields = line.split(";");
				// A log row needs at least eight columns, up to the feature in column 7.
				if(fields.length < 8) {
					logger.error("Unexpected COMOS CSV line: \n" + line + "\n in the file: " + log.getAbsolutePath());
					continue;
				}
				String username = fields[0];
				String ip = fields[2];
				String time = fields[5];
				String action = fields[6];
				String feature = fields[7];
				
				if(IComosAction.CHECKOUT.equals(action)) {
					ComosSessionKey sessionKey = new ComosSessionKey(feature, username);
					List<User> sessions = users.get(sessionKey);
					if(sessions != null) {
						// Takes the first queued entry. With two sessions, the two newest matching
						// CHECKOUT lines give the two entries their workstation and start time.
						User user = sessions.remove(0);
						if(sessions.isEmpty()) {
							users.remove(sessionKey);
						}
						user.setWorkstation(ip);
						LocalDateTime startTime = LocalDateTime.parse(time, ComosWorkloadLogReader.timeFormatter); 
						// Log times are local wall-clock values, converted here to UTC
						// milliseconds.
						long st = TimeZoneTools.localTimeToUTCms(startTime);
						user.setStartTimeUtc(st);
					} 
				} // ignore other actions
			}
			//Sessions still unresolved: continue with the previous log file
			if(!users.isEmpty()) {
				// Recurses into the next older log file with the same map, so resolved sessions
				// are not searched for again.
				File previousFile = logReader.findTheNewestFileBefore(log);
				if(previousFile != null) {
					completeWorkstationAndStartTimeFromLog(users, previousFile);
				} else {
					logger.error(String.format("Cannot find any file previous to %s. No start time / workstation can be found for the following sessions: %s", log.getAbsolutePath(), users));
				}
			}
		}
	}

}
