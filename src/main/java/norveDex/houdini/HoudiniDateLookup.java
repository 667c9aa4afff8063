/*
 * Runs the port's data-inquiry command and searches its output for the first usage line of the
 * form "<n> by user@host <start>". It returns the start text from that line. If no line matches,
 * or if the command throws a CommandExecutionException, it returns a fixed message instead.
 */
package norveDex.houdini;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.IConfigurableDateLookup;

public class HoudiniDateLookup implements IConfigurableDateLookup {

    private static final Pattern usageRegexAny = Pattern.compile(".*\\d+\\s+by\\s+(.+?)@(.+?)\\s+(.+)$");

    @Override
    public String extractConfigurableDate(Port port) {
        try {
            Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
            Command clone = new Command(dataInquiry);
            // Clears the transformer on a copy, so the port's own command keeps its transformer
            // while this call gets output the usage regex can match.
            clone.setResultTransformer(null);

            String output = clone.executeCommandLine();
            StringTokenizer stringTokenizer = new StringTokenizer(output, "\n");
            while (stringTokenizer.hasMoreTokens()) {
                String line = stringTokenizer.nextToken().trim();

                Matcher matcher = usageRegexAny.matcher(line);
                if (matcher.matches()) {
                    return matcher.group(3);
                }
            }

            return "No active sessions found";

        } catch (CommandExecutionException e) {
            return "Data Inquiry failed: " + e.getMessage();
        }
    }
}
