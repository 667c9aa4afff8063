/*
 * The unified model: the Server that LogBasedDataInquiry merges from two session-tracking readers counts each
 * session once, and its XML carries the features and users.
 */
package project.unifiedXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class ServerTest {

    /**
     * A reader's result of one server lic1:1700 with the feature solver, the given total and one
     * user of one license on the workstation <user>-pc, so inUse is 1.
     */
    private static Server readerResult(String user, int total) {
        Server server = new Server("lic1", 1700, 0, "ok");
        Feature feature = new Feature();
        feature.setName("solver");
        feature.setTotal(total);
        User u = new User();
        u.setName(user);
        u.setWorkstation(user + "-pc");
        u.setNumberOfLics(1);
        u.setStartTime(LocalDateTime.of(2026, 12, 1, 9, 0));
        feature.add(u);
        feature.setInUse(1);
        server.addFeature(feature);
        return server;
    }

    @Test
    void mergeOfTwoReadersCountsEachSessionOnce() {
        Server merged = readerResult("alice", 5);
        // Merging a result with the same feature gives one feature: inUse adds up (1 + 1 = 2),
        // while the total stays 5 and is not summed to 10.
        merged.merge(readerResult("bob", 5));
        assertEquals(1, merged.getFeatures().size());
        Feature feature = merged.getFeatures().get(0);
        assertEquals(2, feature.getInUse());
        // The count made from the users agrees with inUse, so neither session is counted twice.
        assertEquals(2, feature.countInUseBySessions());
        assertEquals(5, feature.getTotal());
        String xml = merged.toXML();
        assertTrue(xml.contains("solver") && xml.contains("alice") && xml.contains("bob-pc"), xml);
    }

    @Test
    void overuseRaisesTheTotal() {
        // Total 0 with 1 in use is overuse; applyOveruseToTotals raises the total to the 1 in use.
        Server server = readerResult("alice", 0);
        server.applyOveruseToTotals();
        assertEquals(1, server.getFeatures().get(0).getTotal());
    }
}
