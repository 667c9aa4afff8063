/*
 * JAXB mapping for the server-license section. It has the same three-level shape as the concurrent
 * set: products containing license entries. Here the servers attribute is the count that getTotals
 * reports. Field access binds the private fields, the accessors serve Java callers, and the nested
 * classes implement IProduct and InforLicense so the parser can treat every set alike.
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
 * A namespace distinct from the other sets keeps the reused type names Product and License apart
 * within one JAXB context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerLicense", namespace = "http://example.com/serverLicense")
public class ServerLicense implements IInforLicenseSet {

    /**
     * Product children are bound without a wrapper element and may leave the field null.
     */
    @XmlElement(name = "product")
    private List<ServerLicenseProduct> products;

    @Override
    public List<ServerLicenseProduct> getProducts() {
        // The lazy empty list means callers never see null. Callers receive the live field, so
        // additions change this object.
        if (products == null) products = new ArrayList<>();
        return products;
    }

    public void setProducts(List<ServerLicenseProduct> products) {
        this.products = products;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Product", namespace = "http://example.com/serverLicense")
    public static class ServerLicenseProduct implements IProduct {

        /**
         * The product id, as text, becomes the featureIdMap key that usage data is matched
         * against.
         */
        @XmlAttribute
        private String id;

        @XmlAttribute
        private String name;

        @XmlElement(name = "license")
        private List<ServerLicenseLicense> licenses;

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

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public List<ServerLicenseLicense> getLicenses() {
            // The license list is initialised the same lazy way, so a product without license
            // children iterates as empty.
            if (licenses == null) licenses = new ArrayList<>();
            return licenses;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "License", namespace = "http://example.com/serverLicense")
        public static class ServerLicenseLicense extends InforLicense {

            /**
             * An absent attribute leaves the int at 0, which then becomes the feature total.
             */
            @XmlAttribute
            private int servers;

            @XmlAttribute
            private String startDate;

            @XmlAttribute
            private String endDate;

            @XmlAttribute
            private String editState;

            @Override
            public String getEndDate() {
                return endDate;
            }

            /**
             * Only the exact value "active" makes isActive true; null or any other value is
             * inactive.
             */
            @Override
            public String getEditState() {
                return editState;
            }

            @Override
            public int getTotals() {
                // The server count, not a user count, is the total for this set.
                return servers;
            }
        }
    }
}
