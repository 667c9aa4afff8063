/*
 * Reads Phase2Phase license broker log lines, written in Dutch, and tracks sessions per feature in
 * the inherited usage map. parseLine tests every line against three event patterns: a license
 * granted, a license released, and a license released after a timeout. It then checks for the
 * totals message, which closes all sessions and records each feature's maximum in totals. Each
 * event handler builds a host|user|id|feature key, compares the broker's in-use count with the
 * sessions held, and passes the event to the inherited take or checkIn.
 */
package norveDex.phase2phase;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class Phase2PhaseLogReader extends AbstractSessionTrackingLogReader {

  private static final Logger logger = LoggerFactory.getLogger(Phase2PhaseLogReader.class);
  /**
   * The English locale is needed to read the AM/PM marker; single-digit month, day and hour are
   * accepted.
   */
  private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.ENGLISH);

  static final String DATE_PREFIX_PATTERN = "(\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [AP]M)";
  static final Pattern TOTAL_LICENSES_PATTERN = Pattern.compile(DATE_PREFIX_PATTERN + ": (maximaal (\\d+) (\\w+)-licenties(;\\s*)?)+");

  /**
   * After the time come host, an optional user name between commas, id, feature after voor, an
   * unused field and the in-use count; without a user name, index 2 is null.
   */
  static final Pattern CHECK_OUT_PATTERN = Pattern
      .compile(DATE_PREFIX_PATTERN + ": aanroep van ([^,]+),(?:([^,]+),)?([^ ]+) voor ([^ ]+) ([^:]+): [^;]+toegekend; (\\d+) licenties in gebruik\\. \\([^)]*\\)");

  static final Pattern CHECK_IN_PATTERN = Pattern
      .compile(DATE_PREFIX_PATTERN + ": aanroep van ([^,]+),(?:([^,]+),)?([^ ]+) voor ([^ ]+) ([^:]+): [^;]+vrijgegeven; nog (\\d+) licenties in gebruik\\. \\([^)]*\\)");

  /**
   * Here the feature comes first, before -licentie, so the indexes differ from the other patterns:
   * feature 1, host 2, optional user 3, id 4, count 5.
   */
  static final Pattern CHECK_IN_PATTERN2 = Pattern.compile(DATE_PREFIX_PATTERN + ": ([^ ]+)-licentie van ([^,]+),(?:([^,]+),)?([^ ]+) timed-out en vrijgegeven; nog (\\d+) licenties in gebruik\\.");

  public Phase2PhaseLogReader(String server, int port, LogFile logFileConfig) {
    super(server, port, logFileConfig);

    try {
      initializeSessions();
    } catch (IOException e) {
      logger.error("An error occurred", e);
    }
  }

  private String getSessionID(String hostname, String username, String id, String feature) {
    return String.join("|", hostname, username, id, feature);
  }

  @Override
  public void parseLine(String line, Consumer<String> log) {
    try {
      logger.debug("Parsing line: {}", line);

      // parse for check-out
      runIfMatches(line, CHECK_OUT_PATTERN, log, this::checkOut);

      // parse for check-in
      runIfMatches(line, CHECK_IN_PATTERN, log, this::checkIn);

      // parse for check-in timed-out
      runIfMatches(line, CHECK_IN_PATTERN2, log, this::checkInTimedOut);

      parseLicenses(line);
    } catch (Exception e) {
      logger.error("Error parsing line: {}", line, e);
    }
  }

  public void parseLicenses(String line) {
    Matcher matcher = TOTAL_LICENSES_PATTERN.matcher(line);

    if (matcher.find()) { // check if matcher finds the pattern in line
      // reset, clear all current sessions
      closeAllSessions();

      // Each maximum sits in its own semicolon-separated part; maximaal 5 basis-licenties;
      // maximaal 2 pro-licenties puts basis 5 and pro 2 into totals, replacing earlier values for
      // those features.
      String[] parts = line.split("; ");

      for (String part : parts) {
        Matcher licenseMatcher = Pattern.compile("maximaal (\\d+) (\\w+)-licenties").matcher(part);

        while (licenseMatcher.find()) { // find all matches in part
          int quantity = Integer.parseInt(licenseMatcher.group(1));
          String feature = licenseMatcher.group(2);
          totals.put(feature, quantity);
        }
      }
    }
  }


  public String checkOut(List<String> list) {
    LocalDateTime time = time(list.get(0));
    String hostname = list.get(1);
    String username = list.get(2);
    // A missing user name becomes GeneralUser, as in both check-in handlers, so the session keys
    // agree.
    if (username==null) {
      username = "GeneralUser";
    }
    String id = list.get(3);
    String feature = list.get(4);
    String inuse = list.get(6);

    String sessionId = getSessionID(hostname, username, id, feature);

    usage.putIfAbsent(feature, new HashMap<>());

    Map<String, Session> users = usage.get(feature);
    // put replaces an existing session with the same key, so its start time moves to this
    // check-out.
    users.put(sessionId, new Session(sessionId, username, hostname, feature, time));

    // The log reports the count after granting, so it should equal the sessions now held; a
    // difference is only logged.
    if (Integer.parseInt(inuse) != users.size()) {
      logger.warn("There is a mismatch between between inuse from log: {} and inuse: {} from broker", inuse, users.size());
    }

    return take(username, hostname, time, feature);
  }

  public String checkIn(List<String> list) {
    LocalDateTime time = time(list.get(0));
    String hostname = list.get(1);
    String username = list.get(2);
    if (username==null) {
      username = "GeneralUser";
    }
    String id = list.get(3);
    String feature = list.get(4);
    String inuse = list.get(6);

    String sessionId = getSessionID(hostname, username, id, feature);

    Map<String, Session> users = usage.get(feature);
    // The log gives the count still in use after the release, while this session is still held
    // here, so one less is compared: three sessions held and nog 2 gives no warning. If usage
    // holds no map for the feature, users is null and the exception is logged by parseLine.
    if (Integer.parseInt(inuse) != users.size() - 1) {
      logger.warn("There is a mismatch between between inuse from log: {} and inuse: {} from broker", inuse, users.size());
    }

    return checkIn(time, username, sessionId, feature);
  }

  public String checkInTimedOut(List<String> list) {
    LocalDateTime time = time(list.get(0));
    String feature = list.get(1);
    String hostname = list.get(2);
    String username = list.get(3) != null ? list.get(3):"GeneralUser";
    String id = list.get(4);
    String inuse = list.get(5);

    String sessionId = getSessionID(hostname, username, id, feature);

    Map<String, Session> users = usage.get(feature);

    if (Integer.parseInt(inuse) != users.size() - 1) {
      logger.warn("There is a mismatch between between inuse from log: {} and inuse: {} from broker", inuse, users.size());
    }

    return checkIn(time, username, sessionId, feature);
  }

  private LocalDateTime time(String s) {
    return LocalDateTime.parse(s, DATE_TIME_FORMAT);
  }
}
