package norveDex.etap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-port Etaps runtime state seeded from the event log's most recent
 * "Users: n" LMService line (the latest seat-count sample).
 */
public final class EtapRuntimeState {

    private static final Map<Integer, Integer> TOTAL_SEATS = new ConcurrentHashMap<>();

    private EtapRuntimeState() {
    }

    /** Called by the seeder with the most recent "Users: n" event from the log. */
    public static void seed(int port, int seats) {
        TOTAL_SEATS.put(port, seats);
    }

    /** Latest log-derived total seats for the port, or null before any seed. */
    public static Integer getTotalSeats(int port) {
        return TOTAL_SEATS.get(port);
    }
}
