/*
 * Identifies one license session by feature name, user name, workstation and start time for use as
 * a hash key; the User-based constructor takes the start time from the user's UTC value.
 */
package norveDex.dslscloud;

import java.util.Objects;

import project.unifiedXml.Feature;
import project.unifiedXml.User;

public class SessionKey {
    final String featureName;
    final String username;
    final String workstation;
    final long startTime;

    public SessionKey(String featureName, String username, String workstation, long startTime) {
        this.featureName = featureName;
        this.username = username;
        this.workstation = workstation;
        this.startTime = startTime;
    }

    public SessionKey(User user, Feature feature) {
        this.featureName = feature.getName();
        this.username = user.getName();
        this.workstation = user.getWorkstation();
        this.startTime = user.getStartTimeUtc();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        SessionKey that = (SessionKey) o;
        // All four fields must match, with the primitive start time compared directly, and
        // hashCode uses the same four fields so equal keys land in the same bucket.
        return startTime == that.startTime && featureName.equals(that.featureName) && username.equals(that.username) && workstation.equals(that.workstation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(featureName, username, workstation, startTime);
    }
}
