/*
 * Turns raw command output into a CommandResult by matching a pattern that a subclass supplies.
 * parseCommandOutput dispatches on the command key to the status, start, stop or reread handler,
 * and each handler calls parseOutputImpl with a MatcherCallback. parseOutputImpl fetches the
 * pattern through getPattern; a blank or null pattern means there is nothing to check, so the
 * result is marked OK if no status was set yet. Otherwise the first match triggers matched and a
 * failed search triggers noMatches. For status, a match yields the server status from
 * parseStatusMatching and no match yields DOWN, both with execution status OK; other commands
 * become OK on a match or an error otherwise.
 */
package project.externalcommands.resultParsing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.portStatus.SERVER_STATUS;

/**
 * Base class for parsers of command output.
 * SubClasses should declare the pattern to search configured via {@link #getPattern(COMMAND_KEY)}
 * and implement class specific logic of parsing output.
 */
public abstract class BaseCommandResultParser {
    private static Logger logger = LoggerFactory.getLogger(BaseCommandResultParser.class);

    public abstract String getPattern(COMMAND_KEY commandKey);

    /**
     * The default hook reports UP for any match; subclasses read the text around the match to
     * refine it.
     */
    public SERVER_STATUS parseStatusMatching(String output, Matcher matcher) {
        return SERVER_STATUS.UP;
    }

    public void parseCommandOutput(COMMAND_KEY commandKey, String output, CommandResult cmdResult) {
        switch (commandKey) {
            case status:
                status(output, cmdResult);
                break;
            case start:
                start(output, cmdResult);
                break;
            case stop:
                stop(output, cmdResult);
                break;
            case reread:
                rereadLicense(output, cmdResult);
                break;
            // Any other key leaves cmdResult untouched, so its execution status stays whatever the
            // caller set.
            default:
                break;
        }
    }

    protected void start(String output, CommandResult cmdResult) {
        parseOutputWithDefaultHandling(output, cmdResult, COMMAND_KEY.start);
    }

    protected void stop(String output, CommandResult cmdResult) {
        parseOutputWithDefaultHandling(output, cmdResult, COMMAND_KEY.stop);
    }

    protected void rereadLicense(String output, CommandResult cmdResult) {
        parseOutputWithDefaultHandling(output, cmdResult, COMMAND_KEY.reread);
    }

    protected void status(final String output, final CommandResult cmdResult) {
        parseOutputImpl(output, cmdResult, COMMAND_KEY.status, new MatcherCallback() {
          @Override
          public void matched(Matcher matcher) {
            SERVER_STATUS srvStatus = parseStatusMatching(output, matcher);
            cmdResult.setMessage(srvStatus.toString());
            cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
          }

          @Override
          public void noMatches() {
            cmdResult.setMessage(SERVER_STATUS.DOWN.toString());
            cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
          }
        }
        );

    }

    private void parseOutputWithDefaultHandling(final String output, final CommandResult cmdResult, COMMAND_KEY commandKey) {
        MatcherCallback defaultHandler = new MatcherCallback() {
            @Override
            public void matched(Matcher matcher) {
                cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
            }

            @Override
            public void noMatches() {
                String message ="Search pattern could not be found in command output: " + output;
                logger.error( message);
                cmdResult.setError(message);
            }
        };
        parseOutputImpl(output, cmdResult, commandKey, defaultHandler);
    }

    private void parseOutputImpl(String output, final CommandResult cmdResult, final COMMAND_KEY commandKey, final MatcherCallback callback) {
        String pattern = getPattern(commandKey);
        // isBlank treats null as blank, so a subclass may return null to skip verification for a
        // command.
        if (StringUtils.isBlank(pattern)) {
            if (cmdResult.getExecutionStatus() == null) {
                cmdResult.setExecutionStatus(EXECUTION_STATUS.OK);
            }
        }
        else {
            logger.debug("Search pattern is: " + pattern);
            // The pattern is compiled on every call and treated as a regular expression, so
            // special characters in it keep their regex meaning.
            Pattern searchPattern = Pattern.compile(pattern);
            Matcher matcher = searchPattern.matcher(output);

            // find looks for the first occurrence anywhere in output; the matcher is passed on so
            // callbacks can read the position where the match ends.
            if (matcher.find()) {
                logger.debug(String.format("Found match for [%s] ", searchPattern));
                callback.matched(matcher);
            }
            else {
                logger.error(String.format("search pattern [%s] could not be found in command output= [%s]", searchPattern, output));
                callback.noMatches();
            }
        }
    }

    static interface MatcherCallback {
        public void matched(Matcher matcher);
        public void noMatches();
    }
}
