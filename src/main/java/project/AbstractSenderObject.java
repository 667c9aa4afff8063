/*
 * Base for Runnable, Observable sender tasks that have an interval, plus a helper that puts
 * wrapped text into an XML element.
 */
package project;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class AbstractSenderObject extends Observable implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(AbstractSenderObject.class);

	public abstract int getTimeInterval();

	public static void appendCDATA(String data, Element tag) {

		data = "<![CDATA[" + data + "]]>";
        try {
            // The CDATA markers are URL-encoded together with the data, so the element holds
            // escaped text. If encoding fails, the unencoded wrapper is stored.
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
        }
        tag.setTextContent(data);
    }
}
