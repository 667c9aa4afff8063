/*
 * The config file: a round trip through updateInFile keeps every value, and a change made to the file by someone
 * else since it was read is refused.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests load through the static ConfigFile.Instance, so the AfterEach reset keeps the
 * instance loaded by one test from being handed to the next.
 */
class ConfigFileTest {

    /**
     * JUnit gives each test its own empty folder, so sample() always writes a fresh broker.xml and
     * no test sees a file the other one changed.
     */
    @TempDir
    Path dir;

    @AfterEach
    void forget() {
        ConfigFile.reset();
    }

    /**
     * Writes a minimal config (one active receiver, one licence server with a FLEXlm port carrying
     * a periodic command, a debug log file and a vendor with an options file) and loads it; the
     * values written here are the ones the round trip checks.
     */
    private ConfigFile sample() throws Exception {
        Path file = dir.resolve("broker.xml");
        Files.write(file, ("<BrokerConfiguration><brokerId>b-1</brokerId><webUIPort>8181</webUIPort>"
                + "<Receivers><Receiver isActive=\"true\"><Saas wsdlLocation=\"http://127.0.0.1:9\"/></Receiver></Receivers>"
                + "<LicenseServers><LicenseServer host=\"lic1\"><Port portNumber=\"27000\" type=\"FLEXlm\" licenseFilePath=\"/l.lic\">"
                + "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"7\">lmutil lmstat -a -c 27000@lic1</Command>"
                + "<LogFile type=\"debug\" filePath=\"/var/log/lmgrd.log\"/><Vendor name=\"adskflex\"><OptionFile path=\"/o.opt\"/></Vendor>"
                + "</Port></LicenseServer></LicenseServers></BrokerConfiguration>").getBytes(StandardCharsets.UTF_8));
        return ConfigFile.Instance(file.toString());
    }

    @Test
    void roundTripThroughUpdateInFileKeepsEveryValue() throws Exception {
        ConfigFile config = sample();
        // A second receiver is added with a login and a password encrypted before it is set, so
        // the written file is expected to hold only the encrypted form.
        Receiver cloud = Receiver.createReceiver(true);
        cloud.getSaas().setLogin("client-1");
        cloud.getSaas().encryptPasswordAndSet("s3cret");
        // The function gets the loaded config, changes it and returns it, and updateInFileOrThrow
        // writes what it returns back to the file.
        config.updateInFileOrThrow(c -> {
            c.add(cloud);
            c.setTCPMonitoringEnabled(true);
            return c;
        });
        String written = new String(Files.readAllBytes(config.getFile().toPath()), StandardCharsets.UTF_8);
        assertFalse(written.contains("s3cret"), "the client secret is kept encrypted");

        // Without this reset, Instance could return the object still in memory, and the checks
        // below would not prove anything was read back from disk.
        ConfigFile.reset();
        ConfigFile again = ConfigFile.Instance(config.getFile().getPath());
        assertEquals("b-1", again.getBrokerId());
        assertEquals(8181, again.getUIPort());
        assertEquals(true, again.getTCPMonitoringEnabled());
        // The count is 2: the receiver from the sample file plus the added one, which is expected
        // at index 1, after the one already in the file.
        assertEquals(2, again.getReceiverCount());
        assertEquals("s3cret", again.getReceivers().get(1).getSaas().getDecryptedPassword());
        Port port = again.getPort("lic1", 27000);
        assertEquals("/l.lic", port.getLicenseFilePath());
        assertEquals("lmutil lmstat -a -c 27000@lic1", port.getCommandByKey(COMMAND_KEY.data_inquiry).getCommandLine());
        assertEquals(7, port.getCommandByKey(COMMAND_KEY.data_inquiry).getTimeInterval());
        assertEquals("/var/log/lmgrd.log", port.getLogFiles().get(0).getFilePath());
        // The log file read back must point to the port that contains it, not just carry its path.
        assertEquals(port, port.getLogFiles().get(0).getParentPort());
        assertEquals("/o.opt", port.getVendorByName("adskflex").getOptionFile().getPath());
    }

    @Test
    void changeMadeOutsideSinceReadIsRefused() throws Exception {
        ConfigFile config = sample();
        // Appending the file's own bytes to itself changes the file on disk after it was read,
        // without going through ConfigFile.
        Files.write(config.getFile().toPath(), Files.readAllBytes(config.getFile().toPath()), java.nio.file.StandardOpenOption.APPEND);
        // The update function changes nothing, so the refusal comes only from the file having
        // changed since it was read; updateInFile reports the same refusal by returning false
        // instead of throwing.
        assertThrows(ConfigFileChangedException.class, () -> config.updateInFileOrThrow(c -> c));
        assertFalse(config.updateInFile(c -> c));
    }
}
