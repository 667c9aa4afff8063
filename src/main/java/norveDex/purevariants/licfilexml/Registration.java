/*
 * JAXB-bound registration element whose number identifies the licence in License's additional key
 * and in getRegnr.
 */
package norveDex.purevariants.licfilexml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "registration")
public class Registration {
    String number;
}
