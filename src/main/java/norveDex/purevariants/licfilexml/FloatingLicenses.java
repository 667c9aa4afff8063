/*
 * JAXB-bound floatinglicences element holding a single entry; License reads that entry's product
 * and count when it is present.
 */
package norveDex.purevariants.licfilexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "floatinglicences")
public class FloatingLicenses {
    Entry entry;
}
