/*
 * JAXB root of the license manager's CUSTOMSTAT XML report: the VENDOR attribute and one USAGE
 * element per feature. XFormationXmlParser reads the fields directly.
 */
package norveDex.xformation;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CUSTOMSTAT")
@XmlAccessorType(XmlAccessType.FIELD)
public class CUSTOMSTAT {

    /**
     * Null when the report holds no USAGE element.
     */
    @XmlElement(name = "USAGE")
    protected List<USAGE> usage;

    @XmlAttribute(name = "VENDOR")
    protected String vendor;
}
