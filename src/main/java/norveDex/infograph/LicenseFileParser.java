/*
 * Reads an Infograph license file with the TagSoup SAX parser and turns it into Feature entries.
 * Inside the licenses element, the handler remembers the latest product-name and license-count
 * texts. When any other element closes, both values are stored under that element's name, with a
 * leading underscore removed. populateFeatureMap then converts each stored entry into a Feature
 * with name, product name and numeric total. All errors are logged and leave the map partly or
 * wholly unfilled.
 */
package norveDex.infograph;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.ccil.cowan.tagsoup.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import project.unifiedXml.Feature;

/**
 * For the specified licence file, this class will read it and parse each feature and its nested elements.
 */
public class LicenseFileParser {

    private static final Logger logger = LoggerFactory.getLogger(LicenseFileParser.class);

    // XML tags
    private static final String LICENSES_TAG = "licenses";
    private static final String PRODUCT_NAME_TAG = "product-name";
    private static final String LICENSE_COUNT_TAG = "license-count";

    void parseLicenseFile(InputStream in, Map<String, Feature> featureIdMap) {
        try {
            Map<String, Map<String, String>> tagMap = parseXml(in);
            populateFeatureMap(tagMap, featureIdMap);
        } catch (Exception e) {
            logger.error("Error parsing license file", e);
        }
    }

    private Map<String, Map<String, String>> parseXml(InputStream in) throws Exception {
        Parser parser = new Parser();
        // Namespace handling is switched off so the handler can compare plain qName values against
        // the tag constants.
        parser.setFeature("http://xml.org/sax/features/namespaces", false);
        parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

        Map<String, Map<String, String>> tagMap = new HashMap<>();
        DefaultHandler handler = createHandler(tagMap);

        parser.setContentHandler(handler);
        parser.parse(new InputSource(in));

        return tagMap;
    }

    private DefaultHandler createHandler(final Map<String, Map<String, String>> tagMap) {
        return new DefaultHandler() {
            private String currentTag = null;
            private String productName = null;
            private String licenseCount = null;
            private StringBuilder content = new StringBuilder();
            private boolean inLicenses = false;  // Flag to track if we are inside [licenses]

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                currentTag = qName;
                // Text is reset at every opening tag, so only characters since the most recent
                // opening tag are captured when an element closes.
                content.setLength(0);

                if (LICENSES_TAG.equals(qName)) {
                    inLicenses = true;  // Entering [licenses]
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                content.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Elements before <licenses> and after </licenses> are ignored.
                if (!inLicenses) {
                    return;  // Skip processing tags outside of [licenses]
                }

                switch (qName) {
                    case PRODUCT_NAME_TAG:
                        productName = content.toString().trim();
                        break;
                    case LICENSE_COUNT_TAG:
                        licenseCount = content.toString().trim();
                        break;
                    case LICENSES_TAG:
                        inLicenses = false;  // Exiting [licenses]
                        break;
                    default:
                        // For example,
                        // <_ftp0_1><product-name>P</product-name><license-count>2</license-count></_ftp0_1>
                        // stores "ftp0_1" with P and 2.
                        processTag(qName);
                        break;
                }
            }

            private void processTag(String qName) {
                // An element closing without both values pending is ignored, and any partial value
                // waits for a later element. The values are cleared after use, so each pair is
                // stored only once.
                if (productName != null && licenseCount != null) {
                    String cleanedKey = qName.startsWith("_") ? qName.substring(1) : qName;
                    Map<String, String> productInfo = new HashMap<>();
                    productInfo.put(PRODUCT_NAME_TAG, productName);
                    productInfo.put(LICENSE_COUNT_TAG, licenseCount);
                    // A repeated key replaces the earlier entry.
                    tagMap.put(cleanedKey, productInfo);
                    productName = null;
                    licenseCount = null;
                }
            }
        };
    }

    private void populateFeatureMap(Map<String, Map<String, String>> tagMap, Map<String, Feature> featureIdMap) {
        for (Map.Entry<String, Map<String, String>> entry : tagMap.entrySet()) {
            Map<String, String> info = entry.getValue();
            Feature f = new Feature();
            f.setName(entry.getKey());
            f.setProductName(info.get(PRODUCT_NAME_TAG));
            try {
                // Blank or non-numeric counts become 0. InfographLogReader treats a total of 0 as
                // "no override".
                f.setTotal(Integer.parseInt(info.get(LICENSE_COUNT_TAG)));
            } catch (NumberFormatException e) {
                logger.warn("Invalid license count for feature: " + entry.getKey(), e);
                f.setTotal(0);
            }
            // The map is shared across license files, so a later file's entry replaces an earlier
            // one with the same key.
            featureIdMap.put(entry.getKey(), f);
        }
    }
}
