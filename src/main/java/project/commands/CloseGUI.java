/*
 * Channel message telling the configurator program of this host to close (sent before an
 * update replaces the installation).
 */
package project.commands;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CloseGUI")
public class CloseGUI {
}
