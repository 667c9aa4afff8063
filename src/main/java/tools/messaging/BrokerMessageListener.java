/*
 * Receives the messages of one type that arrive on the BrokerMessageChannel.
 */
package tools.messaging;

@FunctionalInterface
public interface BrokerMessageListener<T> {

    void messageReceived(T message);
}
