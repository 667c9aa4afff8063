/*
 * JAXB mapping of one Feature element of the Moldex3D utility output: name, version, license type
 * (FLOATING, STAND-ALONE or TRIAL), total and in-use seats, expiry date (yyyy-MM-dd) and, when
 * seats are taken, a Used element listing the User elements.
 */
package norveDex.moldex3d;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Feature {

    @XmlAttribute(name = "Name")
    String name;

    @XmlAttribute(name = "Version")
    String version;

    @XmlAttribute(name = "LicenseType")
    String licenseType;

    @XmlAttribute(name = "Total")
    int total;

    @XmlAttribute(name = "InUse")
    int inUse;

    @XmlAttribute(name = "ExpDate")
    String expDate;

    @XmlElement(name = "Used")
    Used used;

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Used {
        @XmlElement(name = "User")
        List<User> users = new ArrayList<>();
    }
}
