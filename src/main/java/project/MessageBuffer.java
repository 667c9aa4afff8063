/*
 * Routes broker messages through either an in-memory queue or a file-backed queue, and `_buffer`
 * always points at the one currently in use. The buffer starts online (memory) unless the
 * persistent file already holds entries. When memory fills and buffering is active, `offer`
 * switches to the file and moves the drained memory messages there; `peek` and `remove` switch
 * back once the file is drained. Writes and mode switches take `_bufferLocker`, while file
 * creation and cleaning share `bufferCleanupLock`. Each instance is registered in a static map so
 * a broker `CleanBuffer` message can reach it, and a daemon thread purges aged file entries while
 * offline.
 */
package project;

import java.io.File;
import java.io.FilenameFilter;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;

import project.commands.CleanBuffer;
import project.configXml.Receiver;
import project.logreader.LOG_BUFFER_STATE;

import tools.messaging.BrokerMessageChannel;

public class MessageBuffer implements IMessageBuffer {
    private final static Logger _logger          = LoggerFactory.getLogger(MessageBuffer.class);
    private final static Logger _msgLogger       = LoggerFactory.getLogger("MessageBufferLogger");
    private final static Logger _lockLogger      = LoggerFactory.getLogger("LockBufferLogger");

    /**
     * Keyed by `getBufferName(entryId)`, so entry "7" maps to "message_buffer_7.dat"; a later
     * instance for the same entry replaces the earlier one in the map.
     */
    private static final Map<String, MessageBuffer> bufferByIdMap = new ConcurrentHashMap<>();


    static {
        // Runs once at class load, so the `CleanBuffer` listener exists before any instance is
        // built; ids with no registered buffer only log a warning in `clearBuffer`.
        BrokerMessageChannel.getInstance().addMessageListener(
                CleanBuffer.class,
                brokerMessage -> clearBuffer(brokerMessage.data.getEntryId()));
    }

    /**
     * Random per-instance tag, used only in log lines to tell instances apart.
     */
    private UUID key = UUID.randomUUID();

    private LOG_BUFFER_STATE _state          = LOG_BUFFER_STATE.SAVE_TO_MEMORY;
    private MemoryBuffer     _memoryBuffer;
    private FileBuffer       _persistentBuffer;
    /**
     * The buffer that reads and writes go to: `_memoryBuffer`, `_persistentBuffer`, or the
     * fallback set in the constructor's finally block.
     */
    private IMessageBuffer   _buffer;
    /**
     * Volatile because `isOnline`, `isOffline`, `peek` and the purge check read it without holding
     * `_bufferLocker`.
     */
    private volatile boolean       _isOnline = true;

    ReentrantLock     _bufferLocker    = new ReentrantLock();
    private final Receiver _receiver;

    private final File _bufferFileDir;
    private final Object bufferCleanupLock = new Object();

    // Lazy purge: check at most once per PURGE_CHECK_INTERVAL, triggered by message flow
    private static final Duration PURGE_CHECK_INTERVAL = Duration.ofHours(6);
    /**
     * The clock is consulted once per 1000 offline offers, and a purge starts only if 6 hours have
     * passed since the last one; starting `lastPurgeCheck` at EPOCH makes the first gated check
     * always start a purge.
     */
    private static final int PURGE_OFFER_GATE = 1000; // number of offers before consulting the clock
    private volatile Instant lastPurgeCheck = Instant.EPOCH;
    private int offersSinceLastPurgeCheck = 0;
    private volatile boolean purgeInProgress = false;

    /**
     * The instance is registered before its buffers are built, so it stays in the map even if
     * construction fails. A non-empty file left from earlier puts the buffer straight into offline
     * mode, so that backlog is read before new memory traffic.
     */
    public MessageBuffer(Receiver receiver, File location, int memoryBufferSize) {
        _receiver = receiver;
        _bufferFileDir = location;
        MessageBuffer old = bufferByIdMap.put(getBufferName(receiver.getEntryId()), this);
        if (old != null) {
            // This should never happen.
            _logger.error("A new MessageBuffer for same id created " + getBufferName(receiver.getEntryId()));
        }
        try {
            _msgLogger.debug("create MessageBuffer key=["+key+"] for receiver ["+receiver.getReceiverUrl()+"]");
            _memoryBuffer     = new MemoryBuffer(memoryBufferSize);
            if (receiver.isActivateBuffering()) {
                synchronized (bufferCleanupLock) {
                    this._persistentBuffer = createFileBuffer(location, _receiver);
                }
                if (!_persistentBuffer.isEmpty()) {
                    this.offline();
                } else {
                    this.online();
                }
            } else {
                _logger.debug(String.format("Buffering is not activated for receiver [%s]", receiver.getDisplayName()));
                this.online();
            }
        } catch (Exception ex) {
            _logger.error(String.format("failed to create buffer file for receiver=[%s]", _receiver.getReceiverUrl()), ex);
        } finally {
            // If an exception came before `online()` or `offline()` set `_buffer`, a fresh memory
            // buffer, separate from `_memoryBuffer`, keeps later calls from hitting null.
            if (this._buffer == null) {
                this._buffer = new MemoryBuffer(memoryBufferSize); // create base buffer
            }
        }
    }

    private FileBuffer createFileBuffer(File location, Receiver receiver) {
        File file = new File(location.getAbsolutePath(), getBufferName(receiver.getEntryId()));
        _logger.debug("Creating buffer file at :" + file.getAbsolutePath());
        return new FileBuffer(file, receiver.getMaxBufferFileSizeKB());
    }


    /**
     * Accepts any file whose name contains the text anywhere, not just as prefix or suffix;
     * `File.listFiles` returns null when `location` is not a readable directory.
     */
    private File[] listMatchingFiles(File location, String oldHostPortString) {
        return location.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(oldHostPortString);
            }
        });
    }




    /**
     * With no live file buffer, the static `FileBuffer.clean` works from the directory and file
     * name; otherwise the instance's own file buffer is cleaned. Holding `bufferCleanupLock` keeps
     * this from overlapping the file creation in the constructor.
     */
    private void clearBufferFiles() {
        synchronized (bufferCleanupLock) {
            if (_persistentBuffer == null) {
                FileBuffer.clean(_bufferFileDir, getBufferName(_receiver.getEntryId()));
            } else {
                _persistentBuffer.clean();
            }
        }
    }

    private static String getBufferName(String entryId) {
        return "message_buffer_" + entryId + ".dat";
    }

    /**
     * Only switches the target back to memory; anything still in the file stays there, which is
     * why a non-empty file is logged as an error.
     */
    private void online() {
        _state  = LOG_BUFFER_STATE.SAVE_TO_MEMORY;
        if (_persistentBuffer != null && !_persistentBuffer.isEmpty()) {
            _logger.error("MessageBuffer is going online when persistent queue is not empty");
        }
        _buffer = _memoryBuffer;
        _isOnline = true;
    }

    /**
     * Creates the file buffer on first need when buffering was off at construction, as when
     * `forceOfflineForStandby` is used.
     */
    private void offline() {
        _state  = LOG_BUFFER_STATE.SAVE_TO_FILE;
        if (_persistentBuffer == null) {
            _persistentBuffer = createFileBuffer(_bufferFileDir, _receiver);
        }
        _buffer = _persistentBuffer;
        _isOnline = false;
    }

    @Override
    public BrokerMessage peek() {
        BrokerMessage msg = null;
        boolean failed = false;
        try {

            do {
                _msgLogger.debug(String.format("key=[%s]. peek ", key));
                msg = _buffer.peek();
                // Skip null entries and keep peeking while the buffer is not empty
            } while (msg == null && !_buffer.isEmpty());

        } catch (Exception ex) {
            _logger.error(" peek error , state = " + _state.name(), ex);
            _msgLogger.error(String.format("key=[%s]", key), ex);
            failed = true;
        } finally {
            // Also runs after an exception, so both an empty file and a failing read send the
            // buffer back to memory mode.
            if (msg == null && !_isOnline) {
                _bufferLocker.lock();
                try {
                    if (!_isOnline && (failed || _buffer.isEmpty())) {
                        online();
                    }
                } finally {
                    _bufferLocker.unlock();
                }
            }
        }
        return msg;
    }

    private void setMessageOffline(BrokerMessage msg) throws DOMException {
        msg.setOffline(true);
    }

    public String getBufferStatusInformation(){
        return String.format("key=[%s], _buffer state=[%s], empty=[%s], online=[%s] ",  key, _state, _buffer.isEmpty(), _isOnline);
    }

    @Override
    public boolean offer(BrokerMessage msg) {
        boolean result = false;
        try {
            _bufferLocker.lock();
            if (!_isOnline) {
                setMessageOffline(msg);
            }
            result = _buffer.offer(msg);
            if (!result) {
                _logger.debug("Buffer reject message " + msg.getMessageType().toString());
            }
            if (_state == LOG_BUFFER_STATE.SAVE_TO_MEMORY && _buffer.isFull()){
                if (_receiver.isActivateBuffering()) {
                    offline();
                    moveMessagesToFile();
                } else {
                    _logger.debug(String.format("NOT going offline (although memoryBuffer is full), since buffer is NOT activated for receiver [%s]",
                            _receiver.getDisplayName()));
                }
            }
        } catch (Exception ex) {
            _logger.error(ex.getMessage(), ex);
        } finally {
            _msgLogger.debug(getBufferStatusInformation());
            _bufferLocker.unlock();
        }

        // Lazy purge: periodically check if buffer is stale. Only when offline, buffer exists,
        // and no purge is currently running.
        if (!_isOnline && _persistentBuffer != null && !purgeInProgress) {
            offersSinceLastPurgeCheck++;
            if (offersSinceLastPurgeCheck >= PURGE_OFFER_GATE) {
                offersSinceLastPurgeCheck = 0;
                Instant now = Instant.now();
                if (java.time.Duration.between(lastPurgeCheck, now).compareTo(PURGE_CHECK_INTERVAL) >= 0) {
                    lastPurgeCheck = now;
                    purgeInProgress = true;
                    Thread purgeThread = new Thread(() -> {
                        try {
                            purgeExpiredMessages();
                        } finally {
                            purgeInProgress = false;
                        }
                    }, "BufferPurge-" + _receiver.getEntryId());
                    // Daemon, so a running purge does not keep the JVM alive at shutdown.
                    purgeThread.setDaemon(true);
                    purgeThread.start();
                }
            }
        }

        return result;
    }

    @Override
    public void remove() {
        try {
            _bufferLocker.lock();
            _buffer.remove();
            if (_state == LOG_BUFFER_STATE.SAVE_TO_FILE && _buffer.isEmpty()) {
                online();
            }
        } catch (Exception ex){
            _logger.error(ex.getMessage(), ex);
        } finally {
            _msgLogger.debug(getBufferStatusInformation());
            _bufferLocker.unlock();
        }
    }

    @Override
    public boolean isEmpty(){
        return _buffer.isEmpty();
    }

    @Override
    public boolean isFull(){
        return _buffer.isFull();
    }

    /**
     * Callers hold `_bufferLocker` and have already pointed `_buffer` at the file. Drained
     * messages whose `mustBeBuffered` is false are dropped. The rest are flagged offline and
     * written in queue order, and the result of each file offer is ignored.
     */
    private void moveMessagesToFile() {
        try {
            LinkedList<BrokerMessage> messages = new LinkedList<>();
            _memoryBuffer.drainTo(messages);
            if (!messages.isEmpty()) {
                _logger.debug(String.format("moving [%s] messages from queue to file", messages.size()));
                _msgLogger.debug(String.format("key=[%s], moving [%s] messages from queue to file", key, messages.size()));
                for (BrokerMessage msg : messages) {
                    if (msg.mustBeBuffered()) {
                        setMessageOffline(msg);
                        _persistentBuffer.offer(msg);
                    }
                }
            }
        } catch (Exception ex) {
            _logger.error(String.format("key=[%s]", key), ex);
        }
    }


    /**
     * Honours the receiver's buffering flag, so it does nothing when buffering is not activated.
     */
    void goOffline() {
        goOffline(false);
    }

    /**
     * Goes offline even when buffering is not activated, creating the file buffer on demand.
     */
    void forceOfflineForStandby() {
        goOffline(true);
    }

    /**
     * Switches only from online memory mode; a repeat call while offline just logs. The buffering
     * check happens before the lock is taken.
     */
    private void goOffline(boolean force) {
        // Only go offline if buffering is activated for this receiver (unless forced for standby)
        if (!force && !_receiver.isActivateBuffering()) {
            _logger.debug(String.format("Will not go offline since buffering is not activated for receiver [%s]", _receiver.getDisplayName()));
            return;
        }

        try {
            _bufferLocker.lock();
            if (_isOnline && _state == LOG_BUFFER_STATE.SAVE_TO_MEMORY) {
                _msgLogger.debug(String.format("key=[%s], going offline%s", key, force ? " (forced for standby)" : ""));
                offline();
                moveMessagesToFile();
            } else {
                _msgLogger.debug(String.format("key=[%s], already offline", key));
            }
        } catch (Exception ex) {
            _logger.error(ex.getMessage(), ex);
        } finally {
            _bufferLocker.unlock();
        }
    }

    /**
     * Purge buffer files older than maxBufferAgeDays while offline.
     * If the buffer becomes empty as a result, transitions back to online mode.
     *
     * @return number of files purged
     */
    int purgeExpiredMessages() {
        int purged = 0;
        try {
            _bufferLocker.lock();
            // The early return still passes through the finally block, so the lock is released.
            if (_persistentBuffer == null || _isOnline) {
                return purged;
            }
            long maxAgeDays = _receiver.getMaxBufferAgeDays();
            // With `maxBufferAgeDays` = 3, the cutoff is now minus 72 hours in epoch milliseconds,
            // and `purgeOlderThan` removes file entries older than that.
            long cutoffMillis = Instant.now().minus(Duration.ofDays(maxAgeDays)).toEpochMilli();
            purged = _persistentBuffer.purgeOlderThan(cutoffMillis);
            if (purged > 0) {
                _logger.info(String.format("Purged %d expired buffer files (older than %d days) for receiver [%s]",
                        purged, maxAgeDays, _receiver.getDisplayName()));
            }
            // Checked even when nothing was purged, so a file that drained some other way also
            // brings the buffer back online.
            if (_persistentBuffer.isEmpty()) {
                _logger.info(String.format("Buffer empty after purge for receiver [%s], going online",
                        _receiver.getDisplayName()));
                online();
            }
        } catch (Exception ex) {
            _logger.error("Error during buffer purge for receiver " + _receiver.getDisplayName(), ex);
        } finally {
            _bufferLocker.unlock();
        }
        return purged;
    }

    public boolean isOffline() {
        return !_isOnline;
    }

    public boolean isOnline() {
        return _isOnline;
    }

    /**
     * Entry point for the broker listener; it cleans only the files of the matching instance and
     * leaves `_buffer` and the online state untouched.
     */
    public static void clearBuffer(String entryId) {
        String bufferName = getBufferName(entryId);
        MessageBuffer messageBuffer = bufferByIdMap.get(bufferName);
        if (messageBuffer != null) {
            messageBuffer.clearBufferFiles();
        } else {
            _logger.warn(String.format("No buffer %s found. The following instances configured: %s", bufferName, bufferByIdMap));
        }
    }
}
