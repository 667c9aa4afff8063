/*
 * JAXB root for the usage snapshot: a details element with up to three license sets
 * (concurrentLicense, serverLicense, userLicense), each listing product elements with their id,
 * total and consumed seats and one user element per user holding a seat. Field access binds the
 * XML; a set absent from the snapshot stays null.
 */
package norveDex.infor.snapshot;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "details")
@XmlAccessorType(XmlAccessType.FIELD)
public class Usage {

    @XmlElement(name = "concurrentLicense")
    private LicenseType concurrentLicense;

    @XmlElement(name = "serverLicense")
    private LicenseType serverLicense;

    @XmlElement(name = "userLicense")
    private LicenseType userLicense;

    public LicenseType getConcurrentLicense() {
        return concurrentLicense;
    }

    public LicenseType getServerLicense() {
        return serverLicense;
    }

    public LicenseType getUserLicense() {
        return userLicense;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LicenseType {

        @XmlElement(name = "product")
        private List<Product> products;

        public List<Product> getProducts() {
            // A set without products yields an empty list, so callers can iterate straight away.
            if (products == null) products = new ArrayList<>();
            return products;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Product {

        /**
         * Matched against the product ids of the license files.
         */
        @XmlAttribute
        private String id;

        @XmlAttribute
        private int total;

        @XmlAttribute
        private int consumed;

        /**
         * Null when the product has no user elements.
         */
        @XmlElement(name = "user")
        private List<User> users;

        public String getId() {
            return id;
        }

        public int getTotal() {
            return total;
        }

        public int getConsumed() {
            return consumed;
        }

        public List<User> getUsers() {
            return users;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class User {

        @XmlAttribute
        private String user;

        public String getUser() {
            return user;
        }
    }
}
