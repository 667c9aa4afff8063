/*
 * One licensed feature of the unified XML model: name, product, version, vendor, licence type,
 * total (-99 when unlimited or unknown), licences in use, expiry as UTC milliseconds text (or
 * "permanent" / "unknown"), an optional additional key that tells apart features of the same name,
 * the sessions (users) holding it and, for named-user licences, its allocations. The merge steps
 * reduce duplicate sessions when their sum exceeds the in-use count the vendor reports; normalize
 * takes the in-use count from the sessions.
 */
package project.unifiedXml;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import tools.TimeZoneTools;

@XmlAccessorType(XmlAccessType.FIELD)
public class Feature {
    /**
     * Total of a feature without a counted limit.
     */
    static final int UNLIMITED = -99;

    @XmlAttribute
    String name;
    @XmlAttribute
    String productName;
    @XmlAttribute
    String version;
    @XmlAttribute
    String vendor;
    @XmlAttribute
    String licenseType;
    @XmlAttribute
    int total;
    @XmlAttribute
    int inUse;
    @XmlAttribute
    String expDateUtc;
    @XmlAttribute
    String additionalKey;
    /**
     * Null until the first user is added or a list is set.
     */
    @XmlElement(name = "user")
    List<User> users;
    @XmlElement(name = "allocation")
    List<Allocation> allocations;

    public void add(User u) {
        if (users == null) {
            users = new ArrayList<>();
        }
        users.add(u);
    }

    public void add(Allocation a) {
        if (allocations == null) {
            allocations = new ArrayList<>();
        }
        allocations.add(a);
    }

    /**
     * Licences held by the sessions: the sum of their licence counts, 0 without users.
     */
    public int countInUseBySessions() {
        if (users == null) {
            return 0;
        }
        return users.stream().mapToInt(User::getNumberOfLics).sum();
    }

    /**
     * Keeps one of each set of identical sessions (same user, workstation, start and count).
     */
    public void mergeUniqueSessions() {
        mergeUsers(u -> Arrays.asList(u.name, u.workstation, u.startTimeUtc, u.numberOfLics), (u1, u2) -> u1);
    }

    /**
     * Joins the sessions of one user on one workstation that started at the same time into one
     * with the largest licence count.
     */
    public void mergeByStartTime() {
        mergeUsers(u -> Arrays.asList(u.name, u.workstation, u.startTimeUtc), User::joined);
    }

    /**
     * Joins all sessions of one user on one workstation into one with the earliest start and the
     * largest licence count.
     */
    public void mergeByUserWorkstation() {
        mergeUsers(u -> Arrays.asList(u.name, u.workstation), User::joined);
    }

    /**
     * Groups the users by key in their order of appearance and replaces the list with one user per
     * group. The users themselves are not changed, so a copy of the old list stays valid.
     */
    private void mergeUsers(Function<User, List<Object>> key, BinaryOperator<User> join) {
        if (users == null) {
            return;
        }
        Map<List<Object>, User> merged = new LinkedHashMap<>();
        for (User u : users) {
            merged.merge(key.apply(u), u, join);
        }
        users = new ArrayList<>(merged.values());
    }

    /**
     * Sets the in-use count from the sessions, and raises a counted total to cover the sessions and
     * the allocations.
     */
    public void normalize() {
        inUse = countInUseBySessions();
        if (total != UNLIMITED) {
            int allocated = allocations == null ? 0 : allocations.stream().mapToInt(a -> a.numberOfLics).sum();
            total = Math.max(total, Math.max(inUse, allocated));
        }
    }

    /**
     * Takes the expiry as given: UTC milliseconds as text, "permanent" or "unknown".
     */
    public void setExpDateUtc(String expDateUtc) {
        this.expDateUtc = expDateUtc;
    }

    public void setExpDateUtc(long expDateUtc) {
        this.expDateUtc = String.valueOf(expDateUtc);
    }

    /**
     * A date expires at its last second, 23:59:59 local time.
     */
    public void setExpDateUtc(LocalDate expDate) {
        setExpDateUtc(expDate.atTime(23, 59, 59));
    }

    /**
     * A local date-time of this machine's zone, stored as UTC milliseconds.
     */
    public void setExpDateUtc(LocalDateTime expDate) {
        setExpDateUtc(TimeZoneTools.localTimeToUTCms(expDate));
    }

    public void dropExpDateUtc() {
        this.expDateUtc = null;
    }

    public String getExpDateUtc() {
        return expDateUtc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getInUse() {
        return inUse;
    }

    public void setInUse(int inUse) {
        this.inUse = inUse;
    }

    public String getAdditionalKey() {
        return additionalKey;
    }

    public void setAdditionalKey(String additionalKey) {
        this.additionalKey = additionalKey;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
