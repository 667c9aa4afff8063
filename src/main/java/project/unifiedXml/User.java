/*
 * One licence session of a feature in the unified XML model: user name, workstation, number of
 * licences held, start time as UTC milliseconds (null when unknown), linger time in seconds and
 * whether the licence is borrowed.
 */
package project.unifiedXml;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import tools.TimeZoneTools;

@XmlAccessorType(XmlAccessType.FIELD)
public class User {
    @XmlAttribute
    String name;
    @XmlAttribute
    String workstation;
    @XmlAttribute
    int numberOfLics;
    @XmlAttribute
    Long startTimeUtc;
    @XmlAttribute
    int lingerTime;
    @XmlAttribute
    boolean borrowed;

    /**
     * A new user for two sessions of the same user and workstation: the earlier known start and
     * the larger licence count; the other values come from the first.
     */
    static User joined(User u1, User u2) {
        User u = new User();
        u.name = u1.name;
        u.workstation = u1.workstation;
        u.lingerTime = u1.lingerTime;
        u.borrowed = u1.borrowed;
        u.numberOfLics = Math.max(u1.numberOfLics, u2.numberOfLics);
        if (u1.startTimeUtc == null) {
            u.startTimeUtc = u2.startTimeUtc;
        } else if (u2.startTimeUtc == null) {
            u.startTimeUtc = u1.startTimeUtc;
        } else {
            u.startTimeUtc = Math.min(u1.startTimeUtc, u2.startTimeUtc);
        }
        return u;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    public int getNumberOfLics() {
        return numberOfLics;
    }

    public void setNumberOfLics(int numberOfLics) {
        this.numberOfLics = numberOfLics;
    }

    public Long getStartTimeUtc() {
        return startTimeUtc;
    }

    public void setStartTimeUtc(long startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    /**
     * A local date-time of this machine's zone, stored as UTC milliseconds.
     */
    public void setStartTime(LocalDateTime startTime) {
        this.startTimeUtc = TimeZoneTools.localTimeToUTCms(startTime);
    }

    public void setLingerTime(int lingerTime) {
        this.lingerTime = lingerTime;
    }

    public void setBorrowed(boolean borrowed) {
        this.borrowed = borrowed;
    }

    @Override
    public String toString() {
        return "User{" + "name='" + name + '\'' + ", workstation='" + workstation + '\'' + ", numberOfLics=" + numberOfLics
                + ", startTimeUtc=" + startTimeUtc + '}';
    }
}
