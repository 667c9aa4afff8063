/*
 * Job 12, port attributes: the worker that MainProgram runs every 5 minutes over the composite readers sends each
 * FLEXlm port's attributes, read from the reader's last lmstat outputs by FlexPortAttributeExtractor. The port comes
 * from a config file and its reader is built and run as MainProgram builds it; the worker runs once here instead of
 * after 5 minutes.
 */
package project.portattributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import project.configXml.COMMAND_KEY;
import project.configXml.ConfigFile;
import project.configXml.Port;
import project.logreader.CompositeLogLicenseDataReader;
import project.messages.PortAttributesMessage;
import support.Broker;

class PortAttributesWorkerTest {

    /**
     * Builds each port's reader the way the config defines it, with its data_inquiry
     * implementation and its status command, then calls run() once on the test thread so the
     * reader already holds its last outputs of both commands when the worker reads them.
     */
    private static CompositeLogLicenseDataReader reader(Port port) {
        CompositeLogLicenseDataReader reader = new CompositeLogLicenseDataReader(port, port.getDataInquiryImplementation(),
                port.getCommandByKey(COMMAND_KEY.status));
        reader.run();
        return reader;
    }

    @Test
    void attributesOfEachPortAreSentFromItsLastOutputs() throws Exception {
        Path work = Broker.workDir();
        // The commands below use bare file names, so the samples are copied into the working
        // folder that workDir() emptied.
        for (String sample : List.of("lmstat-a.txt", "lmstat-c.txt")) {
            try (InputStream in = getClass().getResourceAsStream(sample)) {
                Files.copy(in, work.resolve(sample));
            }
        }
        // Both ports run the same two commands, so any difference between their attributes comes
        // only from the Vendor element.
        String commands = "<Command key=\"data_inquiry\" type=\"PERIODIC\" timeInterval=\"300\">cat lmstat-a.txt</Command>"
                + "<Command key=\"status\" type=\"PERIODIC\" timeInterval=\"300\">cat lmstat-c.txt</Command>";
        // Port 27000 names the vendor demo and port 27010 names none; the config is written as
        // bytes in UTF-8.
        Files.write(work.resolve("broker.xml"), ("<BrokerConfiguration><LicenseServers><LicenseServer host=\"localhost\">"
                + "<Port portNumber=\"27000\" type=\"FLEXlm\">" + commands + "<Vendor name=\"demo\"/></Port>"
                + "<Port portNumber=\"27010\" type=\"FLEXlm\">" + commands + "</Port>"
                + "</LicenseServer></LicenseServers></BrokerConfiguration>").getBytes(StandardCharsets.UTF_8));
        ConfigFile config = ConfigFile.Instance("broker.xml");
        List<CompositeLogLicenseDataReader> readers = new ArrayList<>();
        // Readers are built in the config's port order, which sets the order the worker sends its
        // messages in.
        for (Port port : config.getDefaultServer().getPorts()) {
            readers.add(reader(port));
        }
        PortAttributesWorker worker = new PortAttributesWorker(readers);
        List<JsonNode> sent = new ArrayList<>();
        // Each PortAttributesMessage the worker sends is turned into the body of the REST request
        // it builds and parsed as JSON; the URL only serves to build the request. A failing
        // conversion is rethrown as AssertionError so it fails the test.
        worker.addObserver((o, message) -> {
            try {
                String body = EntityUtils.toString(((PortAttributesMessage) message).asRestRequest("http://127.0.0.1:1").getEntity());
                sent.add(new ObjectMapper().readTree(body));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Runs the worker once, straight away, in place of its 5-minute schedule.
        worker.run();

        // One message per port, in config order, so index 0 is port 27000 and index 1 is port
        // 27010.
        assertEquals(2, sent.size());
        assertEquals("27000", sent.get(0).get("ServerInfo").get("Port").asText());
        // a port with vendors reports only theirs; one without reports every daemon that is up
        assertEquals(Map.of("LmutilVersion", "11.19.1.0", "LmgrdVersion", "11.19.1", "VendorDaemon.demo.Version", "11.19.1",
                "VendorDaemon.demo.Port", "27001"), new ObjectMapper().convertValue(sent.get(0).get("Attributes"), Map.class));
        // Port 27010 names no vendor, so it also lists cadv, a second daemon in the same outputs;
        // cadv has its own version but the same port as demo.
        assertEquals(Map.of("LmutilVersion", "11.19.1.0", "LmgrdVersion", "11.19.1", "VendorDaemon.demo.Version", "11.19.1",
                "VendorDaemon.demo.Port", "27001", "VendorDaemon.cadv.Version", "11.18.0", "VendorDaemon.cadv.Port", "27001"),
                new ObjectMapper().convertValue(sent.get(1).get("Attributes"), Map.class));
    }
}
