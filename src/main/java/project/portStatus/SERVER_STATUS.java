/*
 * State of a licence server as read from its status command: UP, DOWN, PARTIAL when only some of
 * its vendor daemons run, UNKNOWN when the output tells nothing.
 */
package project.portStatus;

public enum SERVER_STATUS {
    UP,
    DOWN,
    PARTIAL,
    UNKNOWN
}
