/*
 * Supplies default port configuration for this license manager type. If the port has no log files,
 * it registers one enabled log file at <broker.path>/unisim/UniSim_Usage.log with UTF-8 charset
 * and the file-name-pattern flag set. It then replaces every vendor on the port with one fixed
 * vendor whose name is also stamped on the default log file.
 */
package norveDex.unisim;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import project.IDefaultLogFactory;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Vendor;

public class UniSim implements IDefaultLogFactory {

    public void createDefaultLog(Port port) {
        final List<LogFile> logFiles = port.getLogFiles();
        final String vendorName = "Honeywell";
        if (logFiles == null || logFiles.isEmpty()) {
            // Requires the broker.path system property; Paths.get throws NullPointerException if
            // it is unset.
            final String brokerHome = System.getProperty("broker.path");
            Path path = Paths.get(brokerHome,"unisim", "UniSim_Usage.log");
            final LogFile logFile = new LogFile(path.toAbsolutePath().toString(),port);
            logFile.setType("other");
            logFile.setVendor(vendorName);
            logFile.setFileNamePattern(true);
            logFile.setCharset("UTF-8");
            logFile.setDescription("PrintUsageLog command output");
            logFile.setEnabled(true);
            port.addLogFile(logFile);
        }
        // Vendors are cleared on every call, so the port always ends with exactly this one vendor,
        // while existing log files are kept untouched.
        port.getVendors().clear();
        final Vendor vendor = new Vendor();
        vendor.setVendor(vendorName);
        port.addVendor(vendor);
    }
}
