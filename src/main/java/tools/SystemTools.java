/*
 * Facts about the machine the broker runs on: the operating system, the network interface that
 * carries a host name's address, and the default timeouts of the JDK's URL connections.
 */
package tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemTools {
    private static final Logger logger = LoggerFactory.getLogger(SystemTools.class);
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
    /**
     * Milliseconds; applied only where no value was given on the command line.
     */
    static final String DEFAULT_CONNECT_TIMEOUT = "30000";
    static final String DEFAULT_READ_TIMEOUT = "60000";

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * Sets the connect and read timeouts that URL connections use when the code sets none, so a
     * silent server cannot block a thread forever.
     */
    public static void setDefaultHTTPTimeout() {
        if (System.getProperty("sun.net.client.defaultConnectTimeout") == null) {
            System.setProperty("sun.net.client.defaultConnectTimeout", DEFAULT_CONNECT_TIMEOUT);
        }
        if (System.getProperty("sun.net.client.defaultReadTimeout") == null) {
            System.setProperty("sun.net.client.defaultReadTimeout", DEFAULT_READ_TIMEOUT);
        }
    }

    /**
     * The local interface that holds one of the addresses the host name resolves to; empty when
     * the name does not resolve or no local interface has its address.
     */
    public static Optional<NetworkInterface> getInterfaceForHostname(String hostname) {
        try {
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
                if (networkInterface != null) {
                    return Optional.of(networkInterface);
                }
            }
            logger.warn("No local network interface found for " + hostname);
        } catch (Exception e) {
            logger.error("Failed to find the network interface for " + hostname + ": " + e.getMessage(), e);
        }
        return Optional.empty();
    }
}
