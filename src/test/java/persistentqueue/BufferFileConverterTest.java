/*
 * Job 3: a buffer file of the older layout (one plain Java serialization stream) is moved into the queue of
 * the same name at start; a damaged one keeps what could be read and is set aside.
 */
package persistentqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes an old-layout file, runs the converter over the folder, and reopens the result
 * as a PersistentQueue under the same file name with a limit of 100 to read the moved messages.
 */
class BufferFileConverterTest {

    @TempDir
    File folder;

    @Test
    void movesAnOldBufferFileIntoTheQueue() throws Exception {
        File old = writeOld("message_buffer_r1.dat", "one", "two");
        new BufferFileConverter(folder).convert();

        // After a conversion that read the whole file, neither the old file nor an .unreadable
        // copy remains.
        assertFalse(old.exists());
        assertFalse(new File(folder, "message_buffer_r1.dat.unreadable").exists());
        // The messages come out in the order they were written.
        PersistentQueue<String> queue = new PersistentQueue<>(folder, "message_buffer_r1.dat", 100);
        assertEquals("one", queue.peek());
        queue.remove();
        assertEquals("two", queue.peek());
    }

    @Test
    void keepsWhatWasReadOfADamagedFile() throws Exception {
        File old = writeOld("message_buffer_r2.dat", "one", "two");
        try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
            // Dropping the last two bytes damages only the second serialized object, so "one" must
            // survive and "two" is lost.
            file.setLength(file.length() - 2);
        }
        new BufferFileConverter(folder).convert();

        assertFalse(old.exists());
        // The damaged file is renamed with the .unreadable suffix rather than deleted, while what
        // was read still reaches the queue.
        assertTrue(new File(folder, "message_buffer_r2.dat.unreadable").exists());
        PersistentQueue<String> queue = new PersistentQueue<>(folder, "message_buffer_r2.dat", 100);
        assertEquals("one", queue.peek());
        queue.remove();
        assertTrue(queue.isEmpty());
    }

    /**
     * All messages go through one ObjectOutputStream, so the file is a single serialization stream
     * with one header, as in the old layout.
     */
    private File writeOld(String name, String... messages) throws Exception {
        File file = new File(folder, name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            for (String message : messages) {
                out.writeObject(message);
            }
        }
        return file;
    }
}
