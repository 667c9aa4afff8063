/*
 * A first-in first-out queue of serializable objects kept on disk under one name in a folder. The
 * objects are stored in segment files "<name>.1", "<name>.2", ... : each starts with a 4-byte mark
 * and holds records of a 4-byte length and the gzip-compressed Java serialization of one object.
 * Records are only appended; the read position (segment and offset) is kept in "<name>.head", and
 * a segment whose records are all removed is deleted. The files together never grow past the size
 * limit: add refuses what does not fit. purgeOlderThan deletes whole segments last written before
 * a time; getOldestFileTimestamp gives the oldest segment's time. A segment that cannot be read at
 * load makes the constructor throw; a partly written last record (a crash while writing) is cut off.
 */
package persistentqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentQueue<T extends Serializable> {

    private static final Logger logger = LoggerFactory.getLogger(PersistentQueue.class);
    static final int SEGMENT_MARK = 0x42514731; // "BQG1"
    static final int HEADER_BYTES = 4;
    private static final long MAX_SEGMENT_BYTES = 1024L * 1024L;
    private static final String HEAD_SUFFIX = ".head";

    private final File folder;
    private final String name;
    private final long maxBytes;
    private final long segmentBytes;
    private final Pattern segmentName;
    /**
     * Segment files by sequence number, oldest first.
     */
    private final TreeMap<Long, File> segments = new TreeMap<>();
    /**
     * The records not yet removed, in queue order.
     */
    private final Deque<Record> records = new ArrayDeque<>();
    private long totalBytes;
    private T head;

    private static final class Record {
        final long segment;
        final long offset;
        final int length;

        Record(long segment, long offset, int length) {
            this.segment = segment;
            this.offset = offset;
            this.length = length;
        }
    }

    public PersistentQueue(File folder, String name, int maxSizeKB) throws IOException {
        this.folder = folder;
        this.name = name;
        this.maxBytes = maxSizeKB * 1024L;
        this.segmentBytes = Math.max(HEADER_BYTES + 1024L, Math.min(MAX_SEGMENT_BYTES, maxBytes / 4));
        this.segmentName = segmentPattern(name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create buffer folder " + folder.getAbsolutePath());
        }
        load();
    }

    private static Pattern segmentPattern(String name) {
        return Pattern.compile(Pattern.quote(name) + "\\.(\\d+)");
    }

    private void load() throws IOException {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher m = segmentName.matcher(file.getName());
                if (file.isFile() && m.matches()) {
                    segments.put(Long.parseLong(m.group(1)), file);
                }
            }
        }
        long headSegment = -1;
        long headOffset = HEADER_BYTES;
        File headFile = headFile();
        if (headFile.isFile()) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(headFile.toPath())))) {
                headSegment = in.readLong();
                headOffset = in.readLong();
            } catch (IOException e) {
                throw new IOException("Unreadable read position " + headFile.getAbsolutePath(), e);
            }
            if (!segments.containsKey(headSegment)) {
                // the position of a queue that was emptied
                headSegment = -1;
                headOffset = HEADER_BYTES;
            }
        }
        Iterator<Map.Entry<Long, File>> it = segments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, File> segment = it.next();
            boolean last = segment.getKey().equals(segments.lastKey());
            if (segment.getKey() < headSegment) {
                // already read before a restart, its deletion did not happen
                Files.deleteIfExists(segment.getValue().toPath());
                it.remove();
                continue;
            }
            long start = segment.getKey() == headSegment ? headOffset : HEADER_BYTES;
            if (!scan(segment.getKey(), segment.getValue(), start, last)) {
                it.remove();
                continue;
            }
            totalBytes += segment.getValue().length();
        }
        if (!records.isEmpty()) {
            logger.info(String.format("Buffer [%s] loaded with %d messages", name, records.size()));
        }
    }

    /**
     * Indexes the records of one segment from the given offset. Returns false when the segment was
     * an empty last segment and is deleted.
     */
    private boolean scan(long seq, File file, long start, boolean last) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            if (length < HEADER_BYTES || raf.readInt() != SEGMENT_MARK) {
                if (last && length < HEADER_BYTES) {
                    raf.close();
                    Files.deleteIfExists(file.toPath());
                    return false;
                }
                throw new IOException("Not a buffer segment: " + file.getAbsolutePath());
            }
            long offset = start;
            while (offset < length) {
                int recordLength = -1;
                if (offset + 4 <= length) {
                    raf.seek(offset);
                    recordLength = raf.readInt();
                }
                if (recordLength < 0 || offset + 4 + recordLength > length) {
                    if (!last) {
                        throw new IOException("Corrupted buffer segment: " + file.getAbsolutePath() + " at " + offset);
                    }
                    logger.warn(String.format("Cutting the unfinished last record of [%s] at %d", file.getAbsolutePath(), offset));
                    raf.setLength(offset);
                    break;
                }
                records.addLast(new Record(seq, offset, recordLength));
                offset += 4 + recordLength;
            }
        }
        return true;
    }

    public synchronized boolean add(T item) {
        byte[] data;
        try {
            data = serialize(item);
        } catch (IOException e) {
            logger.error(String.format("Cannot write message into buffer [%s]", name), e);
            return false;
        }
        Map.Entry<Long, File> tail = segments.lastEntry();
        boolean newSegment = tail == null || tail.getValue().length() >= segmentBytes;
        long needed = 4L + data.length + (newSegment ? HEADER_BYTES : 0);
        if (totalBytes + needed > maxBytes) {
            logger.warn(String.format("Buffer [%s] is full (%d of %d bytes), message refused", name, totalBytes, maxBytes));
            return false;
        }
        try {
            long seq;
            File file;
            if (newSegment) {
                seq = tail == null ? 1 : tail.getKey() + 1;
                file = new File(folder, name + "." + seq);
            } else {
                seq = tail.getKey();
                file = tail.getValue();
            }
            long offset = newSegment ? HEADER_BYTES : file.length();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, !newSegment))) {
                if (newSegment) {
                    out.writeInt(SEGMENT_MARK);
                }
                out.writeInt(data.length);
                out.write(data);
            }
            if (newSegment) {
                segments.put(seq, file);
            }
            records.addLast(new Record(seq, offset, data.length));
            totalBytes += needed;
            return true;
        } catch (IOException e) {
            logger.error(String.format("Cannot write message into buffer [%s]", name), e);
            return false;
        }
    }

    /**
     * The first object, or null when the queue is empty or the first record cannot be read; an
     * unreadable record is dropped.
     */
    public synchronized T peek() {
        if (head != null || records.isEmpty()) {
            return head;
        }
        Record record = records.peekFirst();
        try (RandomAccessFile raf = new RandomAccessFile(segments.get(record.segment), "r")) {
            byte[] data = new byte[record.length];
            raf.seek(record.offset + 4);
            raf.readFully(data);
            head = deserialize(data);
            if (head == null) {
                throw new IOException("Empty record");
            }
        } catch (Exception e) {
            logger.error(String.format("Dropping unreadable message of buffer [%s]", name), e);
            remove();
        }
        return head;
    }

    public synchronized void remove() {
        Record record = records.pollFirst();
        head = null;
        if (record == null) {
            return;
        }
        Record next = records.peekFirst();
        if (next == null || next.segment != record.segment) {
            deleteSegment(record.segment);
        }
        saveReadPosition();
    }

    public synchronized boolean isEmpty() {
        return records.isEmpty();
    }

    /**
     * Removes every message and its files.
     */
    public synchronized void purge() {
        records.clear();
        head = null;
        segments.clear();
        totalBytes = 0;
        purge(folder, name);
    }

    /**
     * Deletes the files of the named queue in the folder.
     */
    public static void purge(File folder, String name) {
        Pattern segment = segmentPattern(name);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (segment.matcher(file.getName()).matches() || file.getName().equals(name + HEAD_SUFFIX)) {
                if (!file.delete()) {
                    logger.error("Failed to delete buffer file " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes the segments last written before the cutoff (epoch ms) with their messages, and
     * returns how many files were deleted.
     */
    public synchronized int purgeOlderThan(long cutoffMillis) {
        int purged = 0;
        for (Long seq : segments.keySet().toArray(new Long[0])) {
            if (segments.get(seq).lastModified() < cutoffMillis) {
                records.removeIf(r -> r.segment == seq);
                deleteSegment(seq);
                purged++;
            }
        }
        if (purged > 0) {
            head = null;
            saveReadPosition();
        }
        return purged;
    }

    /**
     * When the oldest segment was last written (epoch ms), 0 when there is none.
     */
    public synchronized long getOldestFileTimestamp() {
        return segments.isEmpty() ? 0 : segments.firstEntry().getValue().lastModified();
    }

    private void deleteSegment(long seq) {
        File file = segments.remove(seq);
        if (file != null) {
            totalBytes -= file.length();
            if (!file.delete()) {
                logger.error("Failed to delete buffer file " + file.getAbsolutePath());
            }
        }
    }

    private File headFile() {
        return new File(folder, name + HEAD_SUFFIX);
    }

    private void saveReadPosition() {
        Record first = records.peekFirst();
        try {
            if (first == null) {
                Files.deleteIfExists(headFile().toPath());
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeLong(first.segment);
                out.writeLong(first.offset);
            }
            Files.write(headFile().toPath(), bytes.toByteArray());
        } catch (IOException e) {
            logger.error(String.format("Cannot save the read position of buffer [%s]", name), e);
        }
    }

    private static byte[] serialize(Serializable item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(item);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private T deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            return (T) in.readObject();
        }
    }
}
