/*
 * JAXB mapping of keyinfo.xml: one KeyDetails element per key the server sees, in the order that
 * gives each key its index for licenseinfo requests.
 */
package norveDex.sentinelsuperpro;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "KeysInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class KeysInfo {
    @XmlElement(name = "KeyDetails")
    List<KeyDetails> keyDetails = new ArrayList<>();
}
