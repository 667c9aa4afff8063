/*
 * Runs an AutoIt script that drives the Transoft program into writing two HTML reports, checks
 * that both files were rewritten, and hands their joined text to TransoftHtmlParser.
 * executeImplementation works in a fixed order: it derives the install directory from the
 * configured exe path, finds the script through the per-port properties, and records the report
 * timestamps. It then runs the script, confirms both timestamps moved forward, and reads and joins
 * the reports. Any failure along the way ends the call with a CommandExecutionException.
 */
package norveDex.transoft;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

import norveDex.AbstractDataInquiryImplementation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;

@SuppressWarnings("WeakerAccess")
public class TransoftDataInquiry extends AbstractDataInquiryImplementation {
    private static final Logger logger = LoggerFactory.getLogger(TransoftDataInquiry.class);

    /**
     * Both report paths are relative to the exe's parent directory, and their order in the joined
     * text is fixed: active users first, then the license report.
     */
    private static final String REPORT_ACTIVE_USERS = "Reports\\ActiveUsers.htm";
    private static final String REPORT_LICENSE = "Reports\\LicenseReport.htm";
    /**
     * The parser splits on the first occurrence of this marker, so the active-users report text
     * must not contain it.
     */
    static final String HTML_DELIMITER = "<!-- OLM-TRANSOFT-SPLIT -->";

    private final Port port;

    private final TransoftHtmlParser parser;

    public TransoftDataInquiry(Command original, CommandSettings commandSettings, Port port) {
        super(original, commandSettings, port);
        this.port   = port;
        // Each inquiry builds its own parser from the same port, so server name, port number and
        // vendor agree between the command and the XML.
        this.parser = new TransoftHtmlParser(port);
    }

    @Override
    public String executeImplementation() throws CommandExecutionException {
        // Normalises the configured command line, for example ` "C:\App\run.exe\" ` becomes
        // `C:\App\run.exe`: trimmed, all quotes removed and trailing slashes or backslashes cut.
        String exePath = getCommandLine().trim().replace("\"", "").replaceAll("[/\\\\]+$", "");
        Path exePathObj = Paths.get(exePath);
        Path installDir = exePathObj.getParent();
        // A bare file name such as `run.exe` has no parent, so the report locations cannot be
        // derived.
        if (installDir == null) {
            throw new CommandExecutionException("commandLine must be a full path to the exe: " + exePath, "");
        }

        Path activeUsersReport = installDir.resolve(REPORT_ACTIVE_USERS);
        Path licenseReport = installDir.resolve(REPORT_LICENSE);

        // The script is located and the reports are refreshed before anything is read, so stale
        // files from an earlier run are never parsed.
        Path au3Script = resolveScriptPath();
        triggerAndVerify(au3Script, exePath, activeUsersReport, licenseReport);

        String combined = readAndJoin(activeUsersReport, licenseReport);
        try {
            return parser.transform(combined);
        } catch (IOException e) {
            throw new CommandExecutionException(e, "Failed to parse Transoft HTML reports");
        }
    }

    private Path resolveScriptPath() {
        // Reads `script.path` from the properties Registry returns for "transoft" and this port
        // number; a relative value resolves against the process working directory.
        Properties props = Registry.loadProperties("transoft", port.getPortAsNumber());
        String scriptPath = props.getProperty("script.path", "").trim();
        if (scriptPath.isEmpty()) {
            throw new CommandExecutionException("script.path is not configured in transoft.properties", "");
        }
        return Paths.get(scriptPath).toAbsolutePath();
    }

    private void triggerAndVerify(Path au3Script, String exePath, Path activeUsersReport, Path licenseReport) {
        // Timestamps are taken before the script runs so the later check can prove the script
        // rewrote each file; a missing file gives null.
        FileTime activeBefore = getLastModified(activeUsersReport);
        FileTime licenseBefore = getLastModified(licenseReport);

        logger.debug("Running Transoft AutoIT script: {} {} {} {}", au3Script, exePath, port.getServerName(), port.getPortAsNumber());
        runAutoItScript(au3Script, exePath);

        assertReportUpdated(activeUsersReport, activeBefore);
        assertReportUpdated(licenseReport, licenseBefore);
    }

    private void runAutoItScript(Path au3Script, String exePath) {
        // Checking first gives a clear error for a missing script instead of a failed command.
        if (!Files.exists(au3Script)) {
            throw new CommandExecutionException("AutoIT script not found: " + au3Script, "");
        }
        // The script receives the exe path and script path in quotes, since they may contain
        // spaces, followed by the server name and port number unquoted.
        String command = String.format(
                "AutoIt3.exe \"%s\" \"%s\" %s %s",
                au3Script, exePath,
                port.getServerName(),
                port.getPortAsNumber());
        runSingleCommand(null, Charset.defaultCharset(), command);
    }

    private String readAndJoin(Path activeUsersReport, Path licenseReport) {
        // The marker sits between the two reports, so the parser's parts[0] is active users and
        // parts[1] is the license report.
        return readReportFile(activeUsersReport) + HTML_DELIMITER + readReportFile(licenseReport);
    }

    private FileTime getLastModified(Path path) {
        try {
            return Files.exists(path) ? Files.getLastModifiedTime(path) : null;
        } catch (IOException e) {
            throw new CommandExecutionException(e, "Could not read last modified time for: " + path);
        }
    }

    private void assertReportUpdated(Path path, FileTime before) {
        try {
            FileTime after = Files.getLastModifiedTime(path);
            // The new time must be strictly later, so an unchanged time of 10:00:00 before and
            // after counts as not updated. When the file was absent beforehand, any existing file
            // passes, while a file that is still missing fails when its time is read.
            if (before != null && !after.toInstant().isAfter(before.toInstant())) {
                throw new CommandExecutionException("Report file was not updated by the script: " + path, "");
            }
        } catch (IOException e) {
            throw new CommandExecutionException(e, "Cannot read report file timestamp: " + path);
        }
    }

    private String readReportFile(Path reportPath) {
        if (!Files.exists(reportPath)) {
            throw new CommandExecutionException("Report file not found: " + reportPath, "");
        }
        try {
            // Decodes with the platform default charset, the same one used to run the script.
            return new String(Files.readAllBytes(reportPath), Charset.defaultCharset());
        } catch (IOException e) {
            throw new CommandExecutionException(e, "Failed to read report: " + reportPath);
        }
    }
}
