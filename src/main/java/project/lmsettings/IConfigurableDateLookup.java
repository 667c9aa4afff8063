/*
 * Finds a sample date in a port's output or log, so the user can check the port's configurable
 * date format against it. Named in the LM type's settings and created with a no-arg constructor.
 */
package project.lmsettings;

import project.configXml.Port;

public interface IConfigurableDateLookup {

    /**
     * Returns the date text found, or a message saying why none was found.
     */
    String extractConfigurableDate(Port p);
}
