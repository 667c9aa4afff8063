/*
 * How the results of FLEXlm's licence-server commands are read from lmutil/lmgrd output: a vendor daemon that is
 * down makes the status DOWN (PARTIAL when another is up), and reread output without its success line (what lmutil
 * prints on failure) is an error.
 */
package project.externalcommands.resultParsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;

class FlexCommandResultParserTest {

    /**
     * Sample status output with the server and vendor1 UP and vendor2 reporting down; which of
     * these vendor lines matter depends on the Vendor elements each case hands to parse.
     */
    private static final String STATUS = "License server status: 27000@flexhost\n"
            + "  flexhost: license server UP (MASTER) v11.19.0\n\nVendor daemon status (on flexhost):\n\n"
            + "    vendor1: UP v11.19.0\n    vendor2: The desired vendor daemon is down. (-97,121)\n";

    /**
     * Builds the port by unmarshalling a Port element with the given Vendor children, so the
     * parser sees the vendor list a configured port carries; the parser writes its verdict into
     * the passed result, which is returned for the assertions.
     */
    private static CommandResult parse(String vendors, COMMAND_KEY key, String output) throws Exception {
        Port port = (Port) JAXBContext.newInstance(Port.class).createUnmarshaller()
                .unmarshal(new StringReader("<Port portNumber=\"27000\" type=\"FLEXlm\">" + vendors + "</Port>"));
        CommandResult result = new CommandResult(1, null, port);
        new FlexCommandResultParser(port).parseCommandOutput(key, output, result);
        return result;
    }

    @Test
    void vendorDaemonDownGivesDownOrPartial() throws Exception {
        // With vendor2 as the only configured vendor, its down line makes the whole status DOWN.
        assertEquals("DOWN", parse("<Vendor name=\"vendor2\"/>", COMMAND_KEY.status, STATUS).getMessage());
        // With both vendors configured, one up and one down gives a PARTIAL message while the
        // execution status stays OK, and the message names the vendor that is down.
        CommandResult partial = parse("<Vendor name=\"vendor1\"/><Vendor name=\"vendor2\"/>", COMMAND_KEY.status, STATUS);
        assertEquals(EXECUTION_STATUS.OK, partial.getExecutionStatus());
        assertTrue(partial.getMessage().startsWith("PARTIAL") && partial.getMessage().contains("vendor2 is DOWN"), partial.getMessage());
        // With no Vendor elements, the same output gives UP even though vendor2's line says it is
        // down.
        assertEquals("UP", parse("", COMMAND_KEY.status, STATUS).getMessage());
        // Output with no status lines at all, as when the server can't be reached, gives DOWN.
        assertEquals("DOWN", parse("", COMMAND_KEY.status, "Error getting status: Cannot connect to license server system.").getMessage());
    }

    @Test
    void failureOutputOfRereadIsAnError() throws Exception {
        // Reread output is judged by its success line: the failure text yields ERROR, the success
        // line yields OK.
        assertEquals(EXECUTION_STATUS.ERROR, parse("", COMMAND_KEY.reread, "lmreread failed: Cannot connect to license server system.").getExecutionStatus());
        assertEquals(EXECUTION_STATUS.OK, parse("", COMMAND_KEY.reread, "lmreread successful").getExecutionStatus());
    }
}
