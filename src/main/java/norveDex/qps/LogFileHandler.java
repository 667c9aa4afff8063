/*
 * SAX callback that records the file attribute of log elements; if there are several, the last one
 * seen wins, and null means none was found.
 */
package norveDex.qps;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LogFileHandler extends DefaultHandler {
    private String logFile;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("log".equals(qName)) {
            logFile = attributes.getValue("file");
        }
    }

    public String getLogFile() {
        return logFile;
    }
}
