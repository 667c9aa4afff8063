/*
 * Replaces an allocation's device alias with the device's host ID by running the third subcommand
 * of the port's data inquiry command and scanning the returned devices XML with a SAX handler. The
 * first device element whose name or hostid equals the current device ID wins. Its hostid becomes
 * the device ID and its attributes fill a ReservationDevice set on the allocation. Any failure is
 * logged and leaves the allocation as it stood before the failing step.
 */
package norveDex.fneidl;

import com.solderia.broker.vlm.Allocation;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;

import norveDex.fneidl.reservation.xml.ReservationDevice;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.Port;

import tools.XMLAPIFactory;

class AliasToDeviceIdConverter {

    private static final Logger log = LoggerFactory.getLogger(AliasToDeviceIdConverter.class);

    private final Port port;

    AliasToDeviceIdConverter(Port port) {
        this.port = port;
    }

    void lookup(Allocation allocation) {
        if (allocation.getDeviceID() == null) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Querying /fne/xml/devices trying to lookup for alias");
        }

        try {
            final Command dataInquiry = port.getCommandByKey(COMMAND_KEY.data_inquiry);
            final Command devicesCommand = new Command(dataInquiry);
            final String[] subCommands = dataInquiry.getSubCommands();
            // The devices query is taken from the third subcommand, so fewer than three leaves
            // nothing to run.
            if (subCommands == null || subCommands.length < 3) {
                log.warn("Data Inquiry is not composed of 3 commands. Device alias lookup not applied");
                return;
            }

            devicesCommand.setCommandLine(subCommands[2]);
            final String devicesXml = devicesCommand.executeCommandLine();

            // A blank reply is treated as no devices and leaves the device ID untouched.
            if (StringUtils.isBlank(devicesXml)) {
                log.debug("/fne/xml/devices returned 204 No Content");
                return;
            }

            // SAX reads the whole document regardless, so this flag, which the anonymous handler
            // can change, makes every device after the first match be ignored.
            final MutableBoolean stopLookup = new MutableBoolean(false);
            final SAXParser saxParser = XMLAPIFactory.newSAXParser();
            saxParser.parse(new ByteArrayInputStream(devicesXml.getBytes()), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (stopLookup.booleanValue()) {
                        return;
                    }
                    if ("device".equalsIgnoreCase(qName)) {
                        final String hostid = attributes.getValue("hostid");
                        final String name = attributes.getValue("name");
                        // Matching on hostid too means an ID that is already a host ID still gets
                        // its ReservationDevice filled in.
                        if (allocation.getDeviceID().equals(name) || allocation.getDeviceID().equals(hostid)) {
                            log.info(String.format("FNE Allocation converted alias %s to ID %s", name, hostid));
                            allocation.setDeviceID(hostid);

                            final ReservationDevice reservationDevice = new ReservationDevice(attributes.getValue("hostid"), attributes.getValue("hostid-type"), attributes.getValue("name"), attributes.getValue("type"));

                            allocation.setDevice(reservationDevice);

                            stopLookup.setTrue();
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Command, parser and XML errors all end here; the lookup never rethrows.
            log.error(e.getMessage(), e);
        }
    }
}
