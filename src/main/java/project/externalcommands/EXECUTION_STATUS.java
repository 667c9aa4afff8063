/*
 * Outcome of one command execution: OK when it ran and its output was accepted, ERROR when it
 * failed, UNKNOWN before anything is known. The name is what a CommandResultMessage carries as its
 * status.
 */
package project.externalcommands;

public enum EXECUTION_STATUS {
    OK,
    ERROR,
    UNKNOWN
}
