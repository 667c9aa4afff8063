/*
 * Turns the text table printed by an Oracle Enterprise Manager command into unified server XML.
 * transform drops the header and dashed separator and passes every later line to parseFeature.
 * parseFeature matches the five columns and folds the rows into one Feature per package name,
 * which newFeature creates on first sight. The collected features then go into a Server stamped
 * with the port settings and the current time.
 */
package norveDex.oracle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.configXml.CommandResultTransformer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

/**
 * Transforms the tabular command output listing Oracle packages and their
 * acquisition state into the unified server XML.
 */
public class OracleEnterpriseManagerOutputParser implements CommandResultTransformer {
  /**
   * Groups are package name, TRUE/FALSE flag, acquisition date and time, client address and server
   * address; the name may hold spaces and punctuation, so the columns after it fix where it ends.
   */
  private static final Pattern lineRegex = Pattern
      .compile("([\\w\\p{Punct}\\s]+)\\s+(TRUE|FALSE)\\s+([\\d\\\\-]+ [\\d\\\\:]+)\\s+(\\S+)\\s+(\\S+)");
  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private final Port port;
  private final String vendor;

  public OracleEnterpriseManagerOutputParser(Port port) {
    this.port = port;
    this.vendor = port.getVendorNameOr("Oracle");
  }

  @Override
  public String transform(String in) throws IOException {
    Map<String, Feature> features = new HashMap<>();

    // With two lines of input or fewer, nothing is parsed and the server is reported with an empty
    // feature list.
    new BufferedReader(new StringReader(in))
        .lines()
        .skip(2) // skip first 2 lines: headers and separator (---)
        .forEach(line -> parseFeature(line, features));

    Server server = new Server();
    server.setPort(port.getPortAsNumber());
    server.setName(port.getServerName());
    server.setRequestTimeUtc(System.currentTimeMillis());
    server.setStatus("ok");
    // Features come out of a HashMap, so their order in the XML is unspecified.
    server.setFeatures(new ArrayList<>(features.values()));

    return server.toXML();
  }

  /**
   * Parses a data line such as the third line of this sample:
   * 
   * <pre>
   *      Package Name      License Acquired Acquisition Date  Client IP Address Server IP Address
   * ---------------------- ------- ------------------------- ----------------- -----------------
   * Portal and Analytics   TRUE    2025-10-27 09:03:31       10.7.40.251       10.7.220.88     
   * </pre>
   */
  private void parseFeature(String line, Map<String, Feature> features) {
    Matcher matcher = lineRegex.matcher(line.trim());

    // Lines that do not match the whole pattern, such as blank lines, are ignored.
    if (matcher.matches()) {
      String featureName = matcher.group(1).trim();
      boolean used = Boolean.parseBoolean(matcher.group(2));
      String hostname = matcher.group(4);
      matcher.group(5);

      // A FALSE row still registers the package, so it is reported with zero in use; repeated rows
      // with one name share the same Feature.
      Feature feature = features.computeIfAbsent(featureName, this::newFeature);

      if (used) {
        // A timestamp not in yyyy-MM-dd HH:mm:ss form throws an unchecked DateTimeParseException
        // that propagates out of transform.
        LocalDateTime firstUsed = LocalDateTime.parse(matcher.group(3), TIME_FORMAT);

        var u = new User();
        u.setStartTime(firstUsed);
        u.setNumberOfLics(1);
        u.setWorkstation(hostname);
        u.setBorrowed(false);

        feature.add(u);
        feature.setInUse(feature.getInUse() + 1);
      }
    }
  }

  private Feature newFeature(String s) {
    Feature feature = new Feature();
    feature.setName(s);
    feature.setVendor(vendor);
    feature.setTotal(-99);
    feature.setLicenseType("Floating");
    return feature;
  }

}
