/*
 * JAXB mapping for the common element of a license file. The parser takes nothing from it, so
 * no content is bound.
 */
package norveDex.infor.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Common {
}
