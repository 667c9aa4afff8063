/*
 * A host id of a FlexNet Embedded client as the REST API gives it: the value and its type (for
 * example an Ethernet address). Bound by Jackson through its setters.
 */
package norveDex.fneidl;

public class FNEHostId {
    String hostidValue;
    String hostidType;

    public String getHostidValue() {
        return hostidValue;
    }

    public void setHostidValue(String hostidValue) {
        this.hostidValue = hostidValue;
    }

    public String getHostidType() {
        return hostidType;
    }

    public void setHostidType(String hostidType) {
        this.hostidType = hostidType;
    }
}
