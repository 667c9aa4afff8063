/*
 * Supplies the default setup for a CREO port. When the port has no log files, it registers one
 * enabled UTF-8 log named CREOLogFile.txt under the broker's creo directory. In every case it
 * leaves the port with exactly one vendor, CREO.
 */
package norveDex.creo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import project.IDefaultLogFactory;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Vendor;

public class CREO implements IDefaultLogFactory {

	@Override
	public void createDefaultLog(Port port) {
		List<LogFile> logFiles = port.getLogFiles();
		String vendorName = "CREO";

		// A null or empty list gets the default log; a port that already lists log files keeps
		// them unchanged.
		if (logFiles == null || logFiles.isEmpty()) {
			String brokerHome = System.getProperty("broker.path");
			File creoDirectory = new File(brokerHome, "creo");
			creoDirectory.mkdirs();

			Path path = Paths.get(brokerHome, "creo", "CREOLogFile.txt");
			LogFile logFile = new LogFile(path.toAbsolutePath().toString(), port);
			logFile.setType("other");
			logFile.setVendor(vendorName);
			logFile.setFileNamePattern(true);
			logFile.setCharset(StandardCharsets.UTF_8.name());
			logFile.setDescription("CREO events");
			logFile.setEnabled(true);

			port.addLogFile(logFile);
		}

		// Clearing first means repeated calls never pile up duplicate CREO vendors.
		port.getVendors().clear();
		Vendor vendor = new Vendor();
		vendor.setVendor(vendorName);
		port.addVendor(vendor);
	}

}
