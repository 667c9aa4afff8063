/*
 * JAXB mapping for the concurrent-license section. It holds a list of product elements, and each
 * product holds license elements whose ccUsers attribute is the seat total. Field access binds the
 * XML straight to the private fields, so the getters and setters serve only Java callers. The
 * three nested levels implement IInforLicenseSet, IProduct and InforLicense, so the parser can
 * walk this set the same way as the user and server sets.
 */
package norveDex.infor.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This set gets its own namespace, as do the other two sets, so the type names Product and License
 * that all three reuse do not clash in the single JAXB context built from License.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConcurrentLicense", namespace = "http://example.com/concurrentLicense")
public class ConcurrentLicense implements IInforLicenseSet {

    /**
     * Repeated product children are bound directly, with no wrapper element; the field may stay
     * null when the section has no products.
     */
    @XmlElement(name = "product")
    private List<ConcurrentLicenseProduct> products;

    @Override
    public List<ConcurrentLicenseProduct> getProducts() {
        // A null list is replaced by an empty one, so callers can iterate or add without a null
        // check. The returned list is the live field, not a copy.
        if (products == null) products = new ArrayList<>();
        return products;
    }

    public void setProducts(List<ConcurrentLicenseProduct> products) {
        this.products = products;
    }

    // ConcurrentLicenseProduct Class
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Product", namespace = "http://example.com/concurrentLicense")
    public static class ConcurrentLicenseProduct implements IProduct {

        /**
         * Unnamed attributes take their field name. This id is the key the parser later matches
         * usage products against.
         */
        @XmlAttribute
        private String id;

        @XmlAttribute
        private String name;

        @XmlElement(name = "license")
        private List<ConcurrentLicenseLicense> licenses;

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public List<ConcurrentLicenseLicense> getLicenses() {
            // Same lazy empty-list rule as getProducts, so a product with no license children
            // yields an empty list, never null.
            if (licenses == null) licenses = new ArrayList<>();
            return licenses;
        }

        public void setLicenses(List<ConcurrentLicenseLicense> licenses) {
            this.licenses = licenses;
        }

        // ConcurrentLicenseLicense Class
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "License", namespace = "http://example.com/concurrentLicense")
        public static class ConcurrentLicenseLicense extends InforLicense {

            /**
             * An absent attribute leaves the int at 0, so a license without ccUsers reports a
             * total of 0.
             */
            @XmlAttribute
            private int ccUsers;

            @XmlAttribute
            private String editState;

            @XmlAttribute
            private String startDate;

            @XmlAttribute
            private String endDate;

            /**
             * isActive compares this to "active", so a missing or different value excludes the
             * entry.
             */
            @Override
            public String getEditState() {
                return editState;
            }

            @Override
            public String getEndDate() {
                return endDate;
            }

            @Override
            public int getTotals() {
                // The concurrent seat count is what the parser stores as the feature total.
                return ccUsers;
            }
        }
    }
}
