/*
 * Follows Parasoft license server log lines, each written as a single-line log_entry element, and
 * keeps per-feature sessions in the inherited usage map. parseLine tries both patterns on every
 * line. A GET_ENCODED_LICENSE entry goes to checkOut and a RELEASE_ENCODED_LICENSE entry goes to
 * checkIn. Both key the session by tool name, user and host name and then pass it to the inherited
 * take or checkIn.
 */
package norveDex.parasoft;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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

public class ParasoftLogReader extends AbstractSessionTrackingLogReader {
  private static final Logger logger = LoggerFactory.getLogger(ParasoftLogReader.class);

  private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * The capture groups reach the handlers as list indexes in order from 0: time is 0, host name 2,
   * user name 6 and tool name 14.
   */
  static final Pattern CHECK_OUT_PATTERN = Pattern.compile(
      "<log_entry ver=\"1\"><time>(.*?)</time><ip>(.*?)</ip><type>GET_ENCODED_LICENSE</type><request><hostName>(.*?)</hostName><clientID>(.*?)</clientID><minor>(.*?)</minor><archName>(.*?)</archName><userName>(.*?)</userName><userID>(.*?)</userID><authorization>(.*?)</authorization><machineID>(.*?)</machineID><major>(.*?)</major><networkID>(.*?)</networkID><validation>(.*?)</validation><authentication>(.*?)</authentication><toolName>(.*?)</toolName></request><status>(.*?)</status><statusmsg>(.*?)</statusmsg></log_entry>");
  /**
   * This entry has no clientID element, so every later index is one lower than in the check-out
   * entry: user name is 5 and tool name 13.
   */
  static final Pattern CHECK_IN_PATTERN = Pattern.compile(
      "<log_entry ver=\"1\"><time>(.*?)</time><ip>(.*?)</ip><type>RELEASE_ENCODED_LICENSE</type><request><hostName>(.*?)</hostName><minor>(.*?)</minor><archName>(.*?)</archName><userName>(.*?)</userName><userID>(.*?)</userID><authorization>(.*?)</authorization><machineID>(.*?)</machineID><major>(.*?)</major><networkID>(.*?)</networkID><validation>(.*?)</validation><authentication>(.*?)</authentication><toolName>(.*?)</toolName></request><status>(.*?)</status><statusmsg>(.*?)</statusmsg></log_entry>");

  public ParasoftLogReader(String server, int port, LogFile logFileConfig) {
    super(server, port, logFileConfig);
    try {
      // A failure to restore sessions is only logged, and the reader is still constructed.
      initializeSessions();
    } catch (IOException e) {
      logger.error("An error occurred", e);
    }
  }

  @Override
  public void parseLine(String line, Consumer<String> log) {
    // Any exception, such as a malformed timestamp, is logged for that line alone, so one bad
    // entry does not stop reading.
    try {
      logger.debug("Parsing line: {}", line);

      runIfMatches(line, CHECK_OUT_PATTERN, log, this::checkOut);
      runIfMatches(line, CHECK_IN_PATTERN, log, this::checkIn);
    } catch (Exception e) {
      logger.error("Error parsing line: {}", line, e);
    }
  }

  private String getSessionID(String feature, String user, String workstation) {
    // For tool toolA, user u1 and host h1 this gives toolA|u1|h1; check-in must build the same
    // string to find the session.
    return String.join("|", feature, user, workstation);
  }

  private String checkOut(List<String> line) {
    LocalDateTime time = time(line.get(0));
    String workstation = line.get(2);
    String user = line.get(6);
    String feature = line.get(14);

    String sessionId = getSessionID(feature, user, workstation);

    usage.putIfAbsent(feature, new HashMap<>());
    Map<String, Session> users = usage.get(feature);

    // putIfAbsent keeps the first start time when the same tool, user and host check out again
    // before a release.
    users.putIfAbsent(sessionId, new Session(sessionId, user, workstation, feature, time));

    return take(user, workstation, time, feature);
  }

  private String checkIn(List<String> line) {
    LocalDateTime time = time(line.get(0));
    String workstation = line.get(2);
    String user = line.get(5);
    String feature = line.get(13);

    String sessionId = getSessionID(feature, user, workstation);

    return checkIn(time, user, sessionId, feature);
  }

  private LocalDateTime time(String s) {
    return LocalDateTime.parse(s, DATE_TIME_FORMAT);
  }
}
