/*
 * JAXB binding for the HHWU element; LicStat reads features from its SOURCE child.
 */
package norveDex.hhwu.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class HHWU {
    @XmlElement(name = "SOURCE")
    Source source;
}
