/*
 * The proxy settings (host, port, user, password) as the UI reads and saves them through
 * /api/get-proxy-settings and /api/save-proxy-settings; the password goes out masked.
 */
package com.solderia.broker.webui;

public class ProxySettingsDTO {
    private String host;
    private String port;
    private String user;
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
