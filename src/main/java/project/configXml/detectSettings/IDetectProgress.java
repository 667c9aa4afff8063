/*
 * Receives the progress of licence server detection (ConfigFile.Detect): each step as a text
 * message through accept, and the ports found so far through reportDetected.
 */
package project.configXml.detectSettings;

import java.util.List;
import java.util.function.Consumer;

import project.configXml.Port;

public interface IDetectProgress extends Consumer<String> {

    void reportDetected(List<Port> ports);
}
