/*
 * In-memory message buffer holding at most a fixed number of messages; an offer to a full buffer is
 * refused. MessageBuffer drains it into the file buffer when it fills and buffering is on.
 */
package project;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MemoryBuffer implements IMessageBuffer {

    private final BlockingQueue<BrokerMessage> queue;

    public MemoryBuffer(int size) {
        queue = new ArrayBlockingQueue<>(size);
    }

    @Override
    public boolean offer(BrokerMessage msg) {
        return queue.offer(msg);
    }

    @Override
    public BrokerMessage peek() {
        return queue.peek();
    }

    @Override
    public void remove() {
        queue.poll();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean isFull() {
        return queue.remainingCapacity() == 0;
    }

    /**
     * Moves every message, in queue order, into the given collection and returns how many.
     */
    public int drainTo(Collection<? super BrokerMessage> target) {
        return queue.drainTo(target);
    }
}
