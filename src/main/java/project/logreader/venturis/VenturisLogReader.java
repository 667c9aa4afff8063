/*
 * Tracks license sessions from comma-separated event logs and keeps per-feature license totals
 * read from bracketed license files. It closes all open sessions once a daily restart time from
 * the options file has passed. The constructor loads the totals and the restart time before it
 * computes lastResetTime, and only then initializes sessions. Each doRun first checks whether the
 * restart time fell since the previous run, then lets every FileWatch run, then runs the parent's
 * cycle. Sessions are stored per feature, keyed by a five-field ID that parseLine re-keys when the
 * TMLicman value changes.
 */
package project.logreader.venturis;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;
import project.unifiedXml.Server;

public class VenturisLogReader extends AbstractSessionTrackingLogReader {

	private static final Logger logger = LoggerFactory.getLogger(VenturisLogReader.class);
	private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("ddMMyy-HH:mm:ss");
	private static final Pattern restartTimeRegex = Pattern.compile("\\s*RestartTime\\s*=\\s*([\\d:]+)\\s*");
	/**
	 * Start of the current restart window. It is fixed at construction and read only while
	 * isInitializing() is true.
	 */
	private final LocalDateTime lastResetTime;
	private LocalTime resetTime = null;
	/**
	 * Time of the previous doRun. It stays null until the first run ends, so the first run never
	 * closes sessions.
	 */
	private LocalDateTime lastExecution;
	final List<FileWatch<?>> fileWatch = new ArrayList<>();

	public VenturisLogReader(String server, int portNumber, LogFile logFileConfig) throws IOException {
		super(server, portNumber, logFileConfig);
		Port port = logFileConfig.getParentPort();
		LocalDateTime now = LocalDateTime.now();

		updateLicenseTotals(port);
		// Registers the watchers whose callbacks reload totals and the restart time. Both loaders
		// also run once right away, so the state is ready before the first watch.
		fileWatch.add(new FileWatch<>(port, port.getWatchLicInterval(), this::updateLicenseTotals, now));
		List<OptionFile> optionFiles = port.getVendors().stream().map(Vendor::getOptionFile).filter(Objects::nonNull)
				.collect(Collectors.toList());
		if (!optionFiles.isEmpty()) {
			OptionFile optionFile = optionFiles.get(0);
			updateOptionsFile(optionFile);
			fileWatch.add(new FileWatch<>(optionFile, optionFile.getTimeInterval(), this::updateOptionsFile, now));
		} else {
			logger.error("Options file required for port " + portNumber);
		}
		// This runs after updateOptionsFile so that a RestartTime from the options file counts.
		// For example, a reset of 06:00 gives yesterday at 06:00 when constructed at 03:00, and
		// today at 06:00 when constructed at 09:00. Without a reset time, today's midnight is
		// used.
		if (resetTime == null) {
			lastResetTime = LocalDate.now().atTime(LocalTime.MIDNIGHT);
		} else {
			LocalDateTime lastResetTime = LocalDate.now().atTime(resetTime);
			this.lastResetTime = lastResetTime.isAfter(now) ? lastResetTime.minusDays(1l) : lastResetTime;
		}

		// lastResetTime is assigned before this call, and parseLine compares against it whenever
		// isInitializing() is true.
		initializeSessions();
	}

	/**
	 * Sums the Count= values per [feature] section across all license files. For example, two
	 * files that each hold [X] followed by Count=5 give X=10. The number is the text after the
	 * last '='. Totals are replaced only when something was found, so an empty or unreadable set
	 * keeps the previous totals.
	 */
	private void updateLicenseTotals(Port port) {
		Map<String, Integer> featureTotals = new HashMap<>();
		for (File licenseFile : port.getLicenseFiles()) {
			try (Stream<String> lines = Files.lines(licenseFile.toPath(), port.getCharset())) {
				// Holds the current section name across lambda calls. Count lines before the first
				// complete [name] line are not counted.
				AtomicReference<String> feature = new AtomicReference<>();
				lines.forEach(s -> {
					String line = s.trim();
					if (line.startsWith("[")) {
						if (line.endsWith("]")) {
							feature.set(line.substring(1, line.length() - 1));
							return;
						}
					}
					String featureName = feature.get();
					if (line.startsWith("Count=") && featureName != null) {
						String count = line.substring(line.lastIndexOf('=') + 1);
						Integer total = featureTotals.get(featureName);
						if (total == null) {
							total = 0;
						}
						total += Integer.parseInt(count);
						featureTotals.put(featureName, total);
					}
				});
			} catch (IOException | UncheckedIOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		if (!featureTotals.isEmpty()) {
			totals.clear();
			totals.putAll(featureTotals);
		} else {
			logger.error("No licenses found. Make sure to configure license files or review the errors above if any. Port "
					+ port.getPortAsNumber());
		}
	}

	/**
	 * Every matching RestartTime line overwrites resetTime, so the last one in the file wins. A
	 * value that parseRestartTime rejects sets it to null.
	 */
	private void updateOptionsFile(OptionFile optionFile) {
		Path path = Paths.get(optionFile.getPath());
		try (Stream<String> lines = Files.lines(path)) {
			lines.forEach(line -> {
				Matcher matcher = restartTimeRegex.matcher(line);
				if (matcher.matches()) {
					String timeString = matcher.group(1);
					resetTime = parseRestartTime(timeString);
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Accepts "H" or "H:M". "24:30" gives 00:30, "7" gives 07:00, and "10:75" gives 10:15 because
	 * minutes wrap. "25:00" and ":30" give null. Unparsable minutes are logged and treated as 0,
	 * and anything after a second colon is ignored.
	 */
	public static LocalTime parseRestartTime(String timeString) {
		String[] hrsMins = timeString.split(":");
		if (StringUtils.isNotBlank(hrsMins[0])) {
			int hrs = Integer.parseInt(hrsMins[0]);
			if (hrs < 25) {
				if (hrs == 24) {
					hrs = 0;
				}
				int mins = 0;
				if (hrsMins.length > 1 && StringUtils.isNotBlank(hrsMins[1])) {
					try {
						mins = Integer.parseInt(hrsMins[1]);
						if (mins > 59) {
							mins = mins % 60;
						}
					} catch (NumberFormatException e) {
						logger.error(e.getMessage(), e);
					}
				}
				return LocalTime.of(hrs, mins);
			}
		}
		return null;
	}

	@Override
	protected void doRun() {
		// close open sessions once the restart time has been passed since the last run
		LocalDateTime now = LocalDateTime.now();
		if (resetTime != null && lastExecution != null) {
			// Sessions are closed when today's reset moment lies in (lastExecution, now]. For
			// example, with a reset of 02:00, a previous run at 01:59 and now at 02:01, they are
			// closed. The next run at 02:02 does not close them again.
			LocalDateTime reset = now.with(resetTime);
			if (reset.isAfter(lastExecution) && (reset.isBefore(now) || reset.isEqual(now))) {
				// close all open
				String generic = closeAllSessions();
				if (StringUtils.isNotEmpty(generic)) {
					logRead(new StringBuilder(generic));
				}
			}
		}
		// preserve last run time to check any time past reset time
		lastExecution = now;
		// Each watcher receives the same now that the reset check used.
		for (FileWatch<?> watch : fileWatch) {
			watch.run(now);
		}
		// run parent implementation
		super.doRun();
	}

	/**
	 * Parses Venturis log line in form:
	 * Time,AppName,Event,FeatureName,FeatureVer,UserName,Host,OS,TMLicman,Vendor,Logmsg,
	 * 
	 * For the "TMLicman changed" event, Logmsg holds the new TMLicman value of the
	 * session.
	 */
	@Override
	public void parseLine(String line, Consumer<String> log) {
		// The limit -1 keeps trailing empty fields, so a line that ends with "Logmsg," still has
		// index 10.
		String[] fields = line.split(",", -1);
		if ("Time".equalsIgnoreCase(fields[0]))
			return;
		LocalDateTime time = LocalDateTime.parse(fields[0], timeFormat);
		// While initializing, events before lastResetTime are dropped, because the restart would
		// already have closed their sessions.
		if (isInitializing()) {
			if (time.isBefore(lastResetTime)) {
				// ignore if not after the reset time and init is happening
				return;
			}
		}
		String event = fields[2];
		String feature = fields[3];
		if (StringUtils.isEmpty(feature))
			return;
		String version = fields[4];
		String user = fields[5];
		String workstation = fields[6];
		String env = fields[7];
		String timeLicman = fields[8];
		// Logmsg is read only on lines with at least eleven fields. The "tmlicman changed" case
		// needs it to build the new ID.
		String additional = fields.length >= 11 ? fields[10] : null;

		// For example, feature F, version 1.0, user u1 and host ws1 give "F|1.0|u1|ws1|" followed
		// by the TMLicman text. Any change in the TMLicman value yields a different key.
		String sessionID = getSessionID(feature, version, user, workstation, timeLicman);
		Map<String, Session> sessions = usage.computeIfAbsent(feature, f -> new HashMap<>());

		// Event names are matched case-insensitively.
		switch (event.toLowerCase()) {
		case "login":
			// The claim time comes from the TMLicman field, not from the event's Time field, and
			// it must use the same ddMMyy-HH:mm:ss layout.
			LocalDateTime claimTime = LocalDateTime.parse(timeLicman, timeFormat);
			Session session = new Session(sessionID, user, workstation, feature, claimTime);
			sessions.put(sessionID, session);
			String m = take(user, workstation, claimTime, feature);
			log.accept(m);
			break;
		case "logout":
			// Logout passes the event time and an ID built from the same five fields used at
			// login.
			String s = checkIn(time, user, sessionID, feature);
			log.accept(s);
			break;
		case "product changed":
			break;
		case "tmlicman changed":
			// Moves an existing session to an ID built from Logmsg, so that a later logout
			// carrying the new TMLicman value finds it. Without Logmsg the session is only removed
			// from the map.
			Session session2update = sessions.remove(sessionID);
			if (session2update != null) {
				if (additional != null) {
					String newID = getSessionID(feature, version, user, workstation, additional);
					sessions.put(newID, session2update);
				}
			}
			break;
		default:
			LoggerFactory.getLogger(this.getClass()).warn("Unknown event" + event);
		}
	}

	private String getSessionID(String feature, String version, String user, String workstation, String timeLicman) {
		return String.join("|", feature, version, user, workstation, timeLicman);
	}

	@Override
	public synchronized String closeAllSessions() {
		return super.closeAllSessions();
	}

	@Override
	public Server get() {
		return super.get();
	}
}
