/*
 * JAXB mapping of a licenseinfo.xml document that lists the client sessions of one key, identified
 * by its SerialNumber and KeyIndex attributes. toGeneric turns each session into a one-licence
 * user, and belongsTo lets the caller confirm that the document matches the key it asked for.
 */
package norveDex.sentinelsuperpro;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import project.unifiedXml.User;

import tools.TimeZoneTools;

@XmlRootElement(name = "LicenseInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInfo {
    @XmlElement(name = "LicenseDetails")
    List<LicenseDetails> licenseDetails;

    @XmlAttribute(name = "SerialNumber")
    String SerialNumber;

    @XmlAttribute(name = "KeyIndex")
    String KeyIndex;

    public List<User> toGeneric() {
        ArrayList<User> users = new ArrayList<>();
        for (LicenseDetails licenseDetail : licenseDetails) {
            User user = new User();
            user.setName(licenseDetail.clientUserName);
            user.setWorkstation(licenseDetail.clientIPAddress);
            // local log time to UTC milliseconds
            long timestamp = TimeZoneTools.localTimeToUTCms(licenseDetail.getClientLogTime());
            user.setStartTimeUtc(timestamp);
            user.setNumberOfLics(1);
            users.add(user);
        }
        return users;
    }

    public boolean belongsTo(int expectedIndex, String expectedSerial) {
        // The index is compared as text, so index 2 matches only the exact string "2" and not
        // "02".
        return String.valueOf(expectedIndex).equals(KeyIndex) && expectedSerial.equals(SerialNumber);
    }
}
