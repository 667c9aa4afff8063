/*
 * Holds one parsed license file: server-level values fixed at construction, and a mutable map of
 * features filled afterwards through addFeature and keyed by feature name. The output parser looks
 * features up by the names it reads from status output and applies the file-wide expiry to each
 * match.
 */
package norveDex.ogi;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for OGI license file data parsed from JSON.
 *
 * Example JSON:
 * {
 *   "company": "MyCompany",
 *   "host": "myhost.example",
 *   "port": 27000,
 *   "valid_until": "12.31.2025",
 *   "features": {
 *     "FeatureName": {
 *       "count": 10,
 *       "version": "6.0"
 *     }
 *   }
 * }
 */
public class OGILicenseInfo {

    private final String host;
    private final int port;
    private final String company;
    private final LocalDate validUntil;
    /**
     * Keyed by feature name; adding a name that is already present replaces the earlier entry, so
     * the last occurrence wins.
     */
    private final Map<String, OgiFeature> features;

    public OGILicenseInfo(String host, int port, String company, LocalDate validUntil) {
        this.host = host;
        this.port = port;
        this.company = company;
        this.validUntil = validUntil;
        this.features = new HashMap<>();
    }

    /**
     * Stands for no usable license file; with no features, isEmpty() is true and the output parser
     * skips enrichment.
     */
    public static OGILicenseInfo empty() {
        return new OGILicenseInfo(null, 0, null, null);
    }

    public void addFeature(String name, long count, String version) {
        features.put(name, new OgiFeature(name, count, version));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getCompany() {
        return company;
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }

    /**
     * Reflects only the feature map; an info with an expiry but no features still reports empty.
     */
    public boolean isEmpty() {
        return features.isEmpty();
    }

    public int size() {
        return features.size();
    }

    /**
     * Returns null for a name not in the file, which callers must check.
     */
    public OgiFeature getFeature(String name) {
        return features.get(name);
    }

    /**
     * Feature information from JSON license file.
     */
    public static class OgiFeature {
        private final String name;
        private final long count;
        private final String version;

        public OgiFeature(String name, long count, String version) {
            this.name = name;
            this.count = count;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public long getCount() {
            return count;
        }

        public String getVersion() {
            return version;
        }
    }
}
