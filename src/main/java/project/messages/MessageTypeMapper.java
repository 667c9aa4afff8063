/*
 * Turns a parsed XML document into the matching message subclass by looking up its message type in
 * a static map of document constructors. The map is filled once, when the class loads.
 */
package project.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Document;

import project.BROKER_MESSAGE_TYPE;

public class MessageTypeMapper {


    /**
     * A mutable HashMap visible within the package; the static block below is its only writer.
     */
    static final Map<BROKER_MESSAGE_TYPE, Function<Document, ? extends AbstractMessage>> typeConstructors = new HashMap<>();

    static {
        typeConstructors.put(BROKER_MESSAGE_TYPE.BrokerKeepAlive, KeepAliveMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.BrokerCommandExecutionResult, CommandResultMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.VendorCycler, OptionsFileMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.LicenseFiles, LicenseFileMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.GetBrokerCommands, GetCommandsMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.FilePart, FileFetchMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.ExternalCommand, ExternalCommandMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.BrokerConfiguration, ConfigMessage::new);
        typeConstructors.put(BROKER_MESSAGE_TYPE.CompositeLogLicenseDataReaderMessage, CompositeMessage::new);
    }


    /**
     * messageType must have an entry. PortAttributes and TcpConnectionInfo, for example, have
     * none, since those classes offer no Document constructor. Every call builds a new message.
     */
    public static AbstractMessage createMessage(BROKER_MESSAGE_TYPE messageType, Document doc) {
        Function<Document, ? extends AbstractMessage> ctor = typeConstructors.get(messageType);
        AbstractMessage message = ctor.apply(doc);
        return message;
    }
}
