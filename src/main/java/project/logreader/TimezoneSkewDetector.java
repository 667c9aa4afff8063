/*
 * Compares the newest log timestamp of each read cycle with the local clock and logs a throttled
 * warning when they differ by whole hours. observe runs calculateSkewHours, then either calls warn
 * or clears lastWarnedHours. warn keeps the last offset and warning time in instance fields, so
 * each detector tracks one server, port and vendor.
 */
package project.logreader;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects when the timestamps written by the monitored licence server appear to
 * be in a different time zone to the time zone of the machine the application is
 * running on.
 * <p>
 * When the skew exceeds {@link #SLACK_SECONDS} this logs a throttled warning
 * naming the offset and the consequence.
 */
public class TimezoneSkewDetector {

	private static final Logger logger = LoggerFactory.getLogger(TimezoneSkewDetector.class);

	/** Allowed difference between the log time and the local clock. */
	private static final long SLACK_SECONDS = 2 * 60;

	/** Don't re-warn about the same offset more often than this. */
	private static final long WARN_COOLDOWN_MS = TimeUnit.HOURS.toMillis(2);

	private final String server;
	private final int port;
	private final String vendor;

	/** The skew (in whole hours) we last warned about, to suppress repeats. */
	private long lastWarnedHours = 0;
	/**
	 * Zero at start, so the first warning is never held back by the cooldown.
	 */
	private long lastWarnTimeMillis = 0;

	TimezoneSkewDetector(String server, int port, String vendor) {
		this.server = server;
		this.port = port;
		this.vendor = vendor;
	}

	/**
	 * Called with the newest timestamp found in the freshly read log lines and the
	 * update interval. Detects a skew of a whole number of hours that is not
	 * explained by the log time lagging up to one interval behind, and warns
	 * (throttled).
	 * 
	 * @param newestLineTime  the max timestamp across the lines read this cycle
	 * @param intervalSeconds the update interval, in seconds
	 */
	void observe(LocalDateTime newestLineTime, long intervalSeconds) {
		// Wall time with no zone, compared directly with the log's wall-clock value.
		LocalDateTime now = LocalDateTime.now();

		long hours = calculateSkewHours(now, newestLineTime, intervalSeconds);
		if (hours != 0) {
			warn(hours);
		} else {
			// All aligned now; reset so a future skew re-warns immediately.
			this.lastWarnedHours = 0;
		}
	}

	/**
	 * Calculates the skew between the local clock and the log time.
	 * 
	 * @param now             current time.
	 * @param timeOnLogServer time on the log server.
	 * @param intervalSeconds the update / check interval; log times may lag behind
	 *                        the local clock by up to this value.
	 * @return calculated hours difference.
	 */
	static long calculateSkewHours(LocalDateTime now, LocalDateTime timeOnLogServer, long intervalSeconds) {
		// Positive when the log time is ahead of the local clock, negative when it lags.
		long diffSeconds = ChronoUnit.SECONDS.between(now, timeOnLogServer);

		// Slack also.
		long windowSeconds = Math.max(intervalSeconds, 0) + SLACK_SECONDS;

		// Log time may lead by at most SLACK_SECONDS but may lag by a full interval plus slack,
		// and a negative interval counts as 0. With an interval of 300 the window is 420, so a
		// diff of -400 gives 0 while a diff of 130 does not.
		boolean wthinBuffer = (diffSeconds <= SLACK_SECONDS && diffSeconds >= -windowSeconds);
		if (wthinBuffer) {
			// Within the buffer, so we are good.
			return 0;
		}

		// Truncates toward zero: 3700 s gives 1 hour and -3500 s gives 0. A skew under one hour
		// that lies outside the buffer still reports no skew, and observe then resets.
		return TimeUnit.SECONDS.toHours(diffSeconds);
	}

	private void warn(long hours) {
		long nowMillis = System.currentTimeMillis();
		
		// Dedup by offset and cooldown.
		if (hours == lastWarnedHours && (nowMillis - lastWarnTimeMillis) < WARN_COOLDOWN_MS) {
			return;
		}
		this.lastWarnedHours = hours;
		this.lastWarnTimeMillis = nowMillis;

		// Positive hours mean the log clock runs ahead.
		String effect = hours > 0
				? "ahead of the Broker clock, so sessions may be reported in the future and dropped (missing usage)"
				: "behind the Broker clock, so usage may be recorded with the wrong time";

		// The offset is printed as a magnitude, and its sign is carried by the effect text.
		logger.warn(String.format(
				"Likely timezone mismatch on %s:%s (%s): log timestamps are ~%dh %s. Check the license manager's log time settings.",
				this.server, this.port, this.vendor, Math.abs(hours), effect));
	}
}
