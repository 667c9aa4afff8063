/*
 * Channel message asking the broker to try a connection to the receiver it carries; the broker
 * answers with a CheckConnectionResult for that receiver.
 */
package project.commands;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import project.configXml.Receiver;

@XmlRootElement(name = "CheckConnection")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckConnection {

    public Receiver data;

    CheckConnection() {
    }
}
