/*
 * JAXB mapping of one USAGE element of the CUSTOMSTAT report: a feature with its version, expiry,
 * license counts and the USER elements holding or denied it. Counts are wrappers, so a missing
 * attribute stays null.
 */
package norveDex.xformation;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class USAGE {

    @XmlElement(name = "USER")
    protected List<USER> user;

    @XmlAttribute(name = "FEATURE")
    protected String feature;

    @XmlAttribute(name = "VERSION")
    protected String version;

    /**
     * A number, or UNLIMITED; kept as text for that reason.
     */
    @XmlAttribute(name = "TOTALLICENSES")
    protected String totallicenses;

    @XmlAttribute(name = "USEDLICENSES")
    protected Integer usedlicenses;

    @XmlAttribute(name = "DENIEDLICENSES")
    protected Integer deniedlicenses;

    /**
     * A yyyy-MM-dd date, or PERMANENT.
     */
    @XmlAttribute(name = "EXPIRES")
    protected String expires;
}
