/*
 * Holds one license feature record with its text and numeric fields, and turns it into the generic
 * Feature model. toGeneric copies the name, usage, vendor, version and id directly, turns the
 * count text into a total, turns a non-permanent expiry into a UTC millisecond timestamp at the
 * end of that day, and reports concurrent features as "Floating". The count and expiry are kept as
 * text because they can hold keywords as well as numbers or dates.
 */
package norveDex.fneidl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

import project.unifiedXml.Feature;

import tools.TimeZoneTools;

public class FNEFeature {
    /**
     * Shared by all instances; DateTimeFormatter is immutable, so one static copy can be used from
     * any thread.
     */
    static final DateTimeFormatter expiryFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    int id;
    String featureVersion;
    String expiry;
    int borrowInterval;
    /**
     * Kept as text because it may hold either a number or the word "uncounted".
     */
    String featureCount;
    String featureId;
    String featureKind;
    String type;
    String starts;
    String issued;
    String featureName;
    String vendor;
    int used;
    boolean uncounted;
    boolean concurrent;
    int reserved;

    public static DateTimeFormatter getExpiryFormat() {
        return expiryFormat;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public int getBorrowInterval() {
        return borrowInterval;
    }

    public void setBorrowInterval(int borrowInterval) {
        this.borrowInterval = borrowInterval;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public String getFeatureKind() {
        return featureKind;
    }

    public void setFeatureKind(String featureKind) {
        this.featureKind = featureKind;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStarts() {
        return starts;
    }

    public void setStarts(String starts) {
        this.starts = starts;
    }

    public String getIssued() {
        return issued;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public boolean isUncounted() {
        return uncounted;
    }

    public void setUncounted(boolean uncounted) {
        this.uncounted = uncounted;
    }

    public boolean isConcurrent() {
        return concurrent;
    }

    public void setConcurrent(boolean concurrent) {
        this.concurrent = concurrent;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public Feature toGeneric() {
        Feature feature = new Feature();
        feature.setName(featureName);
        feature.setInUse(used);
        feature.setVendor(vendor);

        // Blank counts and "uncounted" (any case) both set the total to -99; other text is parsed
        // as an int.
        if(StringUtils.isNotBlank(featureCount)) {
            if("uncounted".equalsIgnoreCase(featureCount)) {
                feature.setTotal(-99);
            } else {
                try {
                    feature.setTotal(Integer.parseInt(featureCount));
                } catch (NumberFormatException e) {
                    // A count that is not a number is logged, and the total is left unset rather
                    // than stopping the conversion.
                    LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
                }
            }
        } else {
            feature.setTotal(-99);
        }

        // "permanent" (any case) leaves the expiry timestamp unset; any other value must be in
        // yyyy-MM-dd form or LocalDate.parse throws DateTimeParseException.
        if(!"permanent".equalsIgnoreCase(expiry)) {
            LocalDate expiryDate = LocalDate.parse(expiry, expiryFormat);
            // The feature stays valid through the whole expiry day, so the time is set to 23:59:59
            // local before converting to UTC milliseconds.
            LocalDateTime expiryTime = expiryDate.atTime(23,59,59);
            feature.setExpDateUtc(String.valueOf(TimeZoneTools.localTimeToUTCms(expiryTime)));
        }

        feature.setVersion(featureVersion);
        // Concurrent features are always reported as "Floating"; otherwise the raw type text is
        // passed through.
        feature.setLicenseType(concurrent ? "Floating" : type);
        feature.setAdditionalKey(featureId);

        return feature;
    }


}
