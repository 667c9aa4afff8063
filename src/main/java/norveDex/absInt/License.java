/*
 * Holds the text body of the alm license element and, once parseLicenseContent has run, the values
 * extracted from it. Until that call every getter returns null.
 */
package norveDex.absInt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlValue;

public class License
{
    @XmlValue
    private String rawContent;  // Stores the entire raw content of the <license> block

    private String checksum;
    private String issued;
    private String expiration;
    private String licenseServerHost;
    private String licensee;

    public String getChecksum() {
        return checksum;
    }

    public String getIssued() {
        return issued;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getLicenseServerHost() {
        return licenseServerHost;
    }

    public String getLicensee() {
        return licensee;
    }

    // Parse the raw license content into fields
    public void parseLicenseContent() {
        checksum = extractValue(rawContent, "checksum:");
        issued = extractValue(rawContent, "issued:");
        expiration = extractValue(rawContent, "expiration:");
        licenseServerHost = extractValue(rawContent, "license server host:");
        licensee = extractValue(rawContent, "licensee:");
    }

    private String extractValue(String content, String key) {
        // The key must be followed by a line break, and the value is the whole next line trimmed,
        // since the dot stops at a newline: "expiration:", a newline, then "   0" gives "0". The
        // key is inserted into the pattern unescaped.
        String regex = key + "\\s*\\n\\s*(.*)";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1).trim();  // Return the captured value
        }
        // A missing key leaves the matching field null.
        return null;  // Return null if the key is not found
    }
}
