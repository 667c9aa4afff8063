/*
 * Error paths of the command-output transformers (AbsInt to Intergraph): an empty or unreadable output gives the
 * status the transformer sets, or an IOException that makes the data inquiry a failed one; a failed command gives
 * the status of the transformers that handle command failures.
 */
package norveDex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Broker.newPort;
import static support.Broker.status;
import static support.Broker.transform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;

import support.Broker;

/**
 * Checks the statuses and exceptions transformers give when command output is empty, unreadable,
 * or absent because the command failed. Output cases call transform on a fresh newPort and read
 * the result with status. Failure cases point data_inquiry at cat of a file that does not exist in
 * the temporary folder. They then run it either through the port's data-inquiry implementation or
 * through the command itself. An asserted IOException marks the inquiry as failed. The last test
 * covers the allocations transformer. One variant turns empty output into an empty JSON array. The
 * other raises an IOException whose message starts with Error: when its REST endpoint does not
 * answer.
 */
class TransformerErrorStatusTest {

    @TempDir
    Path dir;

    /**
     * Fields split on '|'. A quoted '' is how the CSV source passes an empty string, so those rows
     * send empty output. The {} row checks that an empty JSON object counts as unrecognized, just
     * like no output.
     */
    @ParameterizedTest(name = "{0}: [{1}]")
    @CsvSource(delimiter = '|', value = {
            "CADMATIC|''|Empty HTML response from CADMATIC",
            "FlexNet Embedded JSON|''|Output not recognized",
            "FlexNet Embedded JSON|{}|Output not recognized",
            "Intergraph|''|No records nor errors found in JSON output. Please check Broker log files for details",
            "Intergraph|{\"error\":{\"message\":\"Key store locked\"}}|Key store locked",
            "COMOS|F;t;1;0;0#####F;u;1|Log file is not configured"})
    void outputGivesTheStatusTheTransformerSets(String type, String output, String status) throws IOException {
        assertEquals(status, status(transform(newPort(type), output)));
    }

    /**
     * Outputs range from empty and truncated XML or JSON to a well-formed details element with
     * nothing inside. Each must raise IOException instead of giving a status.
     */
    @ParameterizedTest(name = "{0}: [{1}]")
    @CsvSource(delimiter = '|', value = {"AbsInt|''", "AbsInt|<alm/", "Chaos|status#####[", "HHWU|''", "Infor|<details/>",
            "Infor|<?xml version=\"1.0\"?><details><x></details>", "Intergraph|{records"})
    void unreadableOutputFailsTheInquiry(String type, String output) {
        assertThrows(IOException.class, () -> transform(newPort(type), output));
    }

    @Test
    void failedCommandGivesTheStatusOfTheHandlingTransformer() {
        // No such file exists in the temporary folder, so cat fails and its error text becomes
        // part of the status.
        String missing = "cat " + dir.resolve("missing.txt");
        Port etap = newPort("ETAP");
        etap.getCommandByKey(COMMAND_KEY.data_inquiry).setCommandLine(missing);
        // Run through the data-inquiry implementation, the failure status carries cat's error
        // after the Details: label.
        assertTrue(status(etap.getDataInquiryImplementation().executeCommandLine()).startsWith(
                "SoldeRia Broker could not read Etaps license usage from the Windows Event Log. Details: cat:"));

        Port intergraph = newPort("Intergraph");
        intergraph.getCommandByKey(COMMAND_KEY.data_inquiry).setCommandLine(missing);
        // The result transformer is attached before the command itself is executed. This way the
        // nonzero exit of cat reaches a transformer, and its status mentions exit code 1.
        intergraph.getCommandByKey(COMMAND_KEY.data_inquiry).setResultTransformer(intergraph.createResultTransformer(COMMAND_KEY.data_inquiry));
        assertTrue(status(intergraph.getCommandByKey(COMMAND_KEY.data_inquiry).executeCommandLine()).contains("exited with code 1"));
    }

    @Test
    void emptyDugInsightPageGivesAStatus() throws IOException {
        // The license file supplies a token line while the page cat returns is zero bytes long.
        // The status must therefore name the empty HTML input.
        Path license = Files.write(dir.resolve("dug.lic"), "UNIQUETOKEN: t1\n".getBytes());
        Files.write(dir.resolve("empty.html"), new byte[0]);
        Port dug = newPort("DUG Insight");
        dug.setLicenseFilePath(license.toString());
        dug.getCommandByKey(COMMAND_KEY.data_inquiry).setCommandLine("cat " + dir.resolve("empty.html"));
        assertEquals("Empty HTML input received", status(dug.getDataInquiryImplementation().executeCommandLine()));
    }

    @Test
    void reservationsWithoutDataGiveNoAllocationsOrFail() throws IOException {
        // Empty reservation output from the XML variant gives an empty JSON array, not an error.
        assertEquals("[]", newPort("FlexNet Embedded XML").createResultTransformer(COMMAND_KEY.allocations).transform(""));

        Port json = newPort("FlexNet Embedded JSON");
        // The URL uses a free port where no server was started. The REST call fails, and the
        // transformer throws IOException with an Error: prefix.
        json.getCommandByKey(COMMAND_KEY.allocations).setCommandLine("http://127.0.0.1:" + Broker.freePort() + "/api/1.0/reservationgroups");
        IOException e = assertThrows(IOException.class, () -> json.createResultTransformer(COMMAND_KEY.allocations).transform(""));
        assertTrue(e.getMessage().startsWith("Error: "), e.getMessage());
    }
}
