/*
 * The rule remove_license follows to end a user's next session: the first lmstat line of the user and workstation
 * (and display) on the server (not one whose name ends in the user's), only when the session began before the request; its start has no year, so a date
 * that fits only last year is read as last year's.
 */
package norveDex.flexlm.licenseremove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class RemovePolicyTest {

    private static final DateTimeFormatter START = DateTimeFormatter.ofPattern("EEE M/d H:mm", Locale.ENGLISH);
    private static final LocalDateTime NOW = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);

    private static String lmstat(LocalDateTime start) {
        return "Users of f1:  (Total of 9 licenses issued;  Total of 3 licenses in use)\n\n"
                + "    bob ws1 ws1 (v1.0) (flexhost/27000 201), start " + START.format(start) + "\n"
                + "    malice ws1 ws1 (v1.0) (flexhost/27000 301), start " + START.format(start) + "\n"
                + "    alice ws2 ws2 (v1.0) (flexhost/27000 101), start " + START.format(start) + "\n"
                + "    alice ws1 :0 (v1.0) (flexhost/27000 102), start " + START.format(start) + "\n";
    }

    @Test
    void nextHandleIsTheUsersSessionStartedBeforeTheRequest() {
        String output = lmstat(NOW.minusHours(1));
        assertEquals(102, RemovePolicy.UserAndHost.getNextHandle(output, "flexhost", "27000", "alice", "ws1", null, NOW));
        assertEquals(102, RemovePolicy.UserAndDisplayAndHost.getNextHandle(output, "flexhost", "27000", "alice", "ws1", ":0", NOW));
        assertEquals(-1, RemovePolicy.UserAndDisplayAndHost.getNextHandle(output, "flexhost", "27000", "alice", "ws1", ":1", NOW));
        assertEquals(-1, RemovePolicy.None.getNextHandle(output, "flexhost", "27000", "alice", "ws1", null, NOW));
    }

    @Test
    void sessionStartedAtOrAfterTheRequestIsLeft() {
        assertEquals(-1, RemovePolicy.UserAndHost.getNextHandle(lmstat(NOW), "flexhost", "27000", "alice", "ws1", null, NOW));
    }

    @Test
    void startThatFitsOnlyLastYearIsLastYears() {
        // March 15th falls on another weekday each year, so the text parses only with last year
        LocalDateTime lastYear = NOW.withMonth(3).withDayOfMonth(15).minusYears(1);
        assertEquals(102, RemovePolicy.UserAndHost.getNextHandle(lmstat(lastYear), "flexhost", "27000", "alice", "ws1", null, NOW));
        assertEquals(-1, RemovePolicy.UserAndHost.getNextHandle(lmstat(lastYear.minusYears(1)), "flexhost", "27000", "alice", "ws1", null, NOW));
    }

    @Test
    void displayPolicyNeedsADisplay() {
        assertThrows(IllegalArgumentException.class,
                () -> RemovePolicy.UserAndDisplayAndHost.getNextHandle(lmstat(NOW), "flexhost", "27000", "alice", "ws1", " ", NOW));
    }
}
