/*
 * Rules of the on-disk message queue the receivers' buffers rest on: order and read position kept across a
 * restart, the size limit, purging by age, and a last record cut short by a crash.
 */
package persistentqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test uses a fresh temporary folder. A restart is simulated by building a second
 * PersistentQueue on the same folder and name.
 */
class PersistentQueueTest {

    @TempDir
    File folder;

    @Test
    void keepsOrderAndReadPositionAcrossRestart() throws Exception {
        // The third argument is the size limit. The size test compares it as kilobytes: a limit of
        // 4 keeps the files within 4 * 1024 bytes.
        PersistentQueue<String> queue = new PersistentQueue<>(folder, "q.dat", 100);
        queue.add("a");
        queue.add("b");
        queue.add("c");
        assertEquals("a", queue.peek());
        queue.remove();

        // The new instance starts after "a", so the removal done by the first instance was stored
        // on disk.
        PersistentQueue<String> reopened = new PersistentQueue<>(folder, "q.dat", 100);
        assertEquals("b", reopened.peek());
        reopened.remove();
        assertEquals("c", reopened.peek());
        reopened.remove();
        assertTrue(reopened.isEmpty());
        // Once the queue is drained, no file at all is left in the folder.
        assertEquals(0, folder.list().length);
    }

    @Test
    void refusesWhatDoesNotFitTheSizeLimit() throws Exception {
        // A 4 KB limit with 700-byte records leaves room for at most five, since 4096 / 700 is
        // about 5.85. Per-record and per-file overhead can lower that to four.
        PersistentQueue<byte[]> queue = new PersistentQueue<>(folder, "q.dat", 4);
        int added = 0;
        while (queue.add(noise(700))) {
            added++;
        }
        assertTrue(added >= 4 && added < 6, "added " + added);
        long size = 0;
        for (File file : folder.listFiles()) {
            size += file.length();
        }
        // Every file in the folder is counted, so overhead files are held to the limit as well.
        assertTrue(size <= 4 * 1024, "size " + size);
        while (!queue.isEmpty()) {
            queue.remove();
        }
        // After draining, the space is freed and a record fits again.
        assertTrue(queue.add(noise(700)));
    }

    @Test
    void purgeOlderThanDropsOnlyTheOldSegments() throws Exception {
        // 8 KB limit: segments of 2 KB, two 1 KB records each
        PersistentQueue<byte[]> queue = new PersistentQueue<>(folder, "q.dat", 8);
        // The third record opens the second segment and is kept so it can be compared after the
        // purge.
        byte[] third = noise(1000);
        queue.add(noise(1000));
        queue.add(noise(1000));
        queue.add(third);
        File first = new File(folder, "q.dat.1");
        File second = new File(folder, "q.dat.2");
        // Backdates only the first segment by one hour.
        long old = System.currentTimeMillis() - 3_600_000;
        assertTrue(first.setLastModified(old));
        // The comparison is in whole seconds because a file system may store modification times
        // more coarsely than milliseconds.
        assertEquals(old / 1000, queue.getOldestFileTimestamp() / 1000);

        // The cutoff is one minute ago, so only q.dat.1 is older. The return value counts one
        // dropped segment, and its two records go with it.
        assertEquals(1, queue.purgeOlderThan(System.currentTimeMillis() - 60_000));
        assertFalse(first.exists());
        assertEquals(second.lastModified(), queue.getOldestFileTimestamp());
        assertTrue(java.util.Arrays.equals(third, queue.peek()));
    }

    @Test
    void cutsALastRecordLeftUnfinished() throws Exception {
        PersistentQueue<String> queue = new PersistentQueue<>(folder, "q.dat", 100);
        queue.add("kept");
        queue.add("cut");
        // Cutting five bytes from the end leaves the record "cut" unfinished.
        try (RandomAccessFile segment = new RandomAccessFile(new File(folder, "q.dat.1"), "rw")) {
            segment.setLength(segment.length() - 5);
        }
        PersistentQueue<String> reopened = new PersistentQueue<>(folder, "q.dat", 100);
        assertEquals("kept", reopened.peek());
        reopened.remove();
        // The cut record is never returned; peek gives null once nothing whole is left.
        assertNull(reopened.peek());
        assertTrue(reopened.add("next"));
        // A third instance reads "next", so the append after the cut landed where a reader finds
        // it, not behind leftover partial bytes.
        assertEquals("next", new PersistentQueue<String>(folder, "q.dat", 100).peek());
    }

    /**
     * Random bytes from an unseeded Random differ on every call.
     */
    private static byte[] noise(int length) {
        byte[] data = new byte[length];
        new Random().nextBytes(data);
        return data;
    }
}
