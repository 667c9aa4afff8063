/*
 * Persistent message buffer backed by a PersistentQueue in the folder of the given file, named
 * after the file. If the queue cannot be loaded, the field stays null and every operation
 * degrades: offer refuses, isEmpty reports true, peek returns null and remove does nothing, until
 * clean purges the files and rebuilds the queue. offer drops VendorCycler messages unless the
 * queue is empty.
 */
package project;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistentqueue.PersistentQueue;

public class FileBuffer implements IMessageBuffer {

	private final String queueName;
	private final File folder;
	private final int maxBufferFileSizeKB;
	/**
	 * Volatile so that a queue recreated by clean on one thread is seen by other threads reading
	 * this field.
	 */
	volatile PersistentQueue<BrokerMessage> _persistentBuffer;
	private static Logger _logger = LoggerFactory.getLogger(FileBuffer.class);

	public FileBuffer(File file, int maxBufferFileSizeKB) {
		folder = file.getParentFile();
		// A failed mkdirs is only logged; construction goes on.
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				_logger.error("Failed to create buffer files folder: " + folder.getAbsolutePath());
			}
		}
		this.queueName = file.getName();
		this.maxBufferFileSizeKB = maxBufferFileSizeKB;
		PersistentQueue<BrokerMessage> queue = null;
		try {
			queue = new PersistentQueue<>(folder, queueName, maxBufferFileSizeKB);
		} catch (Exception ex) {
			_logger.error(String.format(
					"Buffer files for [%s] appear to be corrupted and could not be loaded. " +
					"Persistent buffering is disabled for this receiver until the buffer is cleared.", queueName), ex);
		}
		this._persistentBuffer = queue;
	}

	public static void clean(File folder, String bufferName) {
		PersistentQueue.purge(folder, bufferName);
	}

	public void clean() {
		if (_persistentBuffer != null) {
			_persistentBuffer.purge();
		} else {
			// the buffer failed to load: purge the leftover files and recreate the queue
			PersistentQueue.purge(folder, queueName);
			try {
				_persistentBuffer = new PersistentQueue<>(folder, queueName, maxBufferFileSizeKB);
			} catch (IOException ex) {
				_logger.error(String.format("Failed to recreate buffer [%s] after clearing corrupted files.", queueName), ex);
			}
		}
	}

	@Override
	public boolean offer(final BrokerMessage msg) {
		if (_persistentBuffer == null) {
			return false;
		}
		boolean messageAdded = false;
		BROKER_MESSAGE_TYPE type = msg.getMessageType();

		// VendorCycler messages are only persisted into an empty buffer
		boolean doPersist;
		// Any type, VendorCycler included, is accepted into an empty queue; for example, a
		// VendorCycler offered while a PortStatus waits returns false and is not stored.
		if (_persistentBuffer.isEmpty()) {
			doPersist = true;
		} else
		{
			switch (type) {
				case PortStatus:
					doPersist = true;
					break;
				case ExternalCommand:
					doPersist = true;
					break;
				case LogReader:
					doPersist = true;
					break;
				case VendorCycler:
					doPersist = false;
					break;
				case LicenseFiles:
					doPersist = true;
					break;						
				case BrokerKeepAlive:
					doPersist = true;
					break;
				case BrokerCommandExecutionResult:
					doPersist = true;
					break;					
				default:
					doPersist = true;
			}
		}
		if (doPersist) {
			messageAdded = _persistentBuffer.add(msg);
		}
		return messageAdded;
	}

	@Override
	public boolean isEmpty() {
		return (_persistentBuffer == null) || _persistentBuffer.isEmpty();
	}

	@Override
	public BrokerMessage peek() {
		return (_persistentBuffer == null) ? null : _persistentBuffer.peek();
	}

	@Override
	public void remove() {
		if (_persistentBuffer != null) {
			_persistentBuffer.remove();
		}
	}

	public long getOldestFileTimestamp() {
		// 0 when the buffer failed to load.
		return (_persistentBuffer == null) ? 0 : _persistentBuffer.getOldestFileTimestamp();
	}

	public int purgeOlderThan(final long cutoffMillis) {
		// Returns the count from the queue, or 0 when no queue is loaded.
		return (_persistentBuffer == null) ? 0 : _persistentBuffer.purgeOlderThan(cutoffMillis);
	}

	@Override
	public boolean isFull() {
		// Callers must not rely on isFull here; it always throws.
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
