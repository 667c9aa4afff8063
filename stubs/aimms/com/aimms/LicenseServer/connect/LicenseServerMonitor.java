/*
 * Stand-in for the AIMMS licence-server monitor JAR, which cannot be had here: just the class and
 * members that norveDex.aimms.AIMMSDataInquiry calls (JDK only). Built into a JAR by the run or
 * test that uses it, from stubs/aimms:
 *
 *   javac -d classes com/aimms/LicenseServer/connect/LicenseServerMonitor.java
 *   jar cf AimmsLicenseMonitor.jar -C classes .
 *
 * Connect(host, port, timeout) asks the server at host:port for its statistics with one
 * GET http://host:port/statistics (the vendor-http stand-in answers it) and fails when that server
 * can't be reached or answers an error. The answer holds one licence or client a line (fields split
 * by '|'):
 *
 *   license|<name>|<max connections>|<granted connections>|<expiration yyyy-MM-dd>
 *   client|<username>|<host name>|<logged on since yyyy-MM-dd HH:mm:ss>
 *
 * get_Monitor().GetServerStatistics(...) returns them in the private fields the inquiry reads.
 */
package com.aimms.LicenseServer.connect;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenseServerMonitor {

    private String statistics;

    public boolean Connect(String host, int port, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/statistics").openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                statistics = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Monitor get_Monitor() {
        return statistics == null ? null : new Monitor(statistics);
    }

    public void Disconnect() {
        statistics = null;
    }

    public static class Monitor {
        private final String statistics;

        Monitor(String statistics) {
            this.statistics = statistics;
        }

        public void heartbeat() {
        }

        public ServerStatistics GetServerStatistics(boolean licenses, boolean clients, boolean sessions, boolean details) {
            ServerStatistics result = new ServerStatistics();
            for (String line : statistics.split("\\R")) {
                String[] f = line.trim().split("\\|");
                if (f[0].equals("license") && f.length >= 4) {
                    result.licenses.add(new License(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f.length > 4 ? f[4] : null));
                } else if (f[0].equals("client") && f.length >= 3) {
                    result.clients.add(new Client(f[1], f[2], f.length > 3 ? f[3] : null));
                }
            }
            return result;
        }
    }

    public static class ServerStatistics {
        private final List<License> licenses = new ArrayList<>();
        private final List<Client> clients = new ArrayList<>();
    }

    public static class License {
        private final String name;
        private final int numConnectionsMax;
        private final int numConnectionsGranted;
        private final String expirationDate;

        License(String name, int numConnectionsMax, int numConnectionsGranted, String expirationDate) {
            this.name = name;
            this.numConnectionsMax = numConnectionsMax;
            this.numConnectionsGranted = numConnectionsGranted;
            this.expirationDate = expirationDate;
        }
    }

    public static class Client {
        private final String username;
        private final String hostName;
        private final String loggedOnSince;

        Client(String username, String hostName, String loggedOnSince) {
            this.username = username;
            this.hostName = hostName;
            this.loggedOnSince = loggedOnSince;
        }
    }
}
