/*
 * Turns the text output of a GEOVIA data-inquiry command into the unified server XML and keeps a
 * map of open sessions by licence ID. Each transform call builds a fresh ParsingContext, which
 * reads header-delimited sections into features and a snapshot of sessions. The tracked map is
 * then pruned against that snapshot and topped up from it. The log reader writes into the same map
 * through checkOut and consumes it through checkIn, so entries can come from either the log or a
 * dump.
 */
package norveDex.geovia;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.configXml.Vendor;
import project.logreader.Session;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class GEOVIAOutputParser implements CommandResultTransformer {
	private static final Logger logger = LoggerFactory.getLogger(GEOVIAOutputParser.class);
	/**
	 * Group 2 is read as host and group 3, which precedes a slash and digits, as user name; groups
	 * after 5 are unused.
	 */
	private static final Pattern usage=Pattern.compile("([\\da-f]+)\\s+(\\S+)\\s+(\\S+)/\\d+\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(.+)\r?$");
	private static final Pattern availability=Pattern.compile("(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\r?$");
	private final Port port;
	private final String vendor;

	/**
	 * Filled by checkOut and transform, emptied by checkIn and by the expiry pass in transform.
	 */
	private final Map<String,Session> knownSessions=new HashMap<>();

	public GEOVIAOutputParser(Port port) {
		this.port=port;
		ArrayList<Vendor> vendors = port.getVendors();
		if (vendors.isEmpty()) {
			vendor="Dassault Systèmes";
		} else {
			vendor = vendors.get(0).getVendor();
		}
	}

	/**
	 * Removing the entry means a second check-in for the same ID returns null.
	 */
	public Session checkIn(String licenseID) {
		Session session=knownSessions.remove(licenseID);
		if (session==null) {
			logger.warn("No session for ID "+licenseID+". Known sessions "+knownSessions);
		}
		return session;
	}

	public void checkOut(String licenseID, String user, String workstation, String feature,LocalDateTime time) {
		knownSessions.put(licenseID, new Session(licenseID, user, workstation, feature,time));
	}

	class ParsingContext {
		
		Map<String,Feature> features=new HashMap<>();
		Map<String,Session> sessions=new HashMap<>();
		LocalDateTime now=LocalDateTime.now();
		LocalDateTime expiration=now.minusHours(1);
		
		public void parse(String in) {
			StringTokenizer tokenizer=new StringTokenizer(in,"\n");
			Pattern currentPattern=null;
			Consumer<Matcher> currentHandler=null;
			while (tokenizer.hasMoreTokens()) {
				String line=tokenizer.nextToken();
				// The trailing "s" keeps this test from also matching the availability header;
				// lines before either header are ignored because no pattern is set yet.
				if (line.contains("Dump of licences")) {
					logger.debug("Dump of licences section discovered");
					currentPattern=usage;
					currentHandler=this::handleUsage;
				} else if (line.contains("Dump of licence availability")) {
					logger.debug("Dump of licence availability discovered");
					currentPattern=availability;
					currentHandler=this::handleAvailability;
				} else if (currentPattern!=null){
					Matcher matcher = currentPattern.matcher(line);
					if (matcher.matches()){
						if (logger.isDebugEnabled()) logger.debug("Line recognized: "+line);
						currentHandler.accept(matcher);
					}
				}
			}
		}

		Server toGeneric() {
			Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(),"ok");
			List<Feature> features = new ArrayList<>(this.features.values());
			// In-use is the number of users collected from the usage section, so a feature seen
			// only in the availability section reports zero.
			features.forEach(f-> f.setInUse(f.getUsers().size()));
			server.setFeatures(features);
			return server;
		}
		
		private void handleUsage(Matcher matcher) {
			String licenseID=matcher.group(1);
			String host=matcher.group(2);
			String userName=matcher.group(3);
			String featureName=matcher.group(4);
			String version=matcher.group(5);
			
			Feature feature = getFeature(featureName);
			
			List<User> users=feature.getUsers();
			
			User user = new User();
			user.setNumberOfLics(1);
			user.setWorkstation(host);
			user.setName(userName);
			user.setBorrowed(false);
			user.setLingerTime(3600); //Assume 1 hour

			// Every matching line adds a user, so a licence ID listed twice counts twice here
			// although the session map keeps only one entry for it.
			users.add(user);
			
			sessions.put(licenseID, new Session(licenseID, userName, host, featureName, now));
		}

		private Feature getFeature(String featureName) {
			return this.features.computeIfAbsent(featureName, f->{
				Feature feature = new Feature();
				feature.setName(featureName);
				feature.setLicenseType("Floating");
				feature.setVendor(vendor);
				feature.setUsers(new ArrayList<>());
				return feature;
			});
		}
		
		private void handleAvailability(Matcher matcher) {
			String featureName = matcher.group(1);
			String total = matcher.group(2);
			Feature feature=getFeature(featureName);
			feature.setTotal(Integer.parseInt(total)); //Only the total column is used
		}
		
		public boolean isExpired(Session session) {
			// Example: with the context created at 10:00, expiration is 09:00; a tracked session
			// started at 08:30 and missing from the dump is expired, while one started at 09:30 is
			// kept.
			boolean expired = !sessions.containsKey(session.sessionID) && session.start.isBefore(expiration);
			if (expired) logger.info("Session expired. Is GEOVIA log file configured? "+session); //Not in the current usage list and older than 1 hour
			return expired;
		}
	}
	
	@Override
	public String transform(String in) {
		logger.debug("Parsing output");
		ParsingContext snapshot=new ParsingContext();
		snapshot.parse(in);
		if (logger.isTraceEnabled()) logger.trace("Snapshot: "+snapshot.sessions);
		if (logger.isTraceEnabled()) logger.trace("Session tracking: "+knownSessions);
		logger.debug("Removing sessions older than 1 hour from tracking");
		knownSessions.values().removeIf(snapshot::isExpired);
		if (logger.isTraceEnabled()) logger.trace("Session tracking post cleanup: "+knownSessions);
		// computeIfAbsent leaves sessions already tracked untouched, so a start time taken from a
		// log check-out is not replaced by the snapshot time.
		snapshot.sessions.values().forEach(session->knownSessions.computeIfAbsent(session.sessionID, id->session));
		Server server = snapshot.toGeneric();
		return server.toXML();
	}
}
