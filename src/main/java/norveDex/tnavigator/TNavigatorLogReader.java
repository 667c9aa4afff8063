/*
 * Reads tNavigator license log lines and turns checkout and expiry events into take, release or
 * check-in calls on the session-tracking base class. Every line is matched against one pattern,
 * and the action decides which delegate method runs. The delegate is chosen again for each line.
 * While the port's data inquiry command is enabled, only take and release are recorded. Otherwise
 * the session delegate also keeps the usage map of open sessions keyed by feature, user and host.
 */
package norveDex.tnavigator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.LogFile;
import project.configXml.Port;
import project.logreader.AbstractSessionTrackingLogReader;
import project.logreader.Session;

public class TNavigatorLogReader
    extends AbstractSessionTrackingLogReader
{
    /**
     * Log timestamps are month first, use a 24-hour clock with seconds, and carry no zone.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter
        .ofPattern("MM/dd/yyyy HH:mm:ss");

    private static final Logger logger = LoggerFactory
        .getLogger(TNavigatorLogReader.class);

    // 04/23/2025 11:29:03 ([+149028]) user@host "product": got license
    static final Pattern pattern = Pattern.compile(
        "([\\d/]+ [\\d:]+) \\((.*)\\) (\\S+)@(\\S+) \"(.+)\": (.*)");

    /**
     * Both delegates keep no state of their own. They are created once per reader and work on the
     * base class's fields.
     */
    private final LogDelegate transformerDelegate = new TransformerDelegate();

    private final LogDelegate sessionTrackingDelegate = new SessionTrackingDelegate();

    public TNavigatorLogReader(String server, int port, LogFile logFileConfig)
    {
        super(server, port, logFileConfig);

        // A failure while initializing sessions is logged and not rethrown, so the reader is still
        // constructed.
        try
        {
            initializeSessions();
        } catch (Exception e)
        {
            LoggerFactory.getLogger(getClass())
                .error("Error initializing TNavigator sessions", e);
        }
    }

    @Override
    public void parseLine(String line, Consumer<String> log)
    {
        // The command is looked up for every line, so enabling or disabling it switches the
        // delegate without creating a new reader.
        Command cmd = getInquiryCommand();
        boolean commandEnabled = cmd != null && cmd.isEnabled();

        LogDelegate currentDelegate;

        if (!commandEnabled)
            currentDelegate = sessionTrackingDelegate;
        else
            currentDelegate = transformerDelegate;

        // The delegate chosen for this line is captured in the lambda that receives the matched
        // parts.
        runIfMatches(line, pattern, log,
            parts -> handleLine(parts, currentDelegate));
    }

    /**
     * Reads the parts by position and returns the delegate's result. It returns null for an
     * unknown action or when any exception occurs, which is logged with the parts instead of
     * thrown, so one bad line does not stop the reading.
     */
    private String handleLine(List<String> list, LogDelegate delegate)
    {
        try
        {
            LocalDateTime time = time(list.get(0));
            String unknown = list.get(1);
            String username = list.get(2);
            String hostname = list.get(3);
            String feature = list.get(4);
            String action = list.get(5);

            // For feature f, user u and host h the key is f|u|h. Repeated checkouts by the same
            // user and host on the same feature therefore share one session entry.
            String sessionId = String.format("%s|%s|%s", feature, username,
                hostname);

            switch (action)
            {
            case "got license":
                return delegate.onLicenseGot(time, username, hostname, feature,
                    sessionId);
            case "license expired":
                return delegate.onLicenseExpired(time, username, hostname,
                    feature, sessionId);
            default:
                logger.error("Unknown tNavigator log action : {}", action);
            }

        } catch (Exception e)
        {
            logger.error("Failed to parse TNavigator log line: {}", list, e);
        }
        return null;
    }

    /**
     * Returns null when there is no log file config, no parent port, or no data inquiry command,
     * and parseLine then treats the command as disabled.
     */
    private Command getInquiryCommand()
    {
        if (logFileConfig != null)
        {
            Port port = logFileConfig.getParentPort();
            if (port != null)
            {
                return port.getCommandByKey(COMMAND_KEY.data_inquiry);
            }
        }

        return null;
    }

    private LocalDateTime time(String s)
    {
        // A mismatching timestamp throws DateTimeParseException, which handleLine catches.
        return LocalDateTime.parse(s, DATE_TIME_FORMAT);
    }

    /**
     * Used while the inquiry command is enabled. It forwards events to take and release and does
     * not touch the usage map.
     */
    private class TransformerDelegate
        implements LogDelegate
    {
        @Override
        public String onLicenseGot(LocalDateTime time, String user,
            String host, String feature, String sessionId)
        {
            return take(user, host, time, feature);
        }

        @Override
        public String onLicenseExpired(LocalDateTime time, String user,
            String host, String feature, String sessionId)
        {
            return release(user, host, time, feature);
        }
    }

    private class SessionTrackingDelegate
        implements LogDelegate
    {
        @Override
        public String onLicenseGot(LocalDateTime time, String user,
            String host, String feature, String sessionId)
        {
            // putIfAbsent keeps the first Session for a key, so a repeated checkout keeps the
            // earlier start time while take is still called every time.
            usage.putIfAbsent(feature, new HashMap<>());

            Map<String, Session> users = usage.get(feature);
            users.putIfAbsent(sessionId,
                new Session(sessionId, user, host, feature, time));

            return take(user, host, time, feature);
        }

        @Override
        public String onLicenseExpired(LocalDateTime time, String user,
            String host, String feature, String sessionId)
        {
            // The session is closed by its key through checkIn, and the host is not passed on.
            return checkIn(time, user, sessionId, feature);
        }

    }

    private interface LogDelegate
    {
        public String onLicenseGot(LocalDateTime time, String user, String host,
            String feature, String sessionId);

        public String onLicenseExpired(LocalDateTime time, String user,
            String host, String feature, String sessionId);
    }
}
