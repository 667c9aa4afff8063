/*
 * File helpers for licence and option files: the CRC32 checksum that tells whether a file changed
 * (and that receivers send back with an update), a timestamped backup copy before a file is
 * overwritten, and the restore of such a backup.
 */
package tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesManagement {
    private static final Logger logger = LoggerFactory.getLogger(FilesManagement.class);

    /**
     * CRC32 of the file's bytes, or -1 when the file cannot be read.
     */
    public static long doChecksum(String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return doChecksum(in);
        } catch (IOException e) {
            logger.error(String.format("Failed to calculate the checksum of [%s]: %s", path, e.getMessage()), e);
            return -1;
        }
    }

    /**
     * CRC32 of the stream's remaining bytes; the stream is read to its end but not closed.
     */
    public static long doChecksum(InputStream in) throws IOException {
        CheckedInputStream checked = new CheckedInputStream(in, new CRC32());
        IOUtils.consume(checked);
        return checked.getChecksum().getValue();
    }

    /**
     * Copies the file into the backup folder (a relative folder is taken from the working folder,
     * and created when missing) as name.yyyyMMdd-HHmmss-SSS.bak. Returns the copy, or null when
     * the backup failed.
     */
    public static File backupFile(String path, String backupFolder) {
        try {
            File source = new File(path);
            File folder = new File(backupFolder);
            Files.createDirectories(folder.toPath());
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
            File backup = new File(folder, source.getName() + "." + stamp + ".bak");
            Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            logger.info(String.format("File [%s] backed up to [%s]", path, backup.getAbsolutePath()));
            return backup;
        } catch (Exception e) {
            logger.error(String.format("Failed to back up [%s] into [%s]: %s", path, backupFolder, e.getMessage()), e);
            return null;
        }
    }

    /**
     * Copies the backup over the file at path.
     */
    public static void restoreFromBackup(File backup, String path) throws IOException {
        Files.copy(backup.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.info(String.format("File [%s] restored from [%s]", path, backup.getAbsolutePath()));
    }
}
