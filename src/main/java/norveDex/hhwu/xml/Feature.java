/*
 * JAXB binding for a FEATURE element. It can turn itself into a unified feature along with its
 * users. It can also merge user entries that share a SHARE_CUSTOM value, keeping the earliest
 * check-out time. That time may come from this output or from a cache of earlier outputs, and the
 * resulting times are returned for the next round.
 */
package norveDex.hhwu.xml;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class Feature {
    /**
     * Null when the USED wrapper is missing; both toGeneric and collapseSessions check for that.
     */
    @XmlElementWrapper(name="USED")
    @XmlElement(name="USER")
    List<User> users;
    @XmlAttribute(name="NAME")
    String name;
    @XmlAttribute(name="VERSION")
    String version;
    @XmlAttribute(name="START_DATE")
    String startDate;
    /**
     * Read from the END attribute and parsed by LocalDate.parse, so it must use the ISO
     * year-month-day form.
     */
    @XmlAttribute(name="END")
    String endDate;
    @XmlAttribute(name="USED_LICENSES")
    int usedLicenses;
    @XmlAttribute(name="TOTAL_LICENSES")
    int totalLicenses;

    @Override
    public String toString() {
        return "Feature{" + "name='" + name + '\'' + ", version='" + version + '\'' + '}';
    }

    public project.unifiedXml.Feature toGeneric(String vendor) {
        project.unifiedXml.Feature f = new project.unifiedXml.Feature();
        f.setLicenseType("Floating");
        f.setVendor(vendor);
        f.setVersion(version);
        f.setName(name);
        f.setInUse(usedLicenses);
        // An Integer.MAX_VALUE total is reported as -99 instead of the raw number.
        f.setTotal(totalLicenses==Integer.MAX_VALUE ? -99 : totalLicenses);
        f.setExpDateUtc(LocalDate.parse(endDate));
        if (this.users != null) {
            ArrayList<project.unifiedXml.User> users = new ArrayList<>();
            for (User user : this.users) {
                users.add(user.toGeneric());
            }
            f.setUsers(users);
        }
        return f;
    }

    /**
     * Example: two users with key k, checked out at 10:00 with 1 license and at 09:30 with 2,
     * merge into one at 09:30 with 2. A cached 09:00 for k would replace 09:30, but only when a
     * merge happens. Returns null when users is null.
     */
    public Map<String, ZonedDateTime> collapseSessions(Map<String, ZonedDateTime> checkOutTimeCache) {
        if (users != null) {
            Map<String, ZonedDateTime> updateCheckOutTimeCache = new HashMap<>();
            Map<String, User> collapsed = new HashMap<>();
            for (User user : users) {
                collapsed.merge(user.shareCustom, user, (u1, u2) -> {
                    ZonedDateTime t1 = u1.getCheckOutTime();
                    ZonedDateTime t2 = u2.getCheckOutTime();

                    // On equal times u2 is kept.
                    User u = t1.isBefore(t2) ? u1 : u2;

                    if (checkOutTimeCache != null) {
                        ZonedDateTime cachedTime = checkOutTimeCache.get(u.shareCustom);
                        if (cachedTime != null && cachedTime.isBefore(u.getCheckOutTime())) {
                            u.setCheckOutTime(cachedTime);
                        }
                    }

                    // The larger count is kept; counts are not summed.
                    u.usedLicenses = Math.max(u1.usedLicenses, u2.usedLicenses);
                    return u;
                });
            }

            // Rebuilt from a HashMap, so the original order of users is lost.
            users = new ArrayList<>(collapsed.values());

            for (User user : users) {
                // Times already include any cached earlier values, so the earliest time keeps
                // carrying forward.
                updateCheckOutTimeCache.put(user.shareCustom, user.getCheckOutTime());
            }

            return updateCheckOutTimeCache;
        }

        return null;
    }
}
