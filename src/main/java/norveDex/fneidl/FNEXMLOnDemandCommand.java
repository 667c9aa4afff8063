/*
 * Adds or removes a single reservation by rewriting the server's complete XML reservation list.
 * Both operations parse the allocation, run the alias-to-device-id lookup, then hand a change
 * function to updateAllocations. updateAllocations reads the current list by running the
 * configured allocations command, parses it with that command's parser, applies the change, and
 * posts the whole resulting list back. Each change is therefore a full read-modify-write of every
 * reservation, not a change to one entry.
 */
package norveDex.fneidl;

import com.solderia.broker.vlm.Allocation;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Function;

import norveDex.fneidl.reservation.FNEXMLReservationsParser;
import norveDex.fneidl.reservation.xml.Reservation;
import norveDex.fneidl.reservation.xml.Reservations;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.OnDemandCommand;
import project.transport.ServerResponseMessage;

public class FNEXMLOnDemandCommand extends OnDemandCommand {

    public FNEXMLOnDemandCommand(Receiver receiver, Port configPort, ServerResponseMessage.ResponseCommand responseCommand) {
        super(receiver, configPort, responseCommand);
    }

    @Override
    public void createAllocation(String allocationJson) throws IOException, URISyntaxException {
        Allocation allocation = Allocation.fromString(allocationJson);
        AliasToDeviceIdConverter aliasToDeviceIdConverter = new AliasToDeviceIdConverter(port);
        // The lookup runs before the Reservation is built, so the Reservation is made from the
        // allocation as it stands after the lookup.
        aliasToDeviceIdConverter.lookup(allocation);
        updateAllocations((r) -> r.addReservation(new Reservation(allocation)));
    }

    @Override
    public void deleteAllocation(String allocationJson) throws IOException, URISyntaxException {
        Allocation allocation = Allocation.fromString(allocationJson);
        AliasToDeviceIdConverter aliasToDeviceIdConverter = new AliasToDeviceIdConverter(port);
        aliasToDeviceIdConverter.lookup(allocation);
        // What counts as the same reservation when deleting is decided by
        // Reservations.deleteReservation and Reservation.
        updateAllocations((r) -> r.deleteReservation(new Reservation(allocation)));
    }

    private void updateAllocations(Function<Reservations, Reservations> update) throws IOException, URISyntaxException {
        Command allocationsCommand = port.getCommandByKey(COMMAND_KEY.allocations);
        // The configured result transformer must be an FNEXMLReservationsParser; any other type
        // makes this cast throw ClassCastException.
        FNEXMLReservationsParser parser = (FNEXMLReservationsParser) allocationsCommand.getResultTransformer();
        // The transformer is cleared only on a copy, so the shared configured command keeps its
        // parser while this call parses the fetched text itself.
        allocationsCommand = new Command(allocationsCommand);
        allocationsCommand.setResultTransformer(null);

        String xml = allocationsCommand.executeCommandLine();

        Reservations reservations = parser.parse(xml);
        reservations = update.apply(reservations);

        // The target comes straight from the configured server name and port number, not from the
        // command line.
        URL url = new URL("http", port.getServerName(), port.getPortAsNumber(), "/fne/xml/setreservations");
        HttpPost request = new HttpPost(url.toURI());
        // The whole updated list is sent, replacing what the server held before.
        String newXml = reservations.toXML();
        StringEntity entity = new StringEntity(newXml, ContentType.APPLICATION_XML);
        request.setEntity(entity);

        try (CloseableHttpClient httpClient = allocationsCommand.createHttpClientBuilder().build();
             CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // 200 and 204 are the only success codes; anything else throws a RuntimeException with
            // the reason phrase.
            if (statusCode != 200 && statusCode != 204) {
                throw new RuntimeException(statusLine.getReasonPhrase());
            }
        }
    }
}
