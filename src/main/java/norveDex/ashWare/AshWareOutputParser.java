/*
 * Converts the text listing of a license utility into the unified server XML. The listing is split
 * into lines, and everything before the column header is skipped. Each numbered row is matched
 * against LICENSE_ENTRY_PATTERN. Rows with the same product and expiry date are merged into one
 * Feature whose total counts the rows, and each row that carries a user IP adds one user. The
 * features are then wrapped in a Server built from the Port.
 */
package norveDex.ashWare;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.CommandResultTransformer;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class AshWareOutputParser implements CommandResultTransformer
{
	private static final Logger logger = LoggerFactory.getLogger(AshWareOutputParser.class);
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/**
	 * Separators between columns must be two or more spaces or a tab, so a single space stays
	 * inside the product. For example, "0 eTPU2 pIde<TAB>full<TAB><TAB>2026-01-01" yields product
	 * "eTPU2 pIde", type "full" and date "2026-01-01", with the user and lock groups null.
	 */
	private static final Pattern LICENSE_ENTRY_PATTERN = Pattern.compile(
		     "^\\s*(\\d+)\\s+" +
		     "([\\S ]+?)" +  // PRODUCT: Match one or more non-space characters [S] or spaces [ ]
		     "(?:\\s{2,}|\\t+)" +    // Ignores spaces and at least two consecutive spaces or tabs
		     "(\\S+)" +        // TYPE
		     "(?:\\s{2,}|\\t+)" +    // Ignores spaces and at least two consecutive spaces or tabs
		     "(\\d{4}-\\d{2}-\\d{2})" +  // EXP DATE
		     "(?:(?:\\s{2,}|\\t+)" + // Ignores spaces and at least two consecutive spaces or tabs
		     "(\\S+))?" +      // USER IP - Optional
		     "(?:(?:\\s{2,}|\\t+)" + // Ignores spaces and at least two consecutive spaces or tabs
		     "(\\d{2}:\\d{2}:\\d{2})" +  // LOCK UNTIL time - Optional
		     "(?:\\s+|\\t+)" +        // Ignores spaces and at least one space or multiple tabs
		     "(\\d{4}-\\d{2}-\\d{2})" +  // LOCK UNTIL date - Optional
		     ")?" +           // End of optional block
		     ".*$"            // Allow for any trailing information that may not match the pattern
		);
	/**
	 * Supplies the vendor name, server name and port number for the result.
	 */
	private final Port port;

	public AshWareOutputParser(Port port)
	{
		this.port = port;
	}

	@Override
	public String transform(String in) throws IOException
	{
		logger.info("Starting transformation process for AshWare output.");
		return transformCommandLine(in);
	}
	
	private String transformCommandLine(String in)
	{
	    logger.info("Processing command-line format input.");
        // Only the logged copy is cut to 500 characters; the parsing below always uses the full
        // input.
        String commandOutput = in.length() > 500 ? in.substring(0, 500) + "..." : in;
        logger.debug("Processed input (truncated): \n{}", commandOutput);
        List<Feature> features = new ArrayList<>();
        Map<String, Feature> featureMap = new HashMap<>();
        String[] lines = in.split("\n");
        boolean tableStarted = false;
        for (String line : lines)
        {
            // Trimming also removes a trailing carriage return, so listings with Windows line ends
            // parse the same.
            line = line.trim();
            if (line.isEmpty())
            {
                continue;
            }
            // Detect the start of the license table
            if (line.contains("PRODUCT") && line.contains("TYPE") && line.contains("EXP DATE"))
            {
                tableStarted = true;
                continue;
            }
            // The dashed separator below the header is dropped, as is any banner text before the
            // header has been seen.
            if (line.startsWith("----") || !tableStarted)
            {
                continue;
            }
            // Process license table data
            if (Character.isDigit(line.charAt(0)))
            {
                logger.debug("Processing license line: {}", line);
                Matcher matcher = LICENSE_ENTRY_PATTERN.matcher(line);
                if (matcher.matches())
                {
                    matcher.group(1); // Index
                    String productName = matcher.group(2).trim();
                    matcher.group(3); // Type
                    String expirationDate = matcher.group(4);
                    String userIp = matcher.groupCount() > 4 && matcher.group(5) != null ? matcher.group(5) : "";
                	String lockUntil = "";
                    if (matcher.groupCount() > 6 && matcher.group(6) != null && matcher.group(7) != null)
                    {
                        lockUntil = matcher.group(6) + " " + matcher.group(7);
                    }
                    // Rows with the same product and date share a key, so two such rows give one
                    // feature with total 2. "eTPU2 pIde" and "eTPU2pIde" stay separate.
                    String featureKey = productName + "_" + expirationDate;
                    Feature feature;
                    if (featureMap.containsKey(featureKey))
                    {
                        // Feature exists, increase `total`
                        feature = featureMap.get(featureKey);
                        feature.setTotal(feature.getTotal() + 1);
                    }
                    else
                    {
                        feature = new Feature();
                        feature.setName(productName);
                        feature.setLicenseType("Floating");
                        // Uses the vendor configured on the port, or the default name when none is
                        // set.
                        feature.setVendor(port.getVendorNameOr("ASH WARE"));
                        feature.setTotal(1);
                        // Starts at zero and rises only for rows that carry a user IP.
                        feature.setInUse(0);
                        try
                        {
                            LocalDate expDate = LocalDate.parse(expirationDate, DATE_TIME_FORMAT);
                            feature.setExpDateUtc(expDate);
                        }
                        catch (Exception e)
                        {
                            logger.warn("Failed to parse expiration date: {}", expirationDate, e);
                            // An unparseable date is kept as the text "unknown" instead of failing
                            // the whole listing.
                            feature.setExpDateUtc("unknown");
                        }
                        feature.setUsers(new ArrayList<>());
                        featureMap.put(featureKey, feature);
                        features.add(feature);
                    }
                    if (!userIp.isEmpty())
                    {
                        // Add user as a separate `User` object
                        User user = new User();
                        user.setWorkstation(userIp);
                        // The listing names no user, so the IP becomes the workstation under a
                        // fixed user name.
                        user.setName("GeneralUser");
                        user.setNumberOfLics(1);
                        feature.add(user);
                        // Increment `inUse` for each user added
                        feature.setInUse(feature.getInUse() + 1);
                    }
                }
            }
        }

        Server server = new Server();
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        // Request time is the moment of conversion in milliseconds, not a time taken from the
        // listing.
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setStatus("ok");
        server.setFeatures(features);
        logger.info("Command-line output transformation completed successfully.");

        return server.toXML();
	}
	
	/**
	 * Runs the conversion on a built-in sample listing and prints the resulting XML.
	 */
	public static void main(String[] args)
	{
        AshWareOutputParser parser = new AshWareOutputParser(new Port(new LicenseServer("localhost"), "AbsInt", null, null, null, "5016"));
		String in = "License Utility V2.21B			ASH WARE Inc.			(C) 2007-2023\n"
		        + "Accessing license server at \"licensehost.example\".\n"
		        + "Using TCP port 6333 for license server communications.\n"
		        + "\n"
		        + "License Server version is V2.21B\n"
		        + "\n"
		        + "#  PRODUCT		TYPE		EXP DATE		USER IP			LOCK UNTIL\n"
		        + "----------------------------------------------------------------------\n"
		        + " 0 eTPU2 pIde	full		2026-01-01		203.0.113.10	11:02:32	2025-04-10\n"
		        + " 1 eTpuEtec		full		2026-01-01\n"
		        + " 2 eTPU2pIde			full		2026-01-01\n";
		System.out.println(parser.transformCommandLine(in));
	}
}
