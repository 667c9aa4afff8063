/*
 * Downloads an update archive, unpacks it, checks that it holds a newer version and then hands off
 * to an external Updater.jar process. The static run methods build a PreUpdater from the
 * configuration in the working directory, and update() drives a fixed sequence: cleanup, download,
 * unpack, version check, GUI shutdown, Updater.jar refresh and process launch. All paths are
 * relative to the working directory, under ./update, with the archive unpacked into
 * ./update/update. An UpdateStatus pairs the current and new versions, and its failed() is called
 * only when one of the last three steps throws an IOException.
 */
package com.solderia.broker.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

import project.commands.CloseGUI;
import project.configXml.detectSettings.ProcessLinesConsumer;
import project.configXml.detectSettings.WinUtils;

import tools.ConfigurationManager;
import tools.SystemTools;
import tools.messaging.BrokerMessageChannel;

/** Update step:
 *  downloads binaries
 *  unpacks
 *  checks version
 *  closes GUI
 *  runs Updater.jar.
 *  If running the updater fails - deletes the update status and rethrows */
public class PreUpdater
{
    /**
     * Joined with UPDATE_DIR, which has the same value, it gives the unpack target
     * ./update/update.
     */
    public static final String UNPACKED_DIR = "update";

    /** name of file the downloaded binaries are in */
    public static final String BROKER_UPDATE_TMP = "broker-update-tmp.tar.gz";

    /** Updater. The file to be copied to an installation root before running */
    public static final String UPDATER_JAR = "Updater.jar";

    /** dir new version is in */
    public static final String UPDATE_DIR = "update";
    /** url to download the binaries */
    private final String downloadUrl;
    /** version running now */
    private final String currentVersion;
    /**
     * Passed to Updater.jar as its service argument.
     */
    private final String serviceName;

    /** run delegate using current configuration */
    public static UpdateStatus run() throws IOException
    {
        // A null URL makes run(String) fall back to the URL from the configuration.
        return run(null);
    }

    /** download url provided as param. update action details */
    public static UpdateStatus run(String commandData) throws IOException
    {
        ConfigurationManager conf = new ConfigurationManager(new File("."));
        // A null, empty or whitespace-only command argument uses the configured update URL; any
        // other text is used as the URL itself.
        String updateUrl = StringUtils.isBlank(commandData) ? conf.getUpdateUrl() : commandData;
        PreUpdater updater = new PreUpdater(updateUrl, conf.getVersion(), conf.getServiceName());
        return updater.update();
    }

    public PreUpdater(String downloadUrl, String currentVersion, String serviceName)
    {
        this.downloadUrl = downloadUrl;
        this.currentVersion = currentVersion;
        this.serviceName = serviceName;
    }

    /**
     * 1. clean update dir <br>
     * 2. download binaries <br>
     * 3. unpack <br>
     * 4. validate version <br>
     * 5. close GUI
     * 6. update Updater.jar unpacked <br>
     * 7. runs Updater.jar unpacked */
    private UpdateStatus update() throws IOException
    {
        // Must run before the download, because unpack() copies over files but leaves behind stale
        // ones from an earlier run.
        cleanup();
        downloadBinaries();
        Path updateDir = unpack();
        String newerVersion = validateVersion(updateDir);
        // The status is built only after the version check passes, so a missing or older version
        // throws before any status exists.
        UpdateStatus updateStatus = new UpdateStatus(currentVersion, newerVersion);
        // Only the last three steps are covered; a RuntimeException from any step, or an
        // IOException from the download or unpack, escapes without calling failed().
        try
        {
            // Failures inside closeGUI are logged and never thrown, so the update goes on even if
            // the GUI stays open.
            closeGUI();
            updateUpdater();
            runUpdaterProcess(updateDir);
        }
        catch (IOException e)
        {
            // Deletes the status file on disk, then the original exception is rethrown to the
            // caller.
            updateStatus.failed();
            throw e;
        }
        return updateStatus;
    }
    /** tell GUI to close and wait */
    private void closeGUI()
    {
        try
        {
            BrokerMessageChannel.getInstance().send(new CloseGUI());
            LoggerFactory.getLogger(getClass()).debug("Message to close GUI sent. Waiting for 10 seconds to proceed");
            // A fixed 10 second pause that gives the GUI time to exit; an interrupt lands in the
            // catch below and is only logged.
            Thread.sleep(10000);
        }
        catch (Exception e)
        {
            LoggerFactory.getLogger(getClass()).error("Failed to notify GUI to close prior update", e);
        }
        // The process lookup and taskkill commands are Windows-only, so on other systems the close
        // message is the only step.
        if (SystemTools.isWindows())
        {
            try
            {
                killConfigToolProcess();
            }
            catch (IOException e)
            {
                LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            }
        }
    }

    /** Finds a pid and kills it */
    private void killConfigToolProcess() throws IOException
    {
        ProcessLinesConsumer cons = new ProcessLinesConsumer() {
            @Override
            public void consume(String s)
            {
                // The command output includes a header line and blank lines; only lines made of
                // digits after trimming are taken as PIDs, and StringUtils.isNumeric is false for
                // an empty string.
                if (StringUtils.isNumeric(s.trim()))
                {
                    // s: PID
                    int pid = Integer.parseInt(s.trim());
                    killProcess(pid);
                }
            }
        };

        // Chooses between the wmic query and an equivalent PowerShell query; both print one
        // process ID per line for java processes whose command line contains
        // BrokerConfigurator.jar.
        if (WinUtils.useWmic())
        {
            cons.exec(new String[] { "wmic", "process", "where",
                    "commandline like '%BrokerConfigurator.jar%' and name like '%java%'", "get", "processID" });
        }
        else
        {
            // Inside the single-quoted PowerShell filter, each doubled single quote stands for a
            // literal quote around the pattern.
            cons.exec(new String[] { WinUtils.powershellExe(), "-NoProfile", "-NonInteractive", "-Command",
                    "Get-CimInstance Win32_Process -Filter 'Name LIKE ''%java%''' | Where-Object { $_.CommandLine -like '*BrokerConfigurator.jar*' } | Select-Object -ExpandProperty ProcessId" });
        }

    }

    /** runs Windows taskkill to kill process */
    private void killProcess(int pid)
    {
        try
        {
            String cmd = "taskkill /F /PID " + pid;
            // The process is started but not waited for, and its exit code is not read, so a
            // failed kill goes unnoticed.
            Runtime.getRuntime().exec(cmd);
        }
        catch (IOException e)
        {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
    }

    /** updates Updater.jar unpacked */
    private void updateUpdater() throws IOException
    {
        LoggerFactory.getLogger(getClass()).info("Updating Updater.jar before running it");
        // Lists ./update/update, where the archive's top-level entries were unpacked.
        Path from = Paths.get(UPDATE_DIR, UPDATE_DIR);
        // If the listing is empty, nothing is copied and the Updater.jar already in the working
        // directory is the one that runs.
        try (Stream<Path> files = Files.list(from))
        {
            // copying Updater.jar unpacked from broker tar.gz
            files.findAny().ifPresent(path -> {
                try
                {
                    // Takes the first listed entry as the unpacked root and overwrites
                    // ./Updater.jar in the working directory, so the new updater runs rather than
                    // the installed one.
                    Files.copy(path.resolve(UPDATER_JAR), Paths.get(UPDATER_JAR), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e.getMessage(), e);
                }
            });
        }
        catch (UncheckedIOException e)
        {
            // The lambda cannot throw a checked exception, so the IOException is wrapped there and
            // unwrapped here to keep the method's checked contract.
            throw e.getCause();
        }
    }

    /** Runs Updater.jar unpacked */
    private void runUpdaterProcess(Path updateDir) throws IOException
    {
        LoggerFactory.getLogger(getClass()).info("Running " + UPDATER_JAR);
        // Runs Updater.jar with the same Java runtime as the current process.
        String javaHome = System.getProperty("java.home");
        String javaPath = javaHome + "/bin/java";
        ProcessBuilder pb = SystemTools.isWindows()
                ? new ProcessBuilder(javaPath, "-jar", UPDATER_JAR, "net", serviceName, updateDir.toString())
                : new ProcessBuilder(javaPath, "-jar", UPDATER_JAR, "./broker.sh", serviceName, updateDir.toString());
        pb.redirectErrorStream(true);
        // Stdout and merged stderr are appended to logs/updater.log, so output from earlier runs
        // is kept.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("logs", "updater.log")));
        // The child process is not waited for; this method returns as soon as it starts.
        pb.start();
    }

    /** returns the downloaded version if it is newer than the current one
     * @param updateDir */
    private String validateVersion(Path updateDir)
    {
        LoggerFactory.getLogger(getClass()).info("Validating version of the downloaded file " + updateDir);
        // Reads the version from the directory where unpack() found config.properties.
        String fileVersion = ConfigurationManager.readVersion(updateDir.toFile());
        VersionComparator versionComparator = new VersionComparator();
        // Proceeds only if the comparator orders the current version before the downloaded one;
        // equal or older versions fall through to the exception.
        if (versionComparator.compare(currentVersion, fileVersion) < 0)
        {
            LoggerFactory.getLogger(getClass()).info(String.format("Updating %s to %s", currentVersion, fileVersion));
            return fileVersion;
        }
        else
        {
            // Unchecked, so update()'s IOException handler does not catch it and no status is
            // deleted.
            throw new RuntimeException("There's no newer version available to update " + currentVersion);
        }
    }

    /** unpack dir name returned
     * @throws IOException */
    private Path unpack() throws IOException
    {
        Path updateDir = null;
        // Resolves to ./update/update because both constants are "update".
        Path targetDir = Paths.get(UPDATE_DIR, UNPACKED_DIR);
        Path tmpFile = Paths.get(UPDATE_DIR, BROKER_UPDATE_TMP);
        LoggerFactory.getLogger(getClass()).info("Unpacking tar.gz to " + targetDir.toString());
        // Reads the archive through gzip and tar decoders; the try closes all three streams.
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tmpFile.toFile())));)
        {
            TarArchiveEntry tarEntry;
            while ((tarEntry = (TarArchiveEntry) tarIn.getNextEntry()) != null)
            {
                // Get the current entry in the archive
                Path baseDir = targetDir.toAbsolutePath().normalize();
                // Entry names are resolved against the absolute, normalized target and normalized
                // again, so any ".." segments are removed before the containment check below.
                Path f = baseDir.resolve(tarEntry.getName()).normalize();
                // An entry whose resolved path leaves the target, such as "../x", aborts the whole
                // unpack with an IOException.
                if (!f.startsWith(baseDir))
                {
                    throw new IOException("Archive entry is outside of the target directory: " + tarEntry.getName());
                }
                if (tarEntry.isDirectory())
                {
                    // If the entry is a directory, create the directory
                    Files.createDirectories(f);
                }
                else
                {
                    // Tar archives may list files without their parent directory entries, so
                    // parent directories are created here as needed.
                    if (!Files.exists(f.getParent()))
                    {
                        Files.createDirectories(f.getParent());
                    }
                    // Copies only the current entry's bytes, because the tar stream ends each read
                    // at the entry boundary.
                    Files.copy(tarIn, f, StandardCopyOption.REPLACE_EXISTING);
                    // set permissions
                    if (SystemTools.isLinux())
                    {
                        try
                        {
                            // A permission failure is logged and skipped, so the file stays with
                            // default permissions.
                            Files.setPosixFilePermissions(f, intModeToPosix(tarEntry.getMode()));
                        }
                        catch (IOException e)
                        {
                            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
                        }
                    }
                    // Marks the directory of the new build; if several config.properties files
                    // exist, the last one read wins.
                    if (f.getFileName().toString().equals("config.properties"))
                    {
                        updateDir = f.getParent().toAbsolutePath();
                    }
                }
            }
        }
        // An archive without config.properties is rejected with an unchecked exception, even
        // though its files are already on disk.
        if (updateDir == null)
        {
            throw new RuntimeException(
                    "config.properties not found in the " + tmpFile.toAbsolutePath().toString());
        }
        return updateDir;
    }

    /** converts tar mode bits to posix permissions, e.g. 0764 to rwxrw-r-- */
    private static Set<PosixFilePermission> intModeToPosix(int mode)
    {
        // Maps the nine low mode bits in PosixFilePermission declaration order, owner read through
        // others execute; higher bits such as setuid are ignored.
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission x: PosixFilePermission.values())
        {
            // Ordinal 0 (OWNER_READ) tests bit 1<<8 = 0400 and ordinal 8 (OTHERS_EXECUTE) tests
            // 1<<0 = 01; for 0764 the bits 0400, 0200, 0100, 040, 020 and 04 are set.
            int flag = (1 << (8 - x.ordinal())) & mode;
            if (flag != 0)
            {
                set.add(x);
            }
        }
        return set;
    }

    /** download tar.gz binaries */
    private void downloadBinaries() throws IOException
    {
        LoggerFactory.getLogger(getClass()).info("Downloading binaries from " + downloadUrl);
        // Any scheme that java.net.URL supports works here; a null or malformed URL fails before
        // the update directory is created.
        try (InputStream in = new URL(downloadUrl).openStream())
        {
            Path updateDir = Paths.get(UPDATE_DIR);
            Files.createDirectories(updateDir);
            // Overwrites an archive left from an earlier download.
            Files.copy(in, updateDir.resolve(BROKER_UPDATE_TMP), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** remove ./update/update and the downloaded archive if ./update/update exists */
    private void cleanup() throws IOException
    {
        Path updateDir = Paths.get(UPDATE_DIR, UNPACKED_DIR);
        // The downloaded archive is deleted only when ./update/update exists; otherwise an old
        // archive stays until the download overwrites it.
        if (!Files.exists(updateDir))
        {
            return;
        }
        // delete ./update/update/*
        try (Stream<Path> files = Files.walk(updateDir).sorted(Comparator.reverseOrder()))
        {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted; the first failure stops the walk.
            files.forEach(PreUpdater::deleteFile);
        }

        // ./update/broker-update-tmp.tar.gz
        Path tmpFile = Paths.get(UPDATE_DIR, BROKER_UPDATE_TMP);
        // The exists check keeps a missing archive from throwing.
        if (Files.exists(tmpFile))
        {
            deleteFile(tmpFile);
        }
    }

    /** delete file, rethrowing failures unchecked */
    private static void deleteFile(Path p)
    {
        try
        {
            Files.delete(p);
        }
        catch (IOException e)
        {
            // Unchecked so it can be used as a method reference in stream forEach.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws IOException
    {
        // Runs only the Windows process lookup and kill; the null constructor arguments are not
        // read on this path.
        new PreUpdater(null, null, null).killConfigToolProcess();
    }
}
