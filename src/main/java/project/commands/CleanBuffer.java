/*
 * Channel message asking the broker to delete the buffered messages of the receiver it carries
 * (matched by entry id).
 */
package project.commands;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import project.configXml.Receiver;

@XmlRootElement(name = "CleanBuffer")
@XmlAccessorType(XmlAccessType.FIELD)
public class CleanBuffer {

    public Receiver data;

    CleanBuffer() {
    }
}
