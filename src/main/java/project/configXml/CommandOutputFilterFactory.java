/*
 * Creates the filter a command's output is written through while the command runs. A port creates
 * one per command key from its LM type's settings, with a (Port) constructor.
 */
package project.configXml;

import java.io.OutputStream;

public interface CommandOutputFilterFactory<T extends OutputStream> {

    /**
     * Returns the stream the output is written to; it passes what it keeps on to out. Closing it
     * flushes the rest into out.
     */
    OutputStream wrap(OutputStream out);
}
