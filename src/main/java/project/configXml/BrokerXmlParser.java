/*
 * Reads and writes the XML of the config file's root (ConfigFile) and of a single Vendor through one
 * JAXB context; clone copies such an object through its XML.
 */
package project.configXml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class BrokerXmlParser {

    private static JAXBContext jaxbContext;

    /**
     * The context is built on first use and then shared; synchronized makes concurrent first
     * callers all get the same single instance, and both root classes must be registered here for
     * reading and writing to work.
     */
    private static synchronized JAXBContext context() throws JAXBException {
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(ConfigFile.class, Vendor.class);
        }
        return jaxbContext;
    }

    public static ConfigFile fromXML(Reader reader) throws IOException {
        // Throws ClassCastException when the XML's root element is a Vendor rather than a
        // ConfigFile.
        return (ConfigFile) unmarshal(reader);
    }

    public static Object fromXML(String xml) throws IOException {
        return unmarshal(new StringReader(xml));
    }

    public static String toXML(Object value) throws IOException {
        try {
            // A new marshaller is created on every call because JAXB marshallers are not
            // thread-safe, while the context is.
            Marshaller marshaller = context().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter out = new StringWriter();
            marshaller.marshal(value, out);
            return out.toString();
        } catch (JAXBException e) {
            throw new IOException("Can't write " + value.getClass().getSimpleName() + " as XML: " + e, e);
        }
    }

    public static Object clone(Object value) {
        try {
            // The copy goes through XML, so it carries only what the JAXB mapping writes and reads
            // back.
            return fromXML(toXML(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object unmarshal(Reader reader) throws IOException {
        try {
            return context().createUnmarshaller().unmarshal(reader);
        } catch (JAXBException e) {
            throw new IOException("Invalid XML: " + e, e);
        }
    }
}
