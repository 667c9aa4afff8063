/*
 * The LM types the broker knows. Their settings ship with the broker as one resource,
 * project/lmsettings/lmsettings.xml, read once. The per-port extra properties that vendor classes
 * read (credentials, URLs, time zones, totals) are kept in the working folder, one file per LM type
 * and port: lmsettings/<type>@<port>.properties, laid over the defaults the type declares.
 * Type names are matched ignoring case, so "vslm" finds the settings and properties of "VSLM".
 */
package project.lmsettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Registry {

    private static final Logger logger = LoggerFactory.getLogger(Registry.class);

    static final String RESOURCE = "/project/lmsettings/lmsettings.xml";
    static final String PROPERTIES_FOLDER = "lmsettings";

    private static volatile Map<String, LicenseManagerSettings> settings;

    @XmlRootElement(name = "lmSettings")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class SettingsFile {
        @XmlElement(name = "lm")
        List<LicenseManagerSettings> types = new ArrayList<>();
    }

    private Registry() {
    }

    /**
     * The names of all LM types, in the order of the resource.
     */
    public static Iterable<String> lmTypes() {
        List<String> types = new ArrayList<>();
        for (LicenseManagerSettings lm : settings().values()) {
            types.add(lm.getType());
        }
        return types;
    }

    /**
     * The settings of the LM type; an unknown type is an IllegalArgumentException.
     */
    public static LicenseManagerSettings loadSettings(String lmType) {
        LicenseManagerSettings lm = lmType == null ? null : settings().get(key(lmType));
        if (lm == null) {
            throw new IllegalArgumentException("Unknown license manager type: " + lmType);
        }
        return lm;
    }

    /**
     * Whether the LM type declares extra per-port properties.
     */
    public static boolean hasProperties(String lmType) {
        LicenseManagerSettings lm = lmType == null ? null : settings().get(key(lmType));
        return lm != null && lm.hasProperties();
    }

    /**
     * The type's declared defaults overlaid with the values stored for the port. Never null.
     */
    public static synchronized Properties loadProperties(String lmType, int port) {
        Properties properties = new Properties();
        LicenseManagerSettings lm = lmType == null ? null : settings().get(key(lmType));
        if (lm != null) {
            lm.putPropertyDefaults(properties);
        }
        properties.putAll(readStored(lmType, port, false));
        return properties;
    }

    /**
     * Stores the values for the port over what is stored already; a null value removes the key.
     */
    public static synchronized void updateProperties(String lmType, int port, Map<String, String> values) {
        Properties stored = readStored(lmType, port, true);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                stored.remove(entry.getKey());
            } else {
                stored.setProperty(entry.getKey(), entry.getValue());
            }
        }
        File file = propertiesFile(lmType, port);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                stored.store(writer, lmType + " settings of port " + port);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Can't save " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private static Properties readStored(String lmType, int port, boolean forUpdate) {
        Properties stored = new Properties();
        File file = propertiesFile(lmType, port);
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                stored.load(reader);
            } catch (IOException e) {
                if (forUpdate) {
                    throw new UncheckedIOException("Can't read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
                }
                logger.error("Can't read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            }
        }
        return stored;
    }

    static File propertiesFile(String lmType, int port) {
        String name = key(String.valueOf(lmType)).replaceAll("[^a-z0-9._-]", "_") + "@" + port + ".properties";
        return new File(new File(System.getProperty("broker.path", "."), PROPERTIES_FOLDER), name);
    }

    private static String key(String lmType) {
        return lmType.trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, LicenseManagerSettings> settings() {
        Map<String, LicenseManagerSettings> loaded = settings;
        if (loaded == null) {
            synchronized (Registry.class) {
                loaded = settings;
                if (loaded == null) {
                    loaded = read();
                    settings = loaded;
                }
            }
        }
        return loaded;
    }

    private static Map<String, LicenseManagerSettings> read() {
        try (InputStream in = Registry.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Resource not found: " + RESOURCE);
            }
            SettingsFile file = (SettingsFile) JAXBContext.newInstance(SettingsFile.class).createUnmarshaller().unmarshal(in);
            Map<String, LicenseManagerSettings> byType = new LinkedHashMap<>();
            for (LicenseManagerSettings lm : file.types) {
                lm.addDefaultLogType();
                byType.put(key(lm.getType()), lm);
            }
            logger.info("{} license manager types loaded", byType.size());
            return byType;
        } catch (IOException | JAXBException e) {
            throw new IllegalStateException("Can't read " + RESOURCE + ": " + e.getMessage(), e);
        }
    }
}
