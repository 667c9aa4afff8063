/*
 * Reads a QPS server config file with a SAX parser and returns the log file path declared in it,
 * or null when none is declared.
 */
package norveDex.qps;

import java.io.IOException;
import java.nio.file.Path;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

import tools.XMLAPIFactory;

public class ConfigFileParser {
    public String parseConfigFile(Path configFile) throws IOException {
        try {
            SAXParser saxParser = XMLAPIFactory.newSAXParser();
            LogFileHandler handler = new LogFileHandler();
            saxParser.parse(configFile.toFile(), handler);
            return handler.getLogFile();
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup errors and XML errors are wrapped, so callers deal with a single
            // IOException type.
            throw new IOException("Error parsing XML file: " + configFile, e);
        }
    }
}
