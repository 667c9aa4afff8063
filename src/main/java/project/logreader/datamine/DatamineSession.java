/*
 * A Session that also carries a borrowed flag, which DatamineLogReader reads when it reports
 * users.
 */
package project.logreader.datamine;

import java.time.LocalDateTime;

import project.logreader.Session;

public class DatamineSession extends Session {

    /**
     * False by default; the reader sets it only for check out events.
     */
    private boolean borrowed;

    public DatamineSession(String sessionID, String user, String workstation, String feature, LocalDateTime start) {
        super(sessionID, user, workstation, feature, start);
    }

    public boolean isBorrowed() {
        return borrowed;
    }

    public void setBorrowed(boolean borrowed) {
        this.borrowed = borrowed;
    }
}
