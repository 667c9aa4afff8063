/*
 * JAXB-bound product element whose name and version License copies into the feature it builds;
 * fields map to child elements of the same name.
 */
package norveDex.purevariants.licfilexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "product")
public class Product {
    String name;
    String version;
    String function;
}
