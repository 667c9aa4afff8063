/*
 * JAXB-bound entry element pairing one product with its licence count, read from a
 * floating-licence section.
 */
package norveDex.purevariants.licfilexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "entry")
public class Entry {
    Product product;
    int count;
}
