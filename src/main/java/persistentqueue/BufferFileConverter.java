/*
 * Brings buffer files of the older layout into the current one at start. An older buffer is one
 * plain file "message_buffer_<id>.dat" holding the queued messages one after the other as an
 * uncompressed Java serialization stream. Each message is added, in order, to the PersistentQueue
 * of the same name (compressed segments), and the old file is deleted. A file that cannot be read
 * to its end keeps what was read before the fault and is renamed "<name>.unreadable".
 */
package persistentqueue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.io.input.CountingInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferFileConverter {

    private static final Logger logger = LoggerFactory.getLogger(BufferFileConverter.class);
    static final String OLD_BUFFER_SUFFIX = ".dat";

    private final File folder;

    public BufferFileConverter(File folder) {
        this.folder = folder;
    }

    public void convert() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(OLD_BUFFER_SUFFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                convert(file);
            }
        }
    }

    private void convert(File oldFile) {
        int converted = 0;
        boolean complete = false;
        try {
            PersistentQueue<Serializable> queue = new PersistentQueue<>(folder, oldFile.getName(), Integer.MAX_VALUE);
            try (CountingInputStream counted = new CountingInputStream(new BufferedInputStream(new FileInputStream(oldFile)))) {
                // an empty old file holds no stream header; a file cut inside a message throws EOFException
                if (oldFile.length() > 0) {
                    ObjectInputStream in = new ObjectInputStream(counted);
                    while (counted.getByteCount() < oldFile.length()) {
                        if (queue.add((Serializable) in.readObject())) {
                            converted++;
                        }
                    }
                }
            }
            complete = true;
        } catch (Exception e) {
            logger.error(String.format("Buffer file [%s] could not be read to its end; %d messages converted",
                    oldFile.getAbsolutePath(), converted), e);
        }
        logger.info(String.format("Converted %d buffered messages of [%s]", converted, oldFile.getName()));
        if (complete) {
            if (!oldFile.delete()) {
                logger.error("Failed to delete converted buffer file " + oldFile.getAbsolutePath());
            }
        } else if (!oldFile.renameTo(new File(folder, oldFile.getName() + ".unreadable"))) {
            logger.error("Failed to rename buffer file " + oldFile.getAbsolutePath());
        }
    }
}
