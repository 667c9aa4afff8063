/*
 * Reads config.properties from a folder: the broker's version, whether receivers may run custom
 * commands (off unless set to true), the URL update packages come from and the name the broker is
 * installed under as a service. readVersion reads only the version, e.g. of an unpacked update.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);
    public static final String FILE_NAME = "config.properties";
    static final String VERSION = "version";
    static final String CUSTOM_COMMANDS_ALLOWED = "custom.commands.allowed";
    static final String UPDATE_URL = "update.url";
    static final String SERVICE_NAME = "service.name";

    private final Properties properties;

    public ConfigurationManager(File folder) throws IOException {
        properties = load(folder);
    }

    private static Properties load(File folder) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, FILE_NAME))) {
            props.load(in);
        }
        return props;
    }

    /**
     * The version in the folder's config.properties, or null when it cannot be read.
     */
    public static String readVersion(File folder) {
        try {
            return load(folder).getProperty(VERSION);
        } catch (IOException e) {
            logger.error(String.format("Failed to read the version from %s: %s", new File(folder, FILE_NAME), e.getMessage()), e);
            return null;
        }
    }

    public String getVersion() {
        return properties.getProperty(VERSION);
    }

    public boolean isCustomCommandsAllowed() {
        return Boolean.parseBoolean(properties.getProperty(CUSTOM_COMMANDS_ALLOWED, "false").trim());
    }

    public String getUpdateUrl() {
        return properties.getProperty(UPDATE_URL, "").trim();
    }

    public String getServiceName() {
        return properties.getProperty(SERVICE_NAME, "").trim();
    }
}
