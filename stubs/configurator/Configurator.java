/*
 * Stand-in for the configurator program of this host, which cannot be had here: sends one message
 * on the broker's message channel and prints what comes back (JDK only; it speaks the channel's
 * wire format itself: one UDP datagram per message, broadcast on the loopback network to
 * 127.255.255.255 port 47647 and received on a socket bound to that port (wildcard address) with
 * SO_REUSEADDR, from loopback sources only, holding the gzip-compressed UTF-8 XML of the message, whose root element names its
 * type).
 *
 *   java [-Dwait=SECONDS] stubs/configurator/Configurator.java COMMAND ...
 *     check-connection BROKER_XML [INDEX]   CheckConnection for the INDEX-th (0-based) <Receiver> of
 *                                           the config file; prints each CheckConnectionResult
 *     clean-buffer BROKER_XML [INDEX]       CleanBuffer for that receiver
 *     dump-threads                          DumpThreads; prints each ThreadDump
 *     start-recording FOLDER MS SERVER[:PORT,PORT...] ...
 *                                           StartRecording of MS milliseconds into FOLDER
 *     stop-recording                        StopRecording
 *     listen                                sends nothing; prints every message seen
 *   Replies are awaited for -Dwait seconds (default 10).
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Configurator {

    private static final InetSocketAddress BROADCAST = new InetSocketAddress("127.255.255.255", 47647);

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Configurator check-connection|clean-buffer BROKER_XML [INDEX] | dump-threads"
                    + " | start-recording FOLDER MS SERVER[:PORT,...]... | stop-recording | listen");
            System.exit(2);
        }
        Document message = newDocument();
        Set<String> replies;
        switch (args[0]) {
            case "check-connection":
            case "clean-buffer":
                Element root = message.createElement(args[0].equals("check-connection") ? "CheckConnection" : "CleanBuffer");
                message.appendChild(root);
                root.appendChild(receiverOf(message, new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0));
                replies = args[0].equals("check-connection") ? Set.of("CheckConnectionResult") : Set.of();
                break;
            case "dump-threads":
                message.appendChild(message.createElement("DumpThreads"));
                replies = Set.of("ThreadDump");
                break;
            case "start-recording":
                Element start = message.createElement("StartRecording");
                message.appendChild(start);
                start.setAttribute("path", args[1]);
                start.setAttribute("recordingMs", args[2]);
                for (int i = 3; i < args.length; i++) {
                    String[] serverPorts = args[i].split(":", 2);
                    Element server = message.createElement("server");
                    server.setAttribute("name", serverPorts[0]);
                    if (serverPorts.length > 1) {
                        for (String port : serverPorts[1].split(",")) {
                            Element portElement = message.createElement("port");
                            portElement.setTextContent(port);
                            server.appendChild(portElement);
                        }
                    }
                    start.appendChild(server);
                }
                replies = Set.of();
                break;
            case "stop-recording":
                message.appendChild(message.createElement("StopRecording"));
                replies = Set.of();
                break;
            case "listen":
                message = null;
                replies = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + args[0]);
        }

        try (DatagramSocket in = new DatagramSocket(null);
             DatagramSocket out = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            in.setReuseAddress(true);
            in.bind(new InetSocketAddress(BROADCAST.getPort()));
            out.setBroadcast(true);
            if (message != null) {
                byte[] datagram = gzip(toXml(message));
                out.send(new DatagramPacket(datagram, datagram.length, BROADCAST));
                System.out.println("sent " + message.getDocumentElement().getTagName());
                if (replies.isEmpty()) {
                    return;
                }
            }
            long waitMs = Long.getLong("wait", 10) * 1000;
            long until = System.currentTimeMillis() + waitMs;
            byte[] buffer = new byte[65536];
            while (System.currentTimeMillis() < until) {
                in.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    in.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (!packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                Document reply = parse(gunzip(packet.getData(), packet.getLength()));
                Element root = reply.getDocumentElement();
                if (replies == null || replies.contains(root.getTagName())) {
                    print(root);
                }
            }
        }
    }

    private static void print(Element root) throws Exception {
        switch (root.getTagName()) {
            case "ThreadDump":
                System.out.println(text(root, "data"));
                break;
            case "CheckConnectionResult":
                Element saas = (Element) root.getElementsByTagName("Saas").item(0);
                System.out.println("CheckConnectionResult " + text(root, "result") + " for "
                        + (saas == null ? "?" : saas.getAttribute("wsdlLocation")) + ": " + text(root, "text"));
                break;
            default:
                System.out.println(new String(toXml(root.getOwnerDocument()), StandardCharsets.UTF_8));
        }
    }

    private static String text(Element root, String child) {
        Node node = root.getElementsByTagName(child).item(0);
        return node == null ? "" : node.getTextContent();
    }

    /**
     * The index-th Receiver element of the config file, renamed "data" (the field that carries it).
     */
    private static Node receiverOf(Document message, File config, int index) throws Exception {
        Node receiver = newBuilder().parse(config).getElementsByTagName("Receiver").item(index);
        if (receiver == null) {
            throw new IllegalArgumentException("No Receiver #" + index + " in " + config);
        }
        return message.renameNode(message.importNode(receiver, true), null, "data");
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    private static Document newDocument() throws Exception {
        return newBuilder().newDocument();
    }

    private static Document parse(byte[] xml) throws Exception {
        return newBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] toXml(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data, int length) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data, 0, length))) {
            return in.readAllBytes();
        }
    }
}
