/*
 * Runs the port's data-inquiry command and pulls the first grant time out of its text output,
 * returning either that time or a readable message; a failed command also comes back as text,
 * never as an exception.
 */
package norveDex.dsls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.IConfigurableDateLookup;

public class DSLS implements IConfigurableDateLookup {

    /**
     * The lazy groups stop at the first " last used at: " and " by user:", so group 1 holds only
     * the grant time, and case is ignored.
     */
    private static final Pattern dateSearchPattern = Pattern
            .compile("granted since: (.+?) last used at: (.+?) by user:", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    @Override
    public String extractConfigurableDate(Port port) {
        try {
            Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
            String output = dataInquiry.executeCommandLine(null, port.getCommandCharset());
            Matcher matcher = dateSearchPattern.matcher(output);
            if (!matcher.find()) {
                return "No usage found in DSLS output";
            }
            return matcher.group(1);
        }
        catch (CommandExecutionException e) {
            return "Data Inquiry failed: " + e.getMessage();
        }
    }
}
