/*
 * Builds unified server XML from an HTML status page by reading two tables found under their h3
 * headings. The client table is parsed first into a map from feature name to per-feature User
 * copies. Feature-table rows are then found heuristically in a flat list of cells and merged with
 * those users. The constructor sets up a log reader from the first configured log file and may add
 * a stored password hashcode to the data-inquiry URL. On each transform, the newest log file is
 * read backwards to map session ids to hostnames, which override the hostnames in the client
 * table.
 */
package norveDex.vslm;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandResultTransformer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.lmsettings.Registry;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class VSLMHtmlParser implements CommandResultTransformer {
    private static final Logger logger = LoggerFactory.getLogger(VSLMHtmlParser.class);
    /**
     * Lookarounds capture only the text between a bare <td> and </td>. DOTALL with a lazy match
     * keeps multi-line cells, such as the br-separated feature lists, as a single cell each.
     */
    private final static Pattern cellPattern = Pattern.compile("(?<=<td>).*?(?=</td>)", Pattern.DOTALL);
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * A borrow is treated as lasting until the last second of its expiration date.
     */
    private static final LocalTime END_OF_DAY = LocalTime.of(23, 59, 59);
    private static final int FEATURE_TABLE_COLUMN_COUNT = 6;

    private final Port port;
    private final String vendor;
    /**
     * Stays null when no log file is configured, and transform then skips the hostname lookup.
     */
    private LogFile logFile;
    private VSLMLogReader logReader;
    /**
     * Replaced on each transform before the client table is parsed, because processRow reads it.
     */
    private Map<String, String> sessionHostnameMap = new HashMap<>();

    public VSLMHtmlParser(Port port) {
        this.port = port;
        vendor = port.getVendorNameOr("Kistler");

        List<LogFile> logFiles = this.port.getLogFiles();
        if (logFiles.isEmpty()) {
            // The error is only logged, so the parser still runs but without hostnames taken from
            // the log.
            LoggerFactory.getLogger(getClass()).error("Log file configuration required for VSLM at port "+port.getPortAsNumber());
        } else {
            logFile = logFiles.get(0);
            logReader = new VSLMLogReader(port.getServerName(), port.getPortAsNumber(), logFile);
        }

        Properties props = Registry.loadProperties("vslm", port.getPortAsNumber());
        // "default" marks a missing property, and in that case the URL is left unchanged.
        String hashcode = props.getProperty("admin.password.hashcode", "default");

        if (!("default".equals(hashcode))) {
            Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
            if (dataInquiry != null) {
                String url = dataInquiry.getCommandLine();
                String paramName = "pw";
                
                // The check for an existing "pw=" keeps the parameter from being added twice,
                // because the command line is rewritten in place on the port's Command.
                if (url != null && !url.contains(paramName + "=")) {
                    try {
                        URI uri = new URIBuilder(url)
                        .setParameter(paramName, hashcode)
                        .build();
                        
                        dataInquiry.setCommandLine(uri.toString());
                        
                    } catch (URISyntaxException e) {
                        logger.error("Failed to append admin password hashcode to VSLM data_inquiry URL: {}", url, e);
                    }
                }
            }
        }
    }

    public void setLogFile(LogFile logFile) {
        this.logFile = logFile;
    }

    @Override
    public String transform(String in) throws IOException {
        if (logFile != null && logReader != null) {
            // Reads the file returned by findTheNewestFile for each transform, so the
            // session-to-host map reflects the log at that moment.
            sessionHostnameMap = completeWorkstationFromLog(logReader.findTheNewestFile());
        }

        // The status "ok" and the current time are set no matter what the page contains.
        Server server = new Server(port.getServerName(), port.getPortAsNumber(), System.currentTimeMillis(), "ok");
        Map<String, Feature> features = new HashMap<>();

        // A missing heading yields an empty string, which produces no cells and so no features.
        String featureTableHtml = extractTable(in, "<h3>Feature Overview</h3>");
        String clientTableHtml = extractTable(in, "<h3>Client Overview</h3>");

        // The user table must be parsed before the feature table, because buildFeature looks up
        // users in this map.
        Map<String, List<User>> featureMap = new HashMap<>();
        try {
            parseUserTable(featureMap, clientTableHtml);
        } catch (Exception e) {
            logger.error("Error parsing user table", e);
            // Any parsing failure is wrapped, so callers see a single IOException.
            throw new IOException("Error parsing user table", e);
        }

        try {
            parseFeatureTable(features, featureMap, featureTableHtml);
        } catch (Exception e) {
            logger.error("Error parsing feature table", e);
            throw new IOException("Error parsing feature table", e);
        }

        // Features are keyed by name, so if the table lists a name twice, only the last row is
        // kept.
        server.setFeatures(new ArrayList<>(features.values()));
        return server.toXML();
    }

    public Map<String, String> completeWorkstationFromLog(File log) throws IOException {

        var hostnameMap = new HashMap<String, String>();
        // Lines are read newest first, so putIfAbsent keeps the most recent host for each session;
        // for example "{5440 user1 host1}" maps "5440" to "host1".
        try (var fileReader = new ReversedLinesFileReader(log, Charset.forName(logFile.getCharset()))) {
            String line;
            while ((line = fileReader.readLine()) != null) {
                try {
                    if (line.contains(" by client")) {
                        // Example log line handled:
                        // [10/12/24 10:23:17.521] [#14600]: (190DC94ADBB_aeq128b) by client {5440 user1 host1}
                        // [10/12/24 10:23:17.531] [#14600]: (190DC94ADBB_aeq256t) by client {5444 user1 host1}
                        // [04/18/25 08:23:26.050] [#11]: (C3067C146B_IDL_MergeRef) by client {15449 user2 host2}
                        int startIndex = line.indexOf('{');
                        int endIndex = line.indexOf('}');

                        // Lines with a missing brace, or with '}' before '{', are skipped.
                        if (startIndex == -1 || endIndex == -1 || startIndex >= endIndex) {
                            logger.warn("Malformed client line found: {}", line);
                            continue;
                        }

                        String clientDetailsStr = line.substring(startIndex + 1, endIndex);
                        // The brace contents are split on single spaces; element 0 is used as the
                        // session key and element 2 as the host.
                        String[] clientDetails = clientDetailsStr.split(" ");

                        if (clientDetails.length < 3) {
                            logger.warn("Insufficient client details in line: {}", line);
                            continue;
                        }

                        String session = clientDetails[0];
                        String computer = clientDetails[2];

                        if (StringUtils.isNotBlank(session) && StringUtils.isNotBlank(computer)) {
                            hostnameMap.putIfAbsent(session, computer);
                        }
                    }
                } catch (Exception e) {
                    // Errors are caught per line, so one bad line does not stop the scan.
                    logger.error("Error processing log line: {}", line, e);
                }
            }
        }
        return hostnameMap;
    }

    private String extractTable(String html, String header) {
        // "<table" is searched for from the heading onward, and 8 is added to the end index so the
        // result includes "</table>" itself.
        int startIndex = html.indexOf(header);
        if (startIndex == -1) {
            return "";
        }
        startIndex = html.indexOf("<table", startIndex);
        int endIndex = html.indexOf("</table>", startIndex) + 8;
        return html.substring(startIndex, endIndex);
    }

    private void parseFeatureTable(Map<String, Feature> features, Map<String, List<User>> featureMap, String featureTableHtml) {
        var matcher = cellPattern.matcher(featureTableHtml);
        // Collect all table cell values into a list
        List<String> cells = new ArrayList<>();
        // The cells are flattened and row boundaries are lost; rows are recovered later by
        // isFeatureRowStart.
        while (matcher.find()) {
            cells.add(matcher.group());
        }

        // Process each table row
        IntStream.range(0, cells.size())
                .filter(i -> isFeatureRowStart(cells, i))
                .forEach(i -> parseAndAddFeature(cells, i, featureMap, features));
    }

    private void parseUserTable(Map<String, List<User>> featureMap, String clientTableHtml) {
        // The header texts become the keys of the row map, and processRow expects keys such as
        // "Username", "Hostname", "Session info", "Features floating", "Features borrowed" and
        // "Expiration".
        String[] headerColumns = extractTableHeaders(clientTableHtml);
        logger.debug("Detected table with columns: {}", Arrays.toString(headerColumns));
        
        var matcher = cellPattern.matcher(clientTableHtml);
        // The same map is reused for every row; since i cycles through all headers, each complete
        // row overwrites every key.
        Map<String, String> row = new HashMap<>();
        int i = 0;
        
        // Header cells are th, not td, so only data cells match, and each group of
        // headerColumns.length cells forms one row.
        while (matcher.find()) {
            String value = matcher.group();
            row.put(headerColumns[i], value);
            i++;
            
            // When we've collected all columns for a row
            if (i >= headerColumns.length) {
                processRow(row, featureMap);
                i = 0;
            }
        }
    }

    //Example:
    //
    // <tr>
    //    <td><span style="color:black" class="tip" data-tip="Session name: Default<br>Hostname: 172.16.19.202<br>Username: user1<br>Application: -">281</span><span style="margin-left: 15px; color:green">({5440} user1<br>host1</span></td>
    //    <td>172.16.19.202</td>
    //    <td>user1</td>
    //    <td>compact (02:23)
    //       <br>fast (02:23)
    //       <br>premium (02:23)
    //    </td>
    //    <td></td
    //    <td></td>
    //</tr>
    private void processRow(Map<String, String> row, Map<String, List<User>> featureMap) {
        // Errors are caught per row, so a bad row is only logged. If the first braces in the
        // session-info cell hold text that is a key in sessionHostnameMap, the hostname from the
        // log replaces the table's Hostname column.
        try {
            User user = new User();
            String id = row.get("ID");
            String sessionInfo = row.get("Session info");
            String username = row.get("Username");
            String hostname = row.get("Hostname");
            String featuresFloating = row.get("Features floating");
            String featuresBorrowed = row.get("Features borrowed");
            String expiration = row.get("Expiration");
            
            // Process session info if available
            if (sessionInfo != null && sessionInfo.contains("<span")) {
                // Extract session ID from spans and check session-hostname mapping
                Pattern sessionIdPattern = Pattern.compile("\\{([^}]*)\\}");
                Matcher sessionIdMatcher = sessionIdPattern.matcher(sessionInfo);
                if (sessionIdMatcher.find()) {
                    String sessionId = sessionIdMatcher.group(1).trim();
                    if (sessionHostnameMap.containsKey(sessionId)) {
                        hostname = sessionHostnameMap.get(sessionId);
                    }
                }
            }

            // This user serves only as a template, and processFeatures creates a separate User for
            // each feature named in the cell.
            user.setName(username);
            user.setWorkstation(hostname);

            // Process floating and borrowed features
            if (StringUtils.isNotBlank(featuresFloating)) {
                // Floating features are processed before borrowed ones, and a user listed in both
                // gets entries of both kinds.
                processFeatures(featureMap, user, featuresFloating, false, expiration);
            }
            if (StringUtils.isNotBlank(featuresBorrowed)) {
                processFeatures(featureMap, user, featuresBorrowed, true, expiration);
            }
        } catch (Exception e) {
            logger.error("Error parsing user row at index: {}", row, e);
        }
    }

    private String[] extractTableHeaders(String tableHtml) {
        List<String> headers = new ArrayList<>();
        // Tags inside a header are removed, so "<th><b>Username</b></th>" becomes "Username".
        Pattern thPattern = Pattern.compile("<th[^>]*>(.*?)</th>");
        Matcher thMatcher = thPattern.matcher(tableHtml);
        
        while (thMatcher.find()) {
            String header = thMatcher.group(1).trim();
            // Remove any HTML tags that might be in the header
            header = header.replaceAll("<[^>]*>", "").trim();
            headers.add(header);
            logger.debug("Extracted header: '{}'", header);
        }

        return headers.toArray(new String[0]);
    }

    private void processFeatures(Map<String, List<User>> featureMap, User user, String featuresStr, boolean borrowed, String expiration) {
        String[] features;
        // When span markup is present, the cell is split on br in any letter case, with or without
        // a closing slash; otherwise it is split only on the literal "<br>".
        if (featuresStr.contains("span")) {
            // Split on any variation of <br> or <BR> including self-closing variants
            features = featuresStr.split("(?i)<br\\s*/?>");
        } else {
            features = featuresStr.split("<br>");
        }
        
        for (String featureName : features) {
            // Clean up the feature name
            featureName = featureName.replaceAll("<[^>]*>", ""); // Remove any HTML tags
            // For example "compact (02:23)" becomes "compact" after trimming.
            featureName = featureName.replaceAll("\\(\\d{2}:\\d{2}\\)", ""); // Remove time patterns like (02:23)
            featureName = featureName.trim();

            if (!featureName.isEmpty()) {
                User featureUser = new User();
                featureUser.setName(user.getName());
                featureUser.setWorkstation(user.getWorkstation());
                featureUser.setNumberOfLics(1);
                // Set default linger time in seconds
                featureUser.setLingerTime(3600);

                if (borrowed) {
                    featureUser.setBorrowed(true);
                    if (!StringUtils.isEmpty(expiration)) {
                        try {
                            LocalDateTime current = LocalDateTime.now();
                            LocalDateTime expire = LocalDateTime.of(parseDate(expiration), END_OF_DAY);
                            long lingerTime = ChronoUnit.SECONDS.between(current, expire);
                            featureUser.setLingerTime((int) Math.max(0, lingerTime));
                        } catch (Exception e) {
                            // When the date cannot be parsed, the borrowed entry keeps the
                            // 3600-second default.
                            logger.error("Failed to parse expiration date: {}", expiration, e);
                        }
                    }
                }

                // Users are keyed by the cleaned name, which must equal the feature-table name
                // cell exactly for the users to be attached.
                featureMap.computeIfAbsent(featureName, k -> new ArrayList<>()).add(featureUser);
            }
        }
    }

    private LocalDate parseDate(String s) {
        return LocalDate.parse(s, DATE_FORMAT);
    }

    private boolean isFeatureRowStart(List<String> cells, int i) {
        // The test needs cells i through i+3 to exist.
        if (i + 3 >= cells.size()) {
            return false;
        }
        String name = cells.get(i);
        String used = cells.get(i + 2);
        String total = cells.get(i + 3);
        
        // Check for feature rows
        return StringUtils.isNotBlank(name) && !StringUtils.isNumeric(name) && 
               StringUtils.isNumeric(used) && StringUtils.isNumeric(total) &&
               name.matches(".*[a-zA-Z].*"); // Must contain at least one letter
    }

    private String safeGet(List<String> list, int index) {
        // A missing expiration cell returns "", which setExpiration turns into "permanent".
        return index < list.size() ? list.get(index) : "";
    }

    private void parseAndAddFeature(List<String> cells, int i, Map<String, List<User>> featureMap, Map<String, Feature> features) {
        try {
            Feature feature = buildFeature(cells, i, featureMap);
            features.put(feature.getName(), feature);
        } catch (Exception e) {
            logger.error("Error parsing feature table row at index: {}", i, e);
        }
    }

    private Feature buildFeature(List<String> cells, int i, Map<String, List<User>> featureMap) {
        String name = cells.get(i);
        // isFeatureRowStart has already checked that these two cells are all digits.
        int used = Integer.parseInt(cells.get(i + 2));
        int total = Integer.parseInt(cells.get(i + 3));
        String expiration = safeGet(cells, i + 5).trim();

        Feature feature = new Feature();
        feature.setVendor(vendor);
        feature.setLicenseType("Floating");
        feature.setName(name);
        feature.setTotal(total);
        feature.setInUse(used);
        setExpiration(feature, expiration);

        List<User> users = featureMap.get(name);
        if (users != null) {
            feature.setUsers(users);
            // When the client table lists users for this feature, their count replaces the used
            // column; otherwise the table's value stays.
            feature.setInUse(users.size());
        }
        return feature;
    }

    private void setExpiration(Feature feature, String expiration) {
        // A blank expiration, or one that cannot be parsed as dd.MM.yyyy, is stored as
        // "permanent".
        if (StringUtils.isBlank(expiration)) {
            feature.setExpDateUtc("permanent");
            return;
        }
        try {
            feature.setExpDateUtc(parseDate(expiration));
        } catch (Exception e) {
            logger.error("Failed to parse expiration date: {} for feature: {}. Setting expiration to 'permanent'.", expiration, feature.getName(), e);
            feature.setExpDateUtc("permanent");
        }
    }

}
