/*
 * JAXB binding for SOURCE, holding the repeated FEATURE elements that LicStat iterates over.
 */
package norveDex.hhwu.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Source {
    @XmlElement(name = "FEATURE")
    List<Feature> features;
}
