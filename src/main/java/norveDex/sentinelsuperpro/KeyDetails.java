/*
 * JAXB mapping of one KeyDetails element of keyinfo.xml: the key's serial number, its licence
 * limit and the licences in use. toGeneric reports the key as a floating feature named by its
 * serial number.
 */
package norveDex.sentinelsuperpro;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import project.unifiedXml.Feature;

@XmlAccessorType(XmlAccessType.FIELD)
public class KeyDetails {
    @XmlElement(name = "SerialNumber")
    String serialNumber;

    @XmlElement(name = "HardLimit")
    int hardLimit;

    @XmlElement(name = "LicenseInUse")
    int licenseInUse;

    public Feature toGeneric(String vendor) {
        Feature feature = new Feature();
        feature.setName(serialNumber);
        feature.setTotal(hardLimit);
        feature.setInUse(licenseInUse);
        feature.setVendor(vendor);
        feature.setLicenseType("Floating");
        return feature;
    }
}
