/*
 * JAXB mapping of one User element of the Moldex3D utility output: who holds how many seats on
 * which workstation since when ("yyyy-MM-dd HH:mm:ss"), and for a borrowed seat the borrow end.
 */
package norveDex.moldex3d;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class User {

    @XmlAttribute(name = "Name")
    String name;

    @XmlAttribute(name = "Workstation")
    String workstation;

    @XmlAttribute(name = "NumberOfLics")
    int numberOfLics;

    @XmlAttribute(name = "StartTime")
    String startTime;

    @XmlAttribute(name = "EndTime")
    String endTime;

    /**
     * YES for a borrowed seat.
     */
    @XmlAttribute(name = "Borrow")
    String borrow;

    boolean isBorrowing() {
        return "YES".equalsIgnoreCase(borrow);
    }
}
