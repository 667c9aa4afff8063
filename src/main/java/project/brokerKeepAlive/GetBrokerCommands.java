/*
 * A one-shot task that, on every run, publishes a GetCommandsMessage for the server host given at
 * construction to its observers. It holds no state other than that host name.
 */
package project.brokerKeepAlive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.AbstractSenderObject;
import project.messages.GetCommandsMessage;

/**
 * this thread send the GetBrokerCommands message to the server
 */
public class GetBrokerCommands extends AbstractSenderObject {
    private static Logger logger = LoggerFactory.getLogger(GetBrokerCommands.class);
    private final String serverhost;

    /**
     * constructor
     *
     * @param serverhost the server name
     */
    public GetBrokerCommands(String serverhost) {
        this.serverhost = serverhost;
    }

    @Override
    public void run() {
        logger.info("start GetBrokerCommands");
        // The object is marked changed first, because notifyObservers delivers nothing unless it
        // has been.
        setChanged();
        notifyObservers(new GetCommandsMessage(serverhost));
        logger.info("end GetBrokerCommands");
    }

    /**
     * this class is not a scheduled thread so we will not use this one
     *
     * @return 0
     */
    @Override
    public int getTimeInterval() {
        return 0;
    }
}
