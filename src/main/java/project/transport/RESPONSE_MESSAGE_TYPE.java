/*
 * Kind of reply a receiver returns for a message: OK, Error (the receiver failed on the message),
 * BrokerQueueIsFull (the receiver took nothing and the message is to be sent again),
 * BrokerCommands / BrokerCommandsList (commands for the broker to run).
 */
package project.transport;

public enum RESPONSE_MESSAGE_TYPE {
    OK,
    Error,
    BrokerQueueIsFull,
    BrokerCommands,
    BrokerCommandsList;

    /**
     * True when the message was not taken because of the receiver's own state, so it stays queued
     * and is sent again.
     */
    public boolean isReceiverProblem() {
        return this == BrokerQueueIsFull;
    }
}
