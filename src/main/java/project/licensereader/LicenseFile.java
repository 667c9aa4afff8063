/*
 * Holds one license file's text, its checksum and the status of the last check. check() empties
 * the buffer, recomputes the checksum through FilesManagement and rereads the file only when the
 * checksum differs from the stored one, so after an unchanged check the content is empty. When
 * sorting is allowed, sortLicenseFile runs the text through LicenseProcessor with assetOrder,
 * backs up the file, writes the sorted text back and refreshes the checksum so the write is not
 * later seen as a change. neededSort reports whether the last check rewrote the file.
 */
package project.licensereader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CharSequenceReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.FilesManagement;
import tools.flexlm.licenseparser.LicenseProcessor;

/**
 * License File contents are wrapped inside this object.
 * It provides methods such as check() to read the license file when it changed and,
 * if allowed, sort it
 * 
 *
 */
public class LicenseFile implements Serializable {
    private static final long serialVersionUID = -724912783368601640L;
    private static Logger logger = LoggerFactory.getLogger(LicenseReader.class);
    private static final String eol = System.getProperty("line.separator");
    private final List<String> assetOrder;  //order to sort the license file (assets only/whole file)
    private final boolean allowSorting;     //sort the license file or not. (for both AMD and flexLm license)
    private String licensePath;
    /**
     * The same buffer instance is returned by getContent, so holders see it emptied by clearData;
     * sortLicenseFile and replaceContent swap in a new instance instead.
     */
    private StringBuffer content = new StringBuffer();
    /**
     * Starting at -1 makes the first readable check report NEW, since only a differing checksum
     * triggers a read.
     */
    private long checksum = -1;
    private CRC_STATUS crcStatus;   
    //a flag to tell us if the update job actually performed sorting for the license file 
    //(in case it needed sorting)
    private boolean beenSorted = false;

    /**
     * Default license file constructor. used when we create new LicenseFile to read from license reader
     * @param licensePath the path of the license file
     * @param assetOrder the assets of the license file
     * @param allowSorting if we want to sort the license file
     */
    LicenseFile(String licensePath, List<String> assetOrder, boolean allowSorting) {
        // Content starts empty and crcStatus stays null until the first check.
        logger.debug(String.format("create LicenseFile [%s] ", licensePath));
        this.licensePath = licensePath;
        this.assetOrder = assetOrder;
        this.allowSorting = allowSorting;
    }

    /**
     * Constructor for a license file with already known content
     * @param licensePath license filepath
     * @param checksum license file checksum
     * @param crcStatus license file checksum status
     * @param content license file content
     */
    public LicenseFile(String licensePath, long checksum, CRC_STATUS crcStatus, String content) {
        // Sorting is disabled here; a later check compares the file against the given checksum and
        // reads it only if it differs.
        this.licensePath = licensePath;
        this.content.append(content);
        this.checksum = checksum;
        this.crcStatus = crcStatus;
        this.assetOrder = new ArrayList<>();
        this.allowSorting = false;
    }

    /**
     * check if the license file has been modified since last time it was checked and
     * if so it reads the contents and sorts them when sorting is allowed.
     * @return true if license file exists
     */
    public boolean check() {
        // Reset first so neededSort reflects only this call, including calls that return early.
        beenSorted = false;
        logger.info(String.format("start license file check for file [%s] ", licensePath));
        boolean fileExists = false;
        // Cleared before any branch, so content is empty whenever the path is empty, the file is
        // missing, unchanged or the checksum fails.
        clearData();

        if (!licensePath.isEmpty()) {
            File licenseFile = new File(licensePath);
            try {
                if (licenseFile.isFile()) {
                    fileExists = true;
                    // SAME is the default; it survives when the checksum equals the stored one,
                    // and then the content stays empty.
                    crcStatus = CRC_STATUS.SAME;
                    long currchecksum = FilesManagement.doChecksum(licensePath);

                    logger.debug(String.format("new updated checksum for license file [%s] is [%s] ", licensePath, currchecksum));
                    // The code treats a checksum of -1 as ERROR and keeps the stored checksum and
                    // empty content.
                    if (currchecksum == -1) {
                        crcStatus = CRC_STATUS.ERROR;
                    } else if (currchecksum != checksum) {
                        logger.debug(String.format("License file [%s] has been changed ", licensePath));
                        crcStatus = CRC_STATUS.NEW;
                        // Stored before reading, so if the read below throws, the next check sees
                        // an equal checksum and reports SAME without rereading.
                        checksum = currchecksum;
                        logger.debug(String.format("start reading the content of the updated License file [%s] ", licensePath));
                        try (BufferedReader reader = new BufferedReader(new FileReader(licenseFile))) { //read from file all the contants (if any)
                            content.append(IOUtils.toString(reader));
                        }
                        if (allowSorting) {
                            // May replace content and checksum, and sets beenSorted only after a
                            // successful write.
                            sortLicenseFile(licenseFile);
                        } else {
                            logger.info("License sorting is not allowed");
                        }
                        logger.debug("License File Content: " + content.toString());
                    }
                } else {
                    fileExists = false;
                    logger.error(String.format("License file [%s] is not a file or does not exist", licensePath));
                }
            } catch (FileNotFoundException fne) {
                fileExists = false;
                logger.error("Unable to find license file [" + licensePath + "]", fne);
            } catch (IOException e) {
                logger.error("Unable to read license file [" + licensePath + "]", e);
            }
        } else {
            fileExists = false;
            logger.warn("License File path is empty");
        }
        return fileExists;
    }

    /**
     * check if the last check sorted the license file and wrote it back
     * @return true if the file was sorted
     */
    public boolean neededSort(){
        // True only if the latest check backed up the file and wrote sorted text to it.
        return beenSorted;
    }

    /**
     * Sort the license file content and write it back to the file when the order changed
     * @param licenseFile the license file to write the sorted content to
     * @throws IOException if writing the sorted file fails
     */
    private void sortLicenseFile(File licenseFile) throws IOException {
        logger.info(String.format("start sortLicenseFile for file [%s] ", licensePath));

        beenSorted = false; //set to false to be clear
        // The reader reads the freshly read content buffer; output goes to a separate writer sized
        // to the same length.
        Reader in = new CharSequenceReader(content);
        StringWriter out = new StringWriter(content.length());
        try {
            LicenseProcessor sorter = new LicenseProcessor();
            sorter.process(in, out, assetOrder);
            // When the processor reports no change, neither the file nor content is touched.
            if (!sorter.isLicenseChanged()) {
                logger.info(String.format("sort was not required for file [%s] ", licensePath));
                return; //exit the function in case the license was already orgenized - no need to continue the sort process.
            }
        } catch (ParseException e) {
            // A parse failure leaves the file and the unsorted content as read.
            logger.error(e.getMessage(), e);
            return;
        }
        logger.info(String.format("sort IS REQUIRED for file [%s] ", licensePath));

        // The backup must exist before the file is overwritten; a null backup aborts, leaving the
        // file and content unsorted.
        File backup = FilesManagement.backupFile(licensePath, "ExampleCo Backup/License Files");
        //TODO: push an alert to the customer about the fact that we failed to backup the file
        if (backup == null) { //need to fail to sort since we cant backup the file            
            logger.error("License sorting failed. Failed to backup license file");
            return;
        }
        // content becomes the writer's own StringBuffer, so earlier getContent callers still hold
        // the unsorted buffer.
        content = out.getBuffer();
        // FileWriter truncates the file and writes in the default charset; a failure here
        // propagates to check before checksum and beenSorted change.
        try (Writer writer = new BufferedWriter(new FileWriter(licenseFile))) {
            IOUtils.write(content.toString(), writer);
            beenSorted = true; //successful sort of the file and created new content to push to file
            logger.info(String.format("New sorted license file %s was written ", licenseFile.getAbsolutePath()));
        }
        //update checksum of file written:
        checksum = FilesManagement.doChecksum(licensePath);
    }

    /**
     * Getter for the license file path
     * @return licensePath
     */
    public String getLicensePath() {
        return licensePath;
    }

    /**
     * getter for the licensefile content
     * @return content
     */
    public StringBuffer getContent() {
        return content;
    }

    /**
     * Replace the LicenseFile content (also updating the checksum!)
     * @param data new data
     */
    public void replaceContent(String data) {
        try{
            // The checksum is taken from the string's default-charset bytes and nothing is written
            // to disk; if it throws, content is already replaced but the old checksum remains.
            content = new StringBuffer(data);
            checksum = FilesManagement.doChecksum(new ByteArrayInputStream(data.getBytes(Charset.defaultCharset())));
        }catch(IOException e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Getter for the checksum
     * @return checksum
     */
    public long getChecksum() {
        return checksum;
    }

    /**
     * Getter for the CRC Status
     * @return crcStatus
     */
    public CRC_STATUS getCrcStatus() {
        return crcStatus;
    }

    /**
     * Clear the content buffer
     */
    private void clearData() {
        // setLength(0) empties the buffer in place rather than replacing it.
        content.setLength(0);
    }
}
