/*
 * A Session that remembers whether the log named the 64-bit product itself, as opposed to a plain
 * login that HardlockLogReader moved into the "64" pool. Only the redirected ones are released
 * when the plain product reports a single user.
 */
package project.logreader.hardlock;

import java.time.LocalDateTime;

import project.logreader.Session;

public class HardlockSession extends Session {

    /**
     * False by default; the reader sets it right after creating the session.
     */
    boolean true64bit;

    public HardlockSession(String sessionID, String user, String workstation, String feature, LocalDateTime start) {
        super(sessionID, user, workstation, feature, start);
    }
}
