/*
 * Runs the port's data inquiry command with its result transformer removed, so the raw output text
 * comes back. It then scans that text line by line and returns the third group of the first line
 * matching the session pattern, which is the session start text. A fixed message is returned when
 * the command fails or no session line matches.
 */
package norveDex.tebis;

import java.util.StringTokenizer;
import java.util.regex.Matcher;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.IConfigurableDateLookup;

public class Tebis implements IConfigurableDateLookup
{
	
	@Override
	public String extractConfigurableDate(Port port)
	{
		try
		{
			Command command = port.getCommandByKey(COMMAND_KEY.data_inquiry);
			Command commandNoTransformer = new Command(command);
			commandNoTransformer.setResultTransformer(null);
			
			String output = commandNoTransformer.executeCommandLine();
			
			StringTokenizer st = new StringTokenizer(output, "\n");
			while(st.hasMoreTokens())
			{
				String line = st.nextToken().trim();
				// Feature lines are skipped so that only usage lines are tested against the
				// session pattern.
				if (line.startsWith("Feature"))
					continue;
				Matcher matcher = TebisOutputParser.sessionPattern.matcher(line);
				if (matcher.matches())
				{
					String group = matcher.group(3);
					return group;
				}
			}
			
		} catch (CommandExecutionException e)
		{
			return "Data Inquiry failed: " +e.getMessage();
		}
		
		return "No active sessions found";
	}
	

}
