/*
 * One place to get XML parsers and transformers. The parsers neither resolve external entities nor
 * load external DTDs, so a document naming a remote DTD is read without going to the network.
 */
package tools;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;

/**
 * Each method makes a new JAXP factory on every call, turns off external entities and external DTD
 * loading on it, and only then builds the parser or transformer, so every caller gets a fresh
 * object set up this way. A factory that does not recognise one of these feature names makes
 * setFeature throw, and that exception reaches the caller.
 */
public class XMLAPIFactory {
    private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // These features must be set before newDocumentBuilder is called, because the builder
        // takes the factory's settings at the moment it is made.
        factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
        factory.setFeature(LOAD_EXTERNAL_DTD, false);
        // Entity references stay in the DOM as reference nodes instead of being replaced by their
        // text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
        // The SAX factory has no switch for expanding entity references, so these three features
        // are the only settings applied to it.
        factory.setFeature(LOAD_EXTERNAL_DTD, false);
        return factory.newSAXParser();
    }

    public static Transformer newTransformer() throws TransformerConfigurationException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory.newTransformer();
    }
}
