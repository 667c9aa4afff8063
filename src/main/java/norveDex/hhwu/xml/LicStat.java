/*
 * Root binding for LICSTAT. It walks the features under HHWU and SOURCE, both to turn them into
 * unified features and to merge their sessions. A new cache keyed by feature name is returned,
 * with no entry for features that have no users. A document that lacks HHWU, SOURCE or any FEATURE
 * makes both methods throw NullPointerException.
 */
package norveDex.hhwu.xml;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LICSTAT")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicStat {
    @XmlElement(name = "HHWU")
    HHWU hhwu;

    public List<project.unifiedXml.Feature> toGenericFeatures(String vendor) {
        List<project.unifiedXml.Feature> features = new ArrayList<>();
        for (Feature feature : hhwu.source.features) {
            features.add(feature.toGeneric(vendor));
        }
        return features;
    }

    /**
     * The given cache must not be null; a feature with no entry in it gets null and is merged
     * without cached times.
     */
    public Map<String, Map<String, ZonedDateTime>> collapseSessionsAndApplyEarliestCheckOut(Map<String, Map<String, ZonedDateTime>> checkOutTimeCache) {
        HashMap<String, Map<String, ZonedDateTime>> updatedCheckOutTimeCache = new HashMap<>();
        for (Feature feature : hhwu.source.features) {
            Map<String, ZonedDateTime> featureCheckOutTimeCache = checkOutTimeCache.get(feature.name);
            Map<String, ZonedDateTime> updated = feature.collapseSessions(featureCheckOutTimeCache);
            if (updated != null) {
                updatedCheckOutTimeCache.put(feature.name, updated);
            }
        }
        return updatedCheckOutTimeCache;
    }
}
