/*
 * Builds the live-usage request by reading a token from the port's license file and substituting
 * it into the configured command, runs the command, and hands the returned HTML to a parser that
 * produces server XML. The token is read again on every execution, so edits to the license file
 * take effect on the next run. Any failure along the way surfaces as a CommandExecutionException.
 */
package norveDex.dugInsight;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;

/**
 * Command implementation for DUG Insight License Manager data collection.
 * <p>
 * This class extends {@link AbstractDataInquiryImplementation} to handle the specific workflow
 * of interacting with the DUG Insight license server:
 * <ol>
 *     <li>Reads the required "UNIQUETOKEN" from the local license file.</li>
 *     <li>Substitutes the token into the URL command template.</li>
 *     <li>Executes the command to fetch the raw live usage HTML.</li>
 *     <li>Delegates parsing to {@link DugInsightHtmlParser}.</li>
 * </ol>
 *
 * @see DugInsightHtmlParser
 */
public class DugInsightDataInquiry extends AbstractDataInquiryImplementation {
    private final static Logger logger = LoggerFactory.getLogger(DugInsightDataInquiry.class);

    private final Port port;
    private final DugInsightHtmlParser parser;

    /** The prefix in the license file identifying the unique token line. */
    private static final String UNIQUE_TOKEN_FIELD = "UNIQUETOKEN:";

    /**
     * Constructs the data inquiry command implementation.
     *
     * @param original The original command configuration.
     * @param commandSettings Configuration specific to this command execution.
     * @param port The port configuration containing the license file path.
     */
    public DugInsightDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        this.port = port;
        // One parser, bound to the same port, is created per inquiry object and reused for every
        // execution.
        this.parser = new DugInsightHtmlParser(port);
    }

    /**
     * Main execution logic.
     * <p>
     * Executes the configured URL template after injecting the dynamic UNIQUETOKEN.
     * Then processes the HTML response using {@link DugInsightHtmlParser} to generate XML.
     * </p>
     *
     * @return The XML representation of the license server state.
     * @throws CommandExecutionException If token extraction, connection, or parsing fails.
     */
    @Override
    public String executeImplementation() throws CommandExecutionException {
        // Get the base URL from the configuration file.
        final String urlTemplate = getCommandLine().trim();

        // Read the unique token dynamically.
        final String token = readUniqueToken();

        // Inject the token into the URL template to create the final URL.
        final String url = Port.applyValueToCommandTemplate(urlTemplate, token, "license_token");

        // The template is logged instead of the final URL so the token stays out of the log.
        logger.debug("Executing DUG Insight data inquiry: {}", urlTemplate);

        // Execute the command using the final constructed URL.
        String html = runSingleCommand(null, Charset.defaultCharset(), url);
        // The command runs with the platform default charset; a parse IOException is wrapped so
        // callers deal with a single exception type.
        try {
            return parser.transform(html);
        } catch (IOException e) {
            throw new CommandExecutionException(e, "Failed to parse DUG Insight HTML response");
        }
    }

    /**
     * Reads the License Manager Unique Token from the local license file.
     * <p>
     * Scans the file specified in {@link Port#getLicenseFilePath()} for the line
     * starting with {@code UNIQUETOKEN:} and extracts the token value.
     * </p>
     *
     * @return The extracted token string.
     * @throws CommandExecutionException If the file path is blank, the file cannot be read,
     * or no valid token is found.
     */
    private String readUniqueToken() throws CommandExecutionException {
        final String licenseFilePath = port.getLicenseFilePath();
        // A blank path fails before any request is made, so the command never runs without a
        // token.
        if (StringUtils.isBlank(licenseFilePath)) {
            logger.error("License file path is not configured for DUG Insight on port {}", port.getPortAsNumber());
            throw new CommandExecutionException("License file path is not configured for DUG Insight", "");
        }

        // Try-with-resources closes the file stream once the first match is found or the scan
        // fails; Files.lines decodes the file as UTF-8.
        try (Stream<String> lines = Files.lines(Paths.get(licenseFilePath))) {
            // The prefix must start the line exactly, with matching case and no leading spaces.
            // Splitting with limit 2 keeps colons inside the value, so 'UNIQUETOKEN: ab:cd' gives
            // 'ab:cd', and a line holding only the prefix gives an empty token.
            return lines
                    .filter(line -> line.startsWith(UNIQUE_TOKEN_FIELD))
                    .map(line -> line.split(":", 2)[1].trim())
                    .findFirst()
                    .orElseThrow(() -> new CommandExecutionException("UNIQUETOKEN not found in license file: " + licenseFilePath, ""));
        } catch (IOException | UncheckedIOException e) {
            // Covers a missing or unreadable file, and the path is included in the message.
            throw new CommandExecutionException(e, "Failed to read DUG Insight license file: " + licenseFilePath);
        }
    }
}
