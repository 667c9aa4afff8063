/*
 * Finds a sample date-time by scanning at most the first five lines of the port's first log file
 * with the ALM reader's time pattern, and returns the first matched text. When there are no log
 * files, the file is shorter, reading fails or nothing matches, it returns a message string
 * instead, so callers get a String either way.
 */
package project.logreader.simatic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Matcher;

import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.IConfigurableDateLookup;

public class Simatic implements IConfigurableDateLookup {

    @Override
    public String extractConfigurableDate(Port port) {
        ArrayList<LogFile> logFiles = port.getLogFiles();
        if (logFiles.isEmpty()) {
            return "No log files configured";
        }

        String filePath = logFiles.get(0).getFilePath();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            // A timestamp that first appears after line five gives "Date time not found".
            for (int i = 0; i < 5; i++) {
                String dataLine = br.readLine();
                if (dataLine == null) {
                    return "No data line found in the log";
                }

                // find matches anywhere in the line, so "FR 2016/09/28 07:09:42 ..." yields
                // "2016/09/28 07:09:42".
                Matcher dateTimeMatcher = SimaticALMLogReader.TIME_LOOKUP_PATTERN.matcher(dataLine);
                if (dateTimeMatcher.find()) {
                    return dateTimeMatcher.group();
                }
            }
        } catch (Exception e) {
            // The exception's message is returned in place of a date.
            return e.getMessage();
        }
        return "Date time not found";
    }
}
