/*
 * Reads the first configured log file, skips its header line, and returns the first
 * comma-separated field of the first data row as a sample date; every failure is returned as a
 * message string instead of being thrown.
 */
package norveDex.zoo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.IConfigurableDateLookup;

public class Zoo implements IConfigurableDateLookup {
    @Override
    public String extractConfigurableDate(Port port) {
        ArrayList<LogFile> logFiles = port.getLogFiles();
        if (logFiles.isEmpty()) {
            return "No log files configured";
        }

        String filePath = logFiles.get(0).getFilePath();

        // Any exception, including a missing file, returns that exception's message.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            // Skip the header line
            reader.readLine();

            // Read the first data row
            String dataLine = reader.readLine();
            if (dataLine != null) {
                // Split by comma and get the first column (Date)
                String[] fields = dataLine.split(",");
                // A row with no comma returns the whole row.
                return fields[0];
            }
        } catch (Exception e) {
            return e.getMessage();
        }

        return "No data line found in the log";
    }
}
