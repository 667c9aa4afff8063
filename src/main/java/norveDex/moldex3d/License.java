/*
 * JAXB mapping of the License element of the Moldex3D utility output: the server as "port@host",
 * the query status, the server's current time ("EEE yyyy-MM-dd HH:mm:ss") and the Feature
 * elements.
 */
package norveDex.moldex3d;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class License {

    @XmlAttribute(name = "Host")
    String host;

    @XmlAttribute(name = "Status")
    String status;

    /**
     * Null when the attribute is missing, which the parser rejects.
     */
    @XmlAttribute(name = "CurrentTime")
    String currentTime;

    @XmlElement(name = "Feature")
    List<Feature> features = new ArrayList<>();
}
