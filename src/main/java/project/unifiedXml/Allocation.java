/*
 * One named-user allocation of a feature in the unified XML model: the user a seat is assigned
 * to, the number of licences and, when known, the time of the assignment in UTC milliseconds.
 */
package project.unifiedXml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Allocation {
    @XmlAttribute
    String name;
    @XmlAttribute
    int numberOfLics;
    @XmlAttribute
    Long startTimeUtc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfLics(int numberOfLics) {
        this.numberOfLics = numberOfLics;
    }

    public void setStartTimeUtc(long startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }
}
