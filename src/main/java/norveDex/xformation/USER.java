/*
 * JAXB mapping of one USER element inside a USAGE element: who holds (or was denied) the feature,
 * from which host, since when (yyyy-MM-dd HH:mm) and, for a borrowed license, until when.
 */
package norveDex.xformation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class USER {

    @XmlAttribute(name = "USERNAME")
    protected String username;

    @XmlAttribute(name = "HOSTNAME")
    protected String hostname;

    @XmlAttribute(name = "USEDLICENSES")
    protected Integer usedlicenses;

    @XmlAttribute(name = "DENIEDLICENSES")
    protected Integer deniedlicenses;

    @XmlAttribute(name = "CHECKOUTTIME")
    protected String checkouttime;

    /**
     * Present only for a borrowed license.
     */
    @XmlAttribute(name = "BORROWEXPIRETIME")
    protected String borrowexpiretime;
}
