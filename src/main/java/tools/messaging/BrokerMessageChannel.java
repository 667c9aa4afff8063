/*
 * The channel on which the broker's parts, and the other programs of this host (other broker
 * instances, the configurator), exchange small messages. It is UDP broadcast on the loopback
 * network only: sent to 127.255.255.255 port 47647 and received on sockets bound to that port
 * (the wildcard address: Linux hands a broadcast only to sockets bound to the wildcard, and an IPv4
 * socket cannot bind the broadcast address) with SO_REUSEADDR, keeping datagrams from loopback
 * sources only. Every process on the host that listens, the sender included, gets every message,
 * and no datagram leaves the host. A message is one datagram: the gzip-compressed UTF-8 XML
 * that JAXB writes for the message object, whose root element names its type (e.g.
 * <CheckConnection>, <ThreadDump>). A process decodes only the types it has listeners for, and
 * each listener runs on a worker thread, so a slow listener does not hold up the channel.
 */
package tools.messaging;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerMessageChannel {

    private static final Logger logger = LoggerFactory.getLogger(BrokerMessageChannel.class);
    static final String BROADCAST = "127.255.255.255";
    static final int PORT = 47647;
    private static final int MAX_DATAGRAM = 65507;

    private static BrokerMessageChannel instance;

    private final Map<Class<?>, List<BrokerMessageListener<?>>> listeners = new ConcurrentHashMap<>();
    /**
     * Listened-for types by the name of their root element.
     */
    private final Map<String, Class<?>> types = new ConcurrentHashMap<>();
    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();
    private final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "BrokerMessageChannel-listener");
        thread.setDaemon(true);
        return thread;
    });
    private final InetSocketAddress broadcast = new InetSocketAddress(BROADCAST, PORT);
    private DatagramSocket receiveSocket;
    private DatagramSocket sendSocket;

    public static synchronized BrokerMessageChannel getInstance() {
        if (instance == null) {
            instance = new BrokerMessageChannel();
        }
        return instance;
    }

    private BrokerMessageChannel() {
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            DatagramSocket in = new DatagramSocket(null);
            in.setReuseAddress(true);
            in.bind(new InetSocketAddress(PORT));
            DatagramSocket out = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            out.setBroadcast(true);
            receiveSocket = in;
            sendSocket = out;
            Thread receiver = new Thread(this::receive, "BrokerMessageChannel");
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException e) {
            logger.error("The broker message channel could not be opened; messages between processes are off", e);
        }
    }

    public <T> BrokerMessageChannel addMessageListener(Class<T> type, BrokerMessageListener<T> listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
        types.put(rootName(type), type);
        return this;
    }

    public void send(Object message) throws IOException {
        if (sendSocket == null) {
            throw new IOException("The broker message channel is not open");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            context(message.getClass()).createMarshaller().marshal(message, out);
        } catch (JAXBException e) {
            throw new IOException("Cannot write channel message " + message.getClass().getName(), e);
        }
        if (bytes.size() > MAX_DATAGRAM) {
            throw new IOException(String.format("Channel message %s is too large: %d bytes", message.getClass().getSimpleName(), bytes.size()));
        }
        sendSocket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), broadcast));
        logger.debug("Sent channel message " + message.getClass().getSimpleName());
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiveSocket.receive(packet);
                if (!packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                byte[] xml;
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()))) {
                    xml = IOUtils.toByteArray(in);
                }
                dispatch(xml);
            } catch (Exception e) {
                logger.error("Failed to read a channel message", e);
            }
        }
    }

    private void dispatch(byte[] xml) throws XMLStreamException, JAXBException {
        Class<?> type = types.get(rootOf(xml));
        if (type == null) {
            return;
        }
        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(xml));
        Object message = context(type).createUnmarshaller().unmarshal(reader, type).getValue();
        for (BrokerMessageListener<?> listener : listeners.get(type)) {
            workers.execute(() -> {
                try {
                    notify(listener, message);
                } catch (Exception e) {
                    logger.error("Channel listener failed on " + type.getSimpleName(), e);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void notify(BrokerMessageListener<T> listener, Object message) {
        listener.messageReceived((T) message);
    }

    private String rootOf(byte[] xml) throws XMLStreamException {
        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(xml));
        try {
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    return reader.getLocalName();
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }

    private static String rootName(Class<?> type) {
        XmlRootElement root = type.getAnnotation(XmlRootElement.class);
        return root != null && !"##default".equals(root.name()) ? root.name() : Introspector.decapitalize(type.getSimpleName());
    }

    private JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = contexts.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            contexts.put(type, context);
        }
        return context;
    }
}
