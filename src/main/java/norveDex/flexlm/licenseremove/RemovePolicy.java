/*
 * Picks which running FlexLM session to end by searching lmutil lmstat output for a line with the
 * given user and workstation (plus display under UserAndDisplayAndHost) and the given server and
 * port. getNextHandle builds the pattern for the policy and takes the first matching line. It
 * rebuilds that line's year-less start time using the current or previous year, and returns the
 * line's handle only when the session began strictly before the request time. Any other outcome
 * yields -1.
 */
package norveDex.flexlm.licenseremove;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines how a specific FlexLM license session is selected for removal.
 *
 * <ul>
 * <li>
 * {@link RemovePolicy#UserAndHost} matches the session by user and workstation.
 * <li>
 * {@link RemovePolicy#UserAndDisplayAndHost} matches the session by user, workstation and display.
 * <li>
 * {@link RemovePolicy#None} selects no session.
 * </ul>
 */
public enum RemovePolicy {

    /**
     * Selects no session.
     */
    None,
    /**
     * Matches the session by "&lt;user&gt; &lt;workstation&gt;".
     */
    UserAndHost,

    /**
     * Matches the session by "&lt;user&gt; &lt;workstation&gt; &lt;display&gt;".
     */
    UserAndDisplayAndHost;

    /**
     * Parses a start text such as "Thu 6/7 23:36" after a year is appended. The weekday must agree
     * with the resolved date or parsing throws DateTimeException, which is what lets a guessed
     * year be tested.
     */
    final static DateTimeFormatter flexlmDateFormat = DateTimeFormatter.ofPattern("EEE M/d H:mm yyyy", Locale.ENGLISH);

    private static Logger logger = LoggerFactory.getLogger(RemovePolicy.class);

    /**
     * @param lmutilOutput The output of lmutil lmstat.
     * @param serverHost   name/IP of the server that manages the license
     * @param port         The server port
     * @param userName         The userID
     * @param workstation         The Workstation ID
     * @param display          The Display ID
     * @param requestTime          The time of the removal request
     *
     * @return The handle of the session that should be ended, or -1 if there is none or it should not be ended.
     */
    public int getNextHandle( String lmutilOutput, String serverHost, String port, String userName, String workstation, String display, LocalDateTime requestTime) {
        if(None.equals(this)) {
            return -1;
        }
        // The display goes into the three-column pattern, so a blank one is rejected as a caller
        // error before any search.
        if(UserAndDisplayAndHost.equals(this) && StringUtils.isBlank(display)) {
            throw new IllegalArgumentException("Display is empty!");
        }

        int year = LocalDate.now().getYear();

        // Session line: <user> <workstation> [<display>] ... (<server>/<port> <handle>), start <date without year>
        String patternString = UserAndDisplayAndHost.equals(this)
                ? String.format("^(?:.*\\s)?%s %s %s.*\\(%s/%s (\\d+)\\), start (.*)$",
                Pattern.quote(userName), Pattern.quote(workstation), Pattern.quote(display),
                Pattern.quote(serverHost), port)
                : String.format("^(?:.*\\s)?%s %s .*\\(%s/%s (\\d+)\\), start (.*)$",
                Pattern.quote(userName), Pattern.quote(workstation),
                Pattern.quote(serverHost), port);

        logger.debug("Search specific session by regexp: " + patternString);
        // MULTILINE binds ^ and $ to each output line, so a match covers one session line; group 1
        // captures the handle digits and group 2 the text after "start ".
        Pattern pattern = Pattern.compile(patternString, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(lmutilOutput);
        // Only the first matching line is examined; later sessions for the same user and host are
        // never considered.
        if (matcher.find()) {
            String matchingLine = matcher.group(0).trim();
            if (logger.isDebugEnabled()) {
                logger.debug("Matching line found \n " + matchingLine);
            }

            // the start date has no year, so try the current year and then the previous one
            int sessionYear = year;
            while(true) {
                try {
                    String nextStartedInfo = matcher.group(2).trim() + " " + sessionYear;
                    LocalDateTime sessionStart = LocalDateTime.parse(nextStartedInfo, flexlmDateFormat);
                    logger.info("Matching session started at " + sessionStart);
                    // A session starting at or after the request time is left alone; an equal time
                    // counts as too late.
                    if (!sessionStart.isBefore(requestTime)) {
                        logger.info("The session started after request time, so it's not the one to release "
                                + matchingLine);
                        return -1;
                    }
                    logger.info("Session started before request time. Extract handle");
                    int nextHandle = Integer.parseInt(matcher.group(1));
                    logger.info("Next session handle: " + nextHandle);
                    return nextHandle;
                } catch (DateTimeException e) {
                    logger.debug(e.getMessage(), e);
                    // Example: with current year Y, a text whose weekday fits only Y-1 fails once,
                    // sessionYear becomes Y-1 and the next pass succeeds. If Y-1 also fails, the
                    // gap reaches 2 and -1 is returned, so no third year is tried.
                    sessionYear--;
                    if (year - sessionYear >= 2) {
                        return -1;
                    }
                }
            }
        }

        logger.info("No session found in output Removal Policy: " + name());
        return -1;
    }

    /**
     * Parses a sample start text with the full pattern and prints the resolved fields;
     * getNextHandle does not call it.
     */
    public static void main(String[] args) {
        String s = "Thu 6/7 23:36 2018";
        TemporalAccessor parsedOk = flexlmDateFormat.parse(s);
        System.out.println(parsedOk);
    }
}
