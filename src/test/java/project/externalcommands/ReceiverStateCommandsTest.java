/*
 * Job 17, broker commands: broker_restart reconfigures the broker, standby and stop_transmitting set the state of
 * the receiver that sent them in broker.xml (stop_transmitting also makes it inactive) and answer at once.
 */
package project.externalcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import support.Broker;

class ReceiverStateCommandsTest {

    @AfterAll
    static void stop() {
        Broker.stopAll();
    }

    @Test
    void brokerIsRestartedThenPutOnStandbyThenStopped() throws Exception {
        Path work = Broker.workDir();
        Path received = OnDemand.start(work);

        OnDemand.queue(received, 1, "broker_restart", "", "");
        assertEquals("OK", OnDemand.result(received, 1).get("status").asText());
        // the restarted broker reports its configuration again
        Broker.await(Duration.ofSeconds(30), () -> Broker.messages(received, "configuration").size() >= 2);

        OnDemand.queue(received, 2, "standby", "", "", Map.of("data", "STANDBY"));
        OnDemand.queue(received, 3, "stop_transmitting", "", "");
        assertEquals("STANDBY", OnDemand.result(received, 2).get("message").asText());
        assertEquals("OK", OnDemand.result(received, 3).get("status").asText());
        Broker.await(Duration.ofSeconds(10), () -> Broker.read(work.resolve("broker.xml"))
                .matches("(?s).*<Receiver[^>]* isActive=\"false\" state=\"DISABLED\".*"));
    }
}
