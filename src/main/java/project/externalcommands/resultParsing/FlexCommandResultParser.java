/*
 * Interprets the output of the port's license server tools. getPattern supplies fixed marker
 * strings per command. For start and stop it returns null on Windows when the port uses a service,
 * which makes the base class skip the check and report OK. Status is overridden: with no vendors
 * it falls back to the base single-pattern check; otherwise it searches for each vendor name
 * followed by ": ", classifies the text after it with parseStatusMatching, and merges the
 * per-vendor results into one message. Any exception during that merge is recorded as an error on
 * the result.
 */
package project.externalcommands.resultParsing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;
import project.configXml.Vendor;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.portStatus.SERVER_STATUS;

import tools.SystemTools;

/**
 * Parser for FLEXlm's commands output.
 */
public class FlexCommandResultParser extends BaseCommandResultParser {

    /**
     * Searched with find, so this text may occur anywhere in the status output.
     */
    private String STATUS_PATTERN = ": license server ";
    private static final String START_PATTERN = "Server started on";
    private static final String STOP_PATTERN = "FLEXnet License Server shut down";
    private static final String REREAD_PATTERN = "lmreread successful";
    private static Logger logger = LoggerFactory.getLogger(FlexCommandResultParser.class);

    private Port port;

    @Override
    protected void status(String output, CommandResult cmdResult) {
        if (!port.hasVendors()) {
            super.status(output, cmdResult);
            return;
        }

    	try {
            Map<String, String> vendorStatusMap = new LinkedHashMap<>();
    		boolean isFirstVendor = true;
            for (Vendor curVendor: port.getVendors()) {

            	// A scratch result for each vendor holds its status until it is merged into
            	// cmdResult.
            	CommandResult vendorResult = new CommandResult(cmdResult.getCommandId(), null, this.port);

                // The vendor name is used as a regular expression followed by ": ", and only its
                // first occurrence in the output is examined.
                Pattern searchPattern = Pattern.compile(curVendor.getVendor() + ": ");

            	logger.debug("FlexCommandResultParser Status() searchPattern is: " + searchPattern);
                Matcher matcher = searchPattern.matcher(output);

                if (matcher.find()) {
                    logger.debug(String.format("Found pattern [%s] ", searchPattern));
                    SERVER_STATUS srvStatus = parseStatusMatching(output, matcher);
                    vendorResult.setMessage(srvStatus.toString());
                    vendorResult.setExecutionStatus(EXECUTION_STATUS.OK);
                }
                else {
                    logger.error(String.format("search pattern [%s] could not be found in command output= [%s]", searchPattern, output));
                    vendorResult.setMessage(SERVER_STATUS.DOWN.toString());
                    vendorResult.setExecutionStatus(EXECUTION_STATUS.OK);
                }

                vendorStatusMap.put(curVendor.getVendor(), vendorResult.getMessage());

                // The first vendor seeds the overall message and execution status; later vendors
                // are compared against it.
                if (isFirstVendor) {
                	isFirstVendor = false;
                	cmdResult.setExecutionStatus(vendorResult.getExecutionStatus());
                    cmdResult.setMessage(vendorResult.getMessage());
            	}

                // Once vendors disagree the message becomes PARTIAL, and later vendors differ from
                // PARTIAL too, so it stays PARTIAL. Example: vendors a UP, b DOWN, c UP give UP,
                // then PARTIAL, then PARTIAL.
                if (! vendorResult.getMessage().equals(cmdResult.getMessage())) {
                    cmdResult.setMessage(SERVER_STATUS.PARTIAL.name());
                }
            }

            // Only a mixed result gets the per-vendor breakdown; when all vendors agree, the
            // message is just their shared status.
            if (SERVER_STATUS.PARTIAL.name().equals(cmdResult.getMessage())) {
                String newline = System.getProperty("line.separator");
                StringBuilder vendorStatusMsg = new StringBuilder();
                vendorStatusMsg.append(newline);
                vendorStatusMsg.append("Vendors status:");
                vendorStatusMsg.append(newline);

                // LinkedHashMap keeps vendors in configuration order; a vendor name listed twice
                // keeps one entry holding the last status.
                for (String vendorName : vendorStatusMap.keySet()) {
                    vendorStatusMsg.append(vendorName);
                    vendorStatusMsg.append(" is ");
                    vendorStatusMsg.append(vendorStatusMap.get(vendorName));
                    vendorStatusMsg.append(newline);
                }
                // The text becomes "PARTIAL ", then a line break, "Vendors status:", and one "name
                // is status" line per vendor, all using the platform line separator.
                cmdResult.setMessage(SERVER_STATUS.PARTIAL.name() + " " + vendorStatusMsg.toString());
            }
        }
        catch (Exception ex) {
            String message = "FlexCommandResultParser Status(), Failed to parse Status command output, output= " + output;
            logger.error(message, ex);
            cmdResult.setError(message);
        }
    }

    public FlexCommandResultParser(Port port) {
        this.port = port;

    }

    @Override
    public String getPattern(COMMAND_KEY commandKey) {
        String pattern = "";
        switch (commandKey) {
            case status:
                 pattern = STATUS_PATTERN;
                 break;
            case start:
                 pattern = SystemTools.isWindows() && this.port.getUseService() ? null : START_PATTERN;
                 break;
            case stop:
                 pattern = SystemTools.isWindows() && this.port.getUseService() ? null : STOP_PATTERN;
                 break;
            case reread:
                 pattern = REREAD_PATTERN;
                 break;
            default:
                break;
        }

        return pattern;
    }

    @Override
    public SERVER_STATUS parseStatusMatching(String output, Matcher matcher) {

        // Reads the rest of the matched line, from the end of the match up to the next "\n".
        int lineEnd = output.indexOf("\n", matcher.end());
        // the match may be on the last line, which has no line break
        if (lineEnd < 0) {
            lineEnd = output.length();
        }
        String status = output.substring(matcher.end(), lineEnd);
        SERVER_STATUS srvStatus = SERVER_STATUS.UNKNOWN;
        // "UP" must open the remainder, while "down" may appear anywhere in it; anything else
        // gives UNKNOWN. Example: a remainder of "UP v1" gives UP, "is down" gives DOWN, and " UP"
        // with a leading space gives UNKNOWN.
        if (status.startsWith("UP"))
            srvStatus = SERVER_STATUS.UP;
        else if (status.contains("down")) {
            srvStatus = SERVER_STATUS.DOWN;
        }
        return srvStatus;
    }
}
