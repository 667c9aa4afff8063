/*
 * One open licence session that a log reader tracks from check-out to check-in: its ID, user,
 * workstation, feature and local start time.
 */
package project.logreader;

import java.time.LocalDateTime;

public class Session {
    public final String sessionID;
    public final String user;
    public final String workstation;
    public final String feature;
    public final LocalDateTime start;

    public Session(String sessionID, String user, String workstation, String feature, LocalDateTime start) {
        this.sessionID = sessionID;
        this.user = user;
        this.workstation = workstation;
        this.feature = feature;
        this.start = start;
    }

    public LocalDateTime getStart() {
        return start;
    }

    @Override
    public String toString() {
        return "Session{" + "sessionID='" + sessionID + '\'' + ", user='" + user + '\'' + ", workstation='" + workstation + '\''
                + ", feature='" + feature + '\'' + ", start=" + start + '}';
    }
}
