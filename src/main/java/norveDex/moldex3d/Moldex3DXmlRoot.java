/*
 * JAXB root of the XML printed by the Moldex3D license utility; it wraps the one License element
 * that Moldex3DXmlParser reads.
 */
package norveDex.moldex3d;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MDX3DLMUtil")
@XmlAccessorType(XmlAccessType.FIELD)
public class Moldex3DXmlRoot {

    @XmlElement(name = "License")
    License license;
}
