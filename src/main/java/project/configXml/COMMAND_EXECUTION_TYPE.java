/*
 * How a port command runs: on a schedule (PERIODIC) or only when asked for (ON_DEMAND).
 */
package project.configXml;

public enum COMMAND_EXECUTION_TYPE {
    PERIODIC, ON_DEMAND
}
