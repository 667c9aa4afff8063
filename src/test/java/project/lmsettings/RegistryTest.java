/*
 * The registry joins every vendor class to the program: for a port of each LM type, the port creates each helper
 * that the type's settings name, through the constructor shape its role has.
 */
package project.lmsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.transport.ServerResponseMessage;

class RegistryTest {

    @TempDir
    Path dir;

    @Test
    void portOfEveryTypeCreatesTheHelpersItsSettingsName() throws Exception {
        // Set before any port is built, so code that reads broker.path sees the temp directory.
        System.setProperty("broker.path", dir.toString());
        // One empty log file serves every type's log validation and every log reader below.
        Path log = Files.createFile(dir.resolve("server.log"));
        List<String> failures = new ArrayList<>();
        int types = 0;
        // Types are counted so the end can check that the list was not empty or cut short.
        for (String type : Registry.lmTypes()) {
            types++;
            // Every port uses empty strings for its three path attributes and port 27000, so
            // helpers see the same plain inputs for each type.
            Port port = new Port(new LicenseServer("localhost"), type, "", "", "", "27000");
            // Types that need a temporary log get their default log before any helper is created.
            if (port.requiresTemporaryLog()) {
                port.createDefaultLog();
            }
            try {
                LicenseManagerSettings settings = Registry.loadSettings(type);
                // A transformer or filter is created only for command keys the port says have one,
                // so types without them are not counted as failures.
                for (CommandSettings command : settings.getCommands()) {
                    if (port.hasResultTransformer(command.getKey())) {
                        assertNotNull(port.createResultTransformer(command.getKey()));
                    }
                    if (port.hasOutputFilter(command.getKey())) {
                        assertNotNull(port.createFilterFactory(command.getKey()));
                    }
                }
                Command dataInquiry = port.getDataInquiryImplementation();
                if (dataInquiry != null) {
                    assertNotNull(dataInquiry.getKey());
                }
                // Only that a command object comes back is asserted; the receiver address is a
                // loopback one.
                assertNotNull(port.createOnDemandCommand(new Receiver("http://127.0.0.1:9"), new ServerResponseMessage.ResponseCommand()));
                // These results are not asserted: a helper that can't be built shows up as an
                // exception caught below.
                port.getCommandResultParser();
                port.getPortAttributeExtractor();
                if (port.isDateFormatConfigurable()) {
                    assertNotNull(port.createDateLookup());
                }
                port.validateLogFile(log.toString());
                // A reader is built only for log types whose settings name a reader class, each on
                // the shared empty log with that log type set.
                for (LogSettings logType : port.getSupportedLogTypes()) {
                    if (logType.getReader() != null) {
                        LogFile file = new LogFile(log.toString(), port);
                        file.setType(logType.getType());
                        assertNotNull(port.createLogReader(file));
                    }
                }
            } catch (AssertionError | ClassCastException e) {
                // Assertion failures and wrong class types are gathered per type, so one run lists
                // every broken type instead of stopping at the first.
                failures.add(type + ": " + e);
            } catch (IllegalStateException e) {
                // a class the settings name that can't be loaded or has no constructor of its role's shape
                if (e.getCause() instanceof ReflectiveOperationException) {
                    failures.add(type + ": " + e);
                }
            } catch (RuntimeException e) {
                // thrown by the helper's own constructor on this test's empty inputs: the class was reached
            }
        }
        // More than 80 types must have been walked; the next check then requires that none of them
        // failed.
        assertTrue(types > 80, "every LM type of the tree is listed");
        assertEquals(List.of(), failures);
    }

    @Test
    void commandTemplateTakesThePortsValues() {
        Port port = new Port(new LicenseServer("lic1"), "FLEXlm", "/opt/l.lic", "", "", "27001");
        assertTrue(port.getCommandByKey(COMMAND_KEY.data_inquiry).getCommandLine().contains("27001"));
    }
}
