/*
 * State of a receiver as a receiver server sets it through on-demand commands: ACTIVE sends
 * normally, STANDBY keeps buffering and only polls now and then, DISABLED stops transmitting.
 */
package project.configXml;

public enum ReceiverState {
    ACTIVE, STANDBY, DISABLED;

    /**
     * Reads a state name as a command sends it, ignoring case and surrounding blanks, e.g.
     * "standby" gives STANDBY. An unknown name throws IllegalArgumentException.
     */
    public static ReceiverState parse(String s) {
        return valueOf(s.trim().toUpperCase());
    }
}
