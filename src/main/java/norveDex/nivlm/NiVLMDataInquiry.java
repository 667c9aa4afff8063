/*
 * Produces the data-inquiry output for a NiVLM port by running two configured sub-commands and
 * combining their results. The first (lmutil) returns text directly. The second (nivlmcmd) writes
 * CSV files into a per-LM-type folder under the broker.path system property, whose absolute path
 * replaces the {$destination_path} token in its command line. The newest CSV is then read,
 * matching files beyond the newest two are deleted, and NiVLMOutputParser merges the CSV usage
 * into the lmutil text. Sub-command failures are logged and become empty or partial output rather
 * than exceptions.
 */
package norveDex.nivlm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;

public class NiVLMDataInquiry extends AbstractDataInquiryImplementation {
    private static final Logger logger = LoggerFactory.getLogger(NiVLMDataInquiry.class);

    /**
     * Placeholder in the second sub-command line, replaced by the absolute destination folder
     * before that command runs.
     */
    private static final String DESTINATION_PATH_TOKEN = "{$destination_path}";
    private static final String CSV_PREFIX = "nivlm-disconnected-usage-";
    private static final String CSV_SUFFIX = ".csv";
    /**
     * Number of matching CSVs kept after each run: the one read now plus the next newest.
     */
    private static final int CSV_FILES_TO_RETAIN = 2;
    private final Port port;
    private final NiVLMOutputParser parser;

    public NiVLMDataInquiry(final Command original, final CommandSettings commandSettings, final Port port) {
        super(original, commandSettings, port);
        this.port = port;
        this.parser = new NiVLMOutputParser(port);
    }

    @Override
    public String executeImplementation() {
        String destinationPath = ensureDestinationPath();
        logger.debug("NiVLM executeImplementation: destinationPath={}", destinationPath);

        // Index 0 is the lmutil line and index 1 the nivlmcmd line; only the second gets the
        // destination token substituted.
        String[] subs = getSubCommands();
        String lmutilLine = subs[0];
        String nivlmLine = subs[1].replace(DESTINATION_PATH_TOKEN, destinationPath);

        logger.debug("NiVLM sub-commands: lmutil='{}', nivlmcmd='{}'", lmutilLine, nivlmLine);

        // lmutil runs before nivlmcmd; an empty result is logged but the run continues to the CSV
        // step.
        String lmutilOutput = runSubCommand("lmutil", lmutilLine);
        if (StringUtils.isBlank(lmutilOutput)) {
            logger.error("NiVLM lmutil sub-command produced no output");
        } else {
            logger.debug("NiVLM lmutil sub-command produced {} chars of output", lmutilOutput.length());
        }

        // Its return value is not used; the CSV content is found afterwards by listing
        // destinationPath.
        runSubCommand("nivlmcmd", nivlmLine);
        String nivlmOutput = readLatestCsvAndPruneOld(destinationPath);
        if (StringUtils.isBlank(nivlmOutput)) {
            logger.error("NiVLM nivlmcmd produced no CSV content in {}", destinationPath);
        } else {
            logger.debug("NiVLM nivlmcmd produced {} chars of CSV content", nivlmOutput.length());
        }

        return parser.appendDisconnectedUsage(lmutilOutput, nivlmOutput);
    }

    /**
     * Package-private and static, so it needs no instance; returns "" when the folder has no
     * matching CSV or cannot be listed.
     */
    static String readLatestCsvAndPruneOld(final String destinationPath) {
        List<Path> newestFirst = findDisconnectedUsageCsvsNewestFirst(destinationPath);
        if (newestFirst.isEmpty()) {
            return "";
        }
        // Deletion happens before reading, but index 0 is never deleted because keep is 2; with
        // five matches, indices 2, 3 and 4 are removed.
        deleteAllButLatest(newestFirst, CSV_FILES_TO_RETAIN);
        return readCsvContent(newestFirst.get(0));
    }

    private static List<Path> findDisconnectedUsageCsvsNewestFirst(final String destinationPath) {
        Path dir = Paths.get(destinationPath);
        try (Stream<Path> entries = Files.list(dir)) {
            // Newest means first in reverse lexicographic file-name order, not file time, so the
            // order is chronological only while the name part after the prefix sorts that way.
            List<Path> files = entries
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.startsWith(CSV_PREFIX) && name.endsWith(CSV_SUFFIX);
                    })
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .collect(Collectors.toList());

            if (files.isEmpty()) {
                logger.debug("findDisconnectedUsageCsvs: no CSV files matching '{}*{}' in {}",
                        CSV_PREFIX, CSV_SUFFIX, dir);
            } else {
                logger.debug("findDisconnectedUsageCsvs: {} candidate CSV file(s) in {}", files.size(), dir);
            }
            return files;
        } catch (IOException e) {
            logger.error("findDisconnectedUsageCsvs: failed to list {}: {}", dir, e.getMessage());
            // A missing or unlistable folder counts as having no CSVs.
            return Collections.emptyList();
        }
    }

    private static void deleteAllButLatest(final List<Path> newestFirst, final int keep) {
        for (int i = keep; i < newestFirst.size(); i++) {
            Path stale = newestFirst.get(i);
            try {
                Files.delete(stale);
                logger.debug("deleteAllButLatest: deleted stale CSV {}", stale.getFileName());
            } catch (IOException e) {
                logger.warn("deleteAllButLatest: failed to delete stale CSV {}: {}", stale.getFileName(), e.getMessage());
            }
        }
    }

    private static String readCsvContent(final Path csv) {
        logger.debug("readCsvContent: reading CSV {}", csv.getFileName());
        try (InputStream raw = Files.newInputStream(csv);
             BOMInputStream bom = new BOMInputStream(raw)) {
            // BOMInputStream drops a leading byte-order mark, so the first header name keeps its
            // plain text and map lookups by that column name still work.
            return IOUtils.toString(bom, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to read NiVLM CSV {}: {}", csv, e.getMessage());
            return "";
        }
    }

    private String ensureDestinationPath() {
        // For a port whose LM type is "NiVLM" the folder is "nivlm" under broker.path; a failed
        // directory creation is only logged and the path is still returned.
        String brokerHome = System.getProperty("broker.path");
        Path dir = Paths.get(brokerHome, port.getLMType().toLowerCase());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            logger.error("Failed to create NiVLM destination directory {}: {}", dir, e.getMessage());
        }
        return dir.toAbsolutePath().toString();
    }

    private String runSubCommand(final String label, final String cmdLine) {
        if (cmdLine == null || cmdLine.trim().isEmpty()) {
            logger.error("NiVLM {} sub-command is not configured", label);
            return "";
        }
        logger.debug("NiVLM {} sub-command executing: {}", label, cmdLine.trim());
        // Each sub-command runs as a fresh ON_DEMAND data_inquiry Command built from the trimmed
        // line.
        Command cmd = new Command(COMMAND_KEY.data_inquiry, COMMAND_EXECUTION_TYPE.ON_DEMAND, cmdLine.trim());
        try {
            String output = cmd.executeCommandLine();
            logger.debug("NiVLM {} sub-command completed: {} chars of output", label, StringUtils.length(output));
            return output;
        } catch (CommandExecutionException e) {
            logger.error("NiVLM {} sub-command failed: {}", label, e.getMessage());
            // Output captured before the failure is kept, so a partial lmutil or nivlmcmd result
            // still reaches the merge step.
            return e.getOutput() == null ? "" : e.getOutput();
        } catch (Exception e) {
            logger.error("NiVLM {} sub-command failed: {}", label, e.getMessage());
            return "";
        }
    }
}
