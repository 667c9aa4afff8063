/*
 * JAXB mapping for the user-license section, with products holding license entries that carry
 * separate light and heavy user counts. Field access binds the private fields directly, and the
 * getters exist for Java callers. The nested types implement IProduct and InforLicense, so the
 * parser reads this set the same way as the concurrent and server sets. The parser labels features
 * from this set NamedUser.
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
 * Its own namespace keeps the reused type names Product and License distinct from those of the
 * other sets in the same JAXB context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserLicense", namespace = "http://example.com/userLicense")
public class UserLicense implements IInforLicenseSet {

    /**
     * Repeated product elements are bound directly with no wrapper; the field can be null if none
     * appear.
     */
    @XmlElement(name = "product")
    private List<UserLicenseProduct> products;

    @Override
    public List<UserLicenseProduct> getProducts() {
        // The null-to-empty swap lets callers iterate straight away. The list handed out is the
        // stored one, so adding to it changes this set.
        if (products == null) products = new ArrayList<>();
        return products;
    }

    public void setProducts(List<UserLicenseProduct> products) {
        this.products = products;
    }

    // UserLicenseProduct Class
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Product", namespace = "http://example.com/userLicense")
    public static class UserLicenseProduct implements IProduct {

        /**
         * The id attribute is what featureIdMap is keyed by, later matched against usage product
         * ids.
         */
        @XmlAttribute
        private String id;

        @XmlAttribute
        private String name;

        @XmlElement(name = "license")
        private List<UserLicenseLicense> licenses;

        @Override
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<UserLicenseLicense> getLicenses() {
            // The licenses list follows the same lazy rule, so a product with no license children
            // yields an empty list.
            if (licenses == null) licenses = new ArrayList<>();
            return licenses;
        }

        public void setLicenses(List<UserLicenseLicense> licenses) {
            this.licenses = licenses;
        }

        // UserLicenseLicense Class
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "License", namespace = "http://example.com/userLicense")
        public static class UserLicenseLicense extends InforLicense {

            /**
             * getTotals counts heavyUsers only, so light users are not part of the feature total.
             */
            @XmlAttribute
            private int lightUsers;

            /**
             * A missing attribute leaves this at 0, and the feature total is then 0.
             */
            @XmlAttribute
            private int heavyUsers;

            @XmlAttribute
            private String startDate;

            @XmlAttribute
            private String endDate;

            /**
             * isActive checks this for the exact value "active".
             */
            @XmlAttribute
            private String editState;

            @Override
            public String getEndDate() {
                return endDate;
            }

            @Override
            public String getEditState() {
                return editState;
            }

            @Override
            public int getTotals() {
                // For example, a license with lightUsers 10 and heavyUsers 4 reports 4.
                return heavyUsers;
            }
        }
    }
}
