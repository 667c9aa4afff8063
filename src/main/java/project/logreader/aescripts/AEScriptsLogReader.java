/*
 * Turns license-server log lines, each led by epoch seconds, into session events for the
 * session-tracking base class. parseLine tests every line against six patterns and passes the
 * capture groups, in order, to one handler. Grants are added to the inherited usage map under a
 * feature|user|workstation key, and expiries and drops close the session under that same key, so
 * the two must stay in step. Slot and in-use lines update totals, and in-use lines also check the
 * tracked count.
 */
package project.logreader.aescripts;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class AEScriptsLogReader extends AbstractSessionTrackingLogReader {
	private static final Logger logger = LoggerFactory.getLogger(AEScriptsLogReader.class);

	/**
	 * Groups: epoch seconds, slot count, product name.
	 */
	static final Pattern slotsPattern = Pattern.compile("(\\d+): License '.*', (\\d+) slots for product '(.+)'");
	/**
	 * Groups: epoch seconds, product, used count, total.
	 */
	static final Pattern inUsePattern = Pattern.compile("(\\d+): Product (\\S+): (\\d+)/(\\d+) in use");
	static final Pattern checkoutPattern = Pattern.compile(
			"(\\d+): Lease request for license '(\\S+)' from client (\\S+) GRANTED \\(.+\\), UserID: '(\\S+)'");
	static final Pattern denialPattern = Pattern.compile(
			"(\\d+): Lease request for license '(\\S+)' from client (\\S+) DENIED \\(.+\\), UserID: '(\\S+)'");
	static final Pattern expiredPattern = Pattern.compile(
			"(\\d+): Lease expired for license '(\\S+)' for client (\\S+), UserID: '(\\S+)'.*");
	static final Pattern checkinPattern = Pattern.compile(
			"(\\d+): Lease dropped for license '(\\S+)' from client (\\S+).*, UserID: '(\\S+)'.*");

	public AEScriptsLogReader(String server, int port, LogFile logFileConfig) throws IOException {
		super(server, port, logFileConfig);
		
		initializeSessions();
	}

	@Override
	public void parseLine(String line, Consumer<String> log) {
		// Every pattern is tried, so a line matching more than one reaches each matching handler.
		runIfMatches(line, slotsPattern, log, this::slots);
		runIfMatches(line, inUsePattern, log, this::inUse);
		runIfMatches(line, checkoutPattern, log, this::granted);
		runIfMatches(line, denialPattern, log, this::denied);
		runIfMatches(line, expiredPattern, log, this::expired);
		// A dropped lease is handled exactly like an expired one: both end the session.
		runIfMatches(line, checkinPattern, log, this::expired);
	}

	private String slots(List<String> line) {
		time(line.get(0));

		int total = Integer.parseInt(line.get(1));
		String feature = line.get(2);
		// Later in-use lines overwrite this total for the same product.
		totals.put(feature, total);
		return null;
	}

	private String inUse(List<String> line) {
		time(line.get(0));

		String feature = line.get(1);
		int used = Integer.parseInt(line.get(2));
		int total = Integer.parseInt(line.get(3));
		totals.put(feature, total);

		Map<String, Session> featureUsage = usage.get(feature);
		// A feature never granted has no map yet and counts as zero tracked sessions.
		int trackedUsage = featureUsage == null ? 0 : featureUsage.size();

		if (used != trackedUsage) {
			// Only a warning, and the tracked sessions are left as they are. The message shows the
			// tracked map itself, not its size.
			logger.warn(String.format("Sessions are not yet in sync. Expected: %s, Tracking: %s", used, featureUsage));
		}
		return null;
	}

	private SessionData asSession(List<String> line) {
		LocalDateTime time = time(line.get(0));
		String feature = line.get(1);
		String ip = line.get(2);
		String userId = line.get(3);
		String workstation = ip;
		String user = userId;

		// A UserID of the form name@host splits into user and workstation, so "u1@pc7" gives user
		// u1 and workstation pc7. Otherwise the user is the whole UserID and the workstation is
		// the client address.
		if (userId.contains("@")) {
			String[] split = userId.split("@");
			user = split[0];
			workstation = split[1];
		}
		return new SessionData(user, workstation, feature, time);
	}

	private String getSessionID(String feature, String user, String workstation) {
		// One key per feature, user and workstation, so a second grant for the same triple
		// replaces the first in the usage map.
		return String.join("|", feature, user, workstation);
	}

	private String granted(List<String> line) {
		SessionData s = asSession(line);

		usage.putIfAbsent(s.feature, new HashMap<>());
		Map<String, Session> users = usage.get(s.feature);
		String sessionID = getSessionID(s.feature, s.user, s.workstation);
		users.put(sessionID, new Session(sessionID, s.user, s.workstation, s.feature, s.time));

		// The session is recorded before take runs, and take's text is returned as the handler
		// result.
		return take(s.user, s.workstation, s.time, s.feature);
	}

	private String denied(List<String> line) {
		SessionData s = asSession(line);
		return deny(s.user, s.workstation, s.time, s.feature);
	}

	private String expired(List<String> line) {
		SessionData s = asSession(line);
		// The key is built the same way as in granted, so checkIn finds the session opened there.
		return checkIn(s.time, s.user, getSessionID(s.feature, s.user, s.workstation), s.feature);
	}

	private LocalDateTime time(String s) {
		// Epoch seconds are read as an instant and shown as wall time in the JVM's default zone.
		long seconds = Long.parseLong(s);
		Instant instant = Instant.ofEpochSecond(seconds);
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime time = LocalDateTime.ofInstant(instant, zone);
		return time;
	}

	/**
	 * Holds the fields asSession pulls from one grant, denial or expiry line.
	 */
	public static class SessionData {
		final String user;
		final String workstation;
		final String feature;
		final LocalDateTime time;

		public SessionData(String user, String workstation, String feature, LocalDateTime time) {
			this.user = user;
			this.workstation = workstation;
			this.feature = feature;
			this.time = time;
		}
	}
}
