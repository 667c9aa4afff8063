/*
 * The proxy the broker reaches receivers through, kept in proxy.properties in the working folder
 * under the JDK's keys for both protocols (http.proxyHost, http.proxyPort, http.proxyUser,
 * http.proxyPassword and the same for https). The password is stored encoded as ENC(base64) so it
 * is not readable at a glance; dec returns a value without that form unchanged, so a password
 * typed into the file by hand still works. Other keys of the file are kept on save.
 */
package tools;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ProxySettings {
    static final String FILE_NAME = "proxy.properties";
    private static final String[] PROTOCOLS = {"http", "https"};
    private static final String ENC_PREFIX = "ENC(";
    private static final String ENC_SUFFIX = ")";

    private final File file;
    private final Properties properties = new Properties();

    public ProxySettings() {
        this.file = new File(FILE_NAME);
    }

    private static String enc(String password) {
        if (StringUtils.isEmpty(password)) {
            return password;
        }
        return ENC_PREFIX + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + ENC_SUFFIX;
    }

    public static String dec(String password) {
        if (password != null && password.startsWith(ENC_PREFIX) && password.endsWith(ENC_SUFFIX)) {
            String encoded = password.substring(ENC_PREFIX.length(), password.length() - ENC_SUFFIX.length());
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
        return password;
    }

    /**
     * Reads the file; a missing file leaves the settings empty.
     */
    public void load() throws IOException {
        properties.clear();
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
        }
    }

    public void save() throws IOException {
        try (Writer writer = new FileWriter(file)) {
            properties.store(writer, "Proxy settings");
        }
    }

    private String get(String key) {
        for (String protocol : PROTOCOLS) {
            String value = properties.getProperty(protocol + "." + key);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    /**
     * Sets the key for both protocols; a blank value removes it.
     */
    private void set(String key, String value) {
        for (String protocol : PROTOCOLS) {
            if (StringUtils.isBlank(value)) {
                properties.remove(protocol + "." + key);
            } else {
                properties.setProperty(protocol + "." + key, value.trim());
            }
        }
    }

    public String getHost() {
        return get("proxyHost");
    }

    public void setHost(String host) {
        set("proxyHost", host);
    }

    public String getPort() {
        return get("proxyPort");
    }

    public void setPort(String port) {
        set("proxyPort", port);
    }

    public String getUser() {
        return get("proxyUser");
    }

    public void setUser(String user) {
        set("proxyUser", user);
    }

    public String getPassword() {
        return dec(get("proxyPassword"));
    }

    public void setPassword(String password) {
        set("proxyPassword", enc(password));
    }
}
