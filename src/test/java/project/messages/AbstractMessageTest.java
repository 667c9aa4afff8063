/*
 * The receiver endpoint every message is sent to is built from the receiver's URL, with or without a port
 * and a path.
 */
package project.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AbstractMessageTest {

    @Test
    void endpointTakesTheDefaultPortAndTheReceiversPath() {
        GetCommandsMessage message = new GetCommandsMessage("localhost");
        assertEquals("https://receiver.test:443/tenant/api/v1/broker", message.getEndpoint("https://receiver.test/tenant/"));
        assertEquals("http://127.0.0.1:8089/api/v1/broker", message.getEndpoint("http://127.0.0.1:8089"));
    }
}
