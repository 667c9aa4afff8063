/*
 * One entry of the leases log that Model lists. Nothing reads its content, so no property is
 * bound and every key of the entry is skipped.
 */
package norveDex.altium.json.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LeasesLog {
}
