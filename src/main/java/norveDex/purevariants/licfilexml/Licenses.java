/*
 * JAXB-bound licences element of a licence file holding several licence elements. Building the
 * context from this class also makes a file whose root is a single licence unmarshal as License.
 */
package norveDex.purevariants.licfilexml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "licences")
public class Licenses {
    @XmlElement(name = "licence")
    List<License> licence = new ArrayList<>();

    public List<License> getLicenses() {
        return licence;
    }
}
