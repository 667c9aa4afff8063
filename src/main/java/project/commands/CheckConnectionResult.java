/*
 * Channel message answering a CheckConnection: the receiver tried, whether the connection
 * succeeded, and a text explaining a failure.
 */
package project.commands;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import project.configXml.Receiver;

@XmlRootElement(name = "CheckConnectionResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckConnectionResult {

    public enum Result {
        SUCCESS,
        FAIL
    }

    public Receiver data;
    public Result result;
    public String text;

    CheckConnectionResult() {
    }

    public CheckConnectionResult(Receiver receiver, Result result, String text) {
        this.data = receiver;
        this.result = result;
        this.text = text;
    }
}
