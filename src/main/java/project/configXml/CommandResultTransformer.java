/*
 * Turns the raw output of a port command into the text that is sent on, usually the unified XML
 * of project.unifiedXml. A port creates one per command key from its LM type's settings, with a
 * (Port) constructor.
 */
package project.configXml;

import java.io.IOException;

public interface CommandResultTransformer {

    String transform(String output) throws IOException;
}
