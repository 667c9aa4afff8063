/*
 * Where a receiver's MessageBuffer puts new messages: in memory while the receiver is reachable,
 * in the buffer file while it is down.
 */
package project.logreader;

public enum LOG_BUFFER_STATE {
    SAVE_TO_MEMORY,
    SAVE_TO_FILE
}
