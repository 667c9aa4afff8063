/*
 * Gathers host and runtime details and publishes them to observers as one KeepAliveMessage each
 * time it runs. The constructor fixes the machine name and broker version. run resolves the IP
 * from the machine name, then reads the install path, Java version and OS description from the
 * JVM, and finally calls keepAlive. A failure in either lookup is logged and the message is still
 * sent, with the missing fields left as they were, which is null on a first run.
 */
package project.brokerKeepAlive;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.AbstractSenderObject;
import project.messages.KeepAliveMessage;

/**
 * collects the system data and sends it to the observers as a keep-alive message
 */
public class BrokerKeepAlive extends AbstractSenderObject {

    private static Logger logger = LoggerFactory.getLogger(BrokerKeepAlive.class);

    /**
     * the machine name - as it sent to the server
     */
    String machineName;
    /**
     * the machine IP
     */
    String IP;
    /**
     * the installed version of broker
     */
    String brokerVersion;
    /**
     * the installed path of the Broker
     */
    String brokerInstallationPath;
    /**
     * the jvm version
     */
    String javaVersion;
    /**
     * the os details
     */
    String os;


    private void keepAlive() {
        // setChanged must come before notifyObservers, otherwise the observers are not called.
        setChanged();
        notifyObservers(new KeepAliveMessage(machineName, IP, brokerVersion, brokerInstallationPath, javaVersion, os));
    }

    /**
     * constructor
     *
     * @param machine  the machine name
     * @param brokerVersion the broker version
     */
    public BrokerKeepAlive(String machine, String brokerVersion) {
        this.machineName = machine;
        this.brokerVersion = brokerVersion;
    }

    @Override
    public void run() {
        logger.info("start BrokerKeepAlive work");
        try {
            // If resolution fails, IP keeps its earlier value, so a first run reports a null IP.
            InetAddress addr = InetAddress.getByName(machineName);
            IP = addr.getHostAddress();
        } catch (UnknownHostException ex) {
            logger.error(String.format("Unknown host [%s] when running BrokerKeepAlive ", machineName), ex);
        }
        try {
            // The path of "." depends on the process working directory, so this reports where the
            // broker was started from, ending in "/.".
            brokerInstallationPath = new File(".").getAbsolutePath();
            javaVersion = System.getProperty("java.version");
            // Produces text such as "Linux (5.4) amd64": name, then version in brackets, then
            // architecture.
            os = String.format("%s (%s) %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
        } catch (Exception ex) {
            logger.error("error getting data for BrokerKeepAlive", ex);
        }
        // Reached even when the lookups above failed, so a keep-alive is always attempted.
        keepAlive();
        logger.info("end BrokerKeepAlive work");
    }

    @Override
    public int getTimeInterval() {
        //this is not a thread that should be scheduled again
        return 0;
    }
}
