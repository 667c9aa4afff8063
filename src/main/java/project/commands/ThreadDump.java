/*
 * Channel message answering DumpThreads: the text of the broker's thread dump.
 */
package project.commands;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ThreadDump")
@XmlAccessorType(XmlAccessType.FIELD)
public class ThreadDump {

    public String data;

    ThreadDump() {
    }

    public ThreadDump(String data) {
        this.data = data;
    }
}
