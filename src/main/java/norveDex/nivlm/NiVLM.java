/*
 * Sets up the default log for a NiVLM port. It first makes sure the port has at least one vendor,
 * named after its LM type. It then runs the port's data_inquiry command once and logs the output.
 * Failures are logged and never thrown to the caller.
 */
package norveDex.nivlm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.IDefaultLogFactory;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.Port;
import project.configXml.Vendor;

public class NiVLM implements IDefaultLogFactory {
    private static final Logger logger = LoggerFactory.getLogger(NiVLM.class);

    @Override
    public void createDefaultLog(Port port) {
        //create a default vendor named after the LM type if none exists
        if(port.getVendors().isEmpty()) {
            Vendor vendor = new Vendor();
            vendor.setVendor(port.getLMType());
            port.addVendor(vendor);
        }

        runDataInquiry(port);
    }

    private void runDataInquiry(Port port) {
        try {
            // The command is reloaded before its implementation is read; a null implementation
            // means none is configured and only produces a warning.
            port.reloadCommand(COMMAND_KEY.data_inquiry);
            Command dataInquiry = port.getDataInquiryImplementation();

            if (dataInquiry == null) {
                logger.warn("No data_inquiry command configured for NiVLM port {}", port.getPortNumber());
                // A missing command ends the call after the warning, so the caller never sees an
                // exception from this step.
                return;
            }

            String output = dataInquiry.executeCommandLine();
            logger.debug("Initial NiVLM data_inquiry output for port {}: {}", port.getPortNumber(), output);
        } catch (Exception e) {
            logger.error("Initial NiVLM data_inquiry failed for port {}: {}", port.getPortNumber(), e.getMessage(), e);
        }
    }
}
