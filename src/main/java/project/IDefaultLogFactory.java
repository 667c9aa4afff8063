/*
 * Prepares the default log (and vendor) of a new port of an LM type whose data inquiry needs a
 * temporary log. Named in the LM type's settings and created with a no-arg constructor.
 */
package project;

import project.configXml.Port;

public interface IDefaultLogFactory {

    void createDefaultLog(Port p);
}
