/*
 * The default-log factories of the CREO, UniSim and NiVLM types, as a new port of the type runs them: CREO and
 * UniSim get a temporary log under the broker's folder (kept when the port has a log already) and their one
 * vendor; NiVLM gets a vendor named after the type.
 */
package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.COMMAND_KEY;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Vendor;

class DefaultLogFactoriesTest {

    @TempDir
    Path dir;

    private static Port newPort(String type) {
        Port port = new Port(new LicenseServer("localhost"), type, null, null, null, "7788");
        assertTrue(port.requiresTemporaryLog(), type);
        Vendor other = new Vendor();
        other.setVendor("other");
        port.addVendor(other);
        return port;
    }

    private static String vendors(Port port) {
        return port.getVendors().stream().map(Vendor::getVendor).collect(Collectors.joining(","));
    }

    @BeforeEach
    void brokerFolder() {
        System.setProperty("broker.path", dir.toString());
    }

    @Test
    void creoAndUniSimGetATemporaryLogAndTheirVendor() throws Exception {
        Port creo = newPort("CREO");
        creo.createDefaultLog();
        LogFile log = creo.getLogFiles().get(0);
        assertEquals(dir.resolve("creo/CREOLogFile.txt").toString(), log.getFilePath());
        assertTrue(log.getIsFileNamePattern() && "CREO".equals(log.getVendor()) && "UTF-8".equals(log.getCharset()));
        assertEquals("CREO", vendors(creo));
        // its usage log names certificates that its licence files resolve
        assertTrue(creo.isLicenseFileSupported());
        // the log lets the CREO transformer be made and report
        assertTrue(creo.createResultTransformer(COMMAND_KEY.data_inquiry).transform("").contains("status=\"ok\""));

        Port uniSim = newPort("UniSim");
        uniSim.addLogFile(new LogFile("/var/log/unisim.log", uniSim));
        uniSim.createDefaultLog();
        assertEquals("/var/log/unisim.log", uniSim.getLogFiles().stream().map(LogFile::getFilePath).collect(Collectors.joining(",")));
        assertEquals("Honeywell", vendors(uniSim));
        Port fresh = newPort("UniSim");
        fresh.getVendors().clear();
        fresh.createDefaultLog();
        assertEquals(dir.resolve("unisim/UniSim_Usage.log").toString(), fresh.getLogFiles().get(0).getFilePath());
    }

    @Test
    void niVlmNamesItsVendorAfterTheType() {
        Port port = new Port(new LicenseServer("localhost"), "NiVLM", null, null, null, "27000");
        assertTrue(port.requiresTemporaryLog());
        port.createDefaultLog();
        assertEquals("NiVLM", vendors(port));
    }
}
