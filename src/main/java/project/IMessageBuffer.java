/*
 * A queue of broker messages waiting for one receiver: in memory (MemoryBuffer), in files
 * (FileBuffer), or the MessageBuffer that switches between the two. peek reads the head, remove
 * drops it once it is delivered.
 */
package project;

public interface IMessageBuffer {

    boolean offer(BrokerMessage msg);

    BrokerMessage peek();

    void remove();

    boolean isEmpty();

    boolean isFull();
}
