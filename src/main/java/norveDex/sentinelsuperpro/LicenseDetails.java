/*
 * JAXB mapping of one LicenseDetails element of licenseinfo.xml: a client session with the user
 * name, the client address and the local time the licence was taken ("MM/dd/yyyy HH:mm:ss").
 */
package norveDex.sentinelsuperpro;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseDetails {
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    @XmlElement(name = "ClientUserName")
    String clientUserName;

    @XmlElement(name = "ClientIPAddress")
    String clientIPAddress;

    @XmlElement(name = "ClientLogTime")
    String clientLogTime;

    public LocalDateTime getClientLogTime() {
        return LocalDateTime.parse(clientLogTime.trim(), LOG_TIME_FORMAT);
    }
}
