/*
 * Maps a licence XML element through JAXB field binding and converts it into one
 * PureVariantsFeature. A licence describes either a single product with a count, or a
 * floatinglicences section with one entry. toFeature prefers the floating entry and falls back to
 * product and count. Along the way it fills in the expiry, the vendor and a key built from the
 * registration.
 */
package norveDex.purevariants.licfilexml;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import norveDex.purevariants.PureVariantsFeature;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "licence")
public class License {

    /**
     * Expected layout of the expires text: two-digit day, two-digit month and four-digit year,
     * separated by hyphens.
     */
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    // fields for one-product-licenses
    Product product;
    String creation;
    String expires;
    String type;
    /** count of product */
    Integer count;

    /** fields for floating licenses */
    FloatingLicenses floatinglicences;

    Registration registration;

    public PureVariantsFeature toFeature(String vendor) {

        PureVariantsFeature feature = new PureVariantsFeature();
        // The expiry stays permanent when expires is blank or fails to parse; a parse failure is
        // only logged as a warning.
        feature.setExpDateUtc("permanent");
        if (StringUtils.isNotBlank(expires)) {
            try {
                LocalDate parse = LocalDate.parse(expires, dateFormat);
                feature.setExpDateUtc(parse);
            } catch (DateTimeParseException e) {
                LoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            }
        }

        feature.setVendor(vendor);
        feature.setLicenseType("Floating");
        if(registration != null) {
            // The key is the registration number alone, or the number and creation joined by a
            // colon; for example, R1 and c2 give R1:c2.
            String additionalKey = StringUtils.isBlank(creation) ? registration.number : registration.number + ":" +creation;
            feature.setAdditionalKey(additionalKey);
        }
        // A floating entry wins even when product and count are also set; the licence type is
        // Floating in every case.
        if(floatinglicences != null && floatinglicences.entry != null) {
            feature.setTotal(floatinglicences.entry.count);
            feature.setName(floatinglicences.entry.product.name);
            feature.setVersion(floatinglicences.entry.product.version);
        } else if(count != null && product != null) {
            feature.setTotal(count);
            feature.setName(product.name);
            feature.setVersion(product.version);
        } else {
            LoggerFactory.getLogger(getClass()).error("No product/count nor floating license found in the license file " + feature.getAdditionalKey());
        }
        return feature;
    }

    public String getRegnr() {
        // Callers get a readable placeholder instead of null when the licence has no registration
        // element.
        return registration == null ? "no registration" : registration.number;
    }

    public boolean hasFloatingLicense() {
        // True whenever the element exists, even if it holds no entry.
        return floatinglicences != null;
    }
}
