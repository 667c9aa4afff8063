/*
 * Channel message ending the recording window that a StartRecording opened.
 */
package project.commands;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StopRecording")
public class StopRecording {
}
