/*
 * JAXB root of an MLicAdmin license file: the license id (the key the log lines use), the product
 * name and version, the seat count, the expiry date (yyyy-MM-dd, absent for a permanent license)
 * and the vendor. toGeneric turns it into the feature MlicAdminLogReader reports for that id.
 */
package norveDex.mlicAdmin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

import project.unifiedXml.Feature;

@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
public class License {
    private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @XmlAttribute(name = "id")
    private String licId;

    @XmlAttribute
    private String prodName;

    @XmlAttribute
    private String prodVer;

    @XmlAttribute
    private int count;

    @XmlAttribute
    private String expires;

    @XmlAttribute
    private String vendor;

    public String getLicId() {
        return licId;
    }

    public Feature toGeneric() {
        Feature feature = new Feature();
        feature.setName(prodName);
        feature.setVersion(prodVer);
        feature.setAdditionalKey(licId);
        feature.setTotal(count);
        feature.setVendor(vendor);
        feature.setLicenseType("Floating");
        // A license stays valid through its whole expiry day (Feature takes its 23:59:59 local time).
        if (StringUtils.isBlank(expires)) {
            feature.setExpDateUtc("permanent");
        } else {
            feature.setExpDateUtc(LocalDate.parse(expires, EXPIRY_FORMAT));
        }
        return feature;
    }
}
