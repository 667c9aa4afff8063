/*
 * JAXB binding for one USER entry. It parses the check-out time once and keeps the result, which
 * setCheckOutTime can overwrite. Both toGeneric and the session merge in Feature read the time
 * through getCheckOutTime.
 */
package norveDex.hhwu.xml;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "USER")
@XmlAccessorType(XmlAccessType.FIELD)
public class User {
    /**
     * Minute precision followed by a zone offset, parsed into a ZonedDateTime.
     */
    private static DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm X");
    @XmlAttribute(name="USED_LICENSES")
    int usedLicenses;
    @XmlAttribute(name="NAME")
    String name;
    @XmlAttribute(name="HOST")
    String host;
    @XmlAttribute(name="CHECKOUT_TIME")
    String checkOutTime;
    @XmlAttribute(name="SHARE_CUSTOM")
    String shareCustom;
    /**
     * Once set, this wins over the raw checkOutTime string, which is never changed.
     */
    ZonedDateTime parsedTime;

    @Override
    public String toString() {
        return "User{" + "name='" + name + '\'' + ", host='" + host + '\'' + ", checkOutTime='" + checkOutTime + '\'' +
               '}';
    }

    public project.unifiedXml.User toGeneric() {
        project.unifiedXml.User user = new project.unifiedXml.User();
        user.setNumberOfLics(usedLicenses);
        user.setName(name);
        user.setWorkstation(host);
        user.setBorrowed(false);
        user.setStartTimeUtc(getCheckOutTime().toInstant().toEpochMilli());
        return user;
    }

    /**
     * Parsed on first use; an attribute that does not fit timeFormat throws DateTimeParseException
     * here.
     */
    ZonedDateTime getCheckOutTime() {
        if (parsedTime == null) {
            parsedTime = ZonedDateTime.parse(checkOutTime, timeFormat);
        }
        return parsedTime;
    }

    public void setCheckOutTime(ZonedDateTime cachedTime) {
        parsedTime = cachedTime;
    }
}
