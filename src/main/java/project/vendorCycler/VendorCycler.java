/*
 * Reads a vendor's option file for one license server port and reports it to observers as an
 * OptionsFileMessage. The stored checksum decides whether the file's contents are read. A checksum
 * of -1 makes the next check treat the file as new, which is how construction and reset force a
 * full first read. run performs a plain check, while outside callers can pass an expected checksum
 * to validate against and a flag marking a check that follows a reread. Both paths reach observers
 * through optionRead.
 */
package project.vendorCycler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.AbstractSenderObject;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.messages.OptionsFileMessage;

import tools.FilesManagement;

public class VendorCycler extends AbstractSenderObject {

    //---------------------------------- class fields --------------------------
    private static final Logger logger = LoggerFactory.getLogger(VendorCycler.class);

    private final Port port;

    private final Vendor vendor;
    /**
     * Checksum adopted by the last check that saw a change, or -1 when nothing has been read since
     * construction or reset.
     */
    private long checksum;
    //--------------------------------------------------------------------------

    private void optionRead(String info, String crcStatus, boolean afterRestart) {
        setChanged();
        OptionsFileMessage message = new OptionsFileMessage(info, port.getServerName(), port.getPortNumber(), port.getLMType(), vendor, checksum, crcStatus, afterRestart);
        notifyObservers(message);
    }

    public String getServer() {
        return port.getServerName();
    }

    public String getPort() {
        return port.getPortNumber();
    }

    public VendorCycler(Port port, Vendor vendor) {
        this.port = port;
        this.vendor = vendor;
        checksum = -1;

        logger.info(String.format("New Options File Reader (VendorCycler) created for server:[%s],port:[%s], vendor:[%s] file:[%s] ",
                port.getServerName(), port.getPortAsNumber(), vendor, vendor.getOptionFile().getPath()));
    }

    @Override
    public void run() {
        port.captureLoggingContext();
        logger.info(String.format("start vendor cycler (optionsFile) thread work "));
        try {
            checkOptionsFile(false, 0,false);
        } catch (Exception ex) {
            // Any exception is logged and not rethrown, so run always returns normally.
            logger.error(ex.getMessage(),ex);
        }
        logger.debug("finished vendor cycler thread work");

    }


    /**
     * Synchronized so that two calls cannot interleave their reads and updates of the stored
     * checksum.
     */
    synchronized public void checkOptionsFile(boolean validateCrc, long crcToValidate, boolean afterReread) {
        logger.debug(String.format("check OptionsFile. after_reread = [%s] ", String.valueOf(afterReread)));
        StringBuilder output = new StringBuilder();
        String crcStatus = "same";
        String line;
        File f;
        OptionFile optionFile = vendor.getOptionFile();

        String filePath = optionFile.getPath();
        if (!filePath.isEmpty()) {
            long currchecksum = FilesManagement.doChecksum(filePath);
            // A result of -1 means the checksum failed: the status becomes "error", the stored
            // checksum is kept, and the file is still read.
            if (currchecksum == -1)
                crcStatus = "error";
            else if (validateCrc) {    //crc validation case
                // In validation both outcomes adopt the current checksum, and only the status
                // shows whether it matched; e.g. expected 42 and current 42 gives "override",
                // while current 57 gives "mismatch".
                if (currchecksum == crcToValidate) {
                    crcStatus = "override";
                    this.checksum = currchecksum;
                } else {
                    crcStatus = "mismatch";
                    this.checksum = currchecksum;
                }
            } else if (currchecksum != checksum) {        //general case
                crcStatus = "new";
                this.checksum = currchecksum;
            }

            // this part of the code load the option file only if necessary.
            if (!crcStatus.equals("same")) {            // there are changes in the option File. need to reload it
                f = new File(optionFile.getPath());
                try (BufferedReader stream = new BufferedReader(new FileReader(f))) {
                    line = stream.readLine();
                    while (line != null) {
                        // Each line is prefixed with a newline, so the text starts with "\n" and
                        // has no trailing newline.
                        output.append("\n").append(line);
                        line = stream.readLine();
                    }
                    logger.debug("Option File Content: " + output);
                } catch (FileNotFoundException fne) {
                    logger.error("Unable to find option file " + optionFile.getPath() + " due to: " + fne.getMessage());
                    crcStatus = "error";
                    if (currchecksum != -1) this.checksum = -1;
                } catch (IOException e) {
                    logger.error("Unable to read option file " + optionFile.getPath() + " due to: " + e.getMessage(),e);
                    crcStatus = "error";
                    if (currchecksum != -1) this.checksum = -1;
                }
            }

            // A disabled option file is still checksummed and may be read, but observers receive
            // no message.
            if (optionFile.isEnabled())
                optionRead(output.toString(), crcStatus, afterReread);
        } else logger.warn("Option File path is empty");
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void reset() {
        logger.debug("reset vendor cycler (option file) for vendor:[" + vendor.getVendor() + "]\\port[" + port + "]. set checksum to -1 , ");
        // Setting -1 makes the next plain check report "new" with the full contents, unless the
        // checksum itself fails.
        checksum = -1;
    }

    @Override
    public int getTimeInterval() {
        // The interval is taken from the vendor's option file settings, not from the port.
        return vendor.getOptionFile().getTimeInterval();
    }
}
